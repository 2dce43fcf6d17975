// Stand-in for VMware's Web Client SDK API (com.vmware.vise): only the members this project calls.
package com.vmware.vise.data.query;

public class ResultSet {
    public ResultItem[] items;
    public int totalMatchedObjectCount;
    public String queryName;
}
