/*
 * Holds one waveform sample as left and right 16-bit channel values with two timestamps, pts and
 * newPts. These are stored independently, and no method here derives one from the other.
 */
package com.qualazo.iteacherphone.model.bean;

/**
 * 波形数据
 */
public class WaveUnit {
    private short LValue;
    private short RValue;
    private long pts;
    private long newPts;

    public short getLValue() {
        return LValue;
    }

    public void setLValue(short lValue) {
        LValue = lValue;
    }

    public short getRValue() {
        return RValue;
    }

    public void setRValue(short RValue) {
        this.RValue = RValue;
    }

    public long getPts() {
        return pts;
    }

    public void setPts(long pts) {
        this.pts = pts;
    }

    public long getNewPts() {
        return newPts;
    }

    public void setNewPts(long newPts) {
        this.newPts = newPts;
    }
}
