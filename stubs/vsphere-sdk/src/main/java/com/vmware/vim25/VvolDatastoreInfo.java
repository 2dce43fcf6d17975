// Stand-in for VMware's vim25 API (com.vmware.vim25): only the members this project calls.
package com.vmware.vim25;

public class VvolDatastoreInfo extends DatastoreInfo {
    private HostVvolVolume vvolDS;

    public HostVvolVolume getVvolDS() {
        return vvolDS;
    }

    public void setVvolDS(HostVvolVolume value) {
        this.vvolDS = value;
    }
}
