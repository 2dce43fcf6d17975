// Stand-in for VMware's vim25 API (com.vmware.vim25): only the members this project calls.
package com.vmware.vim25;

import java.util.ArrayList;
import java.util.List;

public class VVolHostPE {
    private List<HostProtocolEndpoint> protocolEndpoint;

    public List<HostProtocolEndpoint> getProtocolEndpoint() {
        if (protocolEndpoint == null) {
            protocolEndpoint = new ArrayList<>();
        }
        return protocolEndpoint;
    }
}
