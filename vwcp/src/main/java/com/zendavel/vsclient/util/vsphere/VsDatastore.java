/*
 * Reads a datastore's summary, info, host mounts and VM list through VsUtil property reads and
 * caches each in a field. The first query of a kind loads its field, and later queries reuse it
 * until that loader is called again. Type, UID, capacity, VMFS extents and VVol protocol endpoints
 * come from the summary and info. The remote-path queries combine these with hosts from the mount
 * list, ask connected hosts in turn, and stop at the first host that reports paths. Storage I/O
 * Control is switched through a StorageResourceManager task that is awaited.
 */
package com.zendavel.vsclient.util.vsphere;

import com.vmware.vim25.ArrayOfDatastoreHostMount;
import com.vmware.vim25.ArrayOfManagedObjectReference;
import com.vmware.vim25.DatastoreHostMount;
import com.vmware.vim25.DatastoreInfo;
import com.vmware.vim25.DatastoreSummary;
import com.vmware.vim25.HostNasVolume;
import com.vmware.vim25.HostProtocolEndpoint;
import com.vmware.vim25.HostScsiDiskPartition;
import com.vmware.vim25.ManagedObjectReference;
import com.vmware.vim25.NasDatastoreInfo;
import com.vmware.vim25.StorageIORMConfigSpec;
import com.vmware.vim25.VVolHostPE;
import com.vmware.vim25.VmfsDatastoreInfo;
import com.vmware.vim25.VvolDatastoreInfo;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Abstract: VsUtil.createDatastore picks a version subclass from the vCenter API version and loads
 * its summary at once.
 */
public abstract class VsDatastore extends VsObject {
	/**
	 * VsDatastore Constructor.
	 * 
	 * @param vsUtil
	 *            an VsUtil object that assigned to VsObject.
	 * @param vimMor
	 *            an ManagedObjectReference that assigned to VsObject.
	 */
	protected VsDatastore(VsUtil vsUtil, ManagedObjectReference vimMor) {
		super(vsUtil, vimMor);
	}

	/**
	 * Null until getSummary runs, and still null if the property read failed.
	 */
	protected DatastoreSummary _summary = null;

	/**
	 * Its runtime subclass (VMFS, NAS or VVol info) decides which of the info queries below return
	 * data.
	 */
	protected DatastoreInfo _info = null;

	/**
	 * Every host the datastore is attached to, mounted or not; the host queries filter it by mount
	 * state.
	 */
	protected List<DatastoreHostMount> _hostMountList = null;

	protected List<VsVirtualMachine> _vmList = null;

	// protocol endpoint of a VVol datastore, as the plug-in recorded it
	protected String _peNaa = null;

	// Loaders
	public void getSummary() {
		// Also fills _name, so VsObject.getName does not read the name property again.
		_summary = (DatastoreSummary) _vsUtil.getDynamicProperty(_vimMor, "summary");
		if (_summary != null)
			_name = _summary.getName();
	}

	protected void getInfo() {
		_info = (DatastoreInfo) _vsUtil.getDynamicProperty(_vimMor, "info");
	}

	public void getHostMountList() {
		// The list is replaced before the read, so a failed read leaves it empty rather than null
		// and the lazy checks do not reload it.
		_hostMountList = new ArrayList<DatastoreHostMount>();
		ArrayOfDatastoreHostMount mounts = (ArrayOfDatastoreHostMount) _vsUtil.getDynamicProperty(_vimMor, "host");
		if (mounts != null)
			_hostMountList.addAll(mounts.getDatastoreHostMount());
	}

	public void getVirtualMachineList() {
		// As with the mount list, a failed read leaves an empty list, which the lazy check in
		// getVmList treats as loaded.
		_vmList = new ArrayList<VsVirtualMachine>();
		ArrayOfManagedObjectReference vmMors = (ArrayOfManagedObjectReference) _vsUtil.getDynamicProperty(_vimMor, "vm");
		if (vmMors == null)
			return;
		for (ManagedObjectReference vmMor : vmMors.getManagedObjectReference())
			_vmList.add(_vsUtil.creatVirtualMachine(vmMor));
	}

