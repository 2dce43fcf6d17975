// Stand-in for VMware's vim25 API (com.vmware.vim25): only the members this project calls.
package com.vmware.vim25;

public class VmfsDatastoreInfo extends DatastoreInfo {
    private HostVmfsVolume vmfs;

    public HostVmfsVolume getVmfs() {
        return vmfs;
    }

    public void setVmfs(HostVmfsVolume value) {
        this.vmfs = value;
    }
}
