/*
 * Fixed-capacity buffer of 16-bit samples filled from the front: append copies only as many
 * samples as still fit, and clear resets the count so the same array is reused.
 */
package com.zalbenor.violintuner.engine;

public class SampleBuffer {
    private int count;
    private short[] samples;

    /**
     * 构造一个指定容量的样本缓冲区
     */
    public SampleBuffer(int capacity) {
        this.samples = new short[capacity];
    }

    /**
     * 清空缓冲区，复位
     */
    public void clear() {
        this.count = 0;
    }

    /**
     * 拷贝另一个样本数组中最多srcCount数目的样本到该缓冲区
     */
    public void append(short[] srcSamples, int srcCount) {
        // Example: capacity 1024, count 1000 and srcCount 100 copy 24 samples; once full,
        // copyCount is 0 and the rest is dropped.
        int copyCount = Math.min(samples.length - count, srcCount);
        if (copyCount > 0) {
            System.arraycopy(srcSamples, 0, samples, count, copyCount);
            count += copyCount;
        }
    }

    /**
     * 当前样本数
     */
    public int getCount() {
        return count;
    }

    /**
     * 返回样本数组
     */
    public short[] getSamples() {
        return samples;
    }

}
