// Stand-in for VMware's vim25 API (com.vmware.vim25): only the members this project calls.
package com.vmware.vim25;

public class HostInternetScsiHbaStaticTarget {
    private String address;
    private Integer port;
    private String iScsiName;
    private HostInternetScsiHbaAuthenticationProperties authenticationProperties;

    public String getAddress() {
        return address;
    }

    public void setAddress(String value) {
        this.address = value;
    }

    public Integer getPort() {
        return port;
    }

    public void setPort(Integer value) {
        this.port = value;
    }

    public String getIScsiName() {
        return iScsiName;
    }

    public void setIScsiName(String value) {
        this.iScsiName = value;
    }

    public HostInternetScsiHbaAuthenticationProperties getAuthenticationProperties() {
        return authenticationProperties;
    }

    public void setAuthenticationProperties(HostInternetScsiHbaAuthenticationProperties value) {
        this.authenticationProperties = value;
    }
}
