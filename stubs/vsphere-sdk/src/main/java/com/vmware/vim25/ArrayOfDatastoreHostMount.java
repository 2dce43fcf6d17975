// Stand-in for VMware's vim25 API (com.vmware.vim25): only the members this project calls.
package com.vmware.vim25;

import java.util.ArrayList;
import java.util.List;

public class ArrayOfDatastoreHostMount {
    private List<DatastoreHostMount> datastoreHostMount;

    public List<DatastoreHostMount> getDatastoreHostMount() {
        if (datastoreHostMount == null) {
            datastoreHostMount = new ArrayList<>();
        }
        return datastoreHostMount;
    }
}
