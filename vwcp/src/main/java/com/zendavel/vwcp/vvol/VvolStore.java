/*
 * Turns a NAS's vvol data into VvolModel entries and keeps them in a map keyed by the uid that the
 * object reference service gives each vvol. getContainerInfo must run first, since its
 * container-id map supplies the pool and profile for each vvol in getVvolInfo. VM names and
 * datastore names come from VSphereUtil lookups made during each getVvolInfo call. All access to
 * the map is synchronized on the map itself.
 */
package com.zendavel.vwcp.vvol;

import com.zendavel.vsclient.util.vsphere.VsDatastore;
import com.zendavel.vsclient.util.vsphere.VsVirtualMachine;
import com.zendavel.vwcp.ds.DsStore;
import com.zendavel.vwcp.nas.NasModel;
import com.zendavel.vwcp.nas.NasStore;
import com.zendavel.vwcp.util.VSphereUtil;
import com.vmware.vise.vim.data.VimObjectReferenceService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class VvolStore 
{	
	// a map of vvol Uids->model
	private final Map<String, VvolModel> _vvolMap = new HashMap<String, VvolModel>();
	private static int _index = 0;
	private static final String VVOL_TYPE = "Qnap:Vvol";
	private static final String NO_VALUE = "N/A";
	private final VimObjectReferenceService _vimObjRefService;
	private final NasStore _nasStore;
	private final DsStore _dsStore;
	private final VSphereUtil _vsUtil;
	
	public VvolStore(VimObjectReferenceService vimObjReferenceService,
	          VSphereUtil vsUtil, DsStore dsStore, NasStore nasStore) 
	{
		_vimObjRefService = vimObjReferenceService;
	    _vsUtil = vsUtil;
	    _dsStore = dsStore; 
	    _nasStore = nasStore;
	}
	
	
	
	public void  init()
	{
		
	}
	
	public void destroy()
	{
		
	}
	
	/**
	 * Maps VM id to VM name, and for duplicate ids the first name seen is kept.
	 */
	public Map<String, String> getAllVm() 
	{
		List<VsVirtualMachine> vmList = _vsUtil.getAllVirtualMachines();
		Map<String , String> vmNameList = new HashMap<String, String>();
		for (VsVirtualMachine vm : vmList) 
		{
			String vmName = vm.getName();
			String vmId = vm.getVmId();
			if(!vmNameList.containsKey(vmId)) 
			{
				vmNameList.put(vmId, vmName);
			}
      }     
      return  vmNameList;
	}
	
	/**
	 * Builds the datastore uid from the container id as "vvol:" plus the first 16 characters, a
	 * dash and the rest, so "0123456789abcdef9999" becomes "vvol:0123456789abcdef-9999". An id
	 * shorter than 16 characters throws StringIndexOutOfBoundsException. The result is "" when no
	 * datastore matches, and when several match, the last one wins.
	 */
	public String getDsName(String Id) 
	{
		String dsName = "";
		List<VsDatastore> allDs = _vsUtil.getAllDatastores();
		for (VsDatastore ds: allDs) 
		{
			String dsID = ds.getUID();	
			String storageContainerId = String.format("vvol:%s-%s", Id.substring(0, 16),Id.substring(16));
			if(dsID.equals(storageContainerId)) 
			{
				dsName =  ds.getName();
			}
		}
		
		return dsName;
	}
	
	/**
	 * Runs in two passes: the first builds a model for every entry in configInfo's "data" array,
	 * and the second stores the linked models under the map lock.
	 */
	public void getVvolInfo(NasModel nas, Map<String, Object> configInfo, Map<String, Map<String, String>> containerInfo) throws Exception
	{
		Map<String , String> allVm = getAllVm();
		List <VvolModel> configVvolList = new ArrayList<>();
		List <VvolModel>  otherVvolList = new ArrayList<>();
		
		Object[] dataInfos = (Object[]) configInfo.get("data");
		for (int j = 0; j < dataInfos.length; j++) {
			Map<String, String> vvolProperties = (Map<String, String>) dataInfos[j];
			String vvolId = vvolProperties.get("id");
			String vvolName =vvolProperties.get("VMW_VVolName");
			String vvolType =  vvolProperties.get("VMW_VVolType");
			String vvolSize =  vvolProperties.get("VP_LogicalSize");
			String nameSpace  =  vvolProperties.get("VMW_VVolNamespace");
			String containerId  =  vvolProperties.get("VMW_ContainerId");
			String vmId  =  vvolProperties.get("VMW_VmID");
			// Each vvol's container id must be a key in containerInfo, or this line throws
			// NullPointerException.
			String poolName = containerInfo.get(containerId).get("poolName");
			String vvolProfileName = containerInfo.get(containerId).get("profileId");
			// This is null when the VM id is not among the known VMs.
			String vmName = allVm.get(vmId);
			String containerName =getDsName(containerId);
			VvolModel vvol = new VvolModel();
			vvol.setServer(nas.server);
			vvol.setVvolId(vvolId);
			vvol.setVvolName(vvolName);
			vvol.setVvolType(vvolType);
			vvol.setVvolProfile(vvolProfileName);
			vvol.setSize(vvolSize);
			vvol.setContainer(containerName);
			vvol.setPool(poolName);
			vvol.setVmName(vmName);
			// Every vvol built here gets the status "OK".
			vvol.setVvolStatus("OK");
			vvol.setNameSpace(nameSpace);
			
			// The reference is requested by type and by "QnapVvol-" plus the vvol id, and its uid
			// becomes the map key.
			Object vvolReference = _vimObjRefService.getReference(VVOL_TYPE,"QnapVvol-" + vvolId,null);
			vvol.setVvolReference(vvolReference);
			String uid = _vimObjRefService.getUid(vvolReference);
			vvol.setVvolUId(uid);
			
			// Only type "Config" goes to the first list, and a null type throws here.
			if (vvol.getVvolType().equals("Config")) {
				configVvolList.add(vvol);
			}else {
				otherVvolList.add(vvol);
			}
			
		}
		synchronized(_vvolMap) {
		for (VvolModel configVvol : configVvolList) {
			// Config vvols whose container name came back empty from getDsName are skipped, along
			// with their linked vvols.
			if (configVvol.getContainer() == "") {
				continue;
			}
			_vvolMap.put(configVvol.getVvolUId(), configVvol);
			for (VvolModel otherVvol : otherVvolList) {
				// A non-config vvol is linked when its namespace ends with the config vvol's id,
				// and it takes that config vvol's VM name. Non-config vvols linked to no stored
				// config vvol never enter the map.
				if (otherVvol.getNameSpace().endsWith(configVvol.getVvolId())) {
					otherVvol.setVmName(configVvol.getVmName());
					_vvolMap.put(otherVvol.getVvolUId(), otherVvol);
				}
			}
		}
		}

	}
		
	/**
	 * Maps each container id to its "defaultProfile" map, which must hold the "poolName" and
	 * "profileId" keys that getVvolInfo reads. For a repeated id, the later entry wins.
	 */
	public Map<String, Map<String, String>> getContainerInfo(Map<String, Object> configInfo) throws Exception 
	{
		Map<String, Map<String, String>> containerInfo= new HashMap<String, Map<String, String>>();
		
		Object[] dataInfos = (Object[]) configInfo.get("data");
		for (int i = 0; i < dataInfos.length; i++) {
			Map<String, Object> containerProperties = (Map<String, Object>) dataInfos[i];
			String containerId = (String) containerProperties.get("id");
			Map<String, String> container = (Map<String, String>) containerProperties.get("defaultProfile");
			containerInfo.put(containerId, container);	
		}
		
			return containerInfo;
		
	}
		
	/**
	 * Returns a copy taken under the lock, so callers can iterate without holding it. The models
	 * inside the copy are still the shared instances.
	 */
	public Map<String, VvolModel> getVvolMap()
	{
		synchronized(_vvolMap)
		{
			return new HashMap<String, VvolModel>(_vvolMap);
		}
	}
	
	public VvolModel getVvol(String uid)
	{
		synchronized(_vvolMap)
		{
			return _vvolMap.get(uid);
		}
	}
	
	
	public void clearVvolMap()
	{
		synchronized(_vvolMap)
		{
			_vvolMap.clear();
		}
	}
	
}
