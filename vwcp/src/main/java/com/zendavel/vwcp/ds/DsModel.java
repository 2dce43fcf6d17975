/*
 * Holds one datastore's display values as preformatted strings and serves them by property key
 * through getProperty. Callers build it with the five-argument constructor, which fills most
 * fields with "-" and marks it disconnected. They then push raw vSphere values through setters
 * that turn sizes, counts and flags into text. The size and count getters return "-" while the
 * status is the disconnected constant, so they show data only after setConnectedStatus has
 * recorded an accessible, online and mounted datastore. The removable flag works the other way
 * round and is reported only while disconnected.
 */
package com.zendavel.vwcp.ds;

import com.zendavel.vsclient.util.vsphere.VsDatastore;
import com.zendavel.vsclient.util.vsphere.VsRemoteFc;
import com.zendavel.vsclient.util.vsphere.VsRemoteNas;
import com.zendavel.vsclient.util.vsphere.VsUtil;
import com.zendavel.vwcp.template.ObjectModel;
import com.zendavel.vwcp.util.UnitUtil;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
* <p> DsModel is an POJO to store the properties about the model object, which is a datastore:
* <ol>
*   <li> datastore info
*   <li> VM info
* </ol>
*/
public class DsModel extends ObjectModel
{

    /**
     * Property keys accepted by getProperty; each maps to one getter, and "name" is a second key
     * for the datastore name.
     */
    private static final String FIELD_DSNAME            = "dsName";
    private static final String FIELD_SERVER            = "server";
    private static final String FIELD_SERVER_IP_STR     = "serverIPStr";
    private static final String FIELD_DSTYPE            = "dsType";
    private static final String FIELD_CAPACITY    		= "capacity";
    private static final String FIELD_FREESIZE    		= "freeSize";
    private static final String FIELD_CONNECTED_STATUS  = "connectedStatus";
    private static final String FIELD_CONNECTED_VM_CNT  = "connectedVmCnt";
    private static final String FIELD_TOTAL_VM_CNT    	= "totalVmCnt";
    private static final String FIELD_CONNECTED_HOST_CNT= "connectedHostCnt";
    private static final String FIELD_STORAGE_CONTAINER	   = "storageContainer";
    private static final String FIELD_PROTOCOL_ENDPOINT	   = "protocolEndpoint";
    private static final String FIELD_OBJECT_NAME								= "name";
    private static final String Is_Removable_Flag = "isRemovable";
    private static final String FIELD_QOS_SIOC_INTEGRATION = "storageIoControl";
    private static final String FIELD_QOS_MAX = "ioMax";
    private static final String FIELD_QOS_MIN = "ioMin";
    
    /**
     * Values stored in _connectedStatus; the gated getters compare the field with
     * CONNECTED_STATUS_DISCONNECTED using ==, which matches because the constructor and
     * setConnectedStatus assign these very constants.
     */
    public static final String CONNECTED_STATUS_OK           = "ok";
    public static final String CONNECTED_STATUS_DISCONNECTED = "Disconnected";

    private String  _dsName              = null;
    private String  _dsType              = null;
    private String  _server              = null;
    private String 	_serverIpStr		 = null;
    private String  _vsDsUid             = null;
    private Object  _dsRef               = null;
    private String  _connectedStatus     = null;
    private String  _capacity            = null;
    private String  _freeSize            = null;
    private String  _connectedVmCnt      = null;
    private String	_totalVmCnt			 = null;
    private String  _connectedHostCnt    = null;
    
    private String _targetIqn = null;
    private boolean _amend;
    
    /**
     * Starts as an empty list, so getMountedHostList returns non-null unless a caller sets null.
     */
    private List<Map<String, Object>> mountedHostList = new ArrayList<Map<String, Object>>();
    private long targetWwpn = 0;
    private String _lunNaa = null;
    
    /**
     * Defaults to true; setIsRemovable leaves it unchanged for datastore types it does not name.
     */
    private Boolean _isRemovable = true;
    private String _containerId = null;
    private String _protocolEndpointNaa = null;
    private String _storageIoControl = null;
    private String _ioMax = null;
    private String _ioMin = null;

    /**
     * Leaves every String field null, including the status, so the gated getters pass their null
     * fields through instead of returning "-".
     */
    public DsModel()
    {
    }

