// Stand-in for VMware's vim25 API (com.vmware.vim25): only the members this project calls.
package com.vmware.vim25;

public class VimService {
    // Hook for the in-process vCenter stand-in (a later task): return its port object here. That object must
    // implement both VimPortType and javax.xml.ws.BindingProvider, since the client sets the endpoint and the
    // session cookie through ((BindingProvider) port).getRequestContext().
    public VimPortType getVimPort() {
        throw new UnsupportedOperationException("the in-process vCenter stand-in is not written yet");
    }
}
