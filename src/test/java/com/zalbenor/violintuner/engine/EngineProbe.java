/*
 * Lets tests in this package read a TunerEngine's detected voice, frequency and analysis thread.
 * It also builds harmonic test tones and polls a condition with a timeout.
 */
package com.zalbenor.violintuner.engine;

import java.util.function.BooleanSupplier;

/**
 * Test helper: reads what an engine detected, makes tones, and waits for the engine's threads.
 */
public class EngineProbe {

    public static VoiceValue voice(TunerEngine engine) {
        return engine.state.voice;
    }

    public static float frequency(TunerEngine engine) {
        return engine.state.frequency;
    }

    public static Thread captureThread(TunerEngine engine) {
        return engine.analysisThread;
    }

    /** Sample i of a tone at 11025 Hz whose k-th partial has amplitude partials[k - 1]. */
    public static short sample(long i, double hz, double... partials) {
        double value = 0;
        for (int k = 1; k <= partials.length; k++) {
            value += partials[k - 1] * Math.sin(2 * Math.PI * k * hz * i / 11025);
        }
        // The factor 12000 keeps the sum in short range only while the partial amplitudes add up
        // to less than about 2.7. A larger sum wraps in the cast.
        return (short) (value * 12000);
    }

    public static void await(BooleanSupplier condition) throws InterruptedException {
        // Polls up to 200 times, 50 ms apart, so it gives up after about 10 seconds.
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
        }
        // The condition is checked once more after the loop, so a condition met during the last
        // sleep still passes.
        if (!condition.getAsBoolean()) {
            throw new AssertionError("timed out");
        }
    }
}
