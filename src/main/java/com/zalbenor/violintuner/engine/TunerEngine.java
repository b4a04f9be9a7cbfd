/*
 * Runs a live pitch tuner: a capture thread records audio at 11025 Hz and publishes each
 * 4096-sample block by replacing the samples field, and runTuning picks up a block only when that
 * array reference changes. A new, loud enough block is filtered and passed to detectPitch, which
 * collects spectral peaks in bin units, groups them into harmonic families in estimatePitch,
 * checks their agreement with computeError and stores an accepted result in Hz in the shared
 * TuningState. Every pass then redraws the surface through drawFrame, with a gauge band above a
 * meter panel, and re-posts a kMsgTunning message to the same MessageThread unless the state is
 * paused or locked, so the loop keeps itself going. stop, pause and resume have no effect on the
 * worker until startWorker has created it, and drawing shares the engine lock with the surface,
 * voice and meter or fallback bitmap setters.
 */
package com.zalbenor.violintuner.engine;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.util.DisplayMetrics;
import android.view.SurfaceHolder;

import com.zalbenor.violintuner.audio.AudioRecorder;
import com.zalbenor.violintuner.audio.SpectrumAnalyzer;
import com.zalbenor.violintuner.audio.SpectrumAnalyzer.FilterParams;
import com.zalbenor.violintuner.audio.SpectrumAnalyzer.HarmonicGroup;
import com.zalbenor.violintuner.audio.SpectrumAnalyzer.Peak;
import com.zalbenor.violintuner.audio.SpectrumAnalyzer.Sample;

import java.text.DecimalFormat;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

public class TunerEngine {
    /**
     * Used both to open the recorder and to convert spectrum bins to Hz; with the 4096-sample
     * blocks the capture thread builds, one bin is 11025 / 4096, about 2.69 Hz.
     */
    protected int sampleRate = 11025;
    /**
     * Written by the capture thread with a freshly allocated array for each block and read by
     * runTuning; a new reference, not new contents, is what marks fresh audio.
     */
    protected Sample[] samples = null;
    /**
     * The block runTuning last handled, compared by reference against samples so the same block is
     * never measured twice.
     */
    protected Sample[] previousSamples = null;
    protected MessageThread worker = null;
    /**
     * Single payload shared by every posted message and by the drawing code; detectPitch updates
     * it only when a detection is accepted, so the last good reading stays on screen.
     */
    protected TuningState state = new TuningState();
    protected SurfaceHolder surfaceHolder = null;
    protected Context context = null;
    protected DrawMode drawMode = DrawMode.FREQ_WAV;

    /**
     * runTuning analyses a block only when its mean absolute amplitude exceeds this value or its
     * peak absolute amplitude exceeds peakThreshold.
     */
    protected float amplitudeThreshold = 800;
    protected float peakThreshold = 5000;

    protected Bitmap background = null;
    protected int backgroundColor = Color.BLACK;
    protected Bitmap alternateBackground = null;
    protected int alternateColor = Color.WHITE;

    /**
     * Drawn across the top of each frame; once rescaled to the surface width the scaled copy
     * replaces this field, so scaling repeats only when the width changes.
     */
    protected Bitmap frameBitmap = null;
    protected Bitmap fallbackBitmap = null;
    protected Bitmap meterBitmap = null;
    protected Typeface typeface = null;

    protected Vector<VoiceValue> voiceValues = new Vector<>();

    /**
     * Target note set by the caller; drawGauge and drawMeterPanel compare it by reference with the
     * detected state.voice to swap backgrounds and to decide on sharp or flat hints.
     */
    protected VoiceValue currentVoice = null;

    /**
     * Hint texts for the meter panel: flatText when the measured frequency is below
     * currentVoice.frequency, sharpText otherwise.
     */
    protected String sharpText = null;
    protected String flatText = null;

    protected AudioCaptureThread analysisThread = null;

    public enum DrawMode {TIME_WAV, FREQ_WAV}

    /**
     * Message codes are posted as ordinals, so reordering these constants changes the values the
     * worker receives.
     */
    public enum WorkType {kMsgTunning, kMsgPause, kMsgResume, kMsgPauseAck, kMsgTunningDone}

    /**
     * Hold the buffers and filter parameters of the latest new block, so redraw and passes without
     * new audio draw from the same data; analysisSamples stays null until the first block arrives.
     */
    protected Sample[] analysisSamples = null;
    protected FilterParams analysisParams = new FilterParams();

    /**
     * frequency is in Hz, voice is the note found for that frequency, and label is drawn only when
     * voice is null.
     */
    protected class TuningState extends MessageThread.Payload {
        public float frequency = 0;
        public float averageLevel = 0;
        public float peakLevel = 0;
        public VoiceValue voice = null;
        public String label;
        public boolean paused = false;
        public boolean locked = false;
    }

    public TunerEngine(Context context) {
        this.context = context;
    }

