// Stand-in for VMware's vCenter Storage Monitoring Service API (com.vmware.vim.sms): only the members this project calls.
package com.vmware.vim.sms;

public class SmsProviderInfo {
    private String name;
    private String version;

    public String getName() {
        return name;
    }

    public void setName(String value) {
        this.name = value;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String value) {
        this.version = value;
    }
}
