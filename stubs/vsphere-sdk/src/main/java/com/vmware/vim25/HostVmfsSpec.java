// Stand-in for VMware's vim25 API (com.vmware.vim25): only the members this project calls.
package com.vmware.vim25;

public class HostVmfsSpec {
    private String volumeName;
    private Integer majorVersion;

    public String getVolumeName() {
        return volumeName;
    }

    public void setVolumeName(String value) {
        this.volumeName = value;
    }

    public Integer getMajorVersion() {
        return majorVersion;
    }

    public void setMajorVersion(Integer value) {
        this.majorVersion = value;
    }
}
