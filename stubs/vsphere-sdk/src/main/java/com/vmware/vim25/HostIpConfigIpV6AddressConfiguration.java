// Stand-in for VMware's vim25 API (com.vmware.vim25): only the members this project calls.
package com.vmware.vim25;

import java.util.ArrayList;
import java.util.List;

public class HostIpConfigIpV6AddressConfiguration {
    private List<HostIpConfigIpV6Address> ipV6Address;

    public List<HostIpConfigIpV6Address> getIpV6Address() {
        if (ipV6Address == null) {
            ipV6Address = new ArrayList<>();
        }
        return ipV6Address;
    }
}
