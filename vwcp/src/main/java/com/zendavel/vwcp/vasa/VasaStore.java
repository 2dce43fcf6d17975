/*
 * Keeps the profiles in memory, keyed by the uid of each profile's reference, and every access to
 * the map locks on the map itself. addProfile creates a new reference of the profile resource
 * type, while updateProfile reuses the reference carried in uiResourceRef; both put the profile
 * under that reference's uid. Readers get either a single model or, from getVasaMap, a copy of the
 * map that later changes do not touch. init hands this store to the DatabaseCtrl singleton.
 */
package com.zendavel.vwcp.vasa;

import com.zendavel.vwcp.db.DatabaseCtrl;
import com.vmware.vise.vim.data.VimObjectReferenceService;

import java.util.HashMap;
import java.util.Map;

public class VasaStore {

	private final Map<String, VasaModel> _vasaMap = new HashMap<String, VasaModel>();
	private final VimObjectReferenceService _vimObjRefService;

	/**
	 * Static, so the value set through any instance is what the static getVasaServer returns; it
	 * starts as "N/A".
	 */
	private static String _vasaServer = VasaStore.NO_VALUE;
	/**
	 * Static counter giving each new reference a distinct id suffix; the first reference's id ends
	 * in -0, the next in -1.
	 */
	private static int _index = 0;

	/**
	 * Must equal VasaDataAdapter.STORAGE_TYPE for identity queries on these references to
	 * validate.
	 */
	private static final String VASA_TYPE = "Qnap:Vasa";
	private static final String NO_VALUE = "N/A";
	
	public VasaStore(VimObjectReferenceService vimObjReferenceService) {
		_vimObjRefService = vimObjReferenceService;
	}


	public void init() throws Exception
	{
		DatabaseCtrl dbCtrl = DatabaseCtrl.getInstance();
		dbCtrl.setVasaStore(this);
	}

	public void destroy()
	{
		// Not used at this moment.
	}


	public VasaModel addProfile(VasaModel profile) throws Exception {
		synchronized(_vasaMap) {
			Object profileReference = _vimObjRefService.getReference(VASA_TYPE, "QnapVasa-"+ (_index++), null);
			profile.setProfileReference(profileReference);
			
			String uid = _vimObjRefService.getUid(profileReference);
			
			_vasaMap.put(uid, profile);
		}
		
		return profile;
	}

	/**
	 * Puts the profile under the uid of uiResourceRef, replacing any profile already stored there,
	 * and makes that reference the profile's own.
	 */
	public VasaModel updateProfile(VasaModel profile) throws Exception {
		synchronized (_vasaMap){
			String uid = _vimObjRefService.getUid(profile.uiResourceRef);
			profile.setProfileReference(profile.uiResourceRef);
			_vasaMap.put(uid, profile);
		}
		return profile;
	}

	public VasaModel removeProfile(String uid){
		VasaModel vasa;
		synchronized(_vasaMap) {
			vasa = _vasaMap.remove(uid);
		}
		return vasa;
	}

	public Map<String,VasaModel> getVasaMap() {
		Map<String,VasaModel> map;
		synchronized(_vasaMap) {

			map = new HashMap<String,VasaModel>(_vasaMap);
		}
		return map;
	}
	public VasaModel getVasa(String uid){
		VasaModel profile;
		synchronized(_vasaMap){
			profile = _vasaMap.get(uid);
		}
		return profile;
	}
	/**
	 * Returns the first profile whose server matches, in HashMap iteration order, which is
	 * unspecified when several profiles share a server; getVasaByName works the same way on
	 * profileName.
	 */
	public VasaModel getVasaByServer(String server){
		synchronized (_vasaMap) {
			for(VasaModel vasa: _vasaMap.values()){
				if(server.equals(vasa.server))
					return vasa;
			}
		}
		return null;
	}
	public VasaModel getVasaByName(String name){
		synchronized (_vasaMap) {
			for(VasaModel vasa: _vasaMap.values()){
				if(name.equals(vasa.profileName))
					return vasa;
			}
		}
		return null;
	}
	public void setVasaServer(String vasaServer){
		_vasaServer = vasaServer;
	}

	public static String getVasaServer(){
		return _vasaServer;
	}

	public boolean containsVasa(String server){
		synchronized (_vasaMap){
			for(VasaModel vasa: _vasaMap.values()){
				if(server.equals(vasa.server))
					return true;
			}
		}
		return false;
	}
	
	public void clearVasaMap(){
		synchronized (_vasaMap) {
			_vasaMap.clear();
		}
	}
}
