// Stand-in for VMware's vim25 API (com.vmware.vim25): only the members this project calls.
package com.vmware.vim25;

public class VmRelocatedEvent extends Event {
    private DatastoreEventArgument sourceDatastore;

    public DatastoreEventArgument getSourceDatastore() {
        return sourceDatastore;
    }

    public void setSourceDatastore(DatastoreEventArgument value) {
        this.sourceDatastore = value;
    }
}
