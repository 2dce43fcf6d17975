/*
 * Wraps one vSphere host system reference and drives its storage setup through the web service
 * port held by _vsUtil: iSCSI static targets, HBA rescans, NFS, VVOL and VMFS datastores, LUN
 * attach and mount, and multipath queries and policies. Subclasses implement the abstract loaders
 * that fetch host data such as runtime state, IPs, HBA lists, remote iSCSI and FC entries, and the
 * storage and datastore system references. The results are cached in protected fields, and the
 * getters fill each one on first use. Target changes and rescans synchronize on one lock object
 * per host, shared through a static map keyed by the reference value, so separate instances for
 * the same host run those changes one at a time. Most failures are caught, recorded with
 * _vsUtil.setErrorMsg and turned into null, empty or silent returns rather than exceptions.
 */
package com.zendavel.vsclient.util.vsphere;

import com.vmware.vim25.HostConfigFaultFaultMsg;
import com.vmware.vim25.HostDatastoreSystemVvolDatastoreSpec;
import com.vmware.vim25.HostFibreChannelHba;
import com.vmware.vim25.HostFibreChannelTargetTransport;
import com.vmware.vim25.HostInternetScsiHba;
import com.vmware.vim25.HostInternetScsiHbaAuthenticationProperties;
import com.vmware.vim25.HostInternetScsiHbaStaticTarget;
import com.vmware.vim25.HostInternetScsiTargetTransport;
import com.vmware.vim25.HostMultipathInfo;
import com.vmware.vim25.HostMultipathInfoFixedLogicalUnitPolicy;
import com.vmware.vim25.HostMultipathInfoLogicalUnit;
import com.vmware.vim25.HostMultipathInfoLogicalUnitPolicy;
import com.vmware.vim25.HostMultipathInfoPath;
import com.vmware.vim25.HostNasVolumeSpec;
import com.vmware.vim25.HostNasVolumeUserInfo;
import com.vmware.vim25.HostRuntimeInfo;
import com.vmware.vim25.HostScsiDisk;
import com.vmware.vim25.HostStorageDeviceInfo;
import com.vmware.vim25.HostSystemConnectionState;
import com.vmware.vim25.HostSystemPowerState;
import com.vmware.vim25.HostTargetTransport;
import com.vmware.vim25.InvalidStateFaultMsg;
import com.vmware.vim25.ManagedObjectReference;
import com.vmware.vim25.NotFoundFaultMsg;
import com.vmware.vim25.ResourceInUseFaultMsg;
import com.vmware.vim25.RuntimeFaultFaultMsg;
import com.vmware.vim25.ScsiLun;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public abstract class VsHostSystem extends VsObject {
	/**
	 * VsHost Constructor.
	 * 
	 * @param vsUtil
	 *            an VsUtil object that assigned to VsObject.
	 * @param vimMor
	 *            an ManagedObjectReference that assigned to VsObject.
	 */
	protected VsHostSystem(VsUtil vsUtil, ManagedObjectReference vimMor) {
		super(vsUtil, vimMor);

		// static init var
		synchronized (_mutexMap) {
		// Registers a lock object for this host's reference value unless one is already there, so
		// every instance later built for the same host synchronizes on that same object. The key
		// scan and the put both run inside synchronized(_mutexMap), which makes check-and-insert
		// one step. Two threads building wrappers for the same reference therefore end up sharing
		// a single entry.
		boolean exist = false;
		for (String morValue : _mutexMap.keySet()) {
			if (Objects.equals(vimMor.getValue(), morValue)) {
				exist = true;
				break;
			}
		}
		if (!exist) 
		_mutexMap.put(vimMor.getValue(), new Object());
		}
	}

	// 靜態同步Lock鎖
	private static Map<String, Object> _mutexMap = Collections.synchronizedMap(new HashMap<String, Object>()); 
	
	// Abstract
	public abstract void getVersion();
	
	public abstract void getApiVersion();

	public abstract boolean getIps();

	public abstract boolean getDatastoreSystem();

	public abstract boolean getStorageSystem();

	public abstract boolean getRemoteIscsiList();

	public abstract boolean getRemoteFcList();
	
	public abstract boolean getHostInternetScsiHbaList();
	
	public abstract void getHostFibreChannelHbaList();

	public abstract boolean getRuntime();

	/**
	 * Cached host data, where null means not loaded yet. Each getter below calls its abstract
	 * loader only while the field is null and then returns whatever the loader left, so a loader
	 * must assign its field. The getters ignore the loaders' boolean results.
	 */
	protected String _version = null;
	
	protected String _apiVersion = null;

	protected List<String> _ipList = null;

	protected  HostRuntimeInfo _runtime = null;

	protected  List<HostInternetScsiHba> _iscsiHbaList = null;
	
	/**
	 * Cached FC HBAs, filled by getHostFibreChannelHbaList() on the first getFibreChannelHbaList()
	 * call.
	 */
	protected  List<HostFibreChannelHba> fcHbaList = null;
	
	protected  ManagedObjectReference _dsSystemMor = null;

	protected  ManagedObjectReference _storageSystemMor = null;

	protected  List<VsRemoteIscsi> _remoteIscsiList = null;
	
	/**
	 * Cached remote FC entries. Unlike the lazy getters, getFcDevicePathForCreateVmfs and
	 * getDeviceUuidByTargetWwpn reload this list through getRemoteFcList() on every call.
	 */
	protected  List<VsRemoteFc> remoteFcList = null;

	/**
	 * True only when the cached runtime reports CONNECTED. The runtime is loaded once, and later
	 * calls reuse that first snapshot, so getRuntime() must leave _runtime non-null.
	 */
	public boolean isConnected() {
		if (_runtime == null)
			getRuntime();
		return (_runtime.getConnectionState() == HostSystemConnectionState.CONNECTED);
	}

	/**
	 * Reads the same cached runtime snapshot as isConnected; true only for POWERED_ON.
	 */
	public boolean isPowerOn() {
		if (_runtime == null)
			getRuntime();
		return (_runtime.getPowerState() == HostSystemPowerState.POWERED_ON);
	}

	public List<String> getIpList() {
		if (_ipList == null)
			getIps();
		return _ipList;
	}

	/**
	 * Every storage API call in this class passes this reference, or the datastore system
	 * reference below; each is loaded once through its abstract loader.
	 */
	protected ManagedObjectReference getStorageSystemMor() {
		if (_storageSystemMor == null)
			getStorageSystem();
		return _storageSystemMor;
	}

	protected ManagedObjectReference getDsSystemMor() {
		if (_dsSystemMor == null)
			getDatastoreSystem();
		return _dsSystemMor;
	}

	/**
	 * Filters the cached remote iSCSI entries down to those whose NAA equals naa exactly and
	 * returns them in a new list, which may be empty. The per-host lock is taken first, so the
	 * lazy load cannot interleave with target changes. Java monitors are reentrant, which lets
	 * removeInternetScsiSendTargets call this while it already holds the same lock.
	 */
	public List<VsRemoteIscsi> getRemoteIscsiByNaa(String naa) {
		synchronized (_mutexMap.get(this.getVimMor().getValue())) { 
			// get List
			if (_remoteIscsiList == null) {
				getRemoteIscsiList();
			}
			List<VsRemoteIscsi> remoteIscsisList = new ArrayList<VsRemoteIscsi>();
			for (VsRemoteIscsi remoteIscsi : _remoteIscsiList) {
				if (remoteIscsi.getNaa().equals(naa)) {
					remoteIscsisList.add(remoteIscsi);
				}
			}
			return remoteIscsisList;
		}
	}
	
	/**
	 * Applies the same filter to FC entries by LUN NAA. The local list shadows the field of the
	 * same name, so the loop reads the field through this. and fills the local copy.
	 */
	public List<VsRemoteFc> getRemoteFcByNaa(String naa) {
		synchronized (_mutexMap.get(this.getVimMor().getValue())) { 
			if (remoteFcList == null) { 
				getRemoteFcList(); 
			}
			List<VsRemoteFc> remoteFcList = new ArrayList<VsRemoteFc>(); 
			for (VsRemoteFc remoteFc : this.remoteFcList) { 
				if (remoteFc.getLunNaa().equals(naa)) { 
					remoteFcList.add(remoteFc); 
				} 
			}
			return remoteFcList;
		}
	}
	
	/**
	 * Returns null when the host has no iSCSI HBA; otherwise returns the first HBA in the loader's
	 * order.
	 */
	public HostInternetScsiHba getFirstIscsiHba() {
		if (getIscsiHbaList().size() <= 0)
			return null;
		return getIscsiHbaList().get(0);
	}
	
	public List<HostInternetScsiHba> getIscsiHbaList() {
		if (_iscsiHbaList == null)
			getHostInternetScsiHbaList();
		return _iscsiHbaList;
	}
	
	public List<HostFibreChannelHba> getFibreChannelHbaList() {
		if (fcHbaList == null) {
			getHostFibreChannelHbaList();
		}
		return fcHbaList;
	}
	
	public String getHsVersion() {
		if (_version == null) {
			getVersion();
		}
		return _version;
	}
	
	public String getHostApiVersion() {
		if (_apiVersion == null) {
			getApiVersion();
		}
		return _apiVersion;
	}
	
	/**
	 * Returns the first HBA whose iSCSI name is a prefix of initiatorIQN, or null when none is.
	 * For example, an HBA named iqn.a:esx1 matches the initiator iqn.a:esx1-b, because only the
	 * start of the string is compared.
	 */
	public HostInternetScsiHba getIscsiHba(String initiatorIQN) {
		for (HostInternetScsiHba iHba : getIscsiHbaList()) {
			if (initiatorIQN.startsWith(iHba.getIScsiName()))
				return iHba;
		}
		return null;
	}
	
	/**
	 * Turns a colon-separated hex WWPN into the long the API reports and compares the two
	 * numerically: 10:00:00:00:c9:12:34:56 becomes 0x10000000c9123456. A value with more than 16
	 * hex digits, or with 16 digits starting at 8 or above, exceeds Long.MAX_VALUE, and parseLong
	 * throws NumberFormatException.
	 */
	public HostFibreChannelHba getFibreChannelHba(String wwpn) {
		long wwpnNum = Long.parseLong(wwpn.replaceAll(":", ""), 16);
		for (HostFibreChannelHba fcHba : getFibreChannelHbaList()) {
			if (fcHba.getPortWorldWideName() == wwpnNum) {
				return fcHba;
			}
		}
		return null;
	}
	
	/*
	 * For iSCSI
	 * Find Unbound HBA
	 */
	public boolean findUnboundHBA() {
		// Returns true as soon as any iSCSI HBA reports the status unbound; returns false when
		// there are no HBAs.
		for (HostInternetScsiHba hba : getIscsiHbaList()) {
			if (hba.getStatus().equals("unbound"))
				return true;
		}
		return false;
	}

	// Datastore API

	// composited
	public void addInternetScsiStaticTargets(String remoteHost, int port, String targetIqn, String initiatorIqn) {
		// Delegates with CHAP disabled; when chap is false, the overload reads no other key.
		Map<String, Object> chapInfo = new HashMap<String, Object>();
		chapInfo.put("chap",false);
		addInternetScsiStaticTargets(remoteHost, port, targetIqn, initiatorIqn, chapInfo);
	}

	// composited
	public void addInternetScsiStaticTargets(String remoteHost, int port, String targetIqn, String initiatorIqn, 
											 Map<String, Object> chapInfo) {
		// Builds one static target and adds it, under the per-host lock, to the HBA whose name is
		// a prefix of initiatorIqn. chapInfo must hold a Boolean under chap. When that is true it
		// also needs chapName, chapSecret and a Boolean mChap, plus mChapName and mChapSecret when
		// mChap is true. A missing Boolean key fails at unboxing before any API call. Without
		// CHAP, an empty authentication object is still attached.
		synchronized (_mutexMap.get(this.getVimMor().getValue())) { 
			/* Step 1: Get iSCSI Host Bus Adapter (HBA) from host */
			HostInternetScsiHba iscsiHba = getIscsiHba(initiatorIqn);

			/* Step 2: iSCSI Static Target information */
			HostInternetScsiHbaStaticTarget iscsiTarget = new HostInternetScsiHbaStaticTarget();
			iscsiTarget.setAddress(remoteHost);
			iscsiTarget.setPort(port);
			iscsiTarget.setIScsiName(targetIqn);
			HostInternetScsiHbaAuthenticationProperties authProperty = new HostInternetScsiHbaAuthenticationProperties();
			// CHAP is set as required and not inherited, so the target uses the name and secret
			// given here rather than the adapter-level settings.
			if (((Boolean)chapInfo.get("chap")).booleanValue()) {
				authProperty.setChapAuthEnabled(true);
				authProperty.setChapInherited(false);
				authProperty.setMutualChapInherited(false);
				authProperty.setChapAuthenticationType("chapRequired");			
				authProperty.setChapName((String)chapInfo.get("chapName"));
				authProperty.setChapSecret((String)chapInfo.get("chapSecret"));	
				if (((Boolean)chapInfo.get("mChap")).booleanValue()) {		
					authProperty.setMutualChapAuthenticationType("chapRequired");	
					authProperty.setMutualChapName((String)chapInfo.get("mChapName"));	
					authProperty.setMutualChapSecret((String)chapInfo.get("mChapSecret"));	
				}
			}
			
			iscsiTarget.setAuthenticationProperties(authProperty);

			/*
			 * Step 3: Add the iSCSI Static Target Discovery to iSCSI HBA
			 */
			List<HostInternetScsiHbaStaticTarget> iscsiTargets = new ArrayList<HostInternetScsiHbaStaticTarget>();
			iscsiTargets.add(iscsiTarget);
			// Makes up to five attempts with a three-second pause after each failure, so a target
			// that never gets added costs about 15 seconds and ends without an exception; only the
			// error message set on _vsUtil remains. If no HBA matched, iscsiHba is null and every
			// attempt lands in the generic catch.
			int maxRetry = 5;
			int i = 0;
			while (i < maxRetry) {
				try {
					// getStorageSystemMor() is evaluated inside the try, so a failure while
					// loading it is retried as well.
					_vsUtil.getVimPort().addInternetScsiStaticTargets(this.getStorageSystemMor(), iscsiHba.getDevice(), iscsiTargets);
					break;
				} catch (HostConfigFaultFaultMsg | NotFoundFaultMsg | RuntimeFaultFaultMsg e) {
					_vsUtil.setErrorMsg("getVimPort().addInternetScsiStaticTargets failed");
					e.printStackTrace();
					try {
						Thread.sleep(3000);
					} catch (InterruptedException e1) {
						e1.printStackTrace();
					}
				}
				catch (Exception ex) {
					_vsUtil.setErrorMsg("getVimPort().addInternetScsiStaticTargets failed");
					ex.printStackTrace();
					try {
						Thread.sleep(3000);
					} catch (InterruptedException e1) {
						e1.printStackTrace();
					}
				}
				i++;
			}
		}
	}
	
	// clear the static targets of the datastore's LUNs
	public void removeInternetScsiSendTargets(VsDatastore ds) {
		// Removes the static targets behind each LUN of the datastore. VMFS uses its SCSI disk
		// names and VVOL uses its protocol endpoint NAA. Any other type does nothing, because
		// naaList stays null.
		synchronized (_mutexMap.get(this.getVimMor().getValue())) { 
			List<String> naaList = null;
			if (ds.getType().toString().equals("VMFS")) {
				naaList = ds.getScsiDiskNames();
			} else if (ds.getType().toString().equals("VVOL")) {
				naaList = new ArrayList<String>();
				naaList.add(ds.getPeNaa());
			}
			if (naaList != null) {
				for (String iscsiDiskname : naaList) {
					List<HostInternetScsiHbaStaticTarget> iscsiTargets = new ArrayList<HostInternetScsiHbaStaticTarget>();
					HostInternetScsiHba iscsiHba = null;
					List<String> targetIqnList = new ArrayList<String>();
					// Collects the distinct target IQNs for this NAA. iscsiHba ends up as the HBA
					// of the last entry, and the code uses that one HBA for all of the collected
					// IQNs; with no entries it stays null.
					for (VsRemoteIscsi remoteIscsi : this.getRemoteIscsiByNaa(iscsiDiskname)) {
						if (remoteIscsi == null)
							continue;
						iscsiHba = this.getIscsiHba(remoteIscsi.getInitiatorIQN());
						if (!targetIqnList.contains(remoteIscsi.getTargetIQN())) {
							targetIqnList.add(remoteIscsi.getTargetIQN());
						}
					}		
					
					// Queues every configured static target on that HBA whose name starts with a
					// collected IQN. Only the address and name are copied into the removal spec,
					// not the port.
					for (String targetIqn : targetIqnList) {
						for (HostInternetScsiHbaStaticTarget cStaticTarget : iscsiHba.getConfiguredStaticTarget()) {
							if (cStaticTarget.getIScsiName().startsWith(targetIqn)) {
								HostInternetScsiHbaStaticTarget iscsiTarget = new HostInternetScsiHbaStaticTarget();
								iscsiTarget.setAddress(cStaticTarget.getAddress());
								iscsiTarget.setIScsiName(cStaticTarget.getIScsiName());
								iscsiTargets.add(iscsiTarget);
							}
						}
					}
	
					/*
					 * remove the iSCSI Static Target Discovery to iSCSI HBA
					 */
					int maxRetry = 5;
					int i = 0;
					// Uses the same five-attempt, three-second retry as the add path, once per
					// NAA. An empty iscsiTargets list is still sent.
					while (i < maxRetry) {
						try {
							_vsUtil.getVimPort().removeInternetScsiStaticTargets(this.getStorageSystemMor(), iscsiHba.getDevice(), iscsiTargets);
							break;
						} catch (Exception ex) {
							_vsUtil.setErrorMsg("getVimPort().addInternetScsiStaticTargets failed");
							ex.printStackTrace();
							try {
								Thread.sleep(3000);
							} catch (InterruptedException e1) {
								e1.printStackTrace();
							}
						}
						i++;
					}
				}
			}
		}
	}
	
	/**
	 * Removes a target in a single attempt, without the per-host lock. Any null argument returns
	 * quietly. The call is made only when the HBA object's configured static targets contain an
	 * exact address and name match, so an absent target causes no API call. The HBA reflects its
	 * state when it was read, not a fresh query.
	 */
	public void removeInternetScsiSendTargets(HostInternetScsiHba iscsiHba, String targetIp, String targetIqn) {
		if (iscsiHba != null && targetIp != null && targetIqn != null) {
			// search static target 
			boolean staticTargetExist = false;
			for (HostInternetScsiHbaStaticTarget cStaticTarget : iscsiHba.getConfiguredStaticTarget()) {
				if (targetIp.equals(cStaticTarget.getAddress()) && targetIqn.equals(cStaticTarget.getIScsiName())) {
					staticTargetExist = true;
					break;
				}
			}

			if (!staticTargetExist)
				return;

			HostInternetScsiHbaStaticTarget iscsiTarget = new HostInternetScsiHbaStaticTarget();
			iscsiTarget.setAddress(targetIp);
			iscsiTarget.setIScsiName(targetIqn);
			List<HostInternetScsiHbaStaticTarget> iscsiTargets = new ArrayList<HostInternetScsiHbaStaticTarget>();
			iscsiTargets.add(iscsiTarget);

			try {
				_vsUtil.getVimPort().removeInternetScsiStaticTargets(this.getStorageSystemMor(), iscsiHba.getDevice(), iscsiTargets);
			} catch (Exception e) {		
				_vsUtil.setErrorMsg("getVimPort().removeInternetScsiStaticTargets(hba) Exception failed");
				e.printStackTrace();
			}
		}
	}
	
	// remove Static Target
	public void removeInternetScsiStaticTargets(String remoteHost, int port, String targetIqn, String initiatorIqn) {
		// Removes a target by exact match on the HBA found through initiatorIqn, under the
		// per-host lock and with the five-attempt retry. Unlike the address-and-name removals
		// above, it sets the port on the removal spec. No call is made if the reloaded HBA lacks
		// that address and IQN.
		synchronized (_mutexMap.get(this.getVimMor().getValue())) { 
			/* Step 1: Get iSCSI Host Bus Adapter (HBA) from host */
			getHostInternetScsiHbaList(); // the targets added since the list was read
			// Looks up the HBA after the reload, so it sees the new list, provided the loader
			// replaces _iscsiHbaList.
			HostInternetScsiHba iscsiHba = getIscsiHba(initiatorIqn);

			// search static target 
			boolean staticTargetExist = false;
			for (HostInternetScsiHbaStaticTarget cStaticTarget : iscsiHba.getConfiguredStaticTarget()) {
				if (remoteHost.equals(cStaticTarget.getAddress()) && targetIqn.equals(cStaticTarget.getIScsiName())) {
					staticTargetExist = true;
					break;
				}
			}

			if (!staticTargetExist)
				return;

			HostInternetScsiHbaStaticTarget iscsiTarget = new HostInternetScsiHbaStaticTarget();
			iscsiTarget.setAddress(remoteHost);
			iscsiTarget.setPort(port);
			iscsiTarget.setIScsiName(targetIqn);
			List<HostInternetScsiHbaStaticTarget> iscsiTargets = new ArrayList<HostInternetScsiHbaStaticTarget>();
			iscsiTargets.add(iscsiTarget);

			int maxRetry = 5;
			int i = 0;
			while (i < maxRetry) {
				try {
					_vsUtil.getVimPort().removeInternetScsiStaticTargets(this.getStorageSystemMor(), iscsiHba.getDevice(), iscsiTargets);
					break;
				} catch (Exception e) {		
					_vsUtil.setErrorMsg("getVimPort().addInternetScsiStaticTargets failed");
					e.printStackTrace();
					try {
						Thread.sleep(3000);
					} catch (InterruptedException e1) {
						e1.printStackTrace();
					}
				}
				i++;
			}
		}
	}

	// rescan parent HBA

	public void rescanIscsiHba(VsDatastore ds) {
		// Rescans the HBA of each remote iSCSI entry for each of the datastore's disks, so an HBA
		// shared by several entries is rescanned once per entry. Only rescanHba takes the per-host
		// lock, one rescan at a time.
		for (String iscsiDiskname : ds.getScsiDiskNames()) {
			for (VsRemoteIscsi remoteIscsi : this.getRemoteIscsiByNaa(iscsiDiskname)) {
				if (remoteIscsi == null)
					continue;
				HostInternetScsiHba iscsiHba = this.getIscsiHba(remoteIscsi.getInitiatorIQN());
				rescanHba(iscsiHba.getDevice());
			}
		}
	}

	/**
	 * Rescans one adapter device under the per-host lock; API faults are logged and swallowed.
	 */
	public void rescanHba(String hbaDevice) {
		synchronized (_mutexMap.get(this.getVimMor().getValue())) { 
			try {
				_vsUtil.getVimPort().rescanHba(this.getStorageSystemMor(), hbaDevice);
			} catch (HostConfigFaultFaultMsg | NotFoundFaultMsg | RuntimeFaultFaultMsg e) {
				_vsUtil.setErrorMsg("getVimPort().rescanHba failed");
				e.printStackTrace();
			}
		}
	}

	public void rescanAllHba() {
		synchronized (_mutexMap.get(this.getVimMor().getValue())) { 
			try {
				_vsUtil.getVimPort().rescanAllHba(this.getStorageSystemMor());
			} catch (HostConfigFaultFaultMsg | RuntimeFaultFaultMsg e) {
				_vsUtil.setErrorMsg("getVimPort().rescanAllHba failed");
				e.printStackTrace();
			}
		}
	}

	/**
	 * Needs the host to have at least one iSCSI HBA, since getFirstIscsiHba returns null
	 * otherwise.
	 */
	public void rescanFirstIscsiHba() {
		HostInternetScsiHba iscsiHba = getFirstIscsiHba();
		rescanHba(iscsiHba.getDevice());
	}

	public ManagedObjectReference createNfsDatastore(String dsName, List<String[]> remoteNasList, String remotePath, String type) {
		try {
			HostNasVolumeSpec nfsVolumeSpec = new HostNasVolumeSpec();
			String ipv4 = remoteNasList.get(0)[0];
			String ipv6 = remoteNasList.get(0)[1];
			nfsVolumeSpec.setRemotePath(remotePath);
			nfsVolumeSpec.setLocalPath(dsName);
			nfsVolumeSpec.setAccessMode("readWrite");
			ManagedObjectReference dsMor = null;
			if (!"".equals(ipv4)) {
				nfsVolumeSpec.setRemoteHost(ipv4);
				
				try {
				dsMor = _vsUtil.getVimPort().createNasDatastore(getDsSystemMor(),
						nfsVolumeSpec);
				} catch (Exception e) {
					_vsUtil.setErrorMsg("getVimPort().createNasDatastore failed on " + ipv4);
					e.printStackTrace();
				}
						// dsMor is still null here only when the IPv4 call threw. An exception
						// from this IPv6 call goes to the outer catch and yields null.
						if (dsMor == null && type.equals("NFS") && !"".equals(ipv6)) {
							nfsVolumeSpec.setRemoteHost(ipv6);
							dsMor = _vsUtil.getVimPort().createNasDatastore(getDsSystemMor(),
									nfsVolumeSpec);
						}
			} else {
				nfsVolumeSpec.setRemoteHost(ipv6);
				dsMor = _vsUtil.getVimPort().createNasDatastore(getDsSystemMor(),
						nfsVolumeSpec);
			}
			return dsMor;

		} catch (Exception e) {
			_vsUtil.setErrorMsg("getVimPort().createNasDatastore failed");
			e.printStackTrace();
			return null;
		}
	}

	// security type of the next NFS mount: AUTH_SYS, SEC_KRB5 or SEC_KRB5I
	protected String _nfsSecurityType = null;

	/**
	 * Stores securityType in _nfsSecurityType, then runs the four-argument overload with the other
	 * arguments unchanged.
	 */
	public ManagedObjectReference createNfsDatastore(String dsName, List<String[]> remoteNasList, String remotePath, String type, String securityType) {
		_nfsSecurityType = securityType;
		return createNfsDatastore(dsName, remoteNasList, remotePath, type);
	}

	/**
	 * Returns the host's NFS user name, or an empty string when none is set or the query fails, so
	 * callers cannot tell these cases apart.
	 */
	public String queryNFSUser() {
		try {
			HostNasVolumeUserInfo userInfo = _vsUtil.getVimPort().queryNFSUser(this.getStorageSystemMor());
			return (userInfo == null || userInfo.getUser() == null) ? "" : userInfo.getUser();
		} catch (Exception e) {
			_vsUtil.setErrorMsg("getVimPort().queryNFSUser failed");
			return "";
		}
	}

	/**
	 * Creates a VVOL datastore named dsName on the given storage container id; any failure returns
	 * null after setting an error message.
	 */
	public ManagedObjectReference createVvolDatastore(String dsName, String storageContainerId) {
		try {
			//  Create spec and fill it with the datastore info
			HostDatastoreSystemVvolDatastoreSpec vvolDatastoreSpec = new HostDatastoreSystemVvolDatastoreSpec();
			vvolDatastoreSpec.setName(dsName); 
			vvolDatastoreSpec.setScId(storageContainerId);

			return _vsUtil.getVimPort().createVvolDatastore(getDsSystemMor(),
					vvolDatastoreSpec);

		} catch (Exception e) {
			_vsUtil.setErrorMsg("getVimPort().createNasDatastore failed");
			return null;
		}
	}

	public abstract ManagedObjectReference createIscsiDatastore(String dsName, String naa);

	public abstract ManagedObjectReference createFcDatastore(String dsName, String naa);

	// other
	public String getDevicePathForCreateVmfs(String targetIqn) {
		// Reloads the remote iSCSI list on each call and takes the NAA of the first entry whose
		// target IQN matches. That disk must also appear in the datastore system's list of disks
		// available for VMFS, and its device path is returned. Null means either that no entry
		// matched or that no available disk has that canonical name.
		this.getRemoteIscsiList();
		String naa = null;
		for (VsRemoteIscsi riscsi : _remoteIscsiList) {
			if (riscsi.getTargetIQN().equals(targetIqn)) {
				naa = riscsi.getNaa();
				break;
			}
		}
		if (naa == null) {
			_vsUtil.setErrorMsg("Naa is Null");
			return null;
		}
		try {
			List<HostScsiDisk> scsiDisks = _vsUtil.getVimPort().queryAvailableDisksForVmfs(getDsSystemMor(), null);
			for (HostScsiDisk sd : scsiDisks) {
				if (sd.getCanonicalName().equals(naa)) {
					return sd.getDevicePath();
				}
			}
		} catch (HostConfigFaultFaultMsg | NotFoundFaultMsg | RuntimeFaultFaultMsg e) {		
			_vsUtil.setErrorMsg("ssciDisk is not found");
			e.printStackTrace();	
			return null;
		}
		return null;
	}
	
	// other
	public String getFcDevicePathForCreateVmfs(String naa) {
		// FC counterpart. The first entry whose LUN NAA contains naa as a substring supplies a LUN
		// UUID, which is matched against the available disks' UUIDs rather than their canonical
		// names.
		this.getRemoteFcList();
		String lunUuid = null;
		for (VsRemoteFc rfc : this.remoteFcList) {
			if (rfc.getLunNaa().contains(naa)) {
				lunUuid = rfc.getLunUuid();
				break;
			}
		}
		if (lunUuid == null) {
			_vsUtil.setErrorMsg("Naa is Null");
			return null;
		}
		try {
			List<HostScsiDisk> scsiDisks = _vsUtil.getVimPort().queryAvailableDisksForVmfs(getDsSystemMor(), null);
			for (HostScsiDisk sd : scsiDisks) {
				if (sd.getUuid().equals(lunUuid)) {					
					return sd.getDevicePath();
				}
			}
		} catch (HostConfigFaultFaultMsg | NotFoundFaultMsg | RuntimeFaultFaultMsg e) {		
			_vsUtil.setErrorMsg("ssciDisk is not found");
			e.printStackTrace();	
			return null;
		}
		return null;
	}

	// for Vvol
	public String getDeviceNaaByTargetIqn(String targetIqn) {
		// Reloads the list and returns the NAA of the first entry with this target IQN, or null
		// after setting an error message.
		this.getRemoteIscsiList();
		for (VsRemoteIscsi riscsi : _remoteIscsiList) {
			if (riscsi.getTargetIQN().equals(targetIqn)) {
				return riscsi.getNaa();
			}
		}
		_vsUtil.setErrorMsg("Naa is Null");
		return null;
	}
	
	// for fc vvol
	public String getDeviceUuidByTargetWwpn(String wwpn) {
		// Parses the WWPN the same way as getFibreChannelHba; the first remote FC entry with an
		// equal target WWPN supplies the LUN UUID.
		long wwpnNum = Long.parseLong(wwpn.replaceAll(":", ""), 16);
		this.getRemoteFcList();
		for (VsRemoteFc rfc : this.remoteFcList) {
			if (rfc.getTargetWwpn() == wwpnNum) {
				return rfc.getLunUuid();
			}
		}
		_vsUtil.setErrorMsg("Lun Uuid is Null");
		return null;
	}

	/**
	 * Removes the datastore through the host's datastore system; faults are logged, not thrown.
	 */
	public void removeDatastore(VsDatastore ds) {
		try {
			_vsUtil.getVimPort().removeDatastore(this.getDsSystemMor(), ds.getVimMor());
		} catch (HostConfigFaultFaultMsg | NotFoundFaultMsg | ResourceInUseFaultMsg | RuntimeFaultFaultMsg e) {		
			_vsUtil.setErrorMsg("getVimPort().removeDatastore failed");
			e.printStackTrace();	
		}
	}

	public void rescanVmfs() {
		try {
			_vsUtil.getVimPort().rescanVmfs(this.getStorageSystemMor());
		} catch (HostConfigFaultFaultMsg | RuntimeFaultFaultMsg e) {		
			_vsUtil.setErrorMsg("getVimPort().rescanVmfs failed");
			e.printStackTrace();		
		}
	}
	
	// scsiLun is naa
	public void attachScsiLun(String naa) {
		try {
			_vsUtil.getVimPort().attachScsiLun(this.getStorageSystemMor(), naa);
		} catch (HostConfigFaultFaultMsg | InvalidStateFaultMsg | NotFoundFaultMsg 
				| RuntimeFaultFaultMsg e) {		
			_vsUtil.setErrorMsg("getVimPort().attachScsiLun failed");	
			e.printStackTrace();
		}		
	}
	
	// scsiLunUuid is lun Id 
	public void attachScsiLun(VsDatastore ds) {
		try {
			// Attaches each disk name in order. The first fault ends the loop, leaving the
			// remaining LUNs as they were.
			for (String lunUuid : ds.getScsiDiskNames()) {
				_vsUtil.getVimPort().attachScsiLun(this.getStorageSystemMor(), lunUuid);
			}
		} catch (HostConfigFaultFaultMsg | InvalidStateFaultMsg | NotFoundFaultMsg 
				| RuntimeFaultFaultMsg e) {		
			_vsUtil.setErrorMsg("getVimPort().attachScsiLun failed");	
			e.printStackTrace();
		}		
	}
	
	// scsiLunUuid is lun Id 
	public void detachScsiLun(VsDatastore ds) {
		try {
			// Detaches each disk name in order. The first fault, including a LUN still in use,
			// stops the rest.
			for (String lunUuid : ds.getScsiDiskNames()) {
				_vsUtil.getVimPort().detachScsiLun(this.getStorageSystemMor(), lunUuid);
			}
		} catch (HostConfigFaultFaultMsg | InvalidStateFaultMsg | NotFoundFaultMsg | ResourceInUseFaultMsg 
				| RuntimeFaultFaultMsg e) {		
			_vsUtil.setErrorMsg("getVimPort().detachScsiLun failed");	
			e.printStackTrace();
		}		
	}
	
	/**
	 * Reads config.storageDevice fresh instead of from a cache. A LUN counts as attached when a
	 * SCSI disk has this canonical name and a device path under /vmfs/devices/.
	 */
	public boolean isScsiLunAttached(String naa) {
		HostStorageDeviceInfo hsStorageDevInfo = 
				(HostStorageDeviceInfo)_vsUtil.getDynamicProperty(_vimMor, "config.storageDevice");
		for (ScsiLun scsiLun : hsStorageDevInfo.getScsiLun()) {
			if (scsiLun instanceof HostScsiDisk) {
				HostScsiDisk hostScsiDisk = (HostScsiDisk) scsiLun;
				if ((hostScsiDisk.getCanonicalName().equals(naa)) && (hostScsiDisk.getDevicePath().contains("/vmfs/devices/")))
					return true;
			}
		}
		return false;
	}
	
	public boolean isScsiLunAttached(VsDatastore ds) {
		// Applies the same test to a datastore. VMFS checks its disk names, VVOL checks its
		// protocol endpoint NAAs, and any other type gets an empty list, so the result is false.
		// The NAA list is rebuilt for every disk in the loop.
		HostStorageDeviceInfo hsStorageDevInfo = (HostStorageDeviceInfo)_vsUtil.getDynamicProperty(_vimMor, "config.storageDevice");
		for (ScsiLun scsiLun : hsStorageDevInfo.getScsiLun()) {
			if (scsiLun instanceof HostScsiDisk) {
				HostScsiDisk hostScsiDisk = (HostScsiDisk) scsiLun;
				List<String> naaList = new ArrayList<String>();
				if (ds.getType() == VsUtil.DsType.VMFS) {
					naaList = ds.getScsiDiskNames();
				} else if (ds.getType() == VsUtil.DsType.VVOL) {
					naaList = ds.getProtocolEndpointNaa();
				}
				for (String naa : naaList) {					
					if ((hostScsiDisk.getCanonicalName().equals(naa)) && (hostScsiDisk.getDevicePath().contains("/vmfs/devices/")))
						return true;
				}
			}
		}
		return false;
	}

	public void mountVmfsVolume(VsDatastore ds) {
		try {
			// Passes ds.getUID() as the VMFS volume UUID; faults are logged and swallowed, as in
			// unmountVmfsVolume.
			_vsUtil.getVimPort().mountVmfsVolume(this.getStorageSystemMor(), ds.getUID());
		} catch (HostConfigFaultFaultMsg | InvalidStateFaultMsg | NotFoundFaultMsg | ResourceInUseFaultMsg 
				| RuntimeFaultFaultMsg e) {		
			_vsUtil.setErrorMsg("getVimPort().mountVmfsVolume failed");	
			e.printStackTrace();
		}		
	}
	
	public void unmountVmfsVolume(VsDatastore ds) {
		try {
			_vsUtil.getVimPort().unmountVmfsVolume(this.getStorageSystemMor(), ds.getUID());
		} catch (HostConfigFaultFaultMsg | InvalidStateFaultMsg | NotFoundFaultMsg | ResourceInUseFaultMsg 
				| RuntimeFaultFaultMsg e) {		
			_vsUtil.setErrorMsg("getVimPort().unmountVmfsVolume failed");	
			e.printStackTrace();
		}		
	}


	public String getNaaByTarget(String targetIp, String targetIqn) {
		HostStorageDeviceInfo hsStorageDevInfo = 
			(HostStorageDeviceInfo)_vsUtil.getDynamicProperty(_vimMor, "config.storageDevice");
		
		HostMultipathInfo multipathInfo = hsStorageDevInfo.getMultipathInfo();
		String lunId = null;
		for (HostMultipathInfoLogicalUnit lun : multipathInfo.getLun()) {
			for (HostMultipathInfoPath path : lun.getPath()) {
				if (!(path.getTransport() instanceof HostInternetScsiTargetTransport))
					continue;
				HostInternetScsiTargetTransport iscsiTransport = (HostInternetScsiTargetTransport) path.getTransport();
				// Skips paths with no address so that get(0) has an element; only the first
				// address is compared.
				if (iscsiTransport.getAddress().size() == 0)
					continue; 
				String address = iscsiTransport.getAddress().get(0);
				if (iscsiTransport.getIScsiName().equals(targetIqn) && address.startsWith(targetIp)) {
					lunId = lun.getId();
					break;
				}
			}
			if (lunId != null) {
				break;
			}
		}
		
		if (lunId == null)
			return null;
		
		for (ScsiLun scsiLun : hsStorageDevInfo.getScsiLun()) {
			if (scsiLun.getUuid().equals(lunId)) {
				return scsiLun.getCanonicalName();
			}
		}
		
		return null;
	}
	
	/**
	 * Returns the path state of the matching iSCSI path that runs through the HBA found by
	 * initiatorIqn, comparing the HBA key with the path's adapter; returns an empty string when
	 * none matches. That HBA must exist, because its key is read for every candidate path.
	 */
	public String getPathStateByTargetIqn(String targetIp, String targetIqn, String initiatorIqn) {
		HostMultipathInfo multipathInfo = (HostMultipathInfo)_vsUtil.getDynamicProperty(_vimMor, "config.storageDevice.multipathInfo");
		HostInternetScsiHba hba = this.getIscsiHba(initiatorIqn);
		for (HostMultipathInfoLogicalUnit lun : multipathInfo.getLun()) {
			for (HostMultipathInfoPath path : lun.getPath()) {
				if (!(path.getTransport() instanceof HostInternetScsiTargetTransport))
					continue;
				HostInternetScsiTargetTransport iscsiTransport = (HostInternetScsiTargetTransport) path.getTransport();
				if (iscsiTransport.getAddress().size() == 0)
					continue; 
				String address = iscsiTransport.getAddress().get(0);
				if (iscsiTransport.getIScsiName().equals(targetIqn) && address.startsWith(targetIp)) {
					 if (hba.getKey().equals(path.getAdapter())) {
						 return path.getPathState();
					 }
				}
			}
		}		
		return "";		
	}
	
	/**
	 * Sets the LUN's multipath policy to fixed, with preferPathName as the preferred path. There
	 * is no retry: API faults are logged, any other exception is not, and both cases sleep three
	 * seconds before returning.
	 */
	public void setMultipathInfoLogicalUnitPolicyToFix(String lunId, String preferPathName) {
		HostMultipathInfoFixedLogicalUnitPolicy fix = new HostMultipathInfoFixedLogicalUnitPolicy();
		fix.setPolicy("fixed");
		fix.setPrefer(preferPathName);
		try {
			_vsUtil.getVimPort().setMultipathLunPolicy(this.getStorageSystemMor(), lunId, fix);
		} catch (HostConfigFaultFaultMsg | NotFoundFaultMsg | RuntimeFaultFaultMsg e) {		
			_vsUtil.setErrorMsg("getVimPort().setMultipathLunPolicy failed");
			e.printStackTrace();
			try {
				Thread.sleep(3000);
			} catch (InterruptedException e1) {
				e1.printStackTrace();
			}
		} catch (Exception ex) {
			try {
				Thread.sleep(3000);
			} catch (InterruptedException e1) {
				e1.printStackTrace();
			}
		}
	}
	
	/**
	 * Applies any given policy object with the same single attempt and three-second pause on
	 * failure.
	 */
	public void setMultipathInfoLogicalUnitPolicy(String lunId, HostMultipathInfoLogicalUnitPolicy policy) {
		try {
			_vsUtil.getVimPort().setMultipathLunPolicy(this.getStorageSystemMor(), lunId, policy);
		} catch (HostConfigFaultFaultMsg | NotFoundFaultMsg | RuntimeFaultFaultMsg e) {		
			_vsUtil.setErrorMsg("getVimPort().setMultipathLunPolicy failed");
			e.printStackTrace();
			try {
				Thread.sleep(3000);
			} catch (InterruptedException e1) {
				e1.printStackTrace();
			}
		} catch (Exception ex) {
			try {
				Thread.sleep(3000);
			} catch (InterruptedException e1) {
				e1.printStackTrace();
			}
		}
	}

	/**
	 * Returns the name of the first iSCSI path, not dead or unknown, whose IQN equals targetIqn
	 * and any of whose addresses contains targetIp as a substring; returns null when none matches.
	 */
	public String GetIscsiPathName(String targetIp, String targetIqn) {

		HostMultipathInfo multipath = (HostMultipathInfo)_vsUtil.getDynamicProperty(_vimMor, "config.storageDevice.multipathInfo");
		for (HostMultipathInfoLogicalUnit lun : multipath.getLun()) {
			for ( HostMultipathInfoPath path : lun.getPath()) {
				String pathState = path.getState();
				if (pathState.equals("dead") || pathState.equals("unknown")) {
					continue;
				}
				HostTargetTransport transport = path.getTransport();
				if (transport instanceof HostInternetScsiTargetTransport) {
					HostInternetScsiTargetTransport iscsiTransport = (HostInternetScsiTargetTransport)transport;
					String iscsiName = iscsiTransport.getIScsiName();
					for (String address : iscsiTransport.getAddress()) {
						if (address.contains(targetIp) && iscsiName.equals(targetIqn)) {
							return path.getName();
						}
					}
				}
			}
		}
		return null;	
	}
	
	/**
	 * FC variant limited to LUN targetLunId. The transport WWPN is turned into a decimal string,
	 * so targetWwpn must be given in decimal, not colon-separated hex: a WWPN of 0x10 is matched
	 * by "16".
	 */
	public String GetFcPathName(String targetLunId, String targetWwpn) {

		HostMultipathInfo multipath = (HostMultipathInfo)_vsUtil.getDynamicProperty(_vimMor, "config.storageDevice.multipathInfo");
		for (HostMultipathInfoLogicalUnit lun : multipath.getLun()) {
			String lunId = lun.getId();
			if (lunId.equals(targetLunId)) {
				for ( HostMultipathInfoPath path : lun.getPath()) {
					String pathState = path.getState();
					if (pathState.equals("dead") || pathState.equals("unknown")) {
						continue;
					}
					HostTargetTransport transport = path.getTransport();
					if (transport instanceof HostFibreChannelTargetTransport) {
						HostFibreChannelTargetTransport fcTransport = (HostFibreChannelTargetTransport)transport;
						String wwpn = String.valueOf(fcTransport.getPortWorldWideName());
						if (wwpn.equals(targetWwpn)) {
							return path.getName();
						}
					}
				}
			}
		}
		return null;	
	}
	
	/**
	 * Examines only LUN lunId with a fixed policy. It returns the preferred path as a new
	 * VsRemoteIscsi when that path is usable: state not dead or unknown, path state not standby,
	 * and an iSCSI transport. Returns null for other policies, or when the preferred path is
	 * unusable or absent.
	 */
	public VsRemoteIscsi getPreferedTarget(String lunId) {
		
		VsRemoteIscsi  preferedTarget = null;
		HostMultipathInfo multipath = (HostMultipathInfo)_vsUtil.getDynamicProperty(_vimMor, "config.storageDevice.multipathInfo");

		for (HostMultipathInfoLogicalUnit lun : multipath.getLun()) {
			if (!lun.getId().equals(lunId))
				continue;
			HostMultipathInfoLogicalUnitPolicy policy = lun.getPolicy();
			if (policy instanceof HostMultipathInfoFixedLogicalUnitPolicy) {
				HostMultipathInfoFixedLogicalUnitPolicy fixPolicy = (HostMultipathInfoFixedLogicalUnitPolicy)policy;
				String preferPath = fixPolicy.getPrefer();
				for (HostMultipathInfoPath path : lun.getPath()) {
					String state = path.getState();
					if (state.equals("dead") || state.equals("unknown")) {
						continue;
					}					
					if (path.getName().equals(preferPath)) {
						String pathState = path.getPathState();
						if (pathState.equals("standby")) {
							continue;
						}
						HostTargetTransport transport = path.getTransport();
						HostInternetScsiTargetTransport iscsiTransport = null;
						if (transport instanceof HostInternetScsiTargetTransport) {
							 iscsiTransport = (HostInternetScsiTargetTransport)transport;
						}
						if (iscsiTransport == null)
							continue;
						 preferedTarget = new VsRemoteIscsi();
						 preferedTarget.setTargetIQN(iscsiTransport.getIScsiName());
						 String address = iscsiTransport.getAddress().get(0);
						 int index = address.lastIndexOf(":");
						 String ip = address.substring(0, index);
						 int port = Integer.valueOf(address.substring(index + 1));
						 preferedTarget.setRemoteHost(ip);
						 preferedTarget.setRemotePort(port);
						break;


					}
				}
			}
		}
		
		return preferedTarget;
	}
	
	/**
	 * Returns the LUN id of the first iSCSI path, not dead or unknown, that matches targetIqn and
	 * has an address containing targetIp; returns null when none does.
	 */
	public String GetLunId(String targetIp, String targetIqn) {
		
		HostMultipathInfo multipath = (HostMultipathInfo)_vsUtil.getDynamicProperty(_vimMor, "config.storageDevice.multipathInfo");
		for (HostMultipathInfoLogicalUnit lun : multipath.getLun()) {
			for ( HostMultipathInfoPath path : lun.getPath()) {
				String pathState = path.getState();
				if (pathState.equals("dead") || pathState.equals("unknown")) {
					continue;
				}
				HostTargetTransport transport = path.getTransport();
				if (transport instanceof HostInternetScsiTargetTransport) {
					HostInternetScsiTargetTransport iscsiTransport = (HostInternetScsiTargetTransport)transport;
					String iscsiName = iscsiTransport.getIScsiName();
					for (String address : iscsiTransport.getAddress()) {
						if (address.contains(targetIp) && iscsiName.equals(targetIqn)) {
							return lun.getId();
						}
					}
				}
			}
		}
		return null;	
	}
	
	/**
	 * Counts the paths of LUN lunId whose state is active or standby, so two active paths and one
	 * standby give 3. An unknown lunId gives 0.
	 */
	public int getLunActivePathCount(String lunId) {
	
		int activePathCnt = 0;
		HostMultipathInfo multipath = (HostMultipathInfo)_vsUtil.getDynamicProperty(_vimMor, "config.storageDevice.multipathInfo");
		for (HostMultipathInfoLogicalUnit lun : multipath.getLun()) {
			if (!lun.getId().equals(lunId))
				continue;
			for (HostMultipathInfoPath path : lun.getPath()) {
				boolean isActive = (path.getState().equals("active") || path.getState().equals("standby"));
				if (isActive)
					activePathCnt++;
			}
		}
		return activePathCnt;
	}

}
