/*
 * Manages storage profiles through VasaStore and persists each successful change with
 * DatabaseCtrl. Profile references from callers are turned into uids by VimObjectReferenceService,
 * and provider details come from an SMS client built through VSphereUtil.
 */
package com.zendavel.vwcp.vasa;

import com.zendavel.vsclient.util.vsphere.VsSms;
import com.zendavel.vwcp.db.DatabaseCtrl;
import com.zendavel.vwcp.nas.NasStore;
import com.zendavel.vwcp.util.VSphereUtil;
import com.vmware.vise.vim.data.VimObjectReferenceService;

import java.util.HashMap;
import java.util.Map;

/**
 * Implementation of VasaActionService
 *
 */

public class VasaActionServiceImpl implements VasaActionService{
	private final VimObjectReferenceService _vimObjectRefService;
	private final VasaStore _vasaStore;
	private final VSphereUtil _vsUtil;
	private final NasStore _nasStore;
	
	public VasaActionServiceImpl(
		final VimObjectReferenceService vimObjectRefService,
		final VasaStore vasaStore,
		final VSphereUtil vsUtil,
		final NasStore nasStore){
		_vimObjectRefService = vimObjectRefService;
		_vasaStore 			 = vasaStore;
		_vsUtil 			 = vsUtil;
		_nasStore            = nasStore;
	}
	
	/**
	 * If the store returns null, this returns Boolean false instead of a reference. Callers have
	 * to check the type of the returned Object.
	 */
	@Override
	public Object createStorageProfile(VasaModel storageProfile) throws Exception{

		storageProfile = _vasaStore.addProfile(storageProfile);
		if(storageProfile == null){
			return false;
		}
		DatabaseCtrl dbCtrl = DatabaseCtrl.getInstance();
		// The save happens only after the store reports success, so a failed add writes nothing.
		dbCtrl.save(true);

		return storageProfile.getProfileReference();
		
	}
	/**
	 * Follows the same null-to-false rule and the same save step as createStorageProfile.
	 */
	@Override
	public Object modifyStorageProfile(VasaModel storageProfile) throws Exception{
		
		storageProfile = _vasaStore.updateProfile(storageProfile);
		if(storageProfile == null){
			return false;
		}
		DatabaseCtrl dbCtrl = DatabaseCtrl.getInstance();
		dbCtrl.save(true);

		return storageProfile.getProfileReference();
	}
	
	@Override
	public boolean removeStorageProfile(Object vasaProfileRef) throws Exception{
		// The store is keyed by uid, so the incoming reference is converted before the remove.
		String vasaUid = _vimObjectRefService.getUid(vasaProfileRef);

		VasaModel profile = _vasaStore.removeProfile(vasaUid);
		if(profile == null){
			return false;
		}
		DatabaseCtrl dbCtrl = DatabaseCtrl.getInstance();
		dbCtrl.save(true);
		return true;
	}	
	
	/**
	 * Returns true without reading the model.
	 */
	@Override
	public boolean setVasaCredentials(VasaModel vasa) throws Exception{
		return true;
	}

	@Override
	public Map<String, String> getVasaProvider() throws Exception {
		VsSms sms = _vsUtil.getVsUtil().createSms();
		Map<String, String> result = sms.listProviders();
		// Stores the "Server" entry of the provider map in the store. Map.get gives null when that
		// key is absent.
		_vasaStore.setVasaServer(result.get("Server"));
		return result;
	}

	@Override
	public Map<String, Object> getStorageProfile(Object vasaProfileRef) throws Exception {
		String vasaUid = _vimObjectRefService.getUid(vasaProfileRef);
		VasaModel storageProfile = _vasaStore.getVasa(vasaUid);
		Map<String, Object> result = new HashMap<String, Object>();

		// The result map holds only this key, with whatever getVasa returned for the uid.
		result.put("storageProfile", storageProfile);

		return result;
	}

}