    /**
     * Fills the display fields with "-" and starts disconnected, so the gated getters show "-"
     * until setConnectedStatus reports the datastore as ok; the nasServer argument becomes the
     * value served for the "server" key.
     */
    public DsModel(String dsName, String dsType, String nasServer, String vsDsUid, Object dsRef)
    {
        this._dsName          = dsName;
        this._dsType          = dsType;
        this._server          = nasServer;
        this._serverIpStr     = "-";
        this._vsDsUid         = vsDsUid;
        this._dsRef           = dsRef; 
        this._connectedStatus = CONNECTED_STATUS_DISCONNECTED;
        this._capacity        = "-";
        this._freeSize        = "-";
        this._connectedVmCnt  = "-";
        this._totalVmCnt      = "-";
        this._connectedHostCnt= "-";
        
        this._storageIoControl = "-";
        this._ioMax = "-";
        this._ioMin = "-";
        
        this._targetIqn = "-";
        
        this._isRemovable = true;
    }
    
    public void clearCache() {
    }
    
    // setter
    public void setVsDsUid(String vsDsUid)
    {
        this._vsDsUid = vsDsUid;
    }
    
    public void setDsReference(Object dsRef)
    {
        this._dsRef = dsRef;
    }
    
    public void setDsName(String dsName)
    {
        this._dsName = dsName;
    }
        
    public void setServerIpStr(String ipStr)
    {
    	_serverIpStr = ipStr;
    }
    
    public void setTargetIqn(String targetIqn) {
    	_targetIqn = targetIqn;
    }
    
    public void setAmend(boolean amend) {
    	_amend = amend;
    }
    
    public void setMountedHostList(List<Map<String, Object>> mountedHostList) {
    	this.mountedHostList = mountedHostList;
    }
    
    public void setTargetWwpn(long targetWwpn) {
    	this.targetWwpn = targetWwpn;
    }
    
    public void setLunNaa(String lunNaa) {
    	_lunNaa = lunNaa;
    }
    
    public void setServer(String server) {
    	_server = server;
    }
    
    public void setContainerId(String containerId) {
    	_containerId = containerId;
    }
    
    public String getContainerId() {
    	return _containerId;
    }
    
    //Get ContainerId from String
    public String getContainerIdByUid() {
    	// Requires _dsType to be set, since equals is called on it; any type other than "VVOL"
    	// gives null.
    	if(!_dsType.equals("VVOL"))
    		return null;

    	String uid = _vsDsUid;
    	//Get containerId from uid
    	Pattern p = Pattern.compile("^vvol:(?<containerID1>.+)-(?<containerID2>.+)$");
    	// The first group is greedy, so the uid splits at its last hyphen and only that hyphen is
    	// dropped: "vvol:ab-cd-ef" gives "ab-cd" and "ef", returned as "ab-cdef". A uid without
    	// the "vvol:" prefix or without a hyphen returns null.
    	Matcher matches = p.matcher(uid);
    	if (!matches.find()) {
    		return null;
    	}
    	
    	return matches.group("containerID1") + matches.group("containerID2");
    	
    }
    
    public void setProtocolEndpointNaa(String protocolEndpointNaa) {
    	_protocolEndpointNaa = protocolEndpointNaa;
    }
    
    public String getProtocolEndpointNaa() {
    	return _protocolEndpointNaa;
    }
    
    /**
     * NFS, NFS41 and VVOL keep the enum text. VMFS becomes "FC" or "iSCSI" depending on the class
     * of the first remote NAS entry, so a VMFS datastore needs a non-empty remote NAS list. Any
     * other type leaves _dsType as it was.
     */
    public void setDsType(VsDatastore dtatstore){
    	// Datastore Type judgement
		switch (dtatstore.getType()) {
			case NFS:
			case NFS41:
			case VVOL:
				_dsType = dtatstore.getType().toString();
				break;
			case VMFS:
				List<VsRemoteNas> remoteNasList = dtatstore.getRemoteNasList();
				if (remoteNasList.get(0) instanceof VsRemoteFc) {
					_dsType = "FC";
				} else {
					_dsType = "iSCSI";
				}
				break;
			default:
				break;
		}
    }
    
