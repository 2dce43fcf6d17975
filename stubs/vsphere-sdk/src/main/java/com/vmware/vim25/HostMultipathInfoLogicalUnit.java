// Stand-in for VMware's vim25 API (com.vmware.vim25): only the members this project calls.
package com.vmware.vim25;

import java.util.ArrayList;
import java.util.List;

public class HostMultipathInfoLogicalUnit {
    private String id;
    private List<HostMultipathInfoPath> path;
    private HostMultipathInfoLogicalUnitPolicy policy;

    public String getId() {
        return id;
    }

    public void setId(String value) {
        this.id = value;
    }

    public List<HostMultipathInfoPath> getPath() {
        if (path == null) {
            path = new ArrayList<>();
        }
        return path;
    }

    public HostMultipathInfoLogicalUnitPolicy getPolicy() {
        return policy;
    }

    public void setPolicy(HostMultipathInfoLogicalUnitPolicy value) {
        this.policy = value;
    }
}
