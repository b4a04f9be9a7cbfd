/*
 * Lazily created singleton holding the presets for violin, viola, cello and double bass, currently
 * one standard tuning each. Notes come from VoiceValue.findByName, so building this table also
 * builds the note table. The byId lookups match an item by its name resource id and fall back to
 * the first item.
 */
package com.zalbenor.violintuner.item;

import com.zalbenor.violintuner.R;
import com.zalbenor.violintuner.engine.VoiceValue;

public class TuningTable {
    private TuningItem[] violin = null; // 小提琴
    private TuningItem[] viola = null; // 中提琴
    private TuningItem[] cello = null; // 大提琴
    private TuningItem[] bass = null; // 低音提琴

    private static TuningTable instance = null;

    private TuningTable() {
        initViolin();
        initViola();
        initCello();
        initBass();
    }

    /**
     * Creates the table on the first call and hands back that same instance afterwards.
     */
    public static TuningTable getInstance() {
        if (instance == null) {
            instance = new TuningTable();
        }
        return instance;
    }

    private void initBass() {
        bass = new TuningItem[1];

        // Strings are listed low to high, E1 A1 D2 G2, and each peg image sits at the same index
        // as its note.
        bass[0] = new TuningItem(R.string.bass_standard, R.drawable.instrumentbass_icon,
                new int[] { R.drawable.state_peg_bass_e, R.drawable.state_peg_bass_a, R.drawable.state_peg_bass_d,
                        R.drawable.state_peg_bass_g }, new VoiceValue[] { VoiceValue.findByName("E1"),
                        VoiceValue.findByName("A1"), VoiceValue.findByName("D2"), VoiceValue.findByName("G2") });
    }

    private void initCello() {
        cello = new TuningItem[1];

        cello[0] = new TuningItem(R.string.cello_standard, R.drawable.instrumentcello_icon, new int[] {
                R.drawable.state_peg_cello_c, R.drawable.state_peg_cello_g, R.drawable.state_peg_cello_d,
                R.drawable.state_peg_cello_a, }, new VoiceValue[] { VoiceValue.findByName("C2"),
                VoiceValue.findByName("G2"), VoiceValue.findByName("D3"), VoiceValue.findByName("A3") });
    }

    private void initViola() {
        viola = new TuningItem[1];

        // The viola notes are the cello notes an octave higher: C3 G3 D4 A4.
        viola[0] = new TuningItem(R.string.viola_standard, R.drawable.instrumentviola_icon, new int[] {
                R.drawable.state_peg_viola_c, R.drawable.state_peg_viola_g, R.drawable.state_peg_viola_d,
                R.drawable.state_peg_viola_a, }, new VoiceValue[] { VoiceValue.findByName("C3"),
                VoiceValue.findByName("G3"), VoiceValue.findByName("D4"), VoiceValue.findByName("A4") });
    }

    private void initViolin() {
        violin = new TuningItem[1];

        // Pairing example: index 2 holds the A peg image and A4, 440 Hz.
        violin[0] = new TuningItem(R.string.violin_standard, R.drawable.instrumentviolin_icon, new int[] {
                R.drawable.state_peg_violin_g, R.drawable.state_peg_violin_d, R.drawable.state_peg_violin_a,
                R.drawable.state_peg_violin_e, }, new VoiceValue[] { VoiceValue.findByName("G3"),
                VoiceValue.findByName("D4"), VoiceValue.findByName("A4"), VoiceValue.findByName("E5") });
    }

    /**
     * Linear search by name resource id; an unknown id returns item 0 instead of null, so callers
     * always get a preset.
     */
    public TuningItem bassById(int id) {
        for (int i = 0; i < bass.length; ++i) {
            if (bass[i].getNameResId() == id) {
                return bass[i];
            }
        }
        return bass[0];
    }

    /**
     * Returns the internal array, so changes made to it show up in later lookups.
     */
    public TuningItem[] getBassItems() {
        return bass;
    }

    /**
     * Same fallback as bassById: with no match the result is cello[0].
     */
    public TuningItem celloById(int id) {
        for (int i = 0; i < cello.length; ++i) {
            if (cello[i].getNameResId() == id) {
                return cello[i];
            }
        }
        return cello[0];
    }

    public TuningItem[] getCelloItems() {
        return cello;
    }

    public TuningItem violaById(int id) {
        for (int i = 0; i < viola.length; ++i) {
            if (viola[i].getNameResId() == id) {
                return viola[i];
            }
        }
        return viola[0];
    }

    public TuningItem[] getViolaItems() {
        return viola;
    }

    public TuningItem violinById(int id) {
        for (int i = 0; i < violin.length; ++i) {
            if (violin[i].getNameResId() == id) {
                return violin[i];
            }
        }
        return violin[0];
    }

    public TuningItem[] getViolinItems() {
        return violin;
    }

}