	// Summary
	public VsUtil.DsType getType() {
		if (_summary == null)
			getSummary();
		// Matches the summary's type string exactly against the enum names, so "NFS41" maps to
		// NFS41 and any string with no same-named constant falls to Unknow.
		for (VsUtil.DsType dsType : VsUtil.DsType.values()) {
			if (dsType.name().equals(_summary.getType()))
				return dsType;
		}
		return VsUtil.DsType.Unknow;
	}

	// last segment of the url: ds:///vmfs/volumes/<uid>/
	public String getUID() {
		if (_summary == null)
			getSummary();
		String url = _summary.getUrl();
		// One trailing slash is trimmed first, so a url ending in "/volumes/abc/" yields "abc"
		// instead of an empty string.
		if (url.endsWith("/"))
			url = url.substring(0, url.length() - 1);
		return url.substring(url.lastIndexOf("/") + 1);
	}

	public boolean isAccessible() {
		if (_summary == null)
			getSummary();
		return _summary.isAccessible();
	}

	public BigDecimal getTotalCapacity() {
		if (_summary == null)
			getSummary();
		// The summary gives capacity and free space as byte counts; they are only wrapped here.
		return BigDecimal.valueOf(_summary.getCapacity());
	}

	public BigDecimal getFreeCapacity() {
		if (_summary == null)
			getSummary();
		return BigDecimal.valueOf(_summary.getFreeSpace());
	}

	public boolean isVmfs() {
		return (getType() == VsUtil.DsType.VMFS);
	}

	// Info
	public int getVmfsMajorVersion() {
		if (_info == null)
			getInfo();
		// Any datastore that is not VMFS reports version 0 instead of failing.
		if (!(_info instanceof VmfsDatastoreInfo))
			return 0;
		return ((VmfsDatastoreInfo) _info).getVmfs().getMajorVersion();
	}

	// canonical names (naa.xxx) of the VMFS extents
	public List<String> getScsiDiskNames() {
		List<String> diskNames = new ArrayList<String>();
		if (_info == null)
			getInfo();
		// VVol and NFS datastores give an empty list.
		if (_info instanceof VmfsDatastoreInfo) {
			for (HostScsiDiskPartition extent : ((VmfsDatastoreInfo) _info).getVmfs().getExtent())
				diskNames.add(extent.getDiskName());
		}
		return diskNames;
	}

	// the extents a host reaches over Fibre Channel
	public List<String> getFcPartitionDiskNames() {
		List<String> diskNames = new ArrayList<String>();
		// Connected hosts are tried mounted ones first, and the loop stops at the first host with
		// an FC path for at least one extent, so names from later hosts are never merged in.
		for (VsHostSystem hs : getConnectedHostList()) {
			try {
				// The catch wraps the whole extent loop, so a host that throws keeps only the
				// names added before the throw.
				for (String naa : getScsiDiskNames()) {
					if (!hs.getRemoteFcByNaa(naa).isEmpty())
						diskNames.add(naa);
				}
			} catch (UnsupportedOperationException e) {
				// hosts before 6.0 do not list FC paths
			}
			if (!diskNames.isEmpty())
				break;
		}
		return diskNames;
	}

	public void setProtocolEndpointNaa(String naa) {
		// Once set, getProtocolEndpointNaa returns only this value and no longer reads the
		// datastore info.
		_peNaa = naa;
	}

	public String getPeNaa() {
		List<String> naaList = getProtocolEndpointNaa();
		// Returns the recorded endpoint if set, else the first device id in host order, or null
		// when there is none.
		return naaList.isEmpty() ? null : naaList.get(0);
	}

	// the recorded protocol endpoint, else the block PEs the hosts see
	public List<String> getProtocolEndpointNaa() {
		List<String> naaList = new ArrayList<String>();
		if (_peNaa != null) {
			naaList.add(_peNaa);
			return naaList;
		}
		if (_info == null)
			getInfo();
		if (_info instanceof VvolDatastoreInfo) {
			// Walks every host's protocol endpoints and keeps the distinct device ids in
			// first-seen order, skipping endpoints that have no device id.
			for (VVolHostPE hostPE : ((VvolDatastoreInfo) _info).getVvolDS().getHostPE()) {
				for (HostProtocolEndpoint pe : hostPE.getProtocolEndpoint()) {
					if (pe.getDeviceId() != null && !naaList.contains(pe.getDeviceId()))
						naaList.add(pe.getDeviceId());
				}
			}
		}
		return naaList;
	}

