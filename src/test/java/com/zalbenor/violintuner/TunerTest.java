/*
 * Robolectric tests of the tuner engine with a synthetic tone fed to the microphone. They cover
 * string selection and note detection, pausing and restarting through the activity lifecycle, a
 * capture thread that is stopped before it opens the recorder, and the recorder's shared open
 * count. EngineProbe gives access to the engine's detected voice, frequency and capture thread,
 * and waits for conditions.
 */
package com.zalbenor.violintuner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaRecorder;
import android.os.Looper;

import com.zalbenor.violintuner.audio.AudioRecorder;
import com.zalbenor.violintuner.engine.EngineProbe;
import com.zalbenor.violintuner.engine.TunerEngine;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAudioRecord;

@RunWith(RobolectricTestRunner.class)
public class TunerTest {
    private ActivityController<MainActivity> controller;

    /** Feeds the microphone a tone, about in real time. */
    private static void feedTone(double hz) {
        // A long counter, so the sample index does not wrap during long runs.
        long[] position = {0};
        ShadowAudioRecord.setSourceProvider(record -> new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInShortArray(short[] data, int offset, int size, boolean blocking) {
                for (int i = 0; i < size; i++) {
                    data[offset + i] = EngineProbe.sample(position[0]++, hz, 1);
                }
                try {
                    // Sleeps a quarter of the samples' duration at 11025 Hz, for example 23 ms for
                    // 1024 samples, so the tone arrives about four times faster than real time.
                    Thread.sleep(size * 1000L / 11025 / 4);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                return size;
            }
        });
    }

    @Before
    public void setUp() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @After
    public void tearDown() {
        controller.pause().stop().destroy();
    }

    private MainActivity.TunerFragment tapViolinA() {
        MainActivity.TunerFragment violin = MainActivityTest.showPage(controller.get(), 0);
        // Clearing the played sounds leaves only the tap's sound to check.
        shadowOf(MainActivity.soundPool).clearPlayed();
        // On the violin page, the third string is A4.
        violin.thirdStringButton.performClick();
        return violin;
    }

    @Test
    public void aStringButtonSelectsItselfPlaysItsNoteAndTheEngineFindsTheNotePlayed() throws InterruptedException {
        // A sharp, a semitone above the A string.
        feedTone(466.16);
        MainActivity.TunerFragment violin = tapViolinA();

        assertFalse(violin.firstStringButton.isSelected() || violin.secondStringButton.isSelected()
                || violin.fourthStringButton.isSelected());
        assertTrue(violin.thirdStringButton.isSelected());
        assertTrue(shadowOf(MainActivity.soundPool).wasResourcePlayed(R.raw.a4));
        // The current voice is the tapped string; the detected voice is read separately below.
        assertEquals("A4", violin.engine.getCurrentVoice().name);

        TunerEngine engine = violin.engine;
        // Waits until the capture thread has detected a note.
        EngineProbe.await(() -> EngineProbe.voice(engine) != null);
        assertEquals("#A4", EngineProbe.voice(engine).name);
        // Allows 1.5 Hz of detection error.
        assertEquals(466.16, EngineProbe.frequency(engine), 1.5);
    }

    @Test
    public void pauseStopAndResumeDriveTheEngineAndTheSharedRecorder() throws InterruptedException {
        feedTone(440);
        TunerEngine engine = tapViolinA().engine;
        EngineProbe.await(() -> EngineProbe.voice(engine) != null);
        short[] data = new short[64];

        // Pausing must reach the engine and also pause the shared recorder, whose read then waits
        // briefly and returns 0.
        controller.pause();
        EngineProbe.await(engine::isPaused);
        assertEquals(0, AudioRecorder.getInstance().read(data, true));

        controller.stop();
        // Stopping must end the engine's worker.
        assertFalse(engine.isWorkerRunning());

        controller.start().resume();
        // The page is taken afresh from the pager after the restart.
        MainActivity.TunerFragment violin = MainActivityTest.showPage(controller.get(), 0);
        assertTrue(violin.engine.isWorkerRunning());
        assertFalse(violin.engine.isPaused());
        // A full read proves that the recorder is capturing again after resume.
        EngineProbe.await(() -> AudioRecorder.getInstance().read(data, true) == data.length);
    }

    @Test
    public void aStopRightAfterATapEndsTheCaptureThread() throws InterruptedException {
        feedTone(440);
        Thread capture;
        // Holding the recorder keeps the capture thread from opening it until the page has stopped.
        synchronized (AudioRecorder.getInstance()) {
            // Inside the lock the tap starts the capture thread, which then blocks in open until
            // the page has stopped; the thread must then see the stop and end.
            capture = EngineProbe.captureThread(tapViolinA().engine);
            controller.pause().stop();
        }
        // The join is bounded, so a thread that never ends fails the assertion instead of hanging
        // the test.
        capture.join(5000);
        assertFalse(capture.isAlive());
        // Restarted so that tearDown's pause, stop and destroy apply to a running activity.
        controller.start().resume();
    }

    @Test
    public void theSharedRecorderStaysOpenUntilItsLastUserClosesIt() {
        feedTone(440);
        AudioRecorder recorder = AudioRecorder.getInstance();
        short[] data = new short[64];
        // Two opens raise the count to 2; after one close, capture continues and the read returns
        // all 64 samples.
        assertTrue(recorder.open(11025, true, false, MediaRecorder.AudioSource.MIC) > 0);
        assertTrue(recorder.open(11025, true, false, MediaRecorder.AudioSource.MIC) > 0);
        recorder.close();
        assertEquals(data.length, recorder.read(data, true));
        recorder.close();
        // The second close releases the record, so the read waits up to 100 ms and returns 0.
        assertEquals(0, recorder.read(data, true));
    }
}
