// Stand-in for VMware's vim25 API (com.vmware.vim25): only the members this project calls.
package com.vmware.vim25;

import java.util.ArrayList;
import java.util.List;

/**
 * Lacks vim25's softwareInternetScsiEnabled flag and its other fields; only multipath info,
 * adapters and LUNs are held.
 */
public class HostStorageDeviceInfo {
    private HostMultipathInfo multipathInfo;
    private List<HostHostBusAdapter> hostBusAdapter;
    private List<ScsiLun> scsiLun;

    public HostMultipathInfo getMultipathInfo() {
        return multipathInfo;
    }

    public void setMultipathInfo(HostMultipathInfo value) {
        this.multipathInfo = value;
    }

    public List<HostHostBusAdapter> getHostBusAdapter() {
        if (hostBusAdapter == null) {
            hostBusAdapter = new ArrayList<>();
        }
        return hostBusAdapter;
    }

    public List<ScsiLun> getScsiLun() {
        if (scsiLun == null) {
            scsiLun = new ArrayList<>();
        }
        return scsiLun;
    }
}
