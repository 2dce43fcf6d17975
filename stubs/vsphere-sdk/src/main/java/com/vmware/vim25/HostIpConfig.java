// Stand-in for VMware's vim25 API (com.vmware.vim25): only the members this project calls.
package com.vmware.vim25;

public class HostIpConfig {
    private String ipAddress;
    private HostIpConfigIpV6AddressConfiguration ipV6Config;

    public String getIpAddress() {
        return ipAddress;
    }

    public void setIpAddress(String value) {
        this.ipAddress = value;
    }

    public HostIpConfigIpV6AddressConfiguration getIpV6Config() {
        return ipV6Config;
    }

    public void setIpV6Config(HostIpConfigIpV6AddressConfiguration value) {
        this.ipV6Config = value;
    }
}