    /**
     * 测量音频电平
     * 
     * @param state 调音状态
     * @param samples 音频采样数组
     * @return 平均电平
     */
    protected double measureLevels(TuningState state, Sample[] samples) {

        // Both levels are reset first because they accumulate directly into the state; runTuning
        // saves the previous values before calling this.
        state.peakLevel = 0;
        state.averageLevel = 0;

        for (int i = 0; i < samples.length; i++) {

                float fAbsAmp = Math.abs(samples[i].amplitude);
                state.averageLevel += fAbsAmp;
                if (fAbsAmp > state.peakLevel)
                    state.peakLevel = fAbsAmp;
        }

        // Example: amplitudes -3, 5 and 1 give an average of 3 and a peak of 5; an empty array
        // divides 0 by 0 and leaves NaN in averageLevel.
        state.averageLevel = state.averageLevel / samples.length;

        return state.averageLevel;
    }

    /**
     * 从检测到的频率峰值列表中识别基频
     * 
     * @param peaks 频谱峰值列表
     * @param loFreq  最低有效频率
     * @param maxFreq  最高有效频率
     * @return  识别到的基频
     */
    protected float estimatePitch(Vector<Peak> peaks, float loFreq, float maxFreq) {

        // Peak frequencies here are fractional bin indices from collectPeaks, stored in scan order
        // from the lowest bin up; the caller guarantees at least one peak, since elementAt(0)
        // throws on an empty vector.
        int maxIdx = 0;

        float fMax = 0;

        // Strict comparison keeps the first of equally strong peaks.
        for (int i = 0; i < peaks.size(); i++) {
            if (peaks.elementAt(i).amplitude > fMax) {
                fMax = peaks.elementAt(i).amplitude;
                maxIdx = i;
            }
        }

        Peak peak = peaks.elementAt(maxIdx);

        // Strongest peak above a fifth of the range: treat it as an upper harmonic and look for a
        // lower peak of at least an eighth of its amplitude that yields a common fundamental with
        // it.
        if (peak.frequency > (maxFreq / 5)) {
            for (int i = 0; i < maxIdx; i++) {
                if (peaks.elementAt(i).amplitude > (peak.amplitude / 8)) {
                    float fFreq = SpectrumAnalyzer.getInstance().computeFrequency(
                            peaks.elementAt(i).frequency,
                            peak.frequency,
                            loFreq);
                    // The derived value is accepted only if it exceeds a third of the lower peak's
                    // frequency; otherwise the next lower peak is tried, and if none qualifies the
                    // strongest peak's own frequency is returned.
                    if (fFreq > (peaks.elementAt(i).frequency / 3))
                        return fFreq;
                }
            }
        }
        else {
            // Strongest peak low in the range: build harmonic groups keyed by the integer part of
            // a candidate fundamental and return the fundamental of the group with the largest
            // summed amplitude.
            Map<Integer, HarmonicGroup> groups = new HashMap<>();
            // The last peak is only ever a partner, never a candidate; with a single peak no group
            // is made and the strongest peak's frequency is returned.
            for (int i = 0; i < peaks.size() - 1; i++)
            {
                float fFund = peaks.elementAt(i).frequency;
                // Peaks below the minimum bin or already claimed by a group (group > 0) are not
                // used as candidates.
                if (fFund < loFreq || peaks.elementAt(i).group > 0) {
                    continue;
                }
                
                for (int j = i + 1; j < peaks.size(); j++) {

                    float fNext = peaks.elementAt(j).frequency;
                
                    // fDiv is the value computeFrequency derives from the candidate and the later
                    // peak; the branches below compare it with the candidate.
                    float fDiv = SpectrumAnalyzer.getInstance().computeFrequency(
                            fFund,
                            fNext,
                            loFreq);
                    
                    // Within 10 percent of the candidate, e.g. candidate 40 with fDiv 41 gives
                    // 0.025: both peaks join the group keyed 40, and a new group records how often
                    // the candidate fits into the partner, 80 / 40 = 2 for a partner at 80.
                    if (Math.abs(fDiv - fFund) * 1.0 / fFund < 0.1) // same harmonic group
                    {
                        if (groups.containsKey((int) fFund)) {
                            HarmonicGroup hg = groups.get((int) fFund);
                            hg.hits++;
                            peaks.elementAt(i).group =  (int)fFund;
                            peaks.elementAt(j).group =  (int)fFund;
                            if (hg.multiple < (peaks.elementAt(i).frequency / fFund))
                                hg.multiple = (int) (peaks.elementAt(i).frequency / fFund);
                            hg.strength += peaks.elementAt(j).amplitude;
                        } else {
                            HarmonicGroup group = new HarmonicGroup();
                            group.fundamental = fFund;
                            group.hits = 2;
                            group.multiple = (int) (peaks.elementAt(j).frequency / fFund);
                            group.strength = peaks.elementAt(i).amplitude
                                    + peaks.elementAt(j).amplitude;
                            peaks.elementAt(i).group = (int) fFund;
                            peaks.elementAt(j).group = (int) fFund;
                            groups.put((int) fFund, group);
                        }
                    }
                    else {
                        // Otherwise fDiv may sit at a fraction of the candidate; a ratio candidate
                        // / fDiv near 2, 3 or 4 divides the candidate by that number, but only
                        // while no group is keyed at the undivided candidate.
                        double fRatio = fFund * 1.0 / fDiv;
                        if (Math.abs(fRatio - 2) < 0.1 && !groups.containsKey((int) fFund)) {
                            // Example: candidate 60 with fDiv 30 gives ratio 2, so both peaks go
                            // to the group keyed 30.
                            fFund /= 2;
                            if (groups.containsKey((int) fFund)) {
                                HarmonicGroup hg = groups.get((int) fFund);
                                hg.hits++;
                                peaks.elementAt(i).group =  (int) fFund;
                                peaks.elementAt(j).group =  (int) fFund;
                                if (hg.multiple < (peaks.elementAt(i).frequency / fFund))
                                    hg.multiple = (int) (peaks.elementAt(i).frequency / fFund);
                                hg.strength += peaks.elementAt(j).amplitude;
                            } else {
                                HarmonicGroup group = new HarmonicGroup();
                                group.fundamental = fFund;
                                group.hits = 2;
                                group.multiple = (int) (peaks.elementAt(j)
                                        .frequency / fFund);
                                group.strength = peaks.elementAt(i).amplitude
                                        + peaks.elementAt(j).amplitude;
                                peaks.elementAt(i).group = (int) fFund;
                                peaks.elementAt(j).group = (int) fFund;
                                groups.put((int) fFund, group);
                            }
                        }
                        else if (Math.abs(fRatio - 3) < 0.1 && !groups.containsKey((int) fFund)) {
                            fFund /= 3;
                            // If the candidate already belongs to a group the partner does not
                            // share, and the divided value is at most 2 below that group's key,
                            // the hit and strength are credited to that group and both peaks keep
                            // their groups.
                            if (peaks.elementAt(i).group > 0
                                    && peaks.elementAt(j).group != (peaks.elementAt(i).group)
                                    && fFund >= peaks.elementAt(i).group - 2) {
                                HarmonicGroup hg = groups.get(peaks.elementAt(i).group);
                                hg.hits++;
                                if (hg.multiple < (peaks.elementAt(i).frequency / fFund))
                                    hg.multiple = (int) (peaks.elementAt(i).frequency / fFund);
                                hg.strength += peaks.elementAt(j).amplitude;
                            } else {
                                if (groups.containsKey((int) fFund)) {
                                    HarmonicGroup hg = groups.get((int) fFund);
                                    hg.hits++;
                                    if (hg.multiple < (peaks.elementAt(i).frequency / fFund))
                                        hg.multiple = (int) (peaks.elementAt(i).frequency / fFund);
                                    peaks.elementAt(i).group =  (int) fFund;
                                    peaks.elementAt(j).group =  (int) fFund;
                                    hg.strength += peaks.elementAt(j).amplitude;
                                } else {
                                    HarmonicGroup group = new HarmonicGroup();
                                    group.fundamental = fFund;
                                    group.hits = 2;
                                    group.multiple = (int) (peaks.elementAt(j)
                                            .frequency / fFund);
                                    group.strength = peaks.elementAt(i).amplitude
                                            + peaks.elementAt(j).amplitude;
                                    peaks.elementAt(i).group = (int) fFund;
                                    peaks.elementAt(j).group = (int) fFund;
                                    groups.put((int) fFund, group);
                                }
                            }
                        }
                        else if (fFund < 200
                                && fFund > 80
                                && Math.abs(fRatio - 4) < 0.1
                                && !groups.containsKey((int) fFund)) {
                            fFund /= 4;
                            if (peaks.elementAt(i).group > 0
                                    && peaks.elementAt(j).group != (peaks.elementAt(i).group)
                                    && fFund >= peaks.elementAt(i).group - 2) {
                                HarmonicGroup hg = groups.get(peaks.elementAt(i).group);
                                hg.hits++;
                                if (hg.multiple < (peaks.elementAt(i).frequency / fFund))
                                    hg.multiple = (int) (peaks.elementAt(i).frequency / fFund);
                                hg.strength += peaks.elementAt(j).amplitude;
                            } else {
                                if (groups.containsKey((int) fFund)) {
                                    HarmonicGroup hg = groups.get((int) fFund);
                                    hg.hits++;
                                    if (hg.multiple < (peaks.elementAt(i).frequency / fFund))
                                        hg.multiple = (int) (peaks.elementAt(i).frequency / fFund);
                                    peaks.elementAt(i).group =  (int) fFund;
                                    peaks.elementAt(j).group =  (int) fFund;
                                    hg.strength += peaks.elementAt(j).amplitude;
                                } else {
                                    HarmonicGroup group = new HarmonicGroup();
                                    group.fundamental = fFund;
                                    group.hits = 2;
                                    group.multiple = (int) (peaks.elementAt(j)
                                            .frequency / fFund);
                                    group.strength = peaks.elementAt(i).amplitude
                                            + peaks.elementAt(j).amplitude;
                                    peaks.elementAt(i).group = (int) fFund;
                                    peaks.elementAt(j).group = (int) fFund;
                                    groups.put((int) fFund, group);
                                }
                            }
                        }
                    }
                }
                
                // A candidate that paired with nothing still becomes a one-peak group with its own
                // amplitude as strength, so an isolated strong peak can win.
                if (peaks.elementAt(i).group == 0) {
                    if (!groups.containsKey((int) fFund)) {
                        HarmonicGroup group = new HarmonicGroup();
                        group.fundamental = fFund;
                        group.hits = 1;
                        group.multiple = 1;
                        group.strength = peaks.elementAt(i).amplitude;
                        peaks.elementAt(i).group =  (int) fFund;
                        groups.put((int) fFund, group);
                    }
                }
            }
            
            if (groups.size() > 0) {
                int maxHits = 0;
                float maxStrength = 0;
                float bestFreq = 0;
                // Strict comparison means that among equal strengths the first entry in HashMap
                // iteration order wins.
                for (Map.Entry<Integer, HarmonicGroup> entry : groups.entrySet()) {
                    if (entry.getValue().strength > maxStrength) {
                        maxStrength = entry.getValue().strength;
                        maxHits =  entry.getValue().hits;
                        bestFreq = entry.getValue().fundamental;
                    }
                }
                // bestFreq stays 0 only when every group has zero strength; then the strongest
                // peak's frequency is returned.
                if (bestFreq > 0) {
                    return bestFreq;
                }
            }
        }
        
        return peak.frequency;
    }

