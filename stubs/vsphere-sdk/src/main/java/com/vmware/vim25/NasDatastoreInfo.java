// Stand-in for VMware's vim25 API (com.vmware.vim25): only the members this project calls.
package com.vmware.vim25;

public class NasDatastoreInfo extends DatastoreInfo {
    private HostNasVolume nas;

    public HostNasVolume getNas() {
        return nas;
    }

    public void setNas(HostNasVolume value) {
        this.nas = value;
    }
}
