package com.alronix.pawlink;

import com.prirotro.adpl.JniIntf;
import com.prirotro.adpl.PCSInfo;
import com.prirotro.util.Util;

import java.io.Serializable;

/**
 * Camera record identified by DID. It is serialized, so field changes affect objects stored
 * earlier.
 */
public class JCamera implements Serializable {
	/**
	 * Changing this value makes previously serialized cameras fail to load.
	 */
	private static final long serialVersionUID = 1L;
	
	public static final int CAMERA_STATE_NONE = 0;
	public static final int CAMERA_STATE_CONNECTING = 1;
	public static final int CAMERA_STATE_DISCONNECTED = 2;
	public static final int CAMERA_STATE_CONNECTED = 3;

    private String DID, passwd;
    private String name;
    private int state;
    private boolean updated = false;
    /**
     * -1 means no session. EvtListActivity treats any negative id as needing a new session.
     */
    private int sessionid = -1;
    private long uniqueId;
    private int flag = JniIntf.DEV_FLAG_DEFAULT;
    
    private PCSInfo mPCSInfo = new PCSInfo();

    // get device id
    public String getDID() {
        return DID;
    }

    public void setDID(String did) {
        DID = did;
    }

    // get password
    public String getPassword() {
        return passwd;
    }

    // set password
    public void setPassword(String passwd) {
        this.passwd = passwd;
    }

    // get sha1 key
    public String getSha1Key() {
        // Derived from DID and password each time it is called, so it follows any change to either
        // one.
        return Util.genSHA1Code(DID, passwd);
    }
   
    // get id
    public String getIdStr() {
        // Falls back to DID when the name is null or empty.
        return (name != null && name.length() > 0) ? name : DID;
    }

    // get camera name
    public String getName() {
        return name;
    }

    // set camera name
    public void setName(String name) {
        this.name = name;
    }

    // get camera state
    public int getState() {
        return state;
    }

    // set camera state
    public synchronized void setState(int state) {
        this.state = state;    
    }

    // set camera update flag
    public void setUpdated(boolean updated) {
        this.updated = updated;
    }

    // get camera update flag
    public boolean getUpdated() {
        return updated;
    }

    // get session id
    public int getSessionId() {
        return sessionid;
    }

    // set session id
    public void setSessionId(int sid) {
        sessionid = sid;
    }

    // get unique id
    public long getUniqueId() {
        return uniqueId;
    }

    // set unique id
    public void setUniqueId(long uniqueId) {
        this.uniqueId = uniqueId;
    }
       
    // get flag
    public int getFlag() {
        return flag;
    }
    
    // set flag
    public void setFlag(int flag) {
        this.flag = flag;
    }
    
    public PCSInfo getPCSInfo() {
        return mPCSInfo;
    }
}