    /**
     * 收集频谱中大于阈值的峰值
     * 
     * @param samples 	采样数组
     * @param mmax    	最高有效频率
     * @param minAmp  	振幅门限
     * @param peaks   	存储频谱峰值的数组
     * @return          最大峰值振幅
     */
    protected float collectPeaks(Sample[] samples, int mmax, float numSmth,
                                 float minAmp, float amp, Vector<Peak> peaks) {

        float peakAmp = 0;

        boolean bPeak = true;

        Peak peak = null;

        // Scans bins 1 to mmax - 2 in two states: searching for a peak start, or inside a peak
        // until the magnitude falls below minAmp.
        for (int i = 1; i < mmax - 1; i++) {

            if (bPeak) {
                // A peak opens at a local maximum above three times minAmp; with minAmp 100 a bin
                // needs magnitude over 300 and more than both neighbours.
                if (samples[i].magnitude
                        - (minAmp * 3.0f) > 0
                        && samples[i].magnitude > samples[i - 1].magnitude
                        && samples[i].magnitude > samples[i + 1].magnitude) {
                    bPeak = false;
                    peak = new Peak();
                    peak.amplitude = samples[i].magnitude;
                    // Frequency is the interpolated position around index i, so peaks are measured
                    // in bins, not Hz.
                    peak.frequency = SpectrumAnalyzer.getInstance().interpolatePeak(
                            (i - 1), i, (i + 1),
                            samples[i - 1].magnitude, samples[i].magnitude,
                            samples[i + 1].magnitude);
                    peak.flags = 0;
                }
            } else {
                // While inside a peak, the highest bin seen so far sets its amplitude and
                // re-interpolated position.
                if (peak != null && samples[i].magnitude > peak.amplitude) {
                    peak.amplitude = samples[i].magnitude;
                    peak.frequency = SpectrumAnalyzer.getInstance().interpolatePeak(
                            (i - 1), i, (i + 1),
                            samples[i - 1].magnitude, samples[i].magnitude,
                            samples[i + 1].magnitude);
                }

                // Only a drop below minAmp, not below 3 * minAmp, closes the peak, so the gap
                // between the two thresholds keeps one broad hump from splitting into several
                // peaks; a peak still open at the end of the range is not added.
                if (samples[i].magnitude < minAmp) {
                    if (peak != null) {
                        peaks.add(peak);
                        if (peak.amplitude > peakAmp)
                            peakAmp = peak.amplitude;
                    }
                    bPeak = true;
                }
            }
        }

        // Largest amplitude among the added peaks, or 0 when none was added.
        return peakAmp;
    }

