/*
 * Mutable record for one event entry, filled through JniIntf.native_get_onet_event_info. It holds
 * a time, device id, message, parameter, mask and a checked flag.
 */
package com.prirotro.adpl;

public class OnetEvtInfo {
    private long time;
    private int dev;
    private int msg;
    private int param;
    private int mask;

    private boolean checked = false;

    //--------------------------------------------------------------------------//

    public OnetEvtInfo()
    {
        time = 0;
        mask = 0;
        param = 0;
        msg = 0;
        dev = 0;
    }

    public OnetEvtInfo(int time, int dev, int msg, int param, int mask)
    {
        // The constructor takes time first but setOnetEvtInfo takes it last, so the call reorders
        // the arguments to match.
        setOnetEvtInfo(dev, msg, param, mask, time);
    }

    //--------------------------------------------------------------------------//

    public void setOnetEvtInfo(int dev, int msg, int param, int mask, int time)
    {
        // The int is read as unsigned 32 bits and multiplied by 1000 into a long, so 0xFFFFFFFF
        // (int -1) gives 4294967295000, not -1000. getTime returns this scaled value, while
        // setTime stores its argument unscaled.
        this.time = (time & 0x0ffffffffL) * 1000;
        this.dev = dev;
        this.msg = msg;
        this.param = param;
        this.mask = mask;
    }

    public long getTime()
    {
        return time;
    }

    public void setTime(long time)
    {
        this.time = time;
    }

    public int getDevId()
    {
        return dev;
    }

    public void setDevId(int dev)
    {
        this.dev = dev;
    }

    public int getMsg()
    {
        return msg;
    }

    public void setMsg(int msg)
    {
        this.msg = msg;
    }

    public int getEvtParam()
    {
        return param;
    }

    public void setEvtParam(int param)
    {
        this.param = param;
    }

    public int getEvtMask()
    {
        return mask;
    }

    public void setEvtMask(int mask)
    {
        this.mask = mask;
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
