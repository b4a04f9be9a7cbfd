/*
 * Provides the steps of pitch detection. filter turns raw samples into de-meaned, Hann-windowed
 * input. computeSpectrum transforms that input in place into complex bins with magnitudes and a
 * noise floor. interpolatePeak refines a peak between bins, and computeFrequency finds a
 * fundamental shared by two partials. The methods keep no state between calls, and all data lives
 * in Sample arrays owned by the caller.
 */
package com.zalbenor.violintuner.audio;

/**
 * The spectrum analysis that TunerEngine's pitch detection rests on. Frequencies here are in FFT
 * bins.
 */
public class SpectrumAnalyzer {

    /**
     * One slot serves both domains: before the FFT, amplitude holds the real sample; after it,
     * amplitude holds the real part of the bin.
     */
    public static class Sample {
        public float amplitude;
        public float imaginary;
        public float magnitude;
    }

    public static class Peak {
        public float frequency;
        public float amplitude;
        /** The key of the harmonic group the peak belongs to, 0 while it has none. */
        public int group;
        public int flags;
    }

    public static class HarmonicGroup {
        public float fundamental;
        public int hits;
        public int multiple;
        public float strength;
    }

    public static class FilterParams {
        public float cutoff;
        /** The mean magnitude of the spectrum, set by computeSpectrum. */
        public float noiseFloor;
        public float threshold;
    }

    /**
     * How far, as a share of the common fundamental, the higher partial may lie from a whole
     * multiple of it.
     */
    private static final float HARMONIC_TOLERANCE = 0.05f;

    private static SpectrumAnalyzer instance = null;

    public static synchronized SpectrumAnalyzer getInstance() {
        if (instance == null) {
            instance = new SpectrumAnalyzer();
        }
        return instance;
    }

    /**
     * Makes the analysis samples: src from srcOffset, less its mean (kept in work), under a Hann
     * window, into out from outOffset.
     */
    public void filter(Sample[] src, Sample[] out, Sample[] work, int srcOffset, int outOffset) {
        // Only the overlap of both ranges is processed, and work must hold at least that many
        // samples.
        int count = Math.min(src.length - srcOffset, out.length - outOffset);
        float mean = 0;
        for (int i = 0; i < count; i++) {
            mean += src[srcOffset + i].amplitude;
        }
        // With a count of 0 the mean is NaN, but no sample is written.
        mean /= count;
        for (int i = 0; i < count; i++) {
            work[i].amplitude = src[srcOffset + i].amplitude - mean;
            // The Hann weight is 0 at both ends; for a count of 4 the weights are 0, 0.75, 0.75
            // and 0.
            double window = 0.5 - 0.5 * Math.cos(2 * Math.PI * i / (count - 1));
            out[outOffset + i].amplitude = (float) (work[i].amplitude * window);
            // Imaginary parts start at zero so that the FFT sees a real signal.
            out[outOffset + i].imaginary = 0;
            out[outOffset + i].magnitude = Math.abs(out[outOffset + i].amplitude);
        }
    }

    /**
     * Replaces data, whose length is a power of two, with its spectrum (a radix-2 FFT), sets each
     * bin's magnitude, and sets params.noiseFloor to the mean magnitude below the Nyquist bin.
     */
    public void computeSpectrum(Sample[] data, FilterParams params) {
        int n = data.length;
        // Bit-reversal reorder done by swapping Sample references, so the objects themselves move
        // between slots; for n of 8 it swaps slots 1 and 4, then 3 and 6.
        for (int i = 1, j = 0; i < n; i++) {
            int bit = n >> 1;
            for (; (j & bit) != 0; bit >>= 1) {
                j ^= bit;
            }
            j |= bit;
            if (i < j) {
                Sample swap = data[i];
                data[i] = data[j];
                data[j] = swap;
            }
        }
        // Butterfly passes run on blocks of size 2, 4 and so on up to n, combining the halves of
        // each block with the twiddle factor e^(-2πik/size).
        for (int size = 2; size <= n; size <<= 1) {
            double angle = -2 * Math.PI / size;
            for (int start = 0; start < n; start += size) {
                for (int k = 0; k < size / 2; k++) {
                    float wr = (float) Math.cos(angle * k);
                    float wi = (float) Math.sin(angle * k);
                    Sample even = data[start + k];
                    Sample odd = data[start + k + size / 2];
                    float re = odd.amplitude * wr - odd.imaginary * wi;
                    float im = odd.amplitude * wi + odd.imaginary * wr;
                    // odd is written first because it needs even's value from before this
                    // butterfly.
                    odd.amplitude = even.amplitude - re;
                    odd.imaginary = even.imaginary - im;
                    even.amplitude += re;
                    even.imaginary += im;
                }
            }
        }
        float sum = 0;
        for (int i = 0; i < n; i++) {
            data[i].magnitude = (float) Math.hypot(data[i].amplitude, data[i].imaginary);
            // Bin 0, the mean, and the bins from n/2 up are left out, so n/2 - 1 bins are
            // averaged; for n of 8 these are bins 1 to 3.
            if (i > 0 && i < n / 2) {
                sum += data[i].magnitude;
            }
        }
        params.noiseFloor = sum / (n / 2 - 1);
    }

    /**
     * The position of the vertex of the parabola through the three points; x1 when they lie on a
     * line.
     */
    public float interpolatePeak(float x0, float x1, float x2, float y0, float y1, float y2) {
        // Example: the points (0,1), (1,2) and (2,0) give p of 2 and q of -1, so the vertex is at
        // 1 - 0.5 * 1 / 3 ≈ 0.833.
        double p = (double) (x1 - x0) * (y1 - y2);
        double q = (double) (x1 - x2) * (y1 - y0);
        double denominator = p - q;
        if (denominator == 0) {
            return x1;
        }
        return (float) (x1 - 0.5 * ((x1 - x0) * p - (x1 - x2) * q) / denominator);
    }

    /**
     * The highest frequency, not below loFreq, of which both partials f1 <= f2 are whole multiples
     * (f1 / n for the smallest n that fits), or 0 when there is none.
     */
    public float computeFrequency(float f1, float f2, float loFreq) {
        // Tries n = 1, 2 and so on, and stops once f1 / n falls below loFreq. Example: with f1 of
        // 440, f2 of 660 and loFreq of 100, n of 1 gives 1.5 multiples, off by 0.5; n of 2 gives
        // 220, of which f2 is exactly 3 times, so 220 is returned.
        for (int n = 1; f1 / n >= loFreq; n++) {
            float fundamental = f1 / n;
            float multiple = Math.round(f2 / fundamental);
            if (Math.abs(f2 / fundamental - multiple) <= HARMONIC_TOLERANCE) {
                return fundamental;
            }
        }
        return 0;
    }
}
