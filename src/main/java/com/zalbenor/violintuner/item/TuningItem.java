/*
 * Describes one tuning preset by Android resource ids for its name, icon and per-string peg
 * images, plus the target note of each string. The constructor keeps the arrays as given, and the
 * getters return those same arrays.
 */
package com.zalbenor.violintuner.item;

import com.zalbenor.violintuner.engine.VoiceValue;

import java.io.Serializable;

public class TuningItem implements Serializable {

    private int nameResId;
    private int iconResId;
    private int[] pegResIds;
    private VoiceValue[] notes = null;

    public TuningItem() {}

    public TuningItem(int nameResId, int iconResId, int[] pegResIds, VoiceValue[] notes) {
        this.nameResId = nameResId;
        this.iconResId = iconResId;
        this.pegResIds = pegResIds;
        this.notes = notes;
    }

    /**
     * 图标资源
     */
    public int getIconResId() {
        return iconResId;
    }

    /**
     * 旋钮图像资源
     */
    public int[] getPegResIds() {
        return pegResIds;
    }

    /**
     * 名称描述
     */
    public int getNameResId() {
        return nameResId;
    }

    /**
     * 目标音符序列
     */
    public VoiceValue[] getNotes() {
        return notes;
    }

}
