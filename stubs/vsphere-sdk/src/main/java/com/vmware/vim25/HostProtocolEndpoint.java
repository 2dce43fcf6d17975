// Stand-in for VMware's vim25 API (com.vmware.vim25): only the members this project calls.
package com.vmware.vim25;

public class HostProtocolEndpoint {
    private String deviceId;

    public String getDeviceId() {
        return deviceId;
    }

    public void setDeviceId(String value) {
        this.deviceId = value;
    }
}