    public void setDsType(String dsType)
    {
        _dsType = dsType;
    }

    public void setCapacity(BigDecimal capacity)
    {
    	// Only the formatted text is kept, not the number, and the value passes through double on
    	// the way.
    	this._capacity = UnitUtil.convertToCapacityString(capacity.doubleValue());
    }
    
    public void setFreeSize(BigDecimal freeSize, BigDecimal capacity)
    {
    	// Percent of capacity that is free, with two decimals and grouping: free 250 of capacity
    	// 1000 gives "25.00%". A zero capacity makes the double division yield NaN or Infinity
    	// instead of throwing.
    	String percent = String.format("%,.2f%%", (freeSize.doubleValue()/capacity.doubleValue()*100));
    	// The stored text has the form "<size> (<percent>)"; getDsFreeSize depends on the "(" to
    	// cut off the percent.
    	this._freeSize  = UnitUtil.convertToCapacityString(freeSize.doubleValue()) + " ("+percent+")";
    }
    
    public void setConnectedStatus(boolean accessible, boolean isNasOnline, boolean bMounted)
    {
        // Only all three conditions true give "ok"; any false one marks the datastore
        // disconnected, which hides capacity, free size and the counts.
        if( accessible && isNasOnline && bMounted ) {
            this._connectedStatus = CONNECTED_STATUS_OK;
        } else {
            this._connectedStatus = CONNECTED_STATUS_DISCONNECTED;
        }
    }

    public void setConnectedVmCnt(int connectedVmListSize)
    {
        this._connectedVmCnt = String.valueOf(connectedVmListSize);
    }
    
    public void setTotalVmCnt(int totalVmListSize)
    {
        this._totalVmCnt = String.valueOf(totalVmListSize);
    }

    public void setConnectedHostCnt(int connectedHostListSize)
    {
        this._connectedHostCnt = String.valueOf(connectedHostListSize);
    }
    
    public void setIsRemovable(boolean accessible, VsUtil.DsType dsType, boolean noHostlinked)
    {
  
    	// Order matters: an accessible datastore is never removable, whatever its type. An
    	// inaccessible NFS or VVOL datastore is removable, an inaccessible VMFS one only when no
    	// host is linked, and any other type keeps the earlier value.
    	if(accessible)
    		_isRemovable = false;
    	else if (dsType.toString().equals("NFS"))
    		_isRemovable = true;
    	else if (dsType.toString().equals("VMFS")){
    		//iscsi/FC Datastore can be removed when it's not assigned
    		if(noHostlinked)
    			_isRemovable = true;
    		else
    			_isRemovable = false;
    	}else if(dsType.toString().equals("VVOL"))
    		_isRemovable = true;
    }
    
    public void setStorageIoControl(Boolean storageIoControl) {
    	// The Boolean is unboxed, so a null argument throws NullPointerException.
    	_storageIoControl = storageIoControl ? "Enabled" : "Disabled";
    }
    
    public void setIoMax(int ioMax) {
    	_ioMax = String.valueOf(ioMax);
    }
    
    public void setIoMin(int ioMin) {
    	_ioMin = String.valueOf(ioMin);
    }
    
    // getter
    public String getVsDsUid()
    {
        return _vsDsUid;
    }
    
    public Object getDsReference()
    {
        return _dsRef;
    }
    
    public String getDsName()
    {
        return _dsName;
    }

    public String getServer()
    {
        return _server;
    }
    
    public String getServerIpStr()
    {
        return _serverIpStr;
    }

    public String getDsType()
    {
        return _dsType;
    }
    
    public String getTargetIqn() {
    	return _targetIqn;
    }
    
    public boolean isAmend() {
    	return _amend;
    }

    public List<Map<String, Object>> getMountedHostList() {
    	return mountedHostList;
    }
    
    public long getTargetWwpn() {
    	return targetWwpn;
    }
    
    public String getLunNaa() {
    	return _lunNaa;
    }
    
    public String getCapacity()
    {
        // Returns the placeholder instead of the stored text while disconnected; getFreeSize,
        // getDsTotalSize and the count getters below follow the same rule.
        if( _connectedStatus == CONNECTED_STATUS_DISCONNECTED ) {
            return "-";
        } else {
            return _capacity;
        }
    }
    
