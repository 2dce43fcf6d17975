// Stand-in for VMware's vim25 API (com.vmware.vim25): only the members this project calls.
package com.vmware.vim25;

import java.util.ArrayList;
import java.util.List;

public class HostNetworkInfo {
    private List<HostVirtualNic> consoleVnic;
    private List<HostVirtualNic> vnic;

    public List<HostVirtualNic> getConsoleVnic() {
        if (consoleVnic == null) {
            consoleVnic = new ArrayList<>();
        }
        return consoleVnic;
    }

    public List<HostVirtualNic> getVnic() {
        if (vnic == null) {
            vnic = new ArrayList<>();
        }
        return vnic;
    }
}