    protected int dpToPx(double dp) {
        DisplayMetrics metrics = getContext().getResources().getDisplayMetrics();
        // DENSITY_DEFAULT is 160, so 16 dp on a 480 dpi screen gives 48 px; any fraction is
        // truncated.
        return (int) (dp * metrics.densityDpi / DisplayMetrics.DENSITY_DEFAULT);
    }

    public void stop() throws InterruptedException {
        if (null != worker) {
            // Posts the done message, then shuts the worker down and drops the reference, so a
            // later startWorker creates a new worker.
            worker.post(WorkType.kMsgTunningDone.ordinal(), state, true);
            worker.shutdown();
            worker = null;
        }
        if (null != analysisThread) {
            // Only clears the flag: the capture thread leaves its loop after the read in progress
            // and then closes the recorder, and this method does not wait for it.
            analysisThread.requestStop();
            analysisThread = null;
        }
    }

    public void setAmplitudeThreshold(float amplitudeThreshold) {
        this.amplitudeThreshold = amplitudeThreshold;
    }

    public synchronized void setFallbackBitmap(Bitmap fallbackBitmap) {
        this.fallbackBitmap = fallbackBitmap;
    }

    public void setAlternateBackground(Bitmap alternateBackground, int alternateColor) {
        this.alternateBackground = alternateBackground;
        this.alternateColor = alternateColor;
    }

