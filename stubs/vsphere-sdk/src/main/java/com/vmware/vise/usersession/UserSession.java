// Stand-in for VMware's Web Client SDK API (com.vmware.vise): only the members this project calls.
package com.vmware.vise.usersession;

public class UserSession {
    public ServerInfo[] serversInfo;
}
