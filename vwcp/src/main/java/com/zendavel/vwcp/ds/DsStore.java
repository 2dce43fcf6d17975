/*
 * Keeps two views of the datastores backed by known NAS servers: a cache of DsModel objects built
 * from the vSphere datastore list, and a map of DsRecord entries that DatabaseCtrl reads in init
 * and saves in destroy. reload drives the flow. discoverDatastores rebuilds the model cache,
 * UpdateAllDsName refreshes names and copies new models into records, and records whose NAS is
 * known but which were not discovered are then turned into models. Both maps are keyed by the
 * dsUid taken from the object reference service. Building the model cache runs under _dsLock.
 */
package com.zendavel.vwcp.ds;

import com.zendavel.vsclient.util.vsphere.VsDatastore;
import com.zendavel.vsclient.util.vsphere.VsRemoteFc;
import com.zendavel.vsclient.util.vsphere.VsRemoteNas;
import com.zendavel.vwcp.db.DatabaseCtrl;
import com.zendavel.vwcp.nas.NasModel;
import com.zendavel.vwcp.nas.NasStore;
import com.zendavel.vwcp.util.VSphereUtil;
import com.zendavel.vwcp.util.logging.Slf4jJdk14LogConfiguration;
import com.vmware.vise.vim.data.VimObjectReferenceService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DsStore {

	private static final Logger LOG = LoggerFactory.getLogger(DsStore.class);

	private static final String DATASTORE_TYPE = "Qnap:Ds";
	private final VimObjectReferenceService _vimObjRefService;

	private final NasStore _nasStore;
	private final ChapStore _chapStore;
	private final QoSStore _qosStore;
	private final VSphereUtil _vsUtil;

	/**
	 * Monitor held while _dsMap is rebuilt or lazily loaded; Java monitors are reentrant, so
	 * reload can call back into getDsMap on the same thread.
	 */
	private Object _dsLock = new Object();
	/**
	 * Set only while discoverDatastores fills a fresh map, and read outside the lock so a nested
	 * call during discovery returns the map built so far.
	 */
	private boolean _isDiscovering = false;
	/**
	 * Null until the first load; getDsMap(true) uses null to decide whether it must reload.
	 */
	private Map<String, DsModel> _dsMap = null;
	private Map<String, DsRecord> _dsRecordMap = new HashMap<String, DsRecord>(); // Datastore Info save at Database

	static {
		Slf4jJdk14LogConfiguration.addHandlers(LOG);
	}

	public DsStore(VimObjectReferenceService vimObjReferenceService, VSphereUtil vsUtil, NasStore nasStore,
			ChapStore chapStore, QoSStore qosStore) {
		_vimObjRefService = vimObjReferenceService;
		_vsUtil = vsUtil;
		_nasStore = nasStore;
		_chapStore = chapStore;
		_qosStore = qosStore;
	}

	public void init() throws Exception {

		DatabaseCtrl dbCtrl = DatabaseCtrl.getInstance();
		// The controller gets this store before read() runs, so it has it while loading the saved
		// records.
		dbCtrl.setDsStore(this);
		dbCtrl.read(); // read info from database
		dbCtrl.addThreeDefaultStorageProfile();
	}

	public void destroy() throws Exception {

		DatabaseCtrl dbCtrl = DatabaseCtrl.getInstance();
		dbCtrl.save(); // save info to database
	}
	
	public void clearDsRecordMap(){
		_dsRecordMap.clear();
	}
	
	
	
	
	// /////////////////////////////
	// Datastore Map Management
	// /////////////////////////////

	/**
	 * Get all datastores(from cache)
	 */
	public Map<String, DsModel> getDsMap() throws Exception {
		return getDsMap(true);
	}

	/**
	 * Get all datastores
	 * 
	 * @param bCache
	 *            Whether to get datastores from cache
	 */
	public Map<String, DsModel> getDsMap(boolean bCache) throws Exception {
		// The cached path loads only once and then returns the same map without refreshing it,
		// while bCache false always rediscovers from vSphere.
		if (bCache) {
			synchronized (_dsLock) {
				if (_dsMap == null) {
					reload();
				}
				return _dsMap;
			}
		} else
			return reload();
	}

	/**
	 * Returns the live map rather than a copy, so changes by callers alter the records that
	 * destroy() saves.
	 */
	public Map<String, DsRecord> getDsRecordMap() {
		return _dsRecordMap;
	}
	
	/**
	 * Snapshot whose order follows HashMap iteration, so the by-name and by-uid lookups below
	 * return the first match in that order, or null when none matches.
	 */
	public List<DsRecord> getDsRecordList(){
		List<DsRecord> dsRecordList = new ArrayList<DsRecord>();
		Map<String, DsRecord> currentDsRecordMap = this.getDsRecordMap();
		for (DsRecord ds : currentDsRecordMap.values())
			dsRecordList.add(ds);
		return dsRecordList;
	}
	
	public DsRecord getDsRecordByName(String dsName){
		List<DsRecord> dsRecordList= this.getDsRecordList();
		for(DsRecord dsRecord:dsRecordList){
			if(dsRecord.getDsName().equals(dsName)){
				return dsRecord;
			}
		}
		return null;
	}
	
	public DsRecord getDsRecordByDsUid(String dsUid){
		List<DsRecord> dsRecordList= this.getDsRecordList();
		for(DsRecord dsRecord:dsRecordList){
			if(dsRecord.getDsUid().equals(dsUid)){
				return dsRecord;
			}
		}
		return null;
	}
	
	public DsRecord getDsRecordByVsDsUid(String vsDsUid){
		List<DsRecord> dsRecordList= this.getDsRecordList();
		for(DsRecord dsRecord:dsRecordList){
			if(dsRecord.getVsDsUid().equals(vsDsUid)){
				return dsRecord;
			}
		}
		return null;
	}

	public void addDsRecordMap(DsRecord dsRecord) {
		_dsRecordMap.put(dsRecord.getDsUid(), dsRecord);
	}

	public void removeDsRecordMap(String dsUid) {
		_dsRecordMap.remove(dsUid);
	}

	/**
	 * The caller's vSphere uid is turned into the reference-service dsUid that keys the map before
	 * removing.
	 */
	public void removeDsRecordMapByVsDsUid(String vsDsUid) {
		Object dsRef = this.getDsReferenceByVsDsUid(vsDsUid);
		String dsUid = _vsUtil.getUid(dsRef);
		_dsRecordMap.remove(dsUid);
	}

	/**
	 * Whether it has specific Datastore
	 */
	public boolean containsDs(String dsUid) throws Exception {
		return getDsMap().get(dsUid) != null;
	}

	/**
	 * Get specific Datastore DsModel
	 */
	public DsModel getDs(String dsUid) throws Exception {
		return getDsMap().get(dsUid);
	}

	/**
	 * Get Datastore list
	 */
	public List<DsModel> getDsList(String datastoreType, boolean notToReloadCache) throws Exception {
		// The flag is passed through as bCache, so true reads the cache and false rediscovers;
		// types must match exactly.
		List<DsModel> datastoreList = new ArrayList<DsModel>();
		Map<String, DsModel> datastoreMap = getDsMap(notToReloadCache);
		for (DsModel datastore : datastoreMap.values()) {
			if (datastore.getDsType().equals(datastoreType))
				datastoreList.add(datastore);
		}
		return datastoreList;
	}

	public List<DsModel> getDsList(String dsType) throws Exception {
		List<DsModel> dsList = new ArrayList<DsModel>();
		// NFS and NFS41 form one group and VVOL another, and each always rediscovers; any other
		// type yields an empty list.
		if ("NFS".equals(dsType) || "NFS41".equals(dsType)) {
			Map<String, DsModel> currentDsMap = this.getDsMap(false);
			for (DsModel ds : currentDsMap.values()) {
				if (ds.getDsType().equals("NFS") || ds.getDsType().equals("NFS41"))
					dsList.add(ds);
			}
		} else if ("VVOL".equals(dsType)) {
			Map<String, DsModel> currentDsMap = this.getDsMap(false);
			for (DsModel ds : currentDsMap.values()) {
				if (ds.getDsType().equals("VVOL"))
					dsList.add(ds);
			}
		}
		return dsList;
	}

	
	
	public List<DsModel> getDsList() throws Exception {
		List<DsModel> dsList = new ArrayList<DsModel>();
		Map<String, DsModel> currentDsMap = this.getDsMap();
		for (DsModel ds : currentDsMap.values()) {
			dsList.add(ds);
		}
		return dsList;
	}
	
	/**
	 * Get datastore by name
	 */
	public DsModel getDsByName(String dsName, String dsType) throws Exception {
		List<DsModel> dsList = null;
		// For NFS or NFS41 the grouped lookup is used, so a name search for NFS can also return an
		// NFS41 datastore with that name.
		if (dsType.equals("NFS")){
			dsList = getDsList("NFS");
		}
		else if (dsType.equals("NFS41")){
			dsList = getDsList("NFS41");
		}	
		else if (dsType.equals("VVOL")){
			dsList = getDsList("VVOL");
		}
		else {
			dsList = getDsList(dsType, false);
		}

		for (DsModel ds : dsList) {
			if (ds.getDsName().equals(dsName))
				return ds;
		}

		return null;
	}
	
	public DsModel getDsByName(String dsName) throws Exception {
		
		// Searches only the cached models, so a datastore added since the last load is not found.
		List<DsModel> dsList = this.getDsList();
		for (DsModel ds : dsList) {
			if (ds.getDsName().equals(dsName))
				return ds;
		}
		return null;
	}

	public void updateDsName(VsDatastore vsDs) {
		// Any exception is swallowed, so a datastore whose data cannot be read keeps its old name
		// and does not stop the loop in UpdateAllDsName.
		try{
			vsDs.getSummary();
			String vsDsUid = vsDs.getUID();
			Map<String, DsModel> dsMap = getDsMap();
			for (Map.Entry<String, DsModel> dsEntry : dsMap.entrySet()) {
				DsModel dsModel = dsEntry.getValue();
				String dsModelUid = dsModel.getVsDsUid();
				// Every model with the matching vSphere uid is renamed, not just the first.
				if (dsModelUid.equals(vsDsUid))
					dsModel.setDsName(vsDs.getName());
			}
		}catch(Exception e){}
	}
	public void UpdateAllDsName () {
		List<VsDatastore> dsList = _vsUtil.getAllDatastores();
		for (VsDatastore ds:dsList){
			updateDsName(ds);
		}
		// Runs after all renames so that records pick up the refreshed names and new models become
		// records.
		this.updateDsRecordMap();
	}

	/**
	 * The argument is compared with each NFS record's vSphere uid, not its dsUid.
	 */
	public String getShareNameOnNas(String dsUID) {

		for (DsRecord dsRecord : _dsRecordMap.values()) {
			if (dsRecord instanceof NfsDsRecord) {
				NfsDsRecord nfsDs = (NfsDsRecord) dsRecord;
				if (nfsDs.getVsDsUid().equals(dsUID)) {
					// The last path segment gets a "ds" prefix, so "/share/vol1" gives "dsvol1";
					// split drops trailing empty strings, so "/share/vol1/" gives the same.
					String[] pathTokens = nfsDs.getRemotePath().split("/");
					return "ds" + pathTokens[pathTokens.length - 1];
				}
			}
		}

		return null;
	}

	/**
	 * Reload all datastores
	 */
	protected Map<String, DsModel> reload() throws Exception {

		synchronized (_dsLock) {
			try {
				// reload all datastores
				this.discoverDatastores();
				// updateDsRecordMap, reached through here, calls getDsMap(), which returns the map
				// just built because _dsMap is no longer null.
				this.UpdateAllDsName();
				// Records whose NAS is still known but whose datastore was not discovered get a
				// model built from the record alone, with no capacity or status data.
				for (DsRecord dsRecord : _dsRecordMap.values()) {
					if (_nasStore.containsNas(dsRecord.getNasServer())) {
						if (!_dsMap.containsKey(dsRecord.getDsUid())) {
							DsModel ds = this.createDs(dsRecord);
							_dsMap.put(dsRecord.getDsUid(), ds);
						}
					}
				}
			} catch (Exception e) {
				// Wrapping keeps only the text of the original exception, not its type or stack.
				throw new Exception("Reload Datastore failed: " + e.toString());
			}
			return _dsMap;
		}
	}

	private Map<String, DsModel> discoverDatastores() throws Exception {

		// A nested call while discovery is running returns the partly filled map instead of
		// starting a second discovery.
		if (this._isDiscovering) {
			return this.getDsMap();
		} else {
			synchronized (_dsLock) {
				_isDiscovering = true;
				// If discovery fails, _dsMap keeps the entries added so far, and the finally block
				// still clears the flag.
				_dsMap = new HashMap<String, DsModel>();
				try {
					List<VsDatastore> allVsDSs = _vsUtil.getAllDatastores();

					// The first datastore seen for a NAS server calls isOnline(false), and later
					// datastores on that server call isOnline(true).
					final List<String> checkedNasOnlineLiist = new ArrayList<String>();

					for (VsDatastore vsDs : allVsDSs) {
						// find nas by VsRemoteNas
						List<VsRemoteNas> remoteNasList = vsDs.getRemoteNasList();
						// Datastores with no remote NAS are skipped, and only the first remote NAS
						// is used to find the owning NAS.
						if (remoteNasList.size() == 0)
							continue;
						VsRemoteNas remoteNas = remoteNasList.get(0);
						NasModel nas = _nasStore.getNasByRemoteNas(remoteNas);

						if (nas != null) {

							boolean isNasOnline = false;
							if (!checkedNasOnlineLiist.contains(nas.getServer())) {
								isNasOnline = nas.isOnline(false);
								checkedNasOnlineLiist.add(nas.getServer());
							} else
								isNasOnline = nas.isOnline(true);

							Object dsRef = getDsReferenceByVsDsUid(vsDs.getUID());
							String dsUid = _vsUtil.getUid(dsRef);
							// Both stay null, so VVOL models found by discovery get null container
							// id and endpoint NAA.
							String containerId = null;
							String protocolEndpointNaa = null;
							DsModel ds = this.createDs(dsRef, vsDs, isNasOnline);
							if (ds.getDsType().equals("VVOL")) {
								ds.setContainerId(containerId);
								ds.setProtocolEndpointNaa(protocolEndpointNaa);
							}
							// Keyed by the reference-service uid, while the model itself stores
							// the vSphere uid.
							_dsMap.put(dsUid, ds);
						}
					}
				} catch (Exception e) {
					throw new Exception("Get Datastore Map from VMware failed: " + e.toString());
				} finally {
					_isDiscovering = false;
				}
				return _dsMap;
			}
		}
	}

	/**
	 * Existing records get their name synced from the model. New models become NFS, iSCSI or FC
	 * records, and models of any other type get no record here.
	 */
	private void updateDsRecordMap() {
		try {
			Map<String, DsModel> currentDsMap = this.getDsMap();
			for (String dsUid : currentDsMap.keySet()) {
				if (_dsRecordMap.containsKey(dsUid)) {
					String dsModelName = currentDsMap.get(dsUid).getDsName();
					DsRecord dsRecord = _dsRecordMap.get(dsUid);
					if (!dsModelName.equals(dsRecord.getDsName()))
						dsRecord.setDsName(dsModelName);
				} else {
					DsRecord dsRecord = null;
					DsModel ds = currentDsMap.get(dsUid);
					String dsType = ds.getDsType();
					String dsName = ds.getDsName();
					String vsDsUid = ds.getVsDsUid();
					String nasServer = ds.getServer();
					NasModel nas = _nasStore.getNasByIp(nasServer);
					
					if (dsType.equals("NFS") || dsType.equals("NFS41")) {
						// The NFS remote path is the NAS share prefix followed by the datastore
						// name.
						String remotePath = nas.getSharePathPrefix() + dsName;
						List<Map<String, Object>> mountedHostList = ds.getMountedHostList();
						dsRecord = new NfsDsRecord(dsUid, vsDsUid, dsName, dsType, nasServer, remotePath,
								mountedHostList);
					} else if (dsType.equals("iSCSI")) {
						String iscsiPort = Integer.toString(nas.getIscsiPort());
						String targetIqn = ds.getTargetIqn();
						boolean amend = ds.isAmend();
						dsRecord = new IscsiDsRecord(dsUid, vsDsUid, dsName, dsType, nasServer, iscsiPort,
								targetIqn, amend);
					} else if (dsType.equals("FC")) {
						// FC records store the NAS iSCSI port as their port value.
						String port = Integer.toString(nas.getIscsiPort());
						String lunNaa = ds.getLunNaa();
						long targetWwpn = ds.getTargetWwpn();
						dsRecord = new FcDsRecord(dsUid, vsDsUid, dsName, dsType, nasServer, port,
								lunNaa, targetWwpn);
					} 
					if (dsRecord != null)
						_dsRecordMap.put(dsUid, dsRecord);
				}
			}
		} catch (Exception e) {e.printStackTrace();}
	}

	/**
	 * Builds a model from a saved record only, and for VVOL copies the container id and endpoint
	 * NAA from the VVOL record.
	 */
	private DsModel createDs(DsRecord dsRecord) {

		String dsName = dsRecord.getDsName();
		String dsType = dsRecord.getDsType();
		String nasServer = dsRecord.getNasServer();
		String vsDsUid = dsRecord.getVsDsUid();
		Object dsRef = getDsReferenceByVsDsUid(vsDsUid);
		DsModel ds = new DsModel(dsName, dsType, nasServer, vsDsUid, dsRef);
		if (dsType.equals("VVOL")) {
			ds.setContainerId(((VVolDsRecord) dsRecord).getContainerId());
			ds.setProtocolEndpointNaa(((VVolDsRecord) dsRecord).getprotocolEndpointNaa());
		}
		return ds;
	}

	/**
	 * Builds a model from vSphere data. When a record exists, its server, target and mount details
	 * take priority over what vSphere reports.
	 */
	private DsModel createDs(Object dsRef, VsDatastore vsDs, boolean isNasOnline) throws Exception {

		DsModel ds = new DsModel();
		ds.setVsDsUid(vsDs.getUID());
		ds.setDsReference(dsRef);
		ds.setDsName(vsDs.getName());
		ds.setDsType(vsDs);
		DsRecord dsRecord = this.getDsRecordByVsDsUid(vsDs.getUID());
		if (ds.getDsType().equals("VVOL") || ds.getDsType().equals("iSCSI")) {
			if (dsRecord == null) {
				ds.setServer(vsDs.getRemoteNasList().get(0).getRemoteHost());
				ds.setTargetIqn("");
			} else {
				// VVOL as well as iSCSI datastores with a record are read through IscsiDsRecord.
				IscsiDsRecord record = (IscsiDsRecord) dsRecord;
				ds.setServer(record.getNasServer());
				ds.setTargetIqn(record.getTargetIqn());
				ds.setAmend(record.isAmend());
			}
		} else if (ds.getDsType().equals("NFS") || ds.getDsType().equals("NFS41")) {
			if (dsRecord == null)  {
				ds.setServer(vsDs.getRemoteNasList().get(0).getRemoteHost());
			} else {
				NfsDsRecord record = (NfsDsRecord) dsRecord;
				ds.setServer(record.getNasServer());
				ds.setMountedHostList(record.getMountedHostList());
			}
		} else if (ds.getDsType().equals("FC")) {
			if (dsRecord == null) {
				// An FC datastore with no record takes its server from the NAS that owns the first
				// partition disk name.
				String lunNaa = vsDs.getFcPartitionDiskNames().get(0);
				NasModel nas = _nasStore.getNasByLunNaa(lunNaa);
				ds.setServer(nas.getServer());
				ds.setLunNaa(lunNaa);
			}
			else {
				FcDsRecord record = (FcDsRecord) dsRecord;
				ds.setServer(record.getNasServer());
				ds.setLunNaa(record.getLunNaa());
				ds.setTargetWwpn(record.getTargetWwpn());
			}
		}

		// Builds a comma-separated list of distinct servers; remote hosts h1, h1, h2 give "h1,
		// h2".
		StringBuilder sb = new StringBuilder();
		String delim = "";
		for (VsRemoteNas remoteNas : vsDs.getRemoteNasList()) {
			String ip = null;
			// FC remotes carry no host, so the server is looked up from the NAS that owns the LUN
			// NAA.
			if (remoteNas instanceof VsRemoteFc) {
				String naa = ((VsRemoteFc) remoteNas).getLunNaa();
				ip = _nasStore.getNasByLunNaa(naa).getServer();
			}
			else 
				ip = remoteNas.getRemoteHost();
			if (!sb.toString().contains(ip)) {
				sb.append(delim).append(ip);
				delim = ", ";
			}
		}
		ds.setServerIpStr(sb.toString());
		ds.setConnectedStatus(vsDs.isAccessible(), isNasOnline, vsDs.isMounted());
		ds.setCapacity(vsDs.getTotalCapacity());
		ds.setFreeSize(vsDs.getFreeCapacity(), vsDs.getTotalCapacity());
		ds.setConnectedHostCnt(vsDs.getMountedHostList().size());
		ds.setConnectedVmCnt(vsDs.getPowerOnVirtualMachineNum());
		// Total VM count is the connected list size plus the disconnected list size.
		ds.setTotalVmCnt(vsDs.getConnectedVirtualMachineList().size() + vsDs.getDisconnectedVirtualMachineList().size());
		ds.setIsRemovable(vsDs.isAccessible(), vsDs.getType(), vsDs.getUnmountedHostList().isEmpty());

		// QoS settings are optional, and any failure, including a Throwable, leaves the QoS fields
		// at their DsModel values.
		try {
			QoSModel qos = _qosStore.getQoSByDsUid(vsDs.getUID());
			ds.setStorageIoControl(qos.getQoSSIOCEnable());
			ds.setIoMax(qos.getIOMax());
			ds.setIoMin(qos.getIOMin());
		} catch (Exception e) {

		} catch (Throwable e) {

		}

		return ds;
	}

	private Object getDsReferenceByVsDsUid(String vsDsUid) {
		// Builds the reference id by prefixing "QDatastore-" to the vSphere uid under
		// DATASTORE_TYPE.
		return _vimObjRefService.getReference(DATASTORE_TYPE, "QDatastore-" + vsDsUid, null);
	}
}
