// Stand-in for VMware's vim25 API (com.vmware.vim25): only the members this project calls.
package com.vmware.vim25;

/**
 * Lacks vim25's other runtime fields, such as bootTime and maxCpuUsage.
 */
public class VirtualMachineRuntimeInfo {
    private ManagedObjectReference host;
    private VirtualMachineConnectionState connectionState;
    private VirtualMachinePowerState powerState;

    public ManagedObjectReference getHost() {
        return host;
    }

    public void setHost(ManagedObjectReference value) {
        this.host = value;
    }

    public VirtualMachineConnectionState getConnectionState() {
        return connectionState;
    }

    public void setConnectionState(VirtualMachineConnectionState value) {
        this.connectionState = value;
    }

    public VirtualMachinePowerState getPowerState() {
        return powerState;
    }

    public void setPowerState(VirtualMachinePowerState value) {
        this.powerState = value;
    }
}
