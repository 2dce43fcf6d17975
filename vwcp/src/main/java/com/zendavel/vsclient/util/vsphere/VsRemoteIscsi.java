/*
 * Holds one iSCSI path to a LUN: portal port, initiator and target IQNs, LUN canonical name and
 * HBA key, added to the remote host address inherited from VsRemoteNas.
 */
package com.zendavel.vsclient.util.vsphere;

/**
 * VsDatastore passes the remote host and target IQN of the first such path to GetLunId to find the
 * preferred target.
 */
public class VsRemoteIscsi extends VsRemoteNas
{
    /**
     * Stays 0 until set.
     */
    private int _remotePort = 0;
    private String _initiatorIQN = null;
    private String _targetIQN = null;
    private String _naa = null;
    private String _adapter = null;

    public int getRemotePort()
    {
        return _remotePort;
    }

    public void setRemotePort(int value)
    {
        _remotePort = value;
    }

    public String getInitiatorIQN()
    {
        return _initiatorIQN;
    }

    public void setInitiatorIQN(String value)
    {
        _initiatorIQN = value;
    }

    public String getTargetIQN()
    {
        return _targetIQN;
    }

    public void setTargetIQN(String value)
    {
        _targetIQN = value;
    }

    /**
     * @return the canonical name of the LUN (naa.xxx)
     */
    public String getNaa()
    {
        return _naa;
    }

    public void setNaa(String value)
    {
        _naa = value;
    }

    /**
     * @return the key of the HBA the path goes through
     */
    public String getAdapter()
    {
        return _adapter;
    }

    public void setAdapter(String value)
    {
        _adapter = value;
    }
}
