// Stand-in for VMware's vim25 API (com.vmware.vim25): only the members this project calls.
package com.vmware.vim25;

import java.util.ArrayList;
import java.util.List;

public class VirtualHardware {
    private List<VirtualDevice> device;

    public List<VirtualDevice> getDevice() {
        if (device == null) {
            device = new ArrayList<>();
        }
        return device;
    }
}
