// Stand-in for VMware's vim25 API (com.vmware.vim25): only the members this project calls.
package com.vmware.vim25;

public class LocalizedMethodFault {
    private MethodFault fault;
    private String localizedMessage;

    public MethodFault getFault() {
        return fault;
    }

    public void setFault(MethodFault value) {
        this.fault = value;
    }

    public String getLocalizedMessage() {
        return localizedMessage;
    }

    public void setLocalizedMessage(String value) {
        this.localizedMessage = value;
    }
}
