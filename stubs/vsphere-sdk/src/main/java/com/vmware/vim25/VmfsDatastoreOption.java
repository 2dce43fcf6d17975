// Stand-in for VMware's vim25 API (com.vmware.vim25): only the members this project calls.
package com.vmware.vim25;

public class VmfsDatastoreOption {
    private VmfsDatastoreSpec spec;

    public VmfsDatastoreSpec getSpec() {
        return spec;
    }

    public void setSpec(VmfsDatastoreSpec value) {
        this.spec = value;
    }
}
