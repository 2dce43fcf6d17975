// Stand-in for VMware's vim25 API (com.vmware.vim25): only the members this project calls.
package com.vmware.vim25;

public class HostNasVolumeUserInfo {
    private String user;

    public String getUser() {
        return user;
    }

    public void setUser(String value) {
        this.user = value;
    }
}
