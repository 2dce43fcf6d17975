// Stand-in for VMware's vim25 API (com.vmware.vim25): only the members this project calls.
package com.vmware.vim25;

public class HostVirtualNic {
    private HostVirtualNicSpec spec;

    public HostVirtualNicSpec getSpec() {
        return spec;
    }

    public void setSpec(HostVirtualNicSpec value) {
        this.spec = value;
    }
}
