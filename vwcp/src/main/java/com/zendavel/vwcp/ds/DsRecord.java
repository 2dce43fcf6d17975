/*
 * Abstract holder for a datastore record's identity: its own uid, the vSphere uid, name, type, NAS
 * server and port, all set by the constructor and read back through plain getters. Subclasses
 * supply whatever else a concrete record needs.
 */
package com.zendavel.vwcp.ds;

/**
* <p> DsRecord is an POJO to store the properties about the record object, which is a datastore.
*/
public abstract class DsRecord {

    private String _dsUid   = null;
    private String _vsDsUid = null;
    private String _dsName  = null;
    private String _dsType  = null;
    private String _nasServer = null;
    /**
     * Protected and without a setter, so after construction only subclass code can change it;
     * every other field has a public setter.
     */
    protected String _port;

    public DsRecord(String dsUid, String vsDsUid, String dsName, String dsType, String nasServer, String port)
    {
        _dsUid   = dsUid;
        _vsDsUid = vsDsUid;
        _dsName  = dsName;
        _dsType  = dsType;
        _nasServer = nasServer;
        _port    = port;
    }
    
    public void setDsUid(String dsUid)
    {
        _dsUid = dsUid;
    }

    public void setVsDsUid(String vsDsUid)
    {
        _vsDsUid = vsDsUid;
    }
    
    public void setDsName(String dsName)
    {
        _dsName = dsName;
    }
    
    public void setDsType(String dsType)
    {
        _dsType = dsType;
    }

    public void setNasServer(String nasServer)
    {
        _nasServer = nasServer;
    }

    // getters    
    public String getDsUid()
    {
        return _dsUid;
    }
 
    public String getVsDsUid()
    {
        return _vsDsUid;
    }
    
    public String getDsName()
    {
        return _dsName;
    }
    
    public String getDsType()
    {
        return _dsType;
    }
    
    public String getNasServer()
    {
        return _nasServer;
    }
    
    public String getPort()
    {
        return _port;
    }
    
}
