// Stand-in for VMware's Web Client SDK API (com.vmware.vise): only the members this project calls.
package com.vmware.vise.data.query;

import com.vmware.vise.data.ResourceSpec;

public class QuerySpec {
    public String name;
    public ResourceSpec resourceSpec;
    public ResultSpec resultSpec;
}
