// Stand-in for VMware's vim25 API (com.vmware.vim25): only the members this project calls.
package com.vmware.vim25;

public class ScsiLun {
    private String uuid;
    private String canonicalName;

    public String getUuid() {
        return uuid;
    }

    public void setUuid(String value) {
        this.uuid = value;
    }

    public String getCanonicalName() {
        return canonicalName;
    }

    public void setCanonicalName(String value) {
        this.canonicalName = value;
    }
}
