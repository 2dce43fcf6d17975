// Stand-in for VMware's vim25 API (com.vmware.vim25): only the members this project calls.
package com.vmware.vim25;

public class SharesInfo {
    private int shares;
    private SharesLevel level;

    public int getShares() {
        return shares;
    }

    public void setShares(int value) {
        this.shares = value;
    }

    public SharesLevel getLevel() {
        return level;
    }

    public void setLevel(SharesLevel value) {
        this.level = value;
    }
}
