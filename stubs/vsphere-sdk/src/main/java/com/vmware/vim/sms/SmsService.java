// Stand-in for VMware's vCenter Storage Monitoring Service API (com.vmware.vim.sms): only the members this project calls.
package com.vmware.vim.sms;

public class SmsService {
    // Hook for the in-process vCenter stand-in (a later task): return its SMS port object here. That object must
    // implement both SmsPortType and javax.xml.ws.BindingProvider, since the client sets the endpoint
    // (<vCenter>/sms/sdk) and the vmware_soap_session cookie through ((BindingProvider) port).getRequestContext().
    public SmsPortType getSmsPort() {
        throw new UnsupportedOperationException("the in-process vCenter stand-in is not written yet");
    }
}
