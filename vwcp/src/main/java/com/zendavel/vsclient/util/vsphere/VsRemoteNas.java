package com.zendavel.vsclient.util.vsphere;

/**
 * Remote storage endpoint, and the base of VsRemoteIscsi.
 */
public class VsRemoteNas
{
    private String _remoteHost = null;

    /**
     * @return the NAS address, null for Fibre Channel
     */
    public String getRemoteHost()
    {
        return _remoteHost;
    }

    public void setRemoteHost(String value)
    {
        _remoteHost = value;
    }
}
