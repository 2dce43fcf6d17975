// Stand-in for VMware's vim25 API (com.vmware.vim25): only the members this project calls.
package com.vmware.vim25;

public class VmfsDatastoreCreateSpec extends VmfsDatastoreSpec {
    private HostVmfsSpec vmfs;

    public HostVmfsSpec getVmfs() {
        return vmfs;
    }

    public void setVmfs(HostVmfsSpec value) {
        this.vmfs = value;
    }
}