    public String getFreeSize()
    {
        if( _connectedStatus == CONNECTED_STATUS_DISCONNECTED ) {
            return "-";
        } else {
            return _freeSize;
        }
    }
    
    
    
    public String getDsTotalSize()
    {
        if( _connectedStatus == CONNECTED_STATUS_DISCONNECTED ) {
            return "-";
        } else {
            return _capacity;
        }
    }
    
    public String getDsFreeSize()
    {
        if( _connectedStatus == CONNECTED_STATUS_DISCONNECTED ) {
            return "-";
        } else {
            // Precondition: setFreeSize has run, because the constructor's "-" has no "(" and
            // indexOf would return -1. For "X (Y%)" this returns "X " with its trailing space.
            return _freeSize.substring(0,_freeSize.indexOf('('));
        }
    }

    public String getConnectedStatus()
    {
        return _connectedStatus;
    }

    public String getConnectedVmCnt()
    {
        if( _connectedStatus == CONNECTED_STATUS_DISCONNECTED ) {
            return "-";
        } else {
            return _connectedVmCnt;
        }
    }
    
    public String getTotalVmCnt()
    {
        if( _connectedStatus == CONNECTED_STATUS_DISCONNECTED ) {
            return "-";
        } else {
            return _totalVmCnt;
        }
    }

    public String getConnectedHostCnt()
    {
        if( _connectedStatus == CONNECTED_STATUS_DISCONNECTED ) {
            return "-";
        } else {
            return _connectedHostCnt;
        }
    }
    
    /**
     * Inverse of the other gates: the stored flag counts only while disconnected, and a connected
     * datastore always reports false, in line with setIsRemovable treating accessible datastores
     * as not removable.
     */
    public Boolean getRemovable(){
    	if( _connectedStatus == CONNECTED_STATUS_DISCONNECTED )
    		return _isRemovable;
    	else
    		return false;
    }
    
    public String getStorageIoControl() {
		return _storageIoControl;
	}
    
    public String getIoMax() {
		return _ioMax;
	}
    
    public String getIoMin() {
		return _ioMin;
	}

    /**
     * Dispatches a key to its getter through a chain of equals checks; gated getters still return
     * "-" when disconnected, and an unknown or null key returns null.
     */
    @Override
    public Object getProperty(String property) 
    {
        if( FIELD_DSNAME.equals(property) )
        {
            return getDsName();
        }
        
        if( FIELD_OBJECT_NAME.equals(property) )
        {
            return getDsName();
        }

        if( FIELD_SERVER_IP_STR.equals(property) )
        {
            return getServerIpStr();
        }

        if( FIELD_SERVER.equals(property) )
        {
            return getServer();
        }

        if( FIELD_DSTYPE.equals(property) )
        {
            return getDsType();
        }
        
        if( FIELD_CAPACITY.equals(property) )
        {
            return getCapacity();
        }
        
        if( FIELD_FREESIZE.equals(property) )
        {
            return getFreeSize();
        }
        
        if( FIELD_CONNECTED_STATUS.equals(property) )
        {
            return getConnectedStatus();
        }
        
        if( FIELD_CONNECTED_VM_CNT.equals(property) )
        {
            return getConnectedVmCnt();
        }

        if( FIELD_TOTAL_VM_CNT.equals(property) )
        {
            return getTotalVmCnt();
        }
        
        if (FIELD_STORAGE_CONTAINER.equals(property) ) {
        	return getContainerId();
        }
        
        if (FIELD_PROTOCOL_ENDPOINT.equals(property) ) {
        	return getProtocolEndpointNaa();
        }

        if( FIELD_CONNECTED_HOST_CNT.equals(property) )
        {
            return getConnectedHostCnt();
        }
        
        if ( Is_Removable_Flag.equals(property) ) {
        	return getRemovable();
        }
        
        if ( FIELD_QOS_SIOC_INTEGRATION.equals(property) ) {
        	return getStorageIoControl();
        }
        
        if ( FIELD_QOS_MAX.equals(property) ) {
        	return getIoMax();
        }
        
        if ( FIELD_QOS_MIN.equals(property) ) {
        	return getIoMin();
        }

        return null;
    }

}
