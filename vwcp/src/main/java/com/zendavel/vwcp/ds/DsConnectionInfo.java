/*
 * Carries a connect or CHAP-change request as public fields. Here the CHAP settings are lists, not
 * single values as in DsCreationInfo. The reference fields have no defaults, so unset lists and
 * changeChap stay null.
 */
package com.zendavel.vwcp.ds;

import java.util.List;

public class DsConnectionInfo extends DsBasicInfo{
	public Object uiResourceRef;
	public String hostName;
	public String hostMorValues;
	public List<String> dsList;
	public List<String> dsType;
	public List<String> dsMorValues;
	public List<Object> hbaIscsiNames;

	public String fcInitiatorWwpn; 
	public String fcTargetWwpn; 
	public Boolean changeChap;

	public List<Integer> chap;
	public List<String> chapName;
	public List<String> chapSecret;
	public List<Integer> mutualChap;
	public List<String> mutualChapName;
	public List<String> mutualChapSecret;

	public boolean changeUsePath;
}