    @SuppressWarnings("unused")
	protected void drawMeterPanel(Canvas canvas, Paint paint, Rect rect, TuningState state) {

        // The meter bitmap takes precedence over fallbackBitmap; a copy scaled to the panel
        // height, with the width scaled by the same ratio, replaces the field, so rescaling
        // happens only when the height changes.
        if (null != meterBitmap) {
            if (meterBitmap.getHeight() != rect.height()) {
                float fRatio = (float) rect.height() / meterBitmap.getHeight();
                int newWidth = (int) (fRatio * meterBitmap.getWidth());
                meterBitmap = Bitmap.createScaledBitmap(meterBitmap, newWidth, rect.height(), false);
            }
            // Centered horizontally and aligned to the panel top.
            canvas.drawBitmap(meterBitmap, rect.centerX() - meterBitmap.getWidth() / 2, rect.top, paint);
        } else if (null == fallbackBitmap) {
            // With neither bitmap the panel is filled plain white.
            paint.setColor(Color.WHITE);
            paint.setStyle(Paint.Style.FILL);
            canvas.drawRect(rect, paint);
        } else {
            if (fallbackBitmap.getHeight() != rect.height()) {
                float fRatio = (float) rect.height() / fallbackBitmap.getHeight();
                int newWidth = (int) (fRatio * fallbackBitmap.getWidth());
                fallbackBitmap = Bitmap
                        .createScaledBitmap(fallbackBitmap, newWidth, rect.height(),
                                false);
            }
            canvas.drawBitmap(fallbackBitmap,
                    rect.centerX() - fallbackBitmap.getWidth() / 2,
                    rect.top, paint);
        }

        // A hint is drawn whenever a target is set; only when the detected note is the target is
        // the log-scale position checked against a tolerance first.
        if (null != currentVoice) {
            String text = state.frequency < currentVoice.frequency ? flatText : sharpText;
            paint.setColor(Color.RED);
            paint.setTextSize(dpToPx(16));
            if (currentVoice == state.voice) {
                double pos;
                // Distance from the target in log frequency, divided by the distance to the bound
                // on the same side, so pos is 0 at the target and 1 at either bound; target 440
                // with upperBound 466 and a reading of 441 give ln(441/440) / ln(466/440), about
                // 0.04, so nothing is drawn.
                double dHi = Math.log(state.voice.upperBound);
                double dLo = Math.log(state.voice.lowerBound);
                double dMid = Math.log(state.voice.frequency);
                double dVal = Math.log(state.frequency);
                dVal -= dMid;
                if (dVal >= 0)
                    pos = dVal / (dHi - dMid);
                else
                    pos = dVal / (dLo - dMid);
                // close enough to the target note: no hint
                if (pos < 0.1) {
                    return;
                }
            }
            // Right-aligned 10 dp from the panel edge, baseline 24 dp below its top.
            canvas.drawText(text, rect.right - paint.measureText(text) - dpToPx(10), rect.top + dpToPx(24), paint);
        }
    }


    public synchronized void setSurfaceHolder(SurfaceHolder surfaceHolder) {
        this.surfaceHolder = surfaceHolder;
    }

    protected void runTuning(TuningState state, MessageThread thread)
            throws InterruptedException {

        // Reads the shared field once so a block published mid-pass cannot mix with this one;
        // while no block has arrived both references are null and only drawing happens.
        Sample[] src = this.samples;
        if (src != previousSamples) {
            previousSamples = src;

            // Fresh output arrays and filter parameters are made for each new block, even one that
            // is then skipped, so drawFrame always receives the current block's buffers.
            analysisSamples = new Sample[src.length];
            Sample[] dstSamples = new Sample[src.length];

            initSamples(analysisSamples);
            initSamples(dstSamples);

            analysisParams = new FilterParams();

            // Keeps the previous block's levels before measureLevels overwrites them.
            float ampAvg = state.averageLevel;
            float ampPeak = state.peakLevel;

            measureLevels(state, src);

            // Two gates: a level must pass its threshold (800 mean, 5000 peak by default), and
            // then 0.8 means a level must also have risen by more than 25 percent, e.g. previous
            // peak 4000 and new peak 6000 pass since 4000 < 4800; a steady sustained note is not
            // re-analysed and the last reading stands.
            if (state.averageLevel > amplitudeThreshold
                    || state.peakLevel > peakThreshold) {

                // only analyse when the level rose noticeably
                if (ampPeak < (0.8 * state.peakLevel)
                        || ampAvg < (0.8 * state.averageLevel)) {
                    initSamples(analysisSamples);
                    SpectrumAnalyzer.getInstance().filter(src, analysisSamples,
                            dstSamples, 0, 0);
                    detectPitch(state, analysisSamples, analysisParams);
                }
            }

        }

        // Drawn on every pass, new block or not, so the display refreshes at the worker's pace.
        drawFrame(state, analysisSamples, analysisParams);

        // Re-posting to the same thread schedules the next pass; while paused or locked the loop
        // stops until another message such as the one from resumeWorker arrives.
        if (! (state.paused || state.locked)) {
            thread.post(WorkType.kMsgTunning.ordinal(), state, false);
        }
    }


