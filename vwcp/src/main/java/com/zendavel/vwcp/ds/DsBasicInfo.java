/*
 * Holds values shared by the datastore request types: paths to use, an integer security type and a
 * host IP. The path list starts empty, but the setter accepts null.
 */
package com.zendavel.vwcp.ds;

import java.util.ArrayList;
import java.util.List;

public class DsBasicInfo {

	private List<String> usePathList = new ArrayList<String>();
	private int securityType;
	private String hostIp;
	
	public List<String> getUsePathList() {
		return usePathList;
	}
	public void setUsePathList(List<String> usePathList) {
		this.usePathList = usePathList;
	}
	public int getSecurityType() {
		return securityType;
	}
	public void setSecurityType(int securityType) {
		this.securityType = securityType;
	}
	public String getHostIp() {
		return hostIp;
	}
	public void setHostIp(String hostIp) {
		this.hostIp = hostIp;
	}
	
	
}
