// Stand-in for VMware's vim25 API (com.vmware.vim25): only the members this project calls.
package com.vmware.vim25;

public class HostDatastoreSystemVvolDatastoreSpec {
    private String name;
    private String scId;

    public String getName() {
        return name;
    }

    public void setName(String value) {
        this.name = value;
    }

    public String getScId() {
        return scId;
    }

    public void setScId(String value) {
        this.scId = value;
    }
}
