/*
 * Checks the tuner's detection rules on synthetic input: the analyzer's fundamental and peak
 * arithmetic, whole-pipeline pitch reading on harmonic tones and noise, the voice table's band
 * edges, and the message thread's queueing. The detect helper runs the capture path offline: it
 * copies raw samples into Sample arrays, filters them and passes the result to detectPitch. The
 * reading is left in the engine's state. Tones come from EngineProbe.sample at 11025 Hz.
 */
package com.zalbenor.violintuner.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import com.zalbenor.violintuner.audio.SpectrumAnalyzer;
import com.zalbenor.violintuner.audio.SpectrumAnalyzer.FilterParams;
import com.zalbenor.violintuner.audio.SpectrumAnalyzer.Sample;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CountDownLatch;

import org.junit.Test;

public class DetectionRulesTest {
    private final SpectrumAnalyzer analyzer = SpectrumAnalyzer.getInstance();

    /** Runs the engine's analysis on 4096 samples, as runTuning does, and returns what it read. */
    private static TunerEngine.TuningState detect(short[] captured) {
        // The engine is built with null and is used here only through initSamples, detectPitch and
        // its state field.
        TunerEngine engine = new TunerEngine(null);
        Sample[] src = new Sample[captured.length];
        Sample[] out = new Sample[captured.length];
        Sample[] work = new Sample[captured.length];
        // new Sample[n] holds only nulls, so every array must go through initSamples before
        // src[i].amplitude is written below.
        engine.initSamples(src);
        engine.initSamples(out);
        engine.initSamples(work);
        for (int i = 0; i < captured.length; i++) {
            src[i].amplitude = captured[i];
        }
        // The filtered samples in out, not the raw src, are what detectPitch reads, with default
        // FilterParams.
        SpectrumAnalyzer.getInstance().filter(src, out, work, 0, 0);
        engine.detectPitch(engine.state, out, new FilterParams());
        return engine.state;
    }

    /**
     * 4096 samples at 11025 Hz last about 0.37 s. partials[k-1] weights harmonic k, so tone(196,
     * 0.2, 1.0) has a weak 196 Hz fundamental under a strong 392 Hz second partial.
     */
    private static short[] tone(double hz, double... partials) {
        short[] data = new short[4096];
        for (int i = 0; i < data.length; i++) {
            data[i] = EngineProbe.sample(i, hz, partials);
        }
        return data;
    }

    @Test
    public void computeFrequencyGivesTheCommonFundamentalNotBelowTheFloor() {
        // The third argument is a floor. 200 and 400 give 200, since 400 is its double. 300 and
        // 400 share 100, which passes a floor of 10 but gives 0 against a floor of 120.
        assertEquals(200, analyzer.computeFrequency(200, 400, 10), 1e-3);
        assertEquals(100, analyzer.computeFrequency(300, 400, 10), 1e-3);
        assertEquals(150, analyzer.computeFrequency(150, 150, 10), 1e-3);
        assertEquals(0, analyzer.computeFrequency(300, 400, 120), 1e-3);
    }

    @Test
    public void interpolatePeakFindsTheVertexOfTheParabola() {
        // y = 5 - (x - 10.3)^2 sampled at 9, 10 and 11.
        assertEquals(10.3, analyzer.interpolatePeak(9, 10, 11, 5 - 1.69f, 5 - 0.09f, 5 - 0.49f), 1e-3);
        // Three points on a straight line have no vertex, and the expected answer is then the
        // middle position, 10.
        assertEquals(10, analyzer.interpolatePeak(9, 10, 11, 1, 2, 3), 1e-6);
    }

    @Test
    public void overtonesStrongerThanTheFundamentalStillGiveTheFundamental() {
        // The strongest partial low in the spectrum: the harmonic groups decide.
        TunerEngine.TuningState state = detect(tone(196, 0.2, 1.0, 0.6, 0.4));
        // G3 is 196 Hz. The reading must stay within 1 Hz of it even though the 392 Hz partial is
        // five times stronger than the fundamental.
        assertEquals("G3", state.voice.name);
        assertEquals(196, state.frequency, 1);
        // No fundamental at all.
        assertEquals("G3", detect(tone(196, 0, 1.0, 0.6, 0.4)).voice.name);
        // The strongest partial above about 1080 Hz: derived from the first strong lower one.
        assertEquals("A4", detect(tone(440, 0.3, 0, 1.0)).voice.name);
    }

    @Test
    public void noiseGivesNoReading() {
        // Seed 1 makes the noise, and so the test, repeatable.
        Random random = new Random(1);
        short[] noise = new short[4096];
        for (int i = 0; i < noise.length; i++) {
            // A standard deviation of 3000 is a quarter of the 12000 scale that tone uses, so the
            // noise is loud but has no harmonic pattern.
            noise[i] = (short) (random.nextGaussian() * 3000);
        }
        // The test expects a null voice, which is how the state shows that nothing was read.
        assertNull(detect(noise).voice);
    }

    @Test
    public void findByFrequencyBandsIncludeTheirLowerEdgeAndEndBelowTheUpper() {
        VoiceValue a4 = VoiceValue.findByName("A4");
        assertEquals("A4", VoiceValue.findByFrequency((float) Math.nextUp(a4.lowerBound)).name);
        // Just below A4's lower edge falls in #G4 and just above its upper edge in #A4, so
        // neighbouring bands meet without a gap.
        assertEquals("#G4", VoiceValue.findByFrequency((float) a4.lowerBound - 0.01f).name);
        assertEquals("#A4", VoiceValue.findByFrequency((float) a4.upperBound + 0.01f).name);
        // C1 and B7 end the table: outside them findByFrequency gives null.
        assertNull(VoiceValue.findByFrequency((float) VoiceValue.findByName("C1").lowerBound - 0.01f));
        assertNull(VoiceValue.findByFrequency((float) VoiceValue.findByName("B7").upperBound + 0.01f));
    }

    @Test
    public void messageThreadHandlesInOrderDropsWhatAClearingPostReplacesAndQuits() throws InterruptedException {
        List<Integer> handled = new ArrayList<>();
        // busy lets the test wait until message 1 is being handled. release holds the handler
        // there, so messages 2 to 5 queue up behind it.
        CountDownLatch busy = new CountDownLatch(1);
        CountDownLatch release = new CountDownLatch(1);
        MessageThread thread = new MessageThread() {
            @Override
            public void handle(int what, Payload payload) throws InterruptedException {
                if (what == 1) {
                    busy.countDown();
                    release.await();
                }
                handled.add(what);
            }
        };
        thread.post(1, null, false);
        busy.await();
        thread.post(2, null, false);
        thread.post(3, null, false);
        // Posted with true, 4 replaces the still-queued 2 and 3. Message 5 comes after it and
        // stays.
        thread.post(4, null, true);
        thread.post(5, null, false);
        release.countDown();
        // The assertions read handled right after shutdown, so they rely on shutdown having let 1,
        // 4 and 5 run and the thread stop.
        thread.shutdown();

        // Message 1 was already running when 4 cleared the queue, so only 2 and 3 are dropped.
        assertEquals(List.of(1, 4, 5), handled);
        assertFalse(thread.isRunning());
    }
}
