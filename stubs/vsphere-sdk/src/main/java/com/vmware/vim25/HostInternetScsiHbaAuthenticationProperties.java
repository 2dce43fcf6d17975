// Stand-in for VMware's vim25 API (com.vmware.vim25): only the members this project calls.
package com.vmware.vim25;

public class HostInternetScsiHbaAuthenticationProperties {
    private boolean chapAuthEnabled;
    private Boolean chapInherited;
    private String chapAuthenticationType;
    private String chapName;
    private String chapSecret;
    private Boolean mutualChapInherited;
    private String mutualChapAuthenticationType;
    private String mutualChapName;
    private String mutualChapSecret;

    public boolean isChapAuthEnabled() {
        return chapAuthEnabled;
    }

    public void setChapAuthEnabled(boolean value) {
        this.chapAuthEnabled = value;
    }

    public Boolean getChapInherited() {
        return chapInherited;
    }

    public void setChapInherited(Boolean value) {
        this.chapInherited = value;
    }

    public String getChapAuthenticationType() {
        return chapAuthenticationType;
    }

    public void setChapAuthenticationType(String value) {
        this.chapAuthenticationType = value;
    }

    public String getChapName() {
        return chapName;
    }

    public void setChapName(String value) {
        this.chapName = value;
    }

    public String getChapSecret() {
        return chapSecret;
    }

    public void setChapSecret(String value) {
        this.chapSecret = value;
    }

    public Boolean getMutualChapInherited() {
        return mutualChapInherited;
    }

    public void setMutualChapInherited(Boolean value) {
        this.mutualChapInherited = value;
    }

    public String getMutualChapAuthenticationType() {
        return mutualChapAuthenticationType;
    }

    public void setMutualChapAuthenticationType(String value) {
        this.mutualChapAuthenticationType = value;
    }

    public String getMutualChapName() {
        return mutualChapName;
    }

    public void setMutualChapName(String value) {
        this.mutualChapName = value;
    }

    public String getMutualChapSecret() {
        return mutualChapSecret;
    }

    public void setMutualChapSecret(String value) {
        this.mutualChapSecret = value;
    }
}
