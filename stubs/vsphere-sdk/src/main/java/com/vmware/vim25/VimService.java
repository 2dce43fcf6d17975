// Stand-in for VMware's vim25 API (com.vmware.vim25): only the members this project calls.
package com.vmware.vim25;

public class VimService {
    // the port of the in-process vCenter stand-in (one vCenter per JVM)
    public VimPortType getVimPort() {
        return new com.zendavel.stubs.vcenter.VimPort();
    }
}
