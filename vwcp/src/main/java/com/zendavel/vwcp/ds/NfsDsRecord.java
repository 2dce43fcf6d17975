/*
 * Describes an NFS datastore: the DsRecord fields with a fixed port, plus a remote path and a list
 * of string-keyed maps kept as the mounted-host list.
 */
package com.zendavel.vwcp.ds;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class NfsDsRecord extends DsRecord
{   
    private String remotePath;
    /**
     * Starts as an empty list, so the shorter constructor never leaves it null. The longer
     * constructor and the setter store the caller's list by reference: later changes to that list
     * show through here, and a null argument is kept as null.
     */
    private List<Map<String, Object>> mountedHostList = new ArrayList<Map<String, Object>>();

    public NfsDsRecord(String dsUid, String vsDsUid, String dsName, String dsType, String nasServer, String remotePath) {
        // Both constructors pass the fixed string "2049", the well-known NFS port, in the slot
        // where the iSCSI record passes a caller-supplied port.
        super(dsUid, vsDsUid, dsName, dsType, nasServer, "2049");
        this.remotePath = remotePath;
    }
    
    public NfsDsRecord(String dsUid, String vsDsUid, String dsName, String dsType, String nasServer, String remotePath, List<Map<String, Object>> mountedHostList){
        super(dsUid, vsDsUid, dsName, dsType, nasServer, "2049");
        this.remotePath = remotePath;
        this.mountedHostList = mountedHostList;
    }
    
    public void setRemotePath(String remotePath){
        this.remotePath = remotePath;
    }
    
    public String getRemotePath(){
        return remotePath;
    }
    
    public void setMountedHostList(List<Map<String, Object>> mountedHostList){
        this.mountedHostList = mountedHostList;
    }
    
    public List<Map<String, Object>> getMountedHostList(){
        return mountedHostList;
    }

}
