// Stand-in for VMware's vim25 API (com.vmware.vim25): only the members this project calls.
package com.vmware.vim25;

public class HostMultipathInfoPath {
    private String name;
    private String state;
    private String pathState;
    private String adapter;
    private HostTargetTransport transport;

    public String getName() {
        return name;
    }

    public void setName(String value) {
        this.name = value;
    }

    public String getState() {
        return state;
    }

    public void setState(String value) {
        this.state = value;
    }

    public String getPathState() {
        return pathState;
    }

    public void setPathState(String value) {
        this.pathState = value;
    }

    public String getAdapter() {
        return adapter;
    }

    public void setAdapter(String value) {
        this.adapter = value;
    }

    public HostTargetTransport getTransport() {
        return transport;
    }

    public void setTransport(HostTargetTransport value) {
        this.transport = value;
    }
}
