/*
 * Holds one light schedule entry, which is exchanged with native code by JniIntf's light-timer
 * methods. It keeps a mask of weekday bits plus an on/off bit, a start and a stop time, and a
 * checked flag that starts false and is never touched by the constructors.
 */
package com.prirotro.adpl;

public class LightTimer {

    /**
     * Monday is bit 0 through Sunday at bit 6; days combine with |, for example MON | WED | FRI =
     * 1 + 4 + 16 = 0x15.
     */
    public static final int TIMER_MASK_MON = 1 << 0;
    public static final int TIMER_MASK_TUE = 1 << 1;
    public static final int TIMER_MASK_WED = 1 << 2;
    public static final int TIMER_MASK_THU = 1 << 3;
    public static final int TIMER_MASK_FRI = 1 << 4;
    public static final int TIMER_MASK_SAT = 1 << 5;
    public static final int TIMER_MASK_SUN = 1 << 6;

    /**
     * Bit 7 (0x80) sits above the seven day bits, so it can be set or cleared with | and & without
     * changing the day selection.
     */
    public static final int TIMER_MASK_ONOFF = 1 << 7;

    /**
     * EVERY_DAY 0x7f sets bits 0 to 6, Monday to Sunday; WORK_DAY 0x1f sets bits 0 to 4, Monday to
     * Friday; neither includes the on/off bit.
     */
    public static final int TIMER_EVERY_DAY = 0x07f;
    public static final int TIMER_WORK_DAY = 0x1f;

    private int mask;
    private int startTime;
    private int stopTime;
    private boolean checked = false;

    //--------------------------------------------------------------------------//

    public LightTimer()
    {
        this.stopTime = 0;
        this.startTime = 0;
        this.mask = 0;
    }

    public LightTimer(int mask, int startTime, int stopTime)
    {
        setTimerInfo(mask, startTime, stopTime);
    }

    //--------------------------------------------------------------------------//

    public void setTimerInfo(int mask, int startTime, int stopTime)
    {
        this.mask = mask;
        this.startTime = startTime;
        this.stopTime = stopTime;
    }

    public int getMask()
    {
        return mask;
    }

    public void setMask(int mask)
    {
        this.mask = mask;
    }

    public int getStartTime()
    {
        return startTime;
    }

    public void setStartTime(int startTime)
    {
        this.startTime = startTime;
    }

    public int getStopTime()
    {
        return stopTime;
    }

    public void setStopTime(int stopTime)
    {
        this.stopTime = stopTime;
    }

    public boolean getChecked()
    {
        return checked;
    }

    public void setChecked(boolean bChecked)
    {
        checked = bChecked;
    }
}
