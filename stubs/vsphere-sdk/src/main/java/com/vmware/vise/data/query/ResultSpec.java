// Stand-in for VMware's Web Client SDK API (com.vmware.vise): only the members this project calls.
package com.vmware.vise.data.query;

public class ResultSpec {
    public Integer offset;
    public Integer maxResultCount;
    public OrderingCriteria order;
}
