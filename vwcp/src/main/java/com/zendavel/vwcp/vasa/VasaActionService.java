/*
 * Operations for the VASA provider and for storage profiles. Every method may throw any Exception.
 */
package com.zendavel.vwcp.vasa;

import java.util.Map;

public interface VasaActionService {
	
	boolean setVasaCredentials(VasaModel vasa) throws Exception;

	Map<String, String> getVasaProvider() throws Exception;

	Object createStorageProfile(VasaModel storageProfile) throws Exception;
	
	Object modifyStorageProfile(VasaModel storageProfile) throws Exception;

	boolean removeStorageProfile(Object vasaProfileRef) throws Exception;

	Map<String, Object> getStorageProfile(Object vasaProfileRef) throws Exception;
 	
}
