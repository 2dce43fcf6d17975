// Stand-in for VMware's Web Client SDK API (com.vmware.vise): only the members this project calls.
package com.vmware.vise.data.query;

public class TypeInfo {
    public String type;
    public String[] properties;
}
