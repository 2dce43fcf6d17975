// Stand-in for VMware's vim25 API (com.vmware.vim25): only the members this project calls.
package com.vmware.vim25;

import java.util.ArrayList;
import java.util.List;

public class HostInternetScsiTargetTransport extends HostTargetTransport {
    private String iScsiName;
    private List<String> address;

    public String getIScsiName() {
        return iScsiName;
    }

    public void setIScsiName(String value) {
        this.iScsiName = value;
    }

    public List<String> getAddress() {
        if (address == null) {
            address = new ArrayList<>();
        }
        return address;
    }
}
