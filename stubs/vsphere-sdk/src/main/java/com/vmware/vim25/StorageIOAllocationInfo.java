// Stand-in for VMware's vim25 API (com.vmware.vim25): only the members this project calls.
package com.vmware.vim25;

public class StorageIOAllocationInfo {
    private Long limit;
    private SharesInfo shares;

    public Long getLimit() {
        return limit;
    }

    public void setLimit(Long value) {
        this.limit = value;
    }

    public SharesInfo getShares() {
        return shares;
    }

    public void setShares(SharesInfo value) {
        this.shares = value;
    }
}
