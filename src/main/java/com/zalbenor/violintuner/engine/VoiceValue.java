/*
 * Builds an equal-tempered note table from C1 to B7 with A4 at 440 Hz, one VoiceValue per name,
 * each holding its frequency and a band of half a semitone to either side. The table is built
 * lazily and shared, and both lookups, by name and by frequency, search it in order.
 */
package com.zalbenor.violintuner.engine;

import java.io.Serializable;
import java.util.Vector;

public class VoiceValue implements Serializable {

    /** 音符名 */
    public String name;
    /** 频率 */
    public double frequency;
    /** 频率容差 */
    public double lowerBound, upperBound;

    /** 音符名表 */
    public static final String[] noteNames = new String[] { "C1", "#C1", "D1", "#D1", "E1", "F1", "#F1", "G1", "#G1", "A1",
            "#A1", "B1", "C2", "#C2", "D2", "#D2", "E2", "F2", "#F2", "G2", "#G2",
            "A2", "#A2", "B2", "C3", "#C3", "D3", "#D3", "E3", "F3", "#F3", "G3", "#G3",
            "A3", "#A3", "B3", "C4", "#C4", "D4", "#D4", "E4", "F4", "#F4", "G4", "#G4",
            "A4", "#A4", "B4", "C5", "#C5", "D5", "#D5", "E5", "F5", "#F5", "G5", "#G5",
            "A5", "#A5", "B5", "C6", "#C6", "D6", "#D6", "E6", "F6", "#F6", "G6", "#G6",
            "A6", "#A6", "B6", "C7", "#C7", "D7", "#D7", "E7", "F7", "#F7", "G7", "#G7",
            "A7", "#A7", "B7",};
            

    /**
     * 由半个音步计算频率
     */
    private double semitoneToFrequency(int semitone) {
        // Example: E5 is 7 semitones above A4, so 440 * 2^(7/12) ≈ 659.26 Hz.
        return 440.0d * Math.pow(2.0d, semitone / 12.0d);
    }

    /**
     * 由与A4的半音数设置音高属性值
     */
    private void setSemitoneOffset(int semitonesFromA4) {
        this.frequency = semitoneToFrequency(semitonesFromA4);
        computeBounds(2);
    }

    /**
     * 计算容错范围
     */
    private void computeBounds(int centsResolution) {
        // With centsResolution 2 the band is ±50 cents, about 427.47 to 452.89 Hz for A4; each
        // note's upper bound equals the next note's lower bound, so the bands meet without gaps.
        this.lowerBound = this.frequency * Math.pow(2.0d, -(1.0d / 12.0d) / centsResolution);
        this.upperBound = this.frequency * Math.pow(2.0d, +(1.0d / 12.0d) / centsResolution);
    }

    /**
     * 生成音高缓存
     */
    public static void buildTable() {
        int indexOfA4 = VoiceValue.indexOfA4();
        
        // Cleared first so a rebuild replaces the table rather than appending a second copy.
        instances.clear();

        for (int i = 0; i < noteNames.length; i++) {
            int a4Offset = i - indexOfA4;
            VoiceValue voice = new VoiceValue();
            voice.name = noteNames[i];
            voice.setSemitoneOffset(a4Offset);
            instances.add(voice);
        }

    }

    /**
     * 获取音高缓存表
     */
    public static Vector<VoiceValue> getAll() {
        // The Vector returned is the shared table itself.
        if (instances.size() == 0) {
            buildTable();
        }
        
        return instances;
    }

    private static Vector<VoiceValue> instances = new Vector<VoiceValue>();

    /**
     * 获取A4的索引号
     */
    private static int indexOfA4() {
        for (int i = 0; i < noteNames.length; i++) {
            if (noteNames[i].compareTo("A4") == 0) {
                return i;
            }
        }
        return -1;
    }

    /** 按名查询 */
    public static VoiceValue findByName(String voiceName) {
        Vector<VoiceValue> voices = getAll();

        for (VoiceValue voice : voices) {
            if (voice.name.compareToIgnoreCase(voiceName) == 0)
                return voice;
        }

        return null;
    }

    /** 按频率搜索，容差在 +|-50cents 内 */
    public static VoiceValue findByFrequency(float frequency) {
        Vector<VoiceValue> voices = getAll();

        for (int i = 0; i < voices.size(); i++) {
            VoiceValue v = voices.elementAt(i);

            // Lower bound inclusive and upper exclusive, so an exact shared edge goes to the
            // higher note; frequencies below C1's band or at or above B7's upper bound give null.
            if (v.lowerBound <= frequency && v.upperBound > frequency) {
                return v;
            }
        }
        return null;
    }
}
