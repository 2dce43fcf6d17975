// Stand-in for VMware's vim25 API (com.vmware.vim25): only the members this project calls.
package com.vmware.vim25;

public class Event {
    private VmEventArgument vm;
    private DatastoreEventArgument ds;

    public VmEventArgument getVm() {
        return vm;
    }

    public void setVm(VmEventArgument value) {
        this.vm = value;
    }

    public DatastoreEventArgument getDs() {
        return ds;
    }

    public void setDs(DatastoreEventArgument value) {
        this.ds = value;
    }
}
