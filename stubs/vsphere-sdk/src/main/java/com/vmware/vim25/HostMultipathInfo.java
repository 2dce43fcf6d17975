// Stand-in for VMware's vim25 API (com.vmware.vim25): only the members this project calls.
package com.vmware.vim25;

import java.util.ArrayList;
import java.util.List;

public class HostMultipathInfo {
    private List<HostMultipathInfoLogicalUnit> lun;

    public List<HostMultipathInfoLogicalUnit> getLun() {
        if (lun == null) {
            lun = new ArrayList<>();
        }
        return lun;
    }
}