    protected void detectPitch(TuningState state, Sample[] data, FilterParams params) {
        // Bin width in Hz: 11025 / 4096 is about 2.69 Hz, so the 30 Hz floor is about bin 11.1 and
        // the 5400 Hz ceiling about bin 2006.
        float freq_res = sampleRate * 1.0f / data.length;
        float minFreqBin = 30.0f / freq_res;

        Vector<Peak> peaks = new Vector<>();

        SpectrumAnalyzer.getInstance().computeSpectrum(data, params);

        int mmax_peak = 5400;
        float mmax = mmax_peak / freq_res;

        // noiseFloor serves as the minAmp threshold of collectPeaks, and the returned value is the
        // strongest peak amplitude.
        float fMax = collectPeaks(data, (int)mmax, params.cutoff, params.noiseFloor, params.threshold, peaks);
        if (peaks.size() > 0) {

            float fPitch = estimatePitch(peaks, minFreqBin, mmax);

            float fError = computeError(peaks, minFreqBin, fPitch);
            // Accepted only when the strongest peak exceeds ten times the noise floor and peaks
            // outside the fundamental's family carry under 5 percent of the agreeing amplitude;
            // otherwise the state keeps its previous reading.
            if (fMax / params.noiseFloor > 10f && fError < 0.05f) {
                // Bins back to Hz: bin 163.4 times 2.69 gives about 440 Hz; clearing label lets
                // the gauge show the note instead.
                state.frequency = fPitch * freq_res;
                state.voice = VoiceValue.findByFrequency(state.frequency);
                state.label = null;
            }
        }

    }

    public synchronized void setCurrentVoice(VoiceValue currentVoice) {
        this.currentVoice = currentVoice;
    }

    public void setFlatText(String flatText) {
        this.flatText = flatText;
    }

    protected void initSamples(Sample[] samples) {
        // init arrays
        for (int i = 0; i < samples.length; i++) {
            // New arrays hold null slots, so each needs its own Sample before any field is
            // written.
            samples[i] = new Sample();
        }
    }

    protected float computeError(Vector<Peak> peaks, float loFreq, float fFundamental) {

        float fTotalError = 0f;
        float fTotalAmp = 0f;

        for (Peak p : peaks) {
            // Each pair is ordered low then high before calling computeFrequency, as estimatePitch
            // passes a lower peak first.
            float f1 = p.frequency, f2 = fFundamental;
            if (fFundamental < p.frequency) {
                f1 = fFundamental;
                f2 = p.frequency;
            }
            float fDiv1 = SpectrumAnalyzer.getInstance().computeFrequency(f1, f2, loFreq);
            double err = Math.abs(fDiv1 - fFundamental) / fFundamental;
            // Peaks whose derived value lies within 10 percent of the fundamental count as
            // agreeing and all others as error, each weighted by amplitude.
            if (err < 0.1f) {
                fTotalAmp += p.amplitude;
            } else {
                fTotalError += p.amplitude;
            }
        }

        // Ratio of disagreeing to agreeing amplitude, e.g. 20 against 1000 gives 0.02; with no
        // agreeing peak the float division yields Infinity or NaN, and both fail the 0.05 test in
        // detectPitch.
        return fTotalError / fTotalAmp;
    }

    public Context getContext() {
        return context;
    }

    public void setPeakThreshold(float peakThreshold) {
        this.peakThreshold = peakThreshold;
    }

    public synchronized void setMeterBitmap(Bitmap meterBitmap) {
        this.meterBitmap = meterBitmap;
    }

    public void setBackground(Bitmap background, int backgroundColor) {
        this.background = background;
        this.backgroundColor = backgroundColor;
    }

