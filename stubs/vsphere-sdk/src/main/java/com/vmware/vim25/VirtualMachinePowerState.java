// Stand-in for VMware's vim25 API (com.vmware.vim25): only the members this project calls.
package com.vmware.vim25;

public enum VirtualMachinePowerState {
    POWERED_OFF("poweredOff"), POWERED_ON("poweredOn"), SUSPENDED("suspended");

    private final String value;

    VirtualMachinePowerState(String value) {
        this.value = value;
    }

    public String value() {
        return value;
    }
}
