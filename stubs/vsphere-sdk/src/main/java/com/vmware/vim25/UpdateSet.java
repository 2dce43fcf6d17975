// Stand-in for VMware's vim25 API (com.vmware.vim25): only the members this project calls.
package com.vmware.vim25;

import java.util.ArrayList;
import java.util.List;

public class UpdateSet {
    private String version;
    private List<PropertyFilterUpdate> filterSet;

    public String getVersion() {
        return version;
    }

    public void setVersion(String value) {
        this.version = value;
    }

    public List<PropertyFilterUpdate> getFilterSet() {
        if (filterSet == null) {
            filterSet = new ArrayList<>();
        }
        return filterSet;
    }
}
