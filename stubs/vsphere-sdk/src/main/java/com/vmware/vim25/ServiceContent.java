// Stand-in for VMware's vim25 API (com.vmware.vim25): only the members this project calls.
package com.vmware.vim25;

public class ServiceContent {
    private ManagedObjectReference propertyCollector;

    public ManagedObjectReference getPropertyCollector() {
        return propertyCollector;
    }

    public void setPropertyCollector(ManagedObjectReference value) {
        this.propertyCollector = value;
    }
}
