// Stand-in for VMware's vim25 API (com.vmware.vim25): only the members this project calls.
package com.vmware.vim25;

public class HostMultipathInfoFixedLogicalUnitPolicy extends HostMultipathInfoLogicalUnitPolicy {
    private String prefer;

    public String getPrefer() {
        return prefer;
    }

    public void setPrefer(String value) {
        this.prefer = value;
    }
}
