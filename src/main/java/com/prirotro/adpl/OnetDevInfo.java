/*
 * Mutable record for one device, exchanged with native code through
 * JniIntf.native_get_onet_dev_info and native_set_onet_dev_info. It holds a name and seven int
 * fields, each with its own getter and setter.
 */
package com.prirotro.adpl;

public class OnetDevInfo {
    private String name;
    private int key;
    private int type;
    private int state;
    private int level;
    private int flag;
    private int place;
    private int dev;

    //---------------------------------------------------------------------------//

    public OnetDevInfo()
    {
        // Gives a placeholder name and starts every int field at 0.
        name = "ONETDEV#";
        dev = 0;
        key = 0;
        type = 0;
        state = 0;
        flag = 0;
        level = 0;
        place = 0;
    }

    public OnetDevInfo(String name, int key, int type, int state, int level, int flag, int place)
    {
        // dev is not a parameter, so a device built here keeps dev at 0 until setDev is called.
        setOnetDevInfo(name, key, type, state, level, flag, place);
    }

    //---------------------------------------------------------------------------//

    public void setOnetDevInfo(String name, int key, int type, int state, int level, int flag, int place)
    {
        // Overwrites every field except dev, so calling it on an existing object keeps that
        // object's dev value.
        this.name = name;
        this.key = key;
        this.type = type;
        this.flag = flag;
        this.state = state;
        this.level = level;
        this.place = place;
    }

    public String GetName()
    {
        return name;
    }

    public void SetName(String name)
    {
        this.name = name;
    }

    public int GetKey()
    {
        return key;
    }

    public void SetKey(int key)
    {
        this.key = key;
    }

    public int GetType()
    {
        return type;
    }

    public void SetType(int type)
    {
        this.type = type;
    }

    public int GetState()
    {
        return state;
    }

    public void SetState(int state)
    {
        this.state = state;
    }

    public int GetLevel()
    {
        return level;
    }

    public void SetLevel(int level)
    {
        this.level = level;
    }

    public int GetFlag()
    {
        return flag;
    }

    public void SetFlag(int flag)
    {
        this.flag = flag;
    }

    public int GetPlace()
    {
        return place;
    }

    public void SetPlace(int place)
    {
        this.place = place;
    }

    /**
     * Unlike the other accessors, these two use lowercase get/set names.
     */
    public int getDev() {
        return dev;
    }

    public void setDev(int dev) {
        this.dev = dev;
    }
}