    @SuppressWarnings("unused")
	protected void drawGauge(Canvas canvas, Paint paint, Rect rect, TuningState state) {
        // Switches to the alternate background and colour when the detected note is the target and
        // under 0.3 of the way to its bound, by the same log-scale position as drawMeterPanel.
        Bitmap out = background;
        int oc = backgroundColor;
        if (null != currentVoice) {
            if (currentVoice == state.voice) {
                double pos;
                double dHi = Math.log(state.voice.upperBound);
                double dLo = Math.log(state.voice.lowerBound);
                double dMid = Math.log(state.voice.frequency);
                double dVal = Math.log(state.frequency);
                dVal -= dMid;
                if (dVal >= 0)
                    pos = dVal / (dHi - dMid);
                else
                    pos = dVal / (dLo - dMid);
                if (pos < 0.3) {
                    out = alternateBackground;
                    oc = alternateColor;
                }
            }
        }

        paint.setColor(oc);
        paint.setStyle(Paint.Style.STROKE);
        // A scaled copy is made only when both width and height differ from the band, and it is
        // not kept, so it is rebuilt each frame; without a bitmap the band is filled white.
        if (null != out) {
            if (out.getWidth() != rect.width()
                    && out.getHeight() != rect.height()) {
                out = Bitmap.createScaledBitmap(out, rect.width(), rect.height(),
                        false);
            }
            canvas.drawBitmap(out, rect.left, rect.top, paint);
        } else {
            paint.setColor(Color.WHITE);
            paint.setStyle(Paint.Style.FILL);
            canvas.drawRect(rect, paint);
        }

        RectF gauge = new RectF();

        // The dial circle has a diameter of twice the band width and its top at the band's
        // vertical center, so its center lies far below the band and only the top arc shows.
        gauge.top = rect.centerY();
        gauge.bottom = gauge.top + rect.width() * 2;
        gauge.left = rect.centerX() - gauge.height() / 2;
        gauge.right = rect.centerX() + gauge.height() / 2;

        paint.setStyle(Paint.Style.FILL);

        paint.setTextSize(dpToPx(16));

        canvas.save();

        // The origin moves to the circle center; each tick is drawn straight up at radius r and
        // the canvas turns between ticks.
        canvas.translate(gauge.centerX(), gauge.centerY());

        float tickLength = dpToPx(10);
        float labelledTickLength = dpToPx(15);

        float r = gauge.height() / 2;

        int num = 50;
        // Starting at -25 degrees and turning 0.5 degrees per tick, the 101 ticks cover -25 to +25
        // degrees, so tick i sits at i / 2 degrees.
        canvas.rotate(-25);

        double pos = 0;

        if (null != state.voice) {
            double dHi = Math.log(state.voice.upperBound);
            double dLo = Math.log(state.voice.lowerBound);
            double dMid = Math.log(state.voice.frequency);

            double dVal = Math.log(state.frequency);

            dVal -= dMid;

            double x = rect.centerX();

            // Unlike the hint code, the flat side divides by (dMid - dLo), so pos is negative
            // below the target and runs from -1 to 1 between the bounds; without a detected voice
            // it stays 0.
            if (dVal >= 0)
                pos = dVal / (dHi - dMid);
            else
                pos = dVal / (dMid - dLo);
        }

        // Needle position in ticks, truncated toward zero: pos 0.25 gives 12, drawn at 6 degrees;
        // beyond 50 either way no tick matches and no needle is drawn.
        int needle = (int) (pos * 50);

        paint.setTextSize(dpToPx(16));

        for (int i = -num; i <= num; i++) {
            float currentTickLength = tickLength;
            // Every tenth tick, negative ones too since -10 % 10 is 0, gets a longer line and its
            // index as a label.
            if (0 == (i % 10)) {
                String text = Integer.toString(i);
                canvas.drawText(text, 0 - paint.measureText(text) / 2,
                        -r - currentTickLength / 2, paint);
                currentTickLength = labelledTickLength;
            }
            canvas.drawLine(0, -r + labelledTickLength, 0, -r - currentTickLength + labelledTickLength, paint);

            if (i == needle) {
                canvas.drawLine(0, 0, 0, -r + labelledTickLength + tickLength / 2, paint);
            }

            canvas.rotate(0.5f);
        }

        // Undoes the translation and all rotations before the text is drawn in band coordinates.
        canvas.restore();

        // Pattern "#" prints whole numbers with half-even rounding, so 440.5 Hz shows as 440.
        DecimalFormat dp = new DecimalFormat("#");
        String text;
        // Measured frequency top right, detected note name with its nominal frequency top left,
        // and the name large in the centre; label is drawn only when no note is set.
        if (null != state.voice) {
            text = dp.format(state.frequency) + " " + "Hz";
            paint.setTextSize(dpToPx(16));
            canvas.drawText(text,
                    rect.right - dpToPx(20) - paint.measureText(text),
                    rect.top + dpToPx(30), paint);
            canvas.drawText(state.voice.name + ": " + (dp.format(state.voice.frequency)) + "Hz",
                    rect.left + dpToPx(20), rect.top + dpToPx(30), paint);

            text = state.voice.name;
            paint.setTextSize(dpToPx(50));
            canvas.drawText(text, rect.centerX() - paint.measureText(text) / 2,
                    rect.top + dpToPx(60), paint);
        }
        else if (null != state.label){
            paint.setTextSize(dpToPx(16));
            canvas.drawText(state.label,
                    rect.left + dpToPx(20),
                    rect.top + dpToPx(30), paint);
        }
    }

