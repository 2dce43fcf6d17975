// Stand-in for VMware's vim25 API (com.vmware.vim25): only the members this project calls.
package com.vmware.vim25;

public class VirtualDisk extends VirtualDevice {
    private StorageIOAllocationInfo storageIOAllocation;
    private SharesInfo shares;

    public StorageIOAllocationInfo getStorageIOAllocation() {
        return storageIOAllocation;
    }

    public void setStorageIOAllocation(StorageIOAllocationInfo value) {
        this.storageIOAllocation = value;
    }

    public SharesInfo getShares() {
        return shares;
    }

    public void setShares(SharesInfo value) {
        this.shares = value;
    }
}
