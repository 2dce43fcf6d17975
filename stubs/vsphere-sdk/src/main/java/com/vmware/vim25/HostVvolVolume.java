// Stand-in for VMware's vim25 API (com.vmware.vim25): only the members this project calls.
package com.vmware.vim25;

import java.util.ArrayList;
import java.util.List;

public class HostVvolVolume {
    private List<VVolHostPE> hostPE;

    public List<VVolHostPE> getHostPE() {
        if (hostPE == null) {
            hostPE = new ArrayList<>();
        }
        return hostPE;
    }
}
