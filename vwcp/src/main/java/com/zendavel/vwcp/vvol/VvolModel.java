/*
 * Holds one vvol's display values as strings, filled through setters and read back through
 * getProperty by a field key, the lookup that the ObjectModel override serves. setSize divides its
 * numeric input by 1024 and keeps the result as a two-decimal string. The store also attaches a
 * reference object and a uid, which it uses as the map key.
 */
package com.zendavel.vwcp.vvol;

import com.zendavel.vwcp.template.ObjectModel;

import java.text.DecimalFormat;

public class VvolModel extends ObjectModel{
	
	public synchronized void clearCache() 
    {
        
    }

	   
    /**
     * Both methods lock on this instance, and reload only runs clearCache.
     */
    public synchronized void reload() 
    {
    	clearCache();
    }
	
	/**
	 * The FIELD_ constants are the property keys that getProperty accepts.
	 */
	private static final String FIELD_VVOLID="vvolId";
	private static final String FIELD_VVOLNAME="vvolName";
	private static final String FIELD_VVOLTYPE="vvolType";
	private static final String FIELD_SERVER="server";
	private static final String FIELD_VM="vm";
	private static final String FIELD_STATUS="status";
	private static final String FIELD_SIZE="size";
	private static final String FIELD_CONTAINER="container";
	private static final String FIELD_POOL="pool";
	private static final String FIELD_VVOLPROFILE="vvolProfile";	
	/**
	 * The "name" key maps to the vvol id, not to _vvolName.
	 */
	private static final String FIELD_OBJECT_NAME="name";
	
	private String  _vvolId = null;
	private String  _vvolName = null;
	private String  _vvolType = null;
	private String  _server = null;
	private String  _size = null;
	private String  _container = null;
	private String  _pool = null;
	private String  _vmName = null;
	private String  _status = null;
	private String  _vvolProfile = null;
	private String  _vvolNameSpace = null;
	private String  _vvolUId = null;
	/**
	 * Reference object from the object reference service, and the source of _vvolUId.
	 */
	private Object  _vvolRef = null;
	
	
	public static final String CONNECTED_STATUS_OK="ok";
	public  static final String CONNECTED_STATUS_DISCONNECTED = "Disconnected";
	
	private static final String NO_VALUE = "N/A";	

	
	public void setVvolId(String vvolId)
	{
		_vvolId = vvolId;
	}
	
	public void setVvolName(String vvolName)
	{
		_vvolName = vvolName;
	}
	
	public void setVvolType(String vvolType)
	{
		_vvolType = vvolType;
	}
	 
	public void setServer(String server)
	{
		_server = server;
	}
	
	/**
	 * Divides by 1024 and then formats with two decimals, so "1536" gives 1.5 and is stored as
	 * "1.50". A null input throws NullPointerException, and a non-numeric one throws
	 * NumberFormatException, leaving _size unchanged.
	 */
	public void setSize(String size)
	{
		double sizeNumber =  Double.parseDouble(size)/1024;
		DecimalFormat df = new DecimalFormat("0.00");
		_size = df.format(sizeNumber);
	}
	
	 
	public void setContainer(String container)
	{
		_container = container;
	}
	
	public void setVvolProfile(String vvolProfile)
	{
		_vvolProfile = vvolProfile;
	}
	public void setVvolReference(Object vvolRef)
	{
		_vvolRef = vvolRef;
	}
	public void setVvolUId(String uId)
	{
		_vvolUId= uId;
	}
	
	/**
	 * Written to _status, which getProperty returns under the "status" key.
	 */
	public void setVvolStatus(String vvolstatus)
	{
		_status = vvolstatus;
	}
	
	public void setPool(String poolName)
	{
		_pool = poolName;
	}
	
	public void setVmName(String vmName)
	{
		_vmName = vmName;
	}
	
	public void setNameSpace(String vvolNameSpace)
	{
		_vvolNameSpace = vvolNameSpace;
	}
	
	public Object getVvolReference()
	{
		return _vvolRef; 
	}
	
	public String getVvolUId()
	{
			return _vvolUId; 
	}
	
	public String getVvolId() {
		return _vvolId;
	}
	
	public String getVvolType() {
		return _vvolType;
	}
	
	public String getVmName() {
		return _vmName;
	}
	
	public String getContainer() {
		return _container;
	}
	
	public String getNameSpace() {
		return _vvolNameSpace;
	}
	
	/**
	 * Compares the key against each FIELD_ constant in turn and returns the first matching field.
	 * A null or unknown key matches none and returns null.
	 */
	@Override
	public Object getProperty(String property)
	{
		if (FIELD_VVOLNAME.equals(property))
			return _vvolName;
		else if (FIELD_VVOLID.equals(property))
	    	return _vvolId;
	    else if (FIELD_VVOLTYPE.equals(property))
	    	return _vvolType;
	    else if (FIELD_SERVER.equals(property))
	    	return _server;
	    else if (FIELD_VM.equals(property))
	    	return _vmName;
	    else if (FIELD_SIZE.equals(property))
	    	return _size;
	    else if (FIELD_CONTAINER.equals(property))
	    	return _container;
	    else if (FIELD_POOL.equals(property))
	    	return _pool;
	    else if (FIELD_VVOLPROFILE.equals(property))
	    	return _vvolProfile;
	    else if(FIELD_STATUS.equals(property))
	    	return _status;
	    else if (FIELD_OBJECT_NAME.equals(property))
			return _vvolId;
	    return null;
	}

	public VvolModel()
	{

	}

	

}
