/*
 * Keeps a single AudioRecord behind a reference count so that several capture threads can share
 * the microphone. The first open creates and starts the record, every successful open raises the
 * count, and the matching last close stops and releases it. pause and resume stop and restart the
 * record and set a flag that a later open also obeys. All state changes happen under the object's
 * monitor.
 */
package com.zalbenor.violintuner.audio;

import android.media.AudioFormat;
import android.media.AudioRecord;

/**
 * The microphone, shared by every tuner page: each capture thread opens and closes it, and the
 * activity pauses and resumes it. It is released when the last opener closes it.
 */
public class AudioRecorder {
    /** How long a read waits while the recorder is paused or closed, before it returns nothing. */
    private static final long IDLE_WAIT_MS = 100;

    private static AudioRecorder instance = null;

    private AudioRecord record = null;
    private int bufferSize = 0;
    /**
     * Counts open calls not yet matched by close; the record is released when this count returns
     * to zero.
     */
    private int openCount = 0;
    /**
     * Outlives close and reopen, so a record created while paused stays stopped until resume.
     */
    private boolean paused = false;

    public static synchronized AudioRecorder getInstance() {
        if (instance == null) {
            instance = new AudioRecorder();
        }
        return instance;
    }

    /**
     * Starts capture, unless paused, and returns the buffer size in bytes; 0 or less when the
     * microphone can't be opened. A recorder that is already open is shared.
     */
    public synchronized int open(int sampleRate, boolean pcm16Bit, boolean stereo, int audioSource) {
        if (record == null) {
            int channels = stereo ? AudioFormat.CHANNEL_IN_STEREO : AudioFormat.CHANNEL_IN_MONO;
            int encoding = pcm16Bit ? AudioFormat.ENCODING_PCM_16BIT : AudioFormat.ENCODING_PCM_8BIT;
            // A zero or negative size, such as AudioRecord's error codes, goes back to the caller
            // and no open is counted.
            int size = AudioRecord.getMinBufferSize(sampleRate, channels, encoding);
            if (size <= 0) {
                return size;
            }
            AudioRecord opened = new AudioRecord(audioSource, sampleRate, channels, encoding, size);
            if (opened.getState() != AudioRecord.STATE_INITIALIZED) {
                opened.release();
                return -1;
            }
            // A record opened while paused is started later by resume.
            if (!paused) {
                opened.startRecording();
            }
            record = opened;
            bufferSize = size;
        }
        // Counted on every successful call, including calls that reuse the record already open.
        openCount++;
        return bufferSize;
    }

    /**
     * Fills data and returns how many samples were read. While paused or closed it waits a while
     * and returns 0, so that a capture loop neither spins nor blocks.
     */
    public int read(short[] data, boolean blocking) {
        AudioRecord current;
        synchronized (this) {
            // The record is taken under the lock but read outside it, so a blocking read does not
            // hold the monitor that pause, resume, open and close need.
            current = record;
            if (current == null || paused) {
                try {
                    // wait releases the monitor, and resume's notifyAll ends the wait early.
                    wait(IDLE_WAIT_MS);
                } catch (InterruptedException e) {
                    // Restores the interrupt flag so that the capture loop can see it.
                    Thread.currentThread().interrupt();
                }
                return 0;
            }
        }
        return current.read(data, 0, data.length,
                blocking ? AudioRecord.READ_BLOCKING : AudioRecord.READ_NON_BLOCKING);
    }

    public synchronized void close() {
        // Example: two opens and then one close leave the count at 1 and capture running; the
        // second close stops and releases the record.
        if (record != null && --openCount == 0) {
            record.stop();
            record.release();
            record = null;
        }
    }

    public synchronized void pause() {
        paused = true;
        if (record != null) {
            record.stop();
        }
    }

    public synchronized void resume() {
        paused = false;
        if (record != null) {
            record.startRecording();
        }
        notifyAll();
    }
}
