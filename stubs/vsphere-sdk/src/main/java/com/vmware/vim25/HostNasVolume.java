// Stand-in for VMware's vim25 API (com.vmware.vim25): only the members this project calls.
package com.vmware.vim25;

import java.util.ArrayList;
import java.util.List;

/**
 * Extends only Object here, unlike vim25, where it extends HostFileSystemVolume.
 */
public class HostNasVolume {
    private String remoteHost;
    private String remotePath;
    private List<String> remoteHostNames;

    public String getRemoteHost() {
        return remoteHost;
    }

    public void setRemoteHost(String value) {
        this.remoteHost = value;
    }

    public String getRemotePath() {
        return remotePath;
    }

    public void setRemotePath(String value) {
        this.remotePath = value;
    }

    public List<String> getRemoteHostNames() {
        if (remoteHostNames == null) {
            remoteHostNames = new ArrayList<>();
        }
        return remoteHostNames;
    }
}
