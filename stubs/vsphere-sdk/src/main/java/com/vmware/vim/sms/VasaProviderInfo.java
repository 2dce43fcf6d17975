// Stand-in for VMware's vCenter Storage Monitoring Service API (com.vmware.vim.sms): only the members this project calls.
package com.vmware.vim.sms;

public class VasaProviderInfo extends SmsProviderInfo {
    private String url;
    private String status;

    public String getUrl() {
        return url;
    }

    public void setUrl(String value) {
        this.url = value;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String value) {
        this.status = value;
    }
}
