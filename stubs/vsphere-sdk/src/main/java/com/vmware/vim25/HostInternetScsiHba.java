// Stand-in for VMware's vim25 API (com.vmware.vim25): only the members this project calls.
package com.vmware.vim25;

import java.util.ArrayList;
import java.util.List;

public class HostInternetScsiHba extends HostHostBusAdapter {
    private String iScsiName;
    private List<HostInternetScsiHbaStaticTarget> configuredStaticTarget;

    public String getIScsiName() {
        return iScsiName;
    }

    public void setIScsiName(String value) {
        this.iScsiName = value;
    }

    public List<HostInternetScsiHbaStaticTarget> getConfiguredStaticTarget() {
        if (configuredStaticTarget == null) {
            configuredStaticTarget = new ArrayList<>();
        }
        return configuredStaticTarget;
    }
}
