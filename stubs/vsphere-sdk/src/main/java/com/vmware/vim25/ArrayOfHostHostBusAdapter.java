// Stand-in for VMware's vim25 API (com.vmware.vim25): only the members this project calls.
package com.vmware.vim25;

import java.util.ArrayList;
import java.util.List;

public class ArrayOfHostHostBusAdapter {
    private List<HostHostBusAdapter> hostHostBusAdapter;

    public List<HostHostBusAdapter> getHostHostBusAdapter() {
        if (hostHostBusAdapter == null) {
            hostHostBusAdapter = new ArrayList<>();
        }
        return hostHostBusAdapter;
    }
}
