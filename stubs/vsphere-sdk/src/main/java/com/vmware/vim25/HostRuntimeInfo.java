// Stand-in for VMware's vim25 API (com.vmware.vim25): only the members this project calls.
package com.vmware.vim25;

public class HostRuntimeInfo {
    private HostSystemConnectionState connectionState;
    private HostSystemPowerState powerState;

    public HostSystemConnectionState getConnectionState() {
        return connectionState;
    }

    public void setConnectionState(HostSystemConnectionState value) {
        this.connectionState = value;
    }

    public HostSystemPowerState getPowerState() {
        return powerState;
    }

    public void setPowerState(HostSystemPowerState value) {
        this.powerState = value;
    }
}
