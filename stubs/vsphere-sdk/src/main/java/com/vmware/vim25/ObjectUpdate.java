// Stand-in for VMware's vim25 API (com.vmware.vim25): only the members this project calls.
package com.vmware.vim25;

import java.util.ArrayList;
import java.util.List;

public class ObjectUpdate {
    private ManagedObjectReference obj;
    private List<PropertyChange> changeSet;

    public ManagedObjectReference getObj() {
        return obj;
    }

    public void setObj(ManagedObjectReference value) {
        this.obj = value;
    }

    public List<PropertyChange> getChangeSet() {
        if (changeSet == null) {
            changeSet = new ArrayList<>();
        }
        return changeSet;
    }
}
