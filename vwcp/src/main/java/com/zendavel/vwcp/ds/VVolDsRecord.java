/*
 * Describes a VVol datastore: the DsRecord fields with a fixed port, plus a target IQN, a
 * container id and a protocol endpoint NAA, all changeable through setters.
 */
package com.zendavel.vwcp.ds;

public class VVolDsRecord extends DsRecord
{
    private String _targetIqn;
    private String _containerId;
    private String _protocolEndpointNaa;

    public VVolDsRecord(String dsUid, String vsDsUid, String dsName, String dsType, String nasServer, String targetIqn, String containerId, String protocolEndpointNaa) {
        // The port is always the string "3260", the well-known iSCSI port, so callers cannot
        // choose it.
        super(dsUid, vsDsUid, dsName, dsType, nasServer, "3260");
        this._targetIqn = targetIqn;
        this._containerId = containerId;
        this._protocolEndpointNaa = protocolEndpointNaa;
    }

    public void setTargetIqn(String targetIqn)
    {
        this._targetIqn = targetIqn;
    }
    
    public String getTargetIqn()
    {
        return this._targetIqn;
    }
    
    public void setContainerId(String containerId)
    {
        this._containerId = containerId;
    }
    
    public String getContainerId()
    {
        return this._containerId;
    }
    
    public void setProtocolEndpointNaa(String protocolEndpointNaa)
    {
        this._protocolEndpointNaa = protocolEndpointNaa;
    }
    
    /**
     * The getter name starts with a lowercase p, unlike its setter; callers must use
     * getprotocolEndpointNaa as written.
     */
    public String getprotocolEndpointNaa()
    {
        return this._protocolEndpointNaa;
    }
}