	// one entry per remote path: VsRemoteNfs, VsRemoteIscsi or VsRemoteFc; empty for local disks
	public List<VsRemoteNas> getRemoteNasList() {
		List<VsRemoteNas> remoteNasList = new ArrayList<VsRemoteNas>();
		VsUtil.DsType dsType = getType();
		if (dsType == VsUtil.DsType.NFS || dsType == VsUtil.DsType.NFS41) {
			if (_info == null)
				getInfo();
			// The cast relies on an NFS or NFS41 datastore carrying NasDatastoreInfo.
			HostNasVolume nas = ((NasDatastoreInfo) _info).getNas();
			// Uses the list of remote host names when it has entries, else the single remote host;
			// each name becomes one VsRemoteNfs with the same export path.
			List<String> remoteHosts = nas.getRemoteHostNames().isEmpty() ? Arrays.asList(nas.getRemoteHost())
					: nas.getRemoteHostNames();
			for (String remoteHost : remoteHosts) {
				VsRemoteNfs remoteNfs = new VsRemoteNfs();
				remoteNfs.setRemoteHost(remoteHost);
				remoteNfs.setRemotePath(nas.getRemotePath());
				remoteNasList.add(remoteNfs);
			}
			return remoteNasList;
		}
		// Unknow types get the empty list.
		if (dsType != VsUtil.DsType.VMFS && dsType != VsUtil.DsType.VVOL)
			return remoteNasList;
		// VVol paths are looked up by protocol endpoint and VMFS paths by extent disk name.
		List<String> naaList = (dsType == VsUtil.DsType.VVOL) ? getProtocolEndpointNaa() : getScsiDiskNames();
		// Each host is asked for iSCSI paths first. FC paths are tried only while nothing has been
		// found and the datastore is VMFS, so VVol datastores never get FC entries. The loop stops
		// at the first host that yields any path.
		for (VsHostSystem hs : getConnectedHostList()) {
			for (String naa : naaList)
				remoteNasList.addAll(hs.getRemoteIscsiByNaa(naa));
			try {
				if (remoteNasList.isEmpty() && dsType == VsUtil.DsType.VMFS) {
					for (String naa : naaList)
						remoteNasList.addAll(hs.getRemoteFcByNaa(naa));
				}
			} catch (UnsupportedOperationException e) {
				// hosts before 6.0 do not list FC paths
			}
			if (!remoteNasList.isEmpty())
				break;
		}
		return remoteNasList;
	}

	// the ALUA preferred target a mounted host uses, or null
	public VsRemoteIscsi getPreferedTarget() {
		// Only the first naa is used below, and only iSCSI paths can lead to a preferred target.
		List<String> naaList = (getType() == VsUtil.DsType.VVOL) ? getProtocolEndpointNaa() : getScsiDiskNames();
		if (naaList.isEmpty())
			return null;
		for (VsHostSystem hs : getMountedHostList()) {
			if (!hs.isConnected())
				continue;
			List<VsRemoteIscsi> remoteIscsiList = hs.getRemoteIscsiByNaa(naaList.get(0));
			if (remoteIscsiList.isEmpty())
				continue;
			// The LUN id comes from the first iSCSI path's remote host and target IQN. The host
			// then maps that id to its ALUA preferred target, and the next mounted host is tried
			// if the result is null.
			String lunId = hs.GetLunId(remoteIscsiList.get(0).getRemoteHost(), remoteIscsiList.get(0).getTargetIQN());
			VsRemoteIscsi preferedTarget = hs.getPreferedTarget(lunId);
			if (preferedTarget != null)
				return preferedTarget;
		}
		return null;
	}

	// Hosts
	private static boolean mounted(DatastoreHostMount mount) {
		// A missing mounted flag counts as unmounted, since only Boolean.TRUE matches.
		return Boolean.TRUE.equals(mount.getMountInfo().isMounted());
	}

	private boolean hasMount(String hsMorValue, boolean mounted) {
		if (_hostMountList == null)
			getHostMountList();
		for (DatastoreHostMount mount : _hostMountList) {
			// Hosts are matched by MOR value alone; the MOR type is not compared.
			if (mount.getKey().getValue().equals(hsMorValue) && mounted(mount) == mounted)
				return true;
		}
		return false;
	}