    protected synchronized void drawFrame(TuningState state, Sample[] data, FilterParams params) {
        // Synchronized with the surface, voice and bitmap setters, so those cannot change
        // mid-frame; with no holder the frame is skipped.
        if (null == surfaceHolder)
            return;
        // lockCanvas can return null when the surface is not ready; then nothing is drawn and
        // nothing needs unlocking.
        Canvas canvas = surfaceHolder.lockCanvas();
        Rect canvasRect = surfaceHolder.getSurfaceFrame();
        if (null != canvas) {

            final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            paint.setStyle(Paint.Style.FILL);

            paint.setStrokeWidth(dpToPx(1));

            paint.setColor(Color.WHITE);

            if (null != typeface) {
                paint.setTypeface(typeface);
            }

            // Paint is white FILL here, so this clears the whole surface to white.
            canvas.drawRect(canvasRect, paint);

            if (null != frameBitmap) {
                if (frameBitmap.getWidth() != canvasRect.width()) {
                    float scaledHeight = (float) canvasRect.width()
                            / frameBitmap.getWidth();
                    scaledHeight *= frameBitmap.getHeight();
                    frameBitmap = Bitmap.createScaledBitmap(frameBitmap,
                            canvasRect.width(), (int) scaledHeight, false);
                }
                canvas.drawBitmap(frameBitmap, canvasRect.left, canvasRect.top, paint);
            }

            // gauge
            Rect gaugeRect = new Rect();
            gaugeRect.left = canvasRect.left;
            gaugeRect.right = canvasRect.right;
            gaugeRect.top = canvasRect.top;
            // Gauge band height is 9/20 of the width, e.g. 486 px on a 1080 px wide surface; the
            // meter panel takes the rest.
            gaugeRect.bottom = gaugeRect.top + gaugeRect.width() * 9 / 20;

            drawGauge(canvas, paint, gaugeRect, state);

            // meter panel
            Rect meterRect = new Rect();
            meterRect.left = canvasRect.left;
            meterRect.right = canvasRect.right;
            meterRect.top = gaugeRect.bottom;
            meterRect.bottom = canvasRect.bottom;

            drawMeterPanel(canvas, paint, meterRect, state);

            // Posting releases the canvas lock taken above.
            surfaceHolder.unlockCanvasAndPost(canvas);
        }
    }

    /**
     *
     * 开始调音处理
     *
     * @return (true/false)
     * @throws InterruptedException
     */
    public boolean startWorker() throws InterruptedException {

        // A new capture thread is started on every call, while the worker is created only if none
        // exists; the result is always true.
        analysisThread = new AudioCaptureThread();
        analysisThread.launch();

        if (null == worker) {
            worker = new TunerWorker(this);
        }
        return true;

    }

    public void setSharpText(String sharpText) {
        this.sharpText = sharpText;
    }

    public VoiceValue getCurrentVoice() {
        return this.currentVoice;
    }

    public boolean isPaused() {
        return state.paused;
    }

    public boolean isWorkerRunning() {
        // Copied to a local so a concurrent stop cannot null the field between the check and the
        // call.
        MessageThread current = worker;
        return (null != current && current.isRunning());
    }

    public void resume() throws InterruptedException {

        resumeWorker();

    }

    public synchronized void redraw() {

        drawFrame(state, analysisSamples, analysisParams);

    }

    public void resumeWorker() throws InterruptedException {

        // paused is cleared directly, before the resume message is posted, so isPaused reports
        // false at once.
        state.paused = false;

        if (worker != null) {
            worker.post(WorkType.kMsgResume.ordinal(), state, false);
        }
    }

    public void pause() throws InterruptedException {

        if (worker != null) {
            worker.post(WorkType.kMsgPause.ordinal(), state, false);
        }
    }

    protected class AudioCaptureThread extends Thread {
        private volatile boolean running = false;

        public void launch() {
            // Set before the thread starts, so a stop requested before open() is not overwritten.
            running = true;
            start();
        }

        public void requestStop() {
            running = false;
        }

        @Override
        public void run() {
            // Blocks of 4096 samples give the 2.69 Hz bin width used in detectPitch.
            final int SRC_BUFFER_SIZE = 1024 * 4;
            final int SAMPLE_SIZE = 1024 * 4;
            short[] data = new short[SRC_BUFFER_SIZE];
            SampleBuffer sBuffer = new SampleBuffer(SAMPLE_SIZE * 2);

            // A non-positive result from open ends the thread without reading, but close is still
            // called.
            int result = AudioRecorder.getInstance()
                    .open(sampleRate, true, false, 1);

            if (0 >= result) {
                running = false;
            }

            while (running) {
                // The returned count tells append how many of the read samples to take.
                result = AudioRecorder.getInstance().read(data, true);
                sBuffer.append(data, result);
                // Once a full block is buffered it is copied into a new Sample array with
                // amplitude and magnitude both set to the raw value and no imaginary part.
                if (sBuffer.getCount() >= SAMPLE_SIZE) {
                    Sample[] src = new Sample[SAMPLE_SIZE];
                    initSamples(src);
                    for (int i = 0; i < SAMPLE_SIZE; i++){
                        src[i].amplitude = (sBuffer.getSamples()[i]);
                        src[i].imaginary = 0f;
                        src[i].magnitude = sBuffer.getSamples()[i];
                    }
                    sBuffer.clear();
                    // Assigning a new array publishes the block and runTuning notices the changed
                    // reference; since each block gets a fresh array, the one runTuning holds is
                    // never written again.
                    samples = src;
                }
            }

            AudioRecorder.getInstance().close();
        }
    }
}
