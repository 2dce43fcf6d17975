package com.zendavel.vsclient.util.vsphere;

public class VsRemoteNfs extends VsRemoteNas
{
    private String _remotePath = null;

    /**
     * @return the _remotePath
     */
    public String getRemotePath()
    {
        return _remotePath;
    }

    /**
     * @param value the _remotePath to set
     */
    public void setRemotePath(String value)
    {
        _remotePath = value;
    }

    /**
     * @return the share name, the last segment of the remote path
     */
    public String getRemoteShareName()
    {
        // A null path throws NullPointerException; without "/" the whole path returns; a trailing
        // "/" yields an empty name.
        return _remotePath.substring(_remotePath.lastIndexOf("/") + 1);
    }
}