	private List<VsHostSystem> getHostList(boolean mounted) {
		if (_hostMountList == null)
			getHostMountList();
		List<VsHostSystem> hsList = new ArrayList<VsHostSystem>();
		for (DatastoreHostMount mount : _hostMountList) {
			if (mounted(mount) != mounted)
				continue;
			// Hosts whose wrapper cannot be built, where createHostSystem returns null, are
			// dropped.
			VsHostSystem hs = _vsUtil.createHostSystem(mount.getKey());
			if (hs != null)
				hsList.add(hs);
		}
		return hsList;
	}

	// connected hosts that see the datastore, the mounted ones first
	private List<VsHostSystem> getConnectedHostList() {
		List<VsHostSystem> hsList = new ArrayList<VsHostSystem>();
		for (VsHostSystem hs : getMountedHostList()) {
			if (hs.isConnected())
				hsList.add(hs);
		}
		for (VsHostSystem hs : getUnmountedHostList()) {
			if (hs.isConnected())
				hsList.add(hs);
		}
		return hsList;
	}

	public List<VsHostSystem> getMountedHostList() {
		return getHostList(true);
	}

	// hosts the datastore is attached to but not mounted on
	public List<VsHostSystem> getUnmountedHostList() {
		return getHostList(false);
	}

	public boolean isMounted() {
		if (_hostMountList == null)
			getHostMountList();
		for (DatastoreHostMount mount : _hostMountList) {
			if (mounted(mount))
				return true;
		}
		return false;
	}

	public boolean isMountedOnHost(VsHostSystem hs) {
		return hasMount(hs.getVimMor().getValue(), true);
	}

	public boolean isUnmountedOnHost(VsHostSystem hs) {
		return hasMount(hs.getVimMor().getValue(), false);
	}

	// a host, or any host of a cluster or datacenter
	public boolean isMountedOnVsObject(VsObject vo) {
		// A HostSystem is checked directly. Any other object is expanded through VsUtil's
		// ContainerView lookup to the hosts below it, and one mounted host is enough.
		if (vo.getVimMor().getType().equals("HostSystem"))
			return hasMount(vo.getVimMor().getValue(), true);
		for (VsHostSystem hs : vo.getHostSystemList()) {
			if (hasMount(hs.getVimMor().getValue(), true))
				return true;
		}
		return false;
	}

	// Virtual machines
	private List<VsVirtualMachine> getVmList(boolean connected) {
		// Loaded once; the connected and disconnected lists below split this cached list by
		// isConnected.
		if (_vmList == null)
			getVirtualMachineList();
		List<VsVirtualMachine> vmList = new ArrayList<VsVirtualMachine>();
		for (VsVirtualMachine vm : _vmList) {
			if (vm.isConnected() == connected)
				vmList.add(vm);
		}
		return vmList;
	}

	public List<VsVirtualMachine> getConnectedVirtualMachineList() {
		return getVmList(true);
	}

	public List<VsVirtualMachine> getDisconnectedVirtualMachineList() {
		return getVmList(false);
	}

	public int getPowerOnVirtualMachineNum() {
		int num = 0;
		// Only connected VMs are counted.
		for (VsVirtualMachine vm : getConnectedVirtualMachineList()) {
			if (vm.isPowerOn())
				num++;
		}
		return num;
	}

	// Storage I/O Control
	public void enableSIOC() {
		configureIORM(true);
	}

	public void disableSIOC() {
		configureIORM(false);
	}

	private void configureIORM(boolean enabled) {
		try {
			StorageIORMConfigSpec spec = new StorageIORMConfigSpec();
			// The spec carries only the enabled flag; all other IORM fields are left unset.
			spec.setEnabled(enabled);
			ManagedObjectReference taskMor = _vsUtil.getVimPort().configureDatastoreIORMTask(
					_vsUtil.getServiceContent().getStorageResourceManager(), _vimMor, spec);
			// waitForTask polls for about a minute, and a task still running after that is
			// reported as failed here too.
			if (!_vsUtil.waitForTask(taskMor))
				_vsUtil.setErrorMsg("ConfigureDatastoreIORM_Task failed");
		} catch (Exception e) {
			// Failures are not thrown; callers learn of them only through VsUtil.getErrorMsg.
			_vsUtil.setErrorMsg("getVimPort().configureDatastoreIORMTask failed");
			e.printStackTrace();
		}
	}
}
