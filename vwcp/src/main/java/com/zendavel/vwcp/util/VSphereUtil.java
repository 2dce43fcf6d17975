/*
 * Adapts object references from the vSphere client UI into calls on the vsclient wrapper types, so
 * that callers can rescan adapters, create or remove NFS, VMFS and VVOL datastores, unregister VMs
 * and query hosts, datastores, HBAs and VMs. Nearly every public method follows one path: it asks
 * the reference service for the server GUID, gets a VsUtil session for that server through
 * getVsUtil, and builds a ManagedObjectReference from the reference or from a datastore or host
 * MOR value. It then wraps that reference and scopes the work to a host list chosen by the
 * object's type (Datastore, Datacenter, ClusterComputeResource or HostSystem). Every getVsUtil
 * call reads and updates the shared _vsUtilMap cache of sessions keyed by server GUID, and destroy
 * empties that cache. Most public methods catch every exception and report failure as false or
 * null rather than throwing.
 */
package com.zendavel.vwcp.util;

import com.zendavel.vsclient.util.vsphere.VsCluster;
import com.zendavel.vsclient.util.vsphere.VsDatacenter;
import com.zendavel.vsclient.util.vsphere.VsDatastore;
import com.zendavel.vsclient.util.vsphere.VsHostSystem;
import com.zendavel.vsclient.util.vsphere.VsObject;
import com.zendavel.vsclient.util.vsphere.VsRemoteIscsi;
import com.zendavel.vsclient.util.vsphere.VsTask;
import com.zendavel.vsclient.util.vsphere.VsUtil;
import com.zendavel.vsclient.util.vsphere.VsVirtualMachine;
import com.zendavel.vwcp.ds.DsConnectionInfo;
import com.zendavel.vwcp.ds.DsCreationInfo;
import com.zendavel.vwcp.util.logging.Slf4jJdk14LogConfiguration;
import com.vmware.vim25.HostInternetScsiHba;
import com.vmware.vim25.HostMultipathInfoLogicalUnitPolicy;
import com.vmware.vim25.ManagedObjectReference;
import com.vmware.vise.usersession.ServerInfo;
import com.vmware.vise.usersession.UserSession;
import com.vmware.vise.usersession.UserSessionService;
import com.vmware.vise.vim.data.VimObjectReferenceService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class VSphereUtil {

	/**
	 * The static block below attaches handlers to this logger, and its messages come from
	 * applyOptimalMultipathPolicy.
	 */
	private static final Logger LOG = LoggerFactory.getLogger(VSphereUtil.class);
	private final UserSessionService _userSessionService;
	private final VimObjectReferenceService _vimObjRefService;
	/**
	 * Cache of VsUtil sessions keyed by server GUID, shared by all methods through getVsUtil. An
	 * entry whose session is no longer active is replaced on the next getVsUtil(String) call for
	 * that GUID.
	 */
	private Map<String, VsUtil> _vsUtilMap;
	/**
	 * Codes for DsCreationInfo.dsType; connectNfsDs compares against DS_TYPE_NFS and
	 * DS_TYPE_NFS41, and any other value adds no NAS paths and creates no datastore.
	 */
	private final static int DS_TYPE_ISCSI = 1;
	private final static int DS_TYPE_NFS = 2;
	private final static int DS_TYPE_NFS41 = 3;
	/**
	 * Codes accepted by convertDsSecurityType, which turns them into the security strings passed
	 * to createNfsDatastore.
	 */
	private final static int DS_SECURITY_TYPE_AUTH_SYS = 0;
	private final static int DS_SECURITY_TYPE_SEC_KRB5 = 1;
	private final static int DS_SECURITY_TYPE_SEC_KRB5I = 2;
	
	static {
		// Runs once, when the class loads, so that handlers are attached through
		// Slf4jJdk14LogConfiguration before any instance can log.
		Slf4jJdk14LogConfiguration.addHandlers(LOG);
	}

	public VimObjectReferenceService getVimObjRefService() {
		return _vimObjRefService;
	}

	public Map<String, VsUtil> getVsUtilMap() {
		return _vsUtilMap;
	}

	/**
	 * No session is opened here; VsUtil instances are created lazily by getVsUtil and cached in
	 * the map that starts empty.
	 */
	public VSphereUtil(UserSessionService userSessionService, VimObjectReferenceService vimObjRefService) {
		_userSessionService = userSessionService;
		_vimObjRefService = vimObjRefService;
		_vsUtilMap = new HashMap<>();
		}

	/**
	 * Turns a UI reference into a MOR whose type and value both come from the reference service,
	 * so that VsUtil.createVsObject can build the wrapper that matches the object's type.
	 */
	private ManagedObjectReference _toMor(Object uiResourceRef)
	{
		ManagedObjectReference mor = new ManagedObjectReference();
		mor.setType(_vimObjRefService.getResourceObjectType(uiResourceRef));
		mor.setValue(_vimObjRefService.getValue(uiResourceRef));
		return mor;
	}

	/**
	 * Returns a cached session for this GUID only while it is still active; otherwise it creates a
	 * new one from the matching ServerInfo of the current user session and caches it. Returns null
	 * when no server in the session has this GUID. The cache key is matched exactly, but the
	 * server lookup ignores case.
	 */
	public VsUtil getVsUtil(String serverGuid) throws Exception {
		for (String key : _vsUtilMap.keySet()) {
			if (!key.equals(serverGuid))
				continue;
			// An inactive cached session stops the cache search, so the code falls through and
			// builds a fresh VsUtil that overwrites the stale map entry.
			VsUtil vsUtil = _vsUtilMap.get(serverGuid);
			if (vsUtil.isSessionActive())
				return vsUtil;
			else
				break;
		}	
		// A new instance is cached under the GUID exactly as the caller passed it, not under
		// sInfo.serviceGuid, so later lookups must use the same spelling to hit the cache.
		UserSession userSession = _userSessionService.getUserSession();
		for (ServerInfo sInfo : userSession.serversInfo) {
			if (sInfo.serviceGuid.equalsIgnoreCase(serverGuid)) {
				VsUtil vsUtil = VsUtil.createInstance(sInfo);
				_vsUtilMap.put(serverGuid, vsUtil);
				return vsUtil;
			}
		}

		return null;
	}

	/**
	 * With no server GUID to match, the first active cached session in HashMap iteration order is
	 * returned. Failing that, an instance is created for each server in the user session in turn,
	 * and the first active one is cached under its own serviceGuid and returned. Instances that
	 * are not active are neither cached nor returned, and null means no server has an active
	 * session.
	 */
	public VsUtil getVsUtil() throws Exception {
		//because there is no uiResourceRef input, it will return the first sessionactive vsUtil.
		for (VsUtil vsUtil : _vsUtilMap.values()) {
			if (vsUtil.isSessionActive())
				return vsUtil;
		}
		
		UserSession userSession = _userSessionService.getUserSession();
		for (ServerInfo sInfo : userSession.serversInfo) {
			VsUtil vsUtil = VsUtil.createInstance(sInfo);
			if (vsUtil.isSessionActive())
			{
				_vsUtilMap.put(sInfo.serviceGuid, vsUtil);
				return vsUtil;
			}
		}
		return null;
	}
	
	/**
	 * Returns one entry per server in the user session that has a non-null GUID, in session order,
	 * each obtained through getVsUtil(String), so these lookups reuse and refresh the cache.
	 */
	private List<VsUtil> _getAllVsUtils() throws Exception {
		List<VsUtil> result = new ArrayList<VsUtil>();
		
		UserSession userSession = _userSessionService.getUserSession();
		for (ServerInfo sInfo : userSession.serversInfo) {
			if (sInfo.serviceGuid==null)
				continue;
			VsUtil vsUtil = getVsUtil(sInfo.serviceGuid);
			result.add(vsUtil);
		}
		return result;
	}
		
	/**
	 * True when the VM's host MOR value equals that of a connected host in hsList. A VM on a
	 * disconnected host counts as not registered in the list, even when the values match.
	 */
	private boolean _isRegistered(VsVirtualMachine vm, List<VsHostSystem> hsList) {
		String hsMorValue = vm.getHostSystem().getVimMor().getValue();
		for (VsHostSystem hs : hsList) {
			if (!hs.isConnected())
				continue;
			if (hsMorValue.equals(hs.getVimMor().getValue()))
				return true;
		}
		return false;
	}
	
	/**
	 * Returns true only when the host's MOR value appears in the datastore's mounted host list. A
	 * host found only in the unmounted list, or in neither list, yields false.
	 */
	private boolean _isMounted(VsHostSystem vhs, VsDatastore vds)
	{
		String hsVimMorValue = vhs.getVimMor().getValue();
		for (VsHostSystem hs : vds.getMountedHostList())
		{
			if (hs.getVimMor().getValue().equals(hsVimMorValue))
				return true;
		}
		for (VsHostSystem hs : vds.getUnmountedHostList())
		{
			if (hs.getVimMor().getValue().equals(hsVimMorValue))
				return false;
		}
		return false;
	}
	
	/**
	 * Reports true whenever the call returns, so the boolean checks in the three-argument overload
	 * fail only through an exception, which the caller's catch turns into false.
	 */
	public boolean removeIscsiTarget(VsHostSystem hs, VsDatastore vds)
	{
		hs.removeInternetScsiSendTargets(vds);
		
		return true;
	}
	
	/**
	 * Rescans every HBA on the hosts tied to the datastore. If the UI reference is the datastore
	 * itself, every connected host in its mounted and unmounted lists is rescanned. If it is a
	 * datacenter, cluster or host, only the hosts of that container that are also attached to the
	 * datastore are rescanned. Returns false when no session exists or any call throws; hosts
	 * rescanned before a failure stay rescanned.
	 */
	public boolean rescanHba(Object uiResourceRef, String dsMorValue) {

		try {
			String serverGuid = _vimObjRefService.getServerGuid(uiResourceRef);
			VsUtil vsUtil = getVsUtil(serverGuid);
			if (vsUtil == null)
				return false;

			// The datastore comes from dsMorValue, not from the UI reference, because the
			// reference may name the datacenter, cluster or host that sets the rescan scope.
			ManagedObjectReference mor = new ManagedObjectReference();
			mor.setType("Datastore");
			mor.setValue(dsMorValue);
			VsDatastore vds = vsUtil.createDatastore(mor);
			VsObject vo = vsUtil.createVsObject(_toMor(uiResourceRef));
			String voType = vo.getVimMor().getType();
			
			// The union of mounted and unmounted hosts is the attachment set used to filter
			// container hosts below, so a host with the datastore present but unmounted is still
			// rescanned.
			List<VsHostSystem> hsDsList = new ArrayList<VsHostSystem>();
			hsDsList.addAll(vds.getMountedHostList());
			hsDsList.addAll(vds.getUnmountedHostList());
			
			if (voType.equals("Datastore")) {
				for (VsHostSystem hs : hsDsList) {
					if(hs.isConnected() == false)
						continue;
					hs.rescanAllHba();
				}
			} else {
				List<VsHostSystem> hsList = null;
				switch (voType) {
				case "Datacenter":
					VsDatacenter vdc = (VsDatacenter) vo;
					hsList = vdc.getHostSystemList();
					break;
				case "ClusterComputeResource":
					VsCluster vvc = (VsCluster) vo;
					hsList = vvc.getHostSystemList();
					break;
				case "HostSystem":
					VsHostSystem vhs = (VsHostSystem) vo;
					hsList = new ArrayList<VsHostSystem>();
					hsList.add(vhs);
					break;
				default:
					break;
				}
				// Hosts are matched by MOR value string rather than by object identity, because
				// the container and the datastore return separate wrapper instances for the same
				// host. For example, a cluster with hosts host-10 and host-12 where only host-12
				// appears in the datastore's lists rescans only host-12, and only if it is
				// connected.
				for (VsHostSystem hs : hsList) {
					boolean find = false;
					for(VsHostSystem hsD : hsDsList)
					{
						if(hs.getVimMor().getValue().equals(hsD.getVimMor().getValue()))
						{
							find = true;
							break;
						}
					}
					if(find && hs.isConnected())
						hs.rescanAllHba();
				}
			}
			return true;
		} catch (Exception e) {
			return false;
		}
		
	}
	
	/**
	 * Same scoping as rescanHba (the datastore's own attached hosts, or the container's hosts that
	 * are also attached), but each selected connected host runs rescanVmfs instead of a full HBA
	 * rescan.
	 */
	public boolean rescanVmfs(Object uiResourceRef, String dsMorValue) {

		try {
			String serverGuid = _vimObjRefService.getServerGuid(uiResourceRef);
			VsUtil vsUtil = getVsUtil(serverGuid);
			if (vsUtil == null)
				return false;

			ManagedObjectReference mor = new ManagedObjectReference();
			mor.setType("Datastore");
			mor.setValue(dsMorValue);
			VsDatastore vds = vsUtil.createDatastore(mor);
			VsObject vo = vsUtil.createVsObject(_toMor(uiResourceRef));
			String voType = vo.getVimMor().getType();
			
			List<VsHostSystem> hsDsList = new ArrayList<VsHostSystem>();
			hsDsList.addAll(vds.getMountedHostList());
			hsDsList.addAll(vds.getUnmountedHostList());
			
			if (voType.equals("Datastore")) {
				for (VsHostSystem hs : hsDsList) {
					if(hs.isConnected() == false)
						continue;
					hs.rescanVmfs();
				}
			} else {
				List<VsHostSystem> hsList = null;
				switch (voType) {
				case "Datacenter":
					VsDatacenter vdc = (VsDatacenter) vo;
					hsList = vdc.getHostSystemList();
					break;
				case "ClusterComputeResource":
					VsCluster vvc = (VsCluster) vo;
					hsList = vvc.getHostSystemList();
					break;
				case "HostSystem":
					VsHostSystem vhs = (VsHostSystem) vo;
					hsList = new ArrayList<VsHostSystem>();
					hsList.add(vhs);
					break;
				default:
					break;
				}
				for (VsHostSystem hs : hsList) {
					boolean find = false;
					for(VsHostSystem hsD : hsDsList)
					{
						if(hs.getVimMor().getValue().equals(hsD.getVimMor().getValue()))
						{
							find = true;
							break;
						}
					}
					if(find && hs.isConnected())
						hs.rescanVmfs();
				}
			}
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	
	/**
	 * Removes the datastore's iSCSI send targets from the hosts in scope and stops at the first
	 * host that reports false. For a datastore reference, connected hosts are processed from the
	 * mounted list first and then from the unmounted list. For a container reference, a host is
	 * processed only if isNeedToRemoveFromStaticTargetList finds it attached and it is connected.
	 */
	public boolean removeIscsiTarget(Object uiResourceRef, String dsMorValue, String peNAA) {

		try {
			String serverGuid = _vimObjRefService.getServerGuid(uiResourceRef);
			VsUtil vsUtil = getVsUtil(serverGuid);
			if (vsUtil == null)
				return false;

			ManagedObjectReference mor = new ManagedObjectReference();
			mor.setType("Datastore");
			mor.setValue(dsMorValue);
			VsDatastore vds = vsUtil.createDatastore(mor);
			
			// For VVOL datastores the protocol endpoint NAA is set on the wrapper before any host
			// is touched, so the per-host removal sees it; other datastore types ignore peNAA.
			if (vds.getType().toString().equals("VVOL")){
                vds.setProtocolEndpointNaa(peNAA);
			}			
			VsObject vo = vsUtil.createVsObject(_toMor(uiResourceRef));
			String voType = vo.getVimMor().getType();
			if (voType.equals("Datastore")) {
				for (VsHostSystem hs : vds.getMountedHostList()) {
					if(hs.isConnected() == false)
						continue;
					
					if(!removeIscsiTarget(hs, vds))
						return false;
				}
				for (VsHostSystem hs : vds.getUnmountedHostList()) {
					if(hs.isConnected() == false)
						continue;

					if(!removeIscsiTarget(hs, vds))
						return false;
				}
			} else {
				List<VsHostSystem> hsList = null;
				switch (voType) {
				case "Datacenter":
					VsDatacenter vdc = (VsDatacenter) vo;
					hsList = vdc.getHostSystemList();
					break;
				case "ClusterComputeResource":
					VsCluster vvc = (VsCluster) vo;
					hsList = vvc.getHostSystemList();
					break;
				case "HostSystem":
					VsHostSystem vhs = (VsHostSystem) vo;
					hsList = new ArrayList<VsHostSystem>();
					hsList.add(vhs);
					break;
				default:
					break;
				}
				for (VsHostSystem hs : hsList) {
					// The attachment check runs before the connection check, so container hosts
					// that never had this datastore are skipped without being queried for their
					// state.
					if(!isNeedToRemoveFromStaticTargetList(hs, vds))
						continue;
					if(hs.isConnected() == false)
						continue;

					if(!removeIscsiTarget(hs, vds))
						return false;
				}
			}
			return true;
		} catch (Exception e) {
			return false;
		}
	}
	
	/**
	 * Delegates with an empty NAA, which the three-argument overload sets on the wrapper only when
	 * the datastore is of type VVOL.
	 */
	public boolean removeIscsiTarget(Object uiResourceRef, String dsMorValue) {

		return removeIscsiTarget(uiResourceRef, dsMorValue, "");
		
	}
	public void init() {
		
	}

	/**
	 * Unregisters the task extension on every cached session and then empties the cache, so any
	 * later getVsUtil call creates new sessions from the user session.
	 */
	public void destroy() {
		for (VsUtil vsUtil : _vsUtilMap.values()) {
				vsUtil.unRegisterTaskInfoExtensiion();
				}
		_vsUtilMap.clear();
	}


	/**
	 * Builds the task against the object named by the UI reference, attributed to the session's
	 * current user name. Unlike most methods here, a missing session or a failing call surfaces to
	 * the caller rather than being turned into null.
	 */
	public VsTask createVsTask(Object targetReference, VsTask.TaskId tId) throws Exception
	{
		String serverGuid = _vimObjRefService.getServerGuid(targetReference);
		VsUtil vsUtil = getVsUtil(serverGuid);
		ManagedObjectReference mor = new ManagedObjectReference();
		mor.setType(_vimObjRefService.getResourceObjectType(targetReference));
		mor.setValue(_vimObjRefService.getValue(targetReference));
		return vsUtil.createTask(mor, tId, vsUtil.getCurrentSessionUserName());
	}
	
	/**
	 * The reference only selects the server session; the task is created against the MOR the
	 * caller supplies, which may be any object on that server.
	 */
	public VsTask createVsTask(Object targetReference, ManagedObjectReference mor, VsTask.TaskId tId) throws Exception
	{
		String serverGuid = _vimObjRefService.getServerGuid(targetReference);
		VsUtil vsUtil = getVsUtil(serverGuid);
		return vsUtil.createTask(mor, tId, vsUtil.getCurrentSessionUserName());
	}

	/**
	 * Delegates with an empty message, so completion states fall back to the default texts in the
	 * three-argument overload.
	 */
	public void setVsTask(VsTask task, int percentDone) {
		setVsTask(task, percentDone, "");
	}
	
	/**
	 * Maps a percentage to a task update. A negative value marks the task completed as failed, 100
	 * marks it completed as succeeded, and an empty message is replaced by a default text in both
	 * cases. Any other value, including values above 100, only updates progress: for example, 40
	 * with "Mounting" calls setProgressAndDescription(40, "Mounting").
	 */
	public void setVsTask(VsTask task, int percentDone, String message) {
		if (percentDone < 0) {
			if("".equals(message))
				message="Some operatrions failed.";
			task.setCompleted(false, "Completed", message);
		} else if (percentDone == 100) {
			if("".equals(message))
				message="All operations completed.";
			task.setCompleted(true, "Completed", message);
		} else {
			task.setProgressAndDescription(percentDone, message);
		}
	}
	
	/**
	 * Creates an NFS or NFS 4.1 datastore named ds.dsName on one host, or on each host in
	 * ds.hsMorValues when the UI reference is not a host, and enables SIOC on each new datastore
	 * when ds.SIOCEnable is set. Returns false at the first port that fails to parse, the first
	 * host that returns no datastore, or any exception. Hosts already processed keep their
	 * datastores.
	 */
	public Boolean connectNfsDs(DsCreationInfo ds, String remotePath)
	{
		try
		{
			String serverGuid = _vimObjRefService.getServerGuid(ds.uiResourceRef);
			VsUtil vsUtil = getVsUtil(serverGuid);
			List<String> usePathList = new ArrayList<String>();
			
			// NFS 3 takes only the first configured NAS port, while NFS 4.1 takes every path from
			// getUsePathList, because the latter datastore type is created with several server
			// addresses.
			if(ds.dsType == DS_TYPE_NFS)
	        {
				usePathList.add(ds.nasPorts.get(0));
	        }
			else if(ds.dsType == DS_TYPE_NFS41)
			{
				usePathList = ds.getUsePathList();
			}
			
			List<String[]> remoteNasList = new ArrayList<String[]>();
			for(String nasPort : usePathList)
			{
				// A port string that does not match the data-port pattern fails the whole creation
				// before any host is touched.
				List<String> matchResultList = matchEnabledDataPorts(nasPort);
				if(matchResultList.size() == 0)
				{
					return false;
				}
				String ipv4 = matchResultList.get(2);
				String ipv6 = matchResultList.get(3);
				String[] remoteNasIp = {ipv4, ipv6};
				remoteNasList.add(remoteNasIp);
			}
			
			String dsName = ds.dsName;
			String securityType = convertDsSecurityType(ds.getSecurityType());
			
			ManagedObjectReference mor = new ManagedObjectReference();
			String morType = _vimObjRefService.getResourceObjectType(ds.uiResourceRef);
			mor.setType(morType);
			mor.setValue(_vimObjRefService.getValue(ds.uiResourceRef));
			// A host reference creates the datastore on that host only; any other reference type
			// ignores its own object and uses the host MOR values the caller listed in
			// ds.hsMorValues.
			if(morType.equals("HostSystem"))
			{
				VsHostSystem hs = vsUtil.createHostSystem(mor);
				ManagedObjectReference dsMor = null;
				if(ds.dsType == DS_TYPE_NFS)
				{
					dsMor = hs.createNfsDatastore(dsName, remoteNasList, remotePath, "NFS", securityType);
				}
				else if(ds.dsType == DS_TYPE_NFS41)
				{
					dsMor = hs.createNfsDatastore(dsName, remoteNasList, remotePath, "NFS41", securityType);
				}
				
				if(dsMor == null)
	            {
					return false;
	            }
				if(ds.SIOCEnable == true)
				{
					VsDatastore vsDs = vsUtil.createDatastore(dsMor);
					vsDs.enableSIOC();
				}
			}
			else
			{
				// Each host gets its own createNfsDatastore call with the same name, server list
				// and path. The inner catch makes a failure on one host return false at once, so
				// later hosts are not attempted.
				for(String hsMorValue : ds.hsMorValues)
				{
					ManagedObjectReference hmor = new ManagedObjectReference();
					hmor.setType("HostSystem");
					hmor.setValue(hsMorValue);
					VsHostSystem hs = vsUtil.createHostSystem(hmor);
					
					ManagedObjectReference dsMor = null;
					try
					{
						if(ds.dsType == DS_TYPE_NFS)
						{
							dsMor = hs.createNfsDatastore(dsName, remoteNasList, remotePath, "NFS", securityType);
						}
						else if(ds.dsType == DS_TYPE_NFS41)
						{
							dsMor = hs.createNfsDatastore(dsName, remoteNasList, remotePath, "NFS41", securityType);
						}
						
						if(dsMor == null)
			            {
							return false;
			            }
						if(ds.SIOCEnable == true)
						{
							VsDatastore vsDs = vsUtil.createDatastore(dsMor);
							vsDs.enableSIOC();
						}
					}
					catch (Exception e)
			        {
			            return false;
			        }
				}
			}
			return true;
		}
		catch (Exception e)
		{
			return false;
		}
	}
	
	/**
	 * Creates one NFS datastore on a single host from caller-supplied server addresses and type
	 * string. The security code goes through convertDsSecurityType, so an unknown code becomes
	 * AUTH_SYS. Returns true only when a datastore MOR comes back.
	 */
	public Boolean connectNfsDs(Object uiResourceRef, String hsMorValue, List<String[]> remoteServerList, String dsName, String remotePath, String dsType, int secType)
	{
		try
		{
			String serverGuid = _vimObjRefService.getServerGuid(uiResourceRef);
			VsUtil vsUtil = getVsUtil(serverGuid);
			ManagedObjectReference mor = new ManagedObjectReference();
			mor.setType("HostSystem");
			mor.setValue(hsMorValue);
			VsHostSystem hs = vsUtil.createHostSystem(mor);
			String securityType = convertDsSecurityType(secType);
			ManagedObjectReference dsMor = hs.createNfsDatastore(dsName, remoteServerList, remotePath, dsType, securityType);
			if(dsMor == null)
            {
				return false;
            }
			return true;
		}
		catch (Exception e)
		{
			return false;
		}
	}
	
	   /**
	    * Waits for the datastore to show as mounted on the host. It sleeps 3 s, rescans the given
	    * HBA once, then polls every 3 s, refreshing the mount list before each isMountedOnHost
	    * check. Returns true on the first positive check, and false on exceptions or when polling
	    * runs out.
	    */
	   public boolean _waitMountDsToHs(VsHostSystem hs, VsDatastore ds, String hbaDevice) {
	        try {
	            int maxRetryTimes = 20;
	            int retryCount = 0;
	            
	            Thread.sleep(3000);
	            hs.rescanHba(hbaDevice);
	            
	            while (true) {
	                Thread.sleep(3000);
					ds.getHostMountList();
	                if(ds.isMountedOnHost(hs))
	                {
	                    return true;
	                }
	                // The post-increment allows 21 checks: checks run with retryCount 0 through
	                // 20, and only when the counter is already 20 does the test fail. With the
	                // first sleep this is about 66 s of waiting before giving up.
	                if(retryCount++ < maxRetryTimes) {
	                    continue;
	                }
	                else {
	                    return false;
	                }
	            }
	        }
	        catch (Exception e) {
	            return false;
	        }
	    }
	   
	   /**
	    * Finishes an iSCSI mount: optionally mounts the VMFS volume, finds the HBA device whose
	    * initiator IQN matches, waits 3 s, and then confirms the mount. When CHAP settings
	    * changed, the check goes by datastore name in the host's list through _checkDsMountOnHs.
	    * Otherwise the mount list is checked once and _waitMountDsToHs takes over if the datastore
	    * is not yet mounted.
	    */
	   public boolean _retryMountDsToHs(VsHostSystem hs, VsDatastore ds, String initiatorIqn, boolean manuallyMount,boolean changeChap) {
	        try {
	        	if (manuallyMount) {
	                hs.mountVmfsVolume(ds);
	            }
	            String hbaDevice = hs.getIscsiHba(initiatorIqn).getDevice();
	            Thread.sleep(3000);
	            if(changeChap)
	            {
	            	return _checkDsMountOnHs(hs, ds, hbaDevice);
	            }
	            else
	            {
		            ds.getHostMountList();
		            if(ds.isMountedOnHost(hs))
		            {
		                return true;
		            }
		            else
		            {
		            	return _waitMountDsToHs(hs, ds, hbaDevice);
		            }
	            }
	        }
	        catch (Exception e)
	        {
	            return false;
	        }
	    }
	   
	   /**
	    * Fibre Channel counterpart of the iSCSI overload: the HBA device is found by initiator
	    * WWPN, and confirmation always goes through the mount list, falling back to
	    * _waitMountDsToHs.
	    */
	   public boolean _retryMountDsToHs(VsHostSystem hs, VsDatastore ds, String initiatorWwpn, boolean manuallyMount) {
	        try {
	        	if (manuallyMount) {
	                hs.mountVmfsVolume(ds);
	            }
	            String hbaDevice = hs.getFibreChannelHba(initiatorWwpn).getDevice();
	            
	            Thread.sleep(3000);

				ds.getHostMountList();
	            if(ds.isMountedOnHost(hs))
	            {
	                return true;
	            }
	            else
	            {
	            	return _waitMountDsToHs(hs, ds, hbaDevice);
	            }
	        }
	        catch (Exception e)
	        {
	            return false;
	        }
	    }
	   
	   /**
	    * Confirms that the host sees the datastore by comparing names, not MOR values, in the
	    * host's datastore list. If the first check misses, it sleeps 3 s, rescans the HBA and
	    * polls every 3 s.
	    */
	   public boolean _checkDsMountOnHs(VsHostSystem hs, VsDatastore ds, String hbaDevice)
	    {
	        try
	        {
	            List<VsDatastore> datastoreList = hs.getDatastoreList();
	            for(VsDatastore datastore:datastoreList)
	            {
	                if(datastore.getName().equals(ds.getName()))
	                {
	                    return true;
	                }
	            }
	            
	            int maxRetryTimes = 20;
	            int retryCount = 0;
	            Thread.sleep(3000);
	            hs.rescanHba(hbaDevice);
	            
	            while (true)
	            {
	                Thread.sleep(3000);
	                datastoreList = hs.getDatastoreList();
	                for(VsDatastore datastore:datastoreList)
	                {
	                    if(datastore.getName().equals(ds.getName()))
	                    {
	                        return true;
	                    }
	                }
	                
	                // The counter is compared before it is incremented, so polling stops after 21
	                // misses (retryCount 0 through 20), which is about 66 s including the first
	                // sleep.
	                if(retryCount++ >= maxRetryTimes)
	                {
	                    return false;
	                }
	            }
	        }
	        catch (Exception e)
	        {
	            return false;
	        }
	    }
	   
	/**
	 * Unregisters each VM in vmMorValueList, force-powering it off when isForcePowerOff is set.
	 * The per-VM work is handed to ThreadUtil.WaitForProcesses, whose combined result is returned.
	 * A VM that is not connected counts as a success without any action. Returns false when no
	 * session exists or any setup call throws.
	 */
	public boolean unregisterVm(Object uiResourceRef, List<String> vmMorValueList, Boolean isForcePowerOff) {
		
		try {
			String serverGuid = _vimObjRefService.getServerGuid(uiResourceRef);
			VsUtil vsUtil = getVsUtil(serverGuid);
			if (vsUtil == null)
				return false;

			VsObject vo = vsUtil.createVsObject(_toMor(uiResourceRef));
			String voVimType = vo.getVimMor().getType();
			List<VsHostSystem> hsList = null;
			// A datastore reference leaves the host list null, which the callback reads as
			// "unregister every listed VM". A host reference scopes to that host, and other
			// references to the object's host list.
			if(voVimType.equals("Datastore")){
				hsList = null;
			}else if(voVimType.equals("HostSystem")){
				hsList = new ArrayList<VsHostSystem>();
				VsHostSystem hs = (VsHostSystem)vo;
				hsList.add(hs);
			}else{				
				hsList = vo.getHostSystemList();
			}
			// The callback needs an effectively final variable, and hsList is reassigned above, so
			// a final copy is captured instead.
			final List<VsHostSystem> chsList = hsList;
			ThreadUtil<String, Object> mTUtil = new ThreadUtil<String, Object>();
			boolean rtn = mTUtil.WaitForProcesses(vmMorValueList, new ThreadUtil.ProcessStartWithOneParams<String>(){
				@Override
				public boolean run(String vmMorValue){
					ManagedObjectReference mor = new ManagedObjectReference();
					mor.setType("VirtualMachine");
					mor.setValue(vmMorValue);
					VsVirtualMachine vsVm = vsUtil.creatVirtualMachine(mor);
					// With a host scope, VMs whose host is outside the list or disconnected (see
					// _isRegistered) are skipped and still count as success.
					if (chsList == null) {
						if(vsVm.isConnected() == false)
							return true;
						
						if(!vsVm.unregister(isForcePowerOff))
							return false;
					} else if (_isRegistered(vsVm, chsList)) {																	
						if(vsVm.isConnected() == false)
							return true;
						if(!vsVm.unregister(isForcePowerOff))
							return false;
					}
					return true;
				}				
			});
			return rtn;						
		} catch (Exception e) {
			return false;
		}
	}
	
	/**
	 * Unmounts the datastore from hosts in scope. VMFS volumes newer than major version 3 are
	 * unmounted where mounted, with failures ignored, and the SCSI LUN is then detached if still
	 * attached. VVOL datastores are removed, with failures only printed. Any other datastore type
	 * leaves the host untouched. For a datastore reference only connected mounted hosts are
	 * processed; for a container, all connected hosts are.
	 */
	public boolean unmountAllHosts(Object uiResourceRef, String dsMorValue) {
		try {
			String serverGuid = _vimObjRefService.getServerGuid(uiResourceRef);
			VsUtil vsUtil = getVsUtil(serverGuid);
			if (vsUtil == null)
				return false;
			
			ManagedObjectReference mor = new ManagedObjectReference();
			mor.setType("Datastore");
			mor.setValue(dsMorValue);
			VsDatastore vds = vsUtil.createDatastore(mor);
			VsObject vo = vsUtil.createVsObject(_toMor(uiResourceRef));
			String voType = vo.getVimMor().getType();
			
			if (voType.equals("Datastore")) {
				for (VsHostSystem hs : vds.getMountedHostList()) {
					if(hs.isConnected() == false)
						continue;
					if(vds.getType().toString().equals("VMFS"))
					{
						// The unmount failure is swallowed so that the LUN detach below is still
						// attempted; a throw from detachScsiLun, by contrast, reaches the outer
						// catch and returns false.
						if ((vds.getVmfsMajorVersion() > 3) && (_isMounted(hs, vds)))
							try {hs.unmountVmfsVolume(vds);} catch (Exception e) {}
						if (hs.isScsiLunAttached(vds))
							hs.detachScsiLun(vds);
					}
					else if(vds.getType().toString().equals("VVOL"))
					{
						try {
							hs.removeDatastore(vds);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}
			} else {
				List<VsHostSystem> hsList = null;
				switch (voType) {
				case "Datacenter":
					VsDatacenter vdc = (VsDatacenter) vo;
					hsList = vdc.getHostSystemList();
					break;
				case "ClusterComputeResource":
					VsCluster vvc = (VsCluster) vo;
					hsList = vvc.getHostSystemList();
					break;
				case "HostSystem":
					VsHostSystem vhs = (VsHostSystem) vo;
					hsList = new ArrayList<VsHostSystem>();
					hsList.add(vhs);
					break;
				default:
					break;
				}
				// Container hosts are not filtered by attachment here, so every connected host in
				// a datacenter or cluster goes through the type-specific steps, each guarded by
				// its own mount or attachment check.
				for (VsHostSystem hs : hsList) {
					if(hs.isConnected() == false)
						continue;
					if(vds.getType().toString().equals("VMFS"))
					{
						if ((vds.getVmfsMajorVersion() > 3) && (_isMounted(hs, vds)))
							try {hs.unmountVmfsVolume(vds);} catch (Exception e) {}
						if (hs.isScsiLunAttached(vds))
							hs.detachScsiLun(vds);
					}
					else if(vds.getType().toString().equals("VVOL"))
					{
						try {
							hs.removeDatastore(vds);
						} catch (Exception e) {
							e.printStackTrace();
						}						
					}
				}
			}
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * True when the host's MOR value appears in either the mounted or the unmounted list of the
	 * datastore, so any host that knows the datastore has its static iSCSI targets removed.
	 */
	private boolean isNeedToRemoveFromStaticTargetList(VsHostSystem vhs, VsDatastore vds)
	{
		String hsVimMorValue = vhs.getVimMor().getValue();
		for (VsHostSystem hs : vds.getMountedHostList())
		{
			if (hs.getVimMor().getValue().equals(hsVimMorValue))
				return true;
		}
		for (VsHostSystem hs : vds.getUnmountedHostList())
		{
			if (hs.getVimMor().getValue().equals(hsVimMorValue))
				return true;
		}
		return false;
	}	
	
	/**
	 * Returns true only when every host attached to the datastore (mounted plus unmounted lists)
	 * is connected. For a container reference, each attached host must also belong to the
	 * container and be connected. A missing session, an empty container or any exception gives
	 * false.
	 */
	public boolean isDatastoreDisconnected(Object uiResourceRef, String dsMorValue) {
		try {
			String serverGuid = _vimObjRefService.getServerGuid(uiResourceRef);
			VsUtil vsUtil = getVsUtil(serverGuid);
			if (vsUtil == null)
				return false;

			ManagedObjectReference mor = new ManagedObjectReference();
			mor.setType("Datastore");
			mor.setValue(dsMorValue);
			VsDatastore vds = vsUtil.createDatastore(mor);
			VsObject vo = vsUtil.createVsObject(_toMor(uiResourceRef));
			String voType = vo.getVimMor().getType();
			
			if (voType.equals("Datastore")) {
				List<VsHostSystem> attachedHsList = vds.getMountedHostList();
				attachedHsList.addAll(vds.getUnmountedHostList());
				for (VsHostSystem attachedHs: attachedHsList)
				{
					if (!attachedHs.isConnected())
						return false;
				}
			} else {
				List<VsHostSystem> hsList = null;
				switch (voType) {
				case "Datacenter":
					VsDatacenter vdc = (VsDatacenter) vo;
					hsList = vdc.getHostSystemList();
					break;
				case "ClusterComputeResource":
					VsCluster vvc = (VsCluster) vo;
					hsList = vvc.getHostSystemList();
					break;
				case "HostSystem":
					VsHostSystem vhs = (VsHostSystem) vo;
					hsList = new ArrayList<VsHostSystem>();
					hsList.add(vhs);
					break;
				default:
					break;
				}
				// An empty host scope yields false at once, before the attached hosts are
				// examined.
				if (hsList.size() == 0)
					return false;
				List<VsHostSystem> attachedHsList = vds.getMountedHostList();
				attachedHsList.addAll(vds.getUnmountedHostList());
				// For example, if the datastore is attached to host-10 and host-12 and the cluster
				// contains only host-10, then host-12 finds no match and the result is false even
				// when both hosts are connected.
				for (VsHostSystem attachedHs: attachedHsList)
				{
					boolean match = false;
					for (VsHostSystem hs: hsList)
					{
						if (!hs.getVimMor().getValue().equals(attachedHs.getVimMor().getValue()))
							continue;
						
						if (!hs.isConnected())
							return false;
						else {
							match = true;
							break;
						}
					}
					if (!match)
					{
						return false;
					}
				}
			}
			return true;
		} catch (Exception e) {
			return false;
		}
	}
	
	/**
	 * Unmounts or removes the datastore according to its type: VMFS is unmounted, NFS and NFS 4.1
	 * are removed, and VVOL is removed. For each NFS host, its IP addresses are appended to the
	 * caller's nfsUnmountHostList, which must therefore be a mutable, non-null list. Any other
	 * datastore type returns false at the first host. Hosts handled before a failure stay
	 * unmounted.
	 */
	public boolean unmountDatastore(Object uiResourceRef, String dsMorValue, List<String> nfsUnmountHostList) {
		try {
			String serverGuid = _vimObjRefService.getServerGuid(uiResourceRef);
			VsUtil vsUtil = getVsUtil(serverGuid);
			if (vsUtil == null)
				throw new Exception("Fail to get the VsUtil");

			ManagedObjectReference dsmor = new ManagedObjectReference();
			dsmor.setType("Datastore");
			dsmor.setValue(dsMorValue);
			VsDatastore ds = vsUtil.createDatastore(dsmor);
			if (ds == null) {
				System.out.println(vsUtil.getErrorMsg());
				throw new Exception("Fail to get the VsDatastore");
			}

			VsObject vo = vsUtil.createVsObject(_toMor(uiResourceRef));
			String voType = vo.getVimMor().getType();

			List<VsHostSystem> hsList = new ArrayList<VsHostSystem>();
			// For a datastore reference, the connected hosts in the mounted list are processed; an
			// error on any of them sets the flag and the method returns false.
			if (voType.equals("Datastore")) {
				boolean error = false;
				try {
					for (VsHostSystem hs : ds.getMountedHostList()) {
						if(hs.isConnected() == false)
							continue;
						switch (ds.getType()){
						case VMFS:
							hs.unmountVmfsVolume(ds);
							break;
						case NFS41:
						case NFS:
							hs.removeDatastore(ds);
							// Collected IPs accumulate across hosts without de-duplication, and
							// entries added before a later failure stay in the caller's list.
							nfsUnmountHostList.addAll(hs.getIpList());
							break;
						case VVOL:							
							hs.removeDatastore(ds);
							break;
						default:
							return false;
						}
					}
				} catch (Exception e) {
					error = true;
				}

				if (error) {
					return false;
				} else {
					return true;
				}
			} else {
				// For a container or host reference, only connected hosts are kept, and each is
				// handled only if isMountedOnHost reports the datastore mounted there.
				if (voType.equals("HostSystem")) {
					VsHostSystem hs = (VsHostSystem) vo;
					if(hs.isConnected() == true)
						hsList.add(hs);
				} else {
					hsList = vo.getHostSystemList();
					List<VsHostSystem> connectedHsList = new ArrayList<VsHostSystem>();
					for (VsHostSystem hs:hsList) {
						if(hs.isConnected() == true)
							connectedHsList.add(hs);
					}
					hsList = connectedHsList;
				}

				try {
					for (VsHostSystem hs : hsList) {
						if(ds.isMountedOnHost(hs))
						{
							switch (ds.getType()){
							case VMFS:
								hs.unmountVmfsVolume(ds);
								break;
							case NFS41:
							case NFS:
								hs.removeDatastore(ds);
								nfsUnmountHostList.addAll(hs.getIpList());
								break;
							case VVOL:							
								hs.removeDatastore(ds);
								break;
							default:
								return false;
							}
						}
					}
					return true;
				} catch (Exception e) {
					return false;
				}
			}
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * Returns the IP list of the single host named by ds.hostMorValues. An empty list is turned
	 * into an exception, so the caller sees null for both "no addresses" and any failure.
	 */
	public List<String> getIpList(DsConnectionInfo ds) {
		try {
			String serverGuid = _vimObjRefService.getServerGuid(ds.uiResourceRef);
			VsUtil vsUtil = getVsUtil(serverGuid);

			ManagedObjectReference mor = new ManagedObjectReference();
			mor.setType("HostSystem");
			mor.setValue(ds.hostMorValues);

			VsHostSystem hs = vsUtil.createHostSystem(mor);
			List<String> ipList = hs.getIpList();

			if (ipList.size() == 0)
				throw new Exception("Fail to get the IP list.");
			else
				return ipList;
		} catch (Exception e) {
			return null;
		}
	}

	public List<String> getIpList(DsCreationInfo ds) {
		try {
			String serverGuid = _vimObjRefService.getServerGuid(ds.uiResourceRef);
			VsUtil vsUtil = getVsUtil(serverGuid);
			String morType = _vimObjRefService.getResourceObjectType(ds.uiResourceRef);
			List<String> ipList = new ArrayList<String>();
			
			if(morType.equals("HostSystem"))
			{
				ManagedObjectReference mor = new ManagedObjectReference();
				mor.setType(morType);
				mor.setValue(_vimObjRefService.getValue(ds.uiResourceRef));
				
				VsHostSystem hs = vsUtil.createHostSystem(mor);
				ipList = hs.getIpList();
			}
			else
			{
				for(String hsMor : ds.hsMorValues)
				{
					ManagedObjectReference mor = new ManagedObjectReference();
					mor.setType("HostSystem");
					mor.setValue(hsMor);

					VsHostSystem hs = vsUtil.createHostSystem(mor);
					for(String ip : hs.getIpList())
					{
						// List.contains makes de-duplication linear per address, and addresses are
						// compared as exact strings.
						if(ipList.contains(ip))
						{
							continue;
						}
						ipList.add(ip);
					}
				}
			}	

			if (ipList.size() == 0)
				throw new Exception("Fail to get the IP list.");
			else
				return ipList;
		} catch (Exception e) {
			return null;
		}
	}
	
	/**
	 * Returns the datastore list of whatever object the reference names, or null when there is no
	 * session or a call throws.
	 */
	public List<VsDatastore> getDsList(Object uiResourceRef) {
			
		try {
			String serverGuid = _vimObjRefService.getServerGuid(uiResourceRef);
			VsUtil vsUtil = getVsUtil(serverGuid);
			if (vsUtil == null)
				return null;
			
			VsObject vo = vsUtil.createVsObject(_toMor(uiResourceRef));
			return vo.getDatastoreList();
		} catch (Exception e) {
			return null;
		}

	}

	/**
	 * The reference must name a VM; the result is every datastore of the host that runs that VM,
	 * not only the datastores the VM uses.
	 */
	public List<VsDatastore> getDsListByVmRef(Object uiResourceRef) {
		
		try {	    
			String serverGuid = _vimObjRefService.getServerGuid(uiResourceRef);
			VsUtil vsUtil = getVsUtil(serverGuid);
			if (vsUtil == null)
				return null;
			
			ManagedObjectReference mor = new ManagedObjectReference();
			mor.setValue(_vimObjRefService.getValue(uiResourceRef));
			mor.setType(_vimObjRefService.getResourceObjectType(uiResourceRef));  
			
			VsVirtualMachine vm = vsUtil.creatVirtualMachine(mor);
			
			VsHostSystem hs = vm.getHostSystem();
			
			return hs.getDatastoreList();
		} catch (Exception e) {
			return null;
		}

	}
	
	/**
	 * Returns the connected hosts in scope: for a datastore, the connected hosts in its mounted
	 * list; for a host, the host itself if connected; for any other object, the connected members
	 * of its host list. Returns null on a missing session or any failure, so callers that iterate
	 * the result directly turn that null into an exception.
	 */
	public List<VsHostSystem> getHsList(Object uiResourceRef) {
		
		try {
			String serverGuid = _vimObjRefService.getServerGuid(uiResourceRef);
			VsUtil vsUtil = getVsUtil(serverGuid);
			if (vsUtil == null)
				return null;
		   
			VsObject vo = vsUtil.createVsObject(_toMor(uiResourceRef));
			String voType = vo.getVimMor().getType();
			List<VsHostSystem> hsList = new ArrayList<VsHostSystem>();
			if (voType.equals("Datastore")) {
				VsDatastore vds = (VsDatastore) vo;
				for (VsHostSystem hs : vds.getMountedHostList()) {
					if(hs.isConnected() == false)
						continue;
					hsList.add(hs);
				}
			} else {
				if (voType.equals("HostSystem")) {
					VsHostSystem hs = (VsHostSystem) vo;
					if(hs.isConnected() == true)
						hsList.add(hs);
				} else {
					hsList = vo.getHostSystemList();
					List<VsHostSystem> connectedHsList = new ArrayList<VsHostSystem>();
					for (VsHostSystem hs:hsList) {
						if(hs.isConnected() == true)
							connectedHsList.add(hs);
					}
					hsList = connectedHsList;
				}
			}
			return hsList;
		} catch (Exception e) {
			return null;
		}

	}
	
	/**
	 * Maps host name to host version string for the referenced host, or for every connected host
	 * found by getHsList. Hosts are keyed by display name in a HashMap, so two hosts with the same
	 * name keep only the last version read.
	 */
	public Map<String, String> getHsVersion(DsCreationInfo ds) {
		try {
			String serverGuid = _vimObjRefService.getServerGuid(ds.uiResourceRef);
			VsUtil vsUtil = getVsUtil(serverGuid);
			if (vsUtil == null)
				return null;
			
			ManagedObjectReference mor = new ManagedObjectReference();
			String morType = _vimObjRefService.getResourceObjectType(ds.uiResourceRef);
			mor.setType(morType);
			mor.setValue(_vimObjRefService.getValue(ds.uiResourceRef));
			
			Map<String, String> result = new HashMap<String, String>();
			if(morType.equals("HostSystem"))
			{
				VsHostSystem hs = vsUtil.createHostSystem(mor);
				String hsVersion = hs.getHsVersion();
				
				result.put(hs.getName(), hsVersion);
				return result;
			}
			else
			{
				for(VsHostSystem hs : getHsList(ds.uiResourceRef))
				{
					String hsVersion = hs.getHsVersion();
					result.put(hs.getName(), hsVersion);
				}
			}
			
			return result;
		} catch (Exception e) {
			return null;
		}
		
	}
	
	/**
	 * Maps each host name to whether its version string compares at or above "6.5". The comparison
	 * is lexicographic String.compareTo: "6.5" and "6.7.0" pass, "6.0" fails, and a null version
	 * counts as unsupported. Non-host references cover only the connected hosts from getHsList.
	 */
	public Map<String, Object> checkVVolSupport(Object uiResourceRef) {
		try {
			String serverGuid = _vimObjRefService.getServerGuid(uiResourceRef);
			VsUtil vsUtil = getVsUtil(serverGuid);
			if (vsUtil == null)
				return null;

			ManagedObjectReference mor = new ManagedObjectReference();
			String morType = _vimObjRefService.getResourceObjectType(uiResourceRef);
			mor.setType(morType);
			mor.setValue(_vimObjRefService.getValue(uiResourceRef));
			
			Map<String, Object> result = new HashMap<String, Object>();
			boolean bSupport = false;
			if (morType.equals("HostSystem")) {
				VsHostSystem hs = vsUtil.createHostSystem(mor);
				String version = hs.getHsVersion();
				
				if(version == null || version.compareTo("6.5") < 0)
					bSupport = false;
				else
					bSupport = true;
				
				result.put(hs.getName(), bSupport);
				return result;
			} else {
				for (VsHostSystem hs : getHsList(uiResourceRef)) {
					bSupport = false;
					String version = hs.getHsVersion();
					
					if(version == null || version.compareTo("6.5") < 0)
						bSupport = false;
					else
						bSupport = true;
					
					result.put(hs.getName(), bSupport);
				}
			}

			return result;
		} catch (Exception e) {
			return null;
		}
	}
	
	/**
	 * Delegates with the creation info's UI reference, so the scope follows that reference's
	 * object type.
	 */
	public Map<String, Object> getHbaList(DsCreationInfo ds) {
		return getHbaList(ds.uiResourceRef);
	}
	
	/**
	 * Reports the iSCSI names of every HBA on the single host in ds.hostMorValues whose status is
	 * not "unbound", keyed by that host's name.
	 */
	public Map<String, Object> getHbaList(DsConnectionInfo ds) {
		try {
			String serverGuid = _vimObjRefService.getServerGuid(ds.uiResourceRef);
			VsUtil vsUtil = getVsUtil(serverGuid);
			if (vsUtil == null)
				return null;
			
			ManagedObjectReference mor = new ManagedObjectReference();
			mor.setType("HostSystem");
			mor.setValue(ds.hostMorValues);
			
			Map<String, Object> result = new HashMap<String, Object>();

			VsHostSystem hs = vsUtil.createHostSystem(mor);
			List<String> hbaList = new ArrayList<>();
	    	for (HostInternetScsiHba hba : hs.getIscsiHbaList()) 
	    	{
	    		// The status is compared as an exact, case-sensitive string; any other status
	    		// keeps the HBA in the list.
	    		if (hba.getStatus().equals("unbound"))
	    			continue;
	    		hbaList.add(hba.getIScsiName());
	    	}

			result.put(hs.getName(), hbaList);
			
			return result;
		} catch (Exception e) {
			return null;
		}
	}
	
	/**
	 * Same per-host HBA filtering as the DsConnectionInfo overload, but the scope comes from the
	 * reference: one host, or every connected host from getHsList, each keyed by host name.
	 */
	public Map<String, Object> getHbaList(Object targetReference) {
		try {
			String serverGuid = _vimObjRefService.getServerGuid(targetReference);
			VsUtil vsClientUtil = getVsUtil(serverGuid);
			if (vsClientUtil == null)
				return null;

			ManagedObjectReference mor = new ManagedObjectReference();
			String morType = _vimObjRefService.getResourceObjectType(targetReference);
			mor.setType(morType);
			mor.setValue(_vimObjRefService.getValue(targetReference));
			
			Map<String, Object> result = new HashMap<String, Object>();
			if (morType.equals("HostSystem")) {
				VsHostSystem hs = vsClientUtil.createHostSystem(mor);
				List<String> hbaList = new ArrayList<>();
		    	for (HostInternetScsiHba hba : hs.getIscsiHbaList()) 
		    	{
		    		if (hba.getStatus().equals("unbound"))
		    			continue;
		    		hbaList.add(hba.getIScsiName());
		    	}

				result.put(hs.getName(), hbaList);
			} else {
				for (VsHostSystem hs : getHsList(targetReference)) {
					List<String> hbaList = new ArrayList<>();
			    	for (HostInternetScsiHba hba : hs.getIscsiHbaList()) 
			    	{
			    		if (hba.getStatus().equals("unbound"))
			    			continue;
			    		hbaList.add(hba.getIScsiName());
			    	}

					result.put(hs.getName(), hbaList);
				}
			}

			return result;
		} catch (Exception e) {
			return null;
		}
	}
	
	/**
	 * Wraps each given MOR id as a host on the reference's server, in input order, without
	 * checking that the host exists or is connected.
	 */
	public List<VsHostSystem> gethosts(Object targetReference, String[] moids) {
		try {
			String serverGuid = _vimObjRefService.getServerGuid(targetReference);
			VsUtil vsClientUtil = getVsUtil(serverGuid);
			if (vsClientUtil == null)
				return null;

			List<VsHostSystem> hosts = new ArrayList<>();
			for (String moid: moids)
			{
				ManagedObjectReference mor = new ManagedObjectReference();
				mor.setType("HostSystem");
				mor.setValue(moid);
				hosts.add(vsClientUtil.createHostSystem(mor));
			}
			return hosts;
		} catch (Exception e) {
			return null;
		}
		
	}
	
	/**
	 * A host reference gives a one-element list from Arrays.asList, which is fixed-size, so
	 * callers cannot add to or remove from it; other references return getHsList's connected
	 * hosts.
	 */
	public List<VsHostSystem> gethosts(Object targetReference) {
		try {
			String serverGuid = _vimObjRefService.getServerGuid(targetReference);
			VsUtil vsClientUtil = getVsUtil(serverGuid);
			if (vsClientUtil == null)
				return null;

			ManagedObjectReference mor = new ManagedObjectReference();
			String morType = _vimObjRefService.getResourceObjectType(targetReference);
			mor.setType(morType);
			mor.setValue(_vimObjRefService.getValue(targetReference));
			
			return morType.equals("HostSystem") ? 
					Arrays.asList(vsClientUtil.createHostSystem(mor)) : getHsList(targetReference);
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * For one host, maps each datastore in the caller's parallel lists (dsType, dsMorValues,
	 * dsList, all indexed alike) to the initiator IQN of the first remote iSCSI connection that
	 * serves it, or to "" when there is none. NFS entries are skipped, and a VVOL entry without a
	 * MOR value maps its name to "". VMFS entries are looked up by the first SCSI disk NAA, and
	 * VVOL entries by the first protocol endpoint NAA.
	 */
	public Map<String, Object> getCurrentUsingHbaList(DsConnectionInfo ds) {
		try {
			String serverGuid = _vimObjRefService.getServerGuid(ds.uiResourceRef);
			VsUtil vsUtil = getVsUtil(serverGuid);
			if (vsUtil == null)
				return null;
			ManagedObjectReference mor = new ManagedObjectReference();
			mor.setType("HostSystem");
			mor.setValue(ds.hostMorValues);
			VsHostSystem hs = vsUtil.createHostSystem(mor);

			Map<String, Object> result = new HashMap<String, Object>();
		   	   	
			for(int i = 0; i < ds.dsMorValues.size(); i++)
			{
		   		String dsType = ds.dsType.get(i);
		   		String dsMorValue = ds.dsMorValues.get(i);
		   		String dsName = ds.dsList.get(i);

		   		// dsType must hold the exact strings "NFS", "VVOL" or "VMFS". Any other type, such
		   		// as "NFS41", is resolved but gets no NAA lookup, so it maps to "".
		   		if(dsType.equals("NFS")) continue;
		   		else if(dsType.equals("VVOL") && dsMorValue == null) result.put(dsName, "");
		   		else
		   		{
			   		ManagedObjectReference morDs = new ManagedObjectReference();
			   		morDs.setType("Datastore");
			   		morDs.setValue(dsMorValue);
			   		VsDatastore vds = vsUtil.createDatastore(morDs);

			   		List<VsRemoteIscsi> remoteIscsiList = new ArrayList<>();
			   		// The type is read again at indexOf(dsMorValue), which is the first position
			   		// holding that MOR value. When a MOR value occurs twice, both entries use the
			   		// type at its first position.
			   		if(ds.dsType.get(ds.dsMorValues.indexOf(dsMorValue)).equals("VMFS")) remoteIscsiList = hs.getRemoteIscsiByNaa(vds.getScsiDiskNames().get(0));
			   		else if (ds.dsType.get(ds.dsMorValues.indexOf(dsMorValue)).equals("VVOL")) remoteIscsiList = hs.getRemoteIscsiByNaa(vds.getProtocolEndpointNaa().get(0));
		   		
		    		// The result is keyed by the datastore's own name from the server, not by the
		    		// dsList entry, except for the VVOL-without-MOR case above.
		    		if (remoteIscsiList.size() == 0) 
		    		{
		    			result.put(vds.getName(), "");
		    		} 
		   	    	else 
		   	    	{
		   	    		VsRemoteIscsi remoteIscsi = remoteIscsiList.get(0);
		   	    		result.put(vds.getName(), remoteIscsi.getInitiatorIQN());
		   			}
		   		}
	   		}

			return result;
		} catch (Exception e) {
			return null;
		}
	}
	
	/**
	 * The reference must be a datacenter or cluster; VsUtil.getHostSystemList(mor) returns the
	 * hosts under it, including disconnected ones.
	 */
	public List<VsHostSystem> getHostListinDCorCLByRef(Object uiResourceRef)
	{
		try
		{
			String serverGuid = _vimObjRefService.getServerGuid(uiResourceRef);
			VsUtil vsUtil = getVsUtil(serverGuid);
			ManagedObjectReference mor = new ManagedObjectReference();
			mor.setType(_vimObjRefService.getResourceObjectType(uiResourceRef));
			mor.setValue(_vimObjRefService.getValue(uiResourceRef));
			
			return vsUtil.getHostSystemList(mor);
		}
		catch(Exception e)
		{
			return null;
		}
	}
	
	/**
	 * Concatenates the datastore lists of every server in the user session, in session order,
	 * without de-duplication. Any failure on any server discards everything gathered and returns
	 * null.
	 */
	public List<VsDatastore> getAllDatastores() {
		try {
			List<VsDatastore> result = new ArrayList<VsDatastore>();

			List<VsUtil> vsUtilList = _getAllVsUtils();
			for (VsUtil vu : vsUtilList) {
				List<VsDatastore> dsList = vu.getDatastoreList();
				for (VsDatastore ds : dsList)
					result.add(ds);
			}

			return result;
		} catch (Exception e) {
			return null;
		}
	}
	
	/**
	 * Gathers every VM found on every datastore of every server, connected and disconnected. A VM
	 * whose files span several datastores appears once per datastore.
	 */
	public List<VsVirtualMachine> getAllVirtualMachines() {
		try {
			List<VsVirtualMachine> result = new ArrayList<VsVirtualMachine>();

			List<VsUtil> vsUtilList = _getAllVsUtils();
			for (VsUtil vu : vsUtilList) {
				List<VsDatastore> dsList = vu.getDatastoreList();			
				for (VsDatastore ds: dsList) {
					// This call's return value is not kept; it runs before the connected and
					// disconnected lists are read for the same datastore.
					ds.getVirtualMachineList();	
					List<VsVirtualMachine> connectVMs = ds.getConnectedVirtualMachineList();
					List<VsVirtualMachine> disConnectVMs = ds.getDisconnectedVirtualMachineList();
					result.addAll(connectVMs);
					result.addAll(disConnectVMs);
				}					
			}
			
			return result;
		} catch (Exception e) {
			return null;
		}
	}
	
	/**
	 * The reference only selects the server: the result is every host that VsUtil reports for that
	 * server, whatever object the reference names.
	 */
	public List<VsHostSystem> getAllHostsystemByRef(Object uiResourceRef) {
		try
		{
			String serverGuid = _vimObjRefService.getServerGuid(uiResourceRef);
			VsUtil vsUtil = getVsUtil(serverGuid);
			return vsUtil.getHostSystemList();
		}
		catch (Exception e)
		{
			return null;
		}
	}
	
	/**
	 * Lists the iSCSI names of all HBAs on the connected hosts in scope, including unbound ones
	 * and without de-duplication. The scope is the datastore's mounted and unmounted hosts, a
	 * single host, or the hosts under a datacenter or cluster. Returns null on failure.
	 */
	public List<String> getInitiatorIqns(Object uiResourceRef) {
		try {
			String serverGuid = _vimObjRefService.getServerGuid(uiResourceRef);
			VsUtil vsUtil = getVsUtil(serverGuid);

			ManagedObjectReference mor = new ManagedObjectReference();
			String morType = _vimObjRefService.getResourceObjectType(uiResourceRef);
			mor.setType(morType);
			mor.setValue(_vimObjRefService.getValue(uiResourceRef));
			List<String> initIqnList = new ArrayList<String>();			
			
			if (morType.equals("Datastore")) {
				
				VsDatastore vds = vsUtil.createDatastore(mor);
				List<VsHostSystem> attachedHsList = vds.getMountedHostList();
				attachedHsList.addAll(vds.getUnmountedHostList());
				for (VsHostSystem hs: attachedHsList)
				{
					if (!hs.isConnected())
							continue;
					for (HostInternetScsiHba hba : hs.getIscsiHbaList()) 
					{
							String iScsiName = hba.getIScsiName();
							initIqnList.add(iScsiName);
					}
				}
			}
			else if (morType.equals("HostSystem")){
				
				VsHostSystem hs = vsUtil.createHostSystem(mor);
				if (hs.isConnected()) {
					for (HostInternetScsiHba hba : hs.getIscsiHbaList()) 
					{
							String iScsiName = hba.getIScsiName();
							initIqnList.add(iScsiName);
					}
				}
			}
			else {
				List<VsHostSystem> hsList = vsUtil.getHostSystemList(mor);
				for (VsHostSystem hs: hsList) {
					if (!hs.isConnected())
						continue;
					for (HostInternetScsiHba hba : hs.getIscsiHbaList()) 
					{
							String iScsiName = hba.getIScsiName();
							initIqnList.add(iScsiName);
					}
				}
			}
			return initIqnList;			
		} catch (Exception e) {
			return null;
		}
	}
	
	/**
	 * Returns the keys "dsName", "dsTypeText" and "dsMorValue" for the datastore. The MOR type is
	 * forced to "Datastore" and only the reference's value is used, so the reference must name a
	 * datastore.
	 */
	public Map<String, String> getDatastoreProps(Object uiResourceRef)
	{
		try
		{
			String serverGuid = _vimObjRefService.getServerGuid(uiResourceRef);
			VsUtil vsUtil = getVsUtil(serverGuid);
			if (vsUtil == null)
				return null;

			ManagedObjectReference mor = new ManagedObjectReference();
			mor.setType("Datastore");
			mor.setValue(_vimObjRefService.getValue(uiResourceRef));
			VsDatastore vds = vsUtil.createDatastore(mor);
			
			Map<String, String> result = new HashMap<String, String>();
			result.put("dsName", vds.getName());
			String dsTypeText = vds.getType().toString();
			result.put("dsTypeText", dsTypeText);
			result.put("dsMorValue", vds.getVimMor().getValue());
			return result;
		}
		catch (Exception e)
		{
			return null;
		}
	}
	
	public String getUid(Object uiResourceRef)
	{
		return _vimObjRefService.getUid(uiResourceRef);
	}
	
	/**
	 * The reference selects the server; the datastore itself comes from dsMorValue.
	 */
	public String getDsUid(Object uiResourceRef, String dsMorValue)
	{
		try
		{
			String serverGuid = _vimObjRefService.getServerGuid(uiResourceRef);
			VsUtil vsUtil = getVsUtil(serverGuid);
			if (vsUtil == null)
				return null;

			ManagedObjectReference mor = new ManagedObjectReference();
			mor.setType("Datastore");
			mor.setValue(dsMorValue);
			VsDatastore vds = vsUtil.createDatastore(mor);
			return vds.getUID();
		}
		catch (Exception e)
		{
			return null;
		}
	}
	
	/**
	 * Converts any exception from the reference service into null, so callers cannot tell a failed
	 * lookup from a reference without a type.
	 */
	public String getObjTypeByRef(Object uiResourceRef) {
		try {
			return _vimObjRefService.getResourceObjectType(uiResourceRef);
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * A null wrapper from createDatastore prints the session's error message and is reported, like
	 * every other failure, as null.
	 */
	public VsDatastore getDatastoreByRef(Object uiResourceRef) {
		try {
			String serverGuid = _vimObjRefService.getServerGuid(uiResourceRef);
			VsUtil vsUtil = getVsUtil(serverGuid);
			
			ManagedObjectReference mor = new ManagedObjectReference();
			mor.setType(_vimObjRefService.getResourceObjectType(uiResourceRef));
			mor.setValue(_vimObjRefService.getValue(uiResourceRef));
			VsDatastore ds = vsUtil.createDatastore(mor);
			if (ds == null) {
				System.out.println(vsUtil.getErrorMsg());
				throw new Exception("Fail to get the VsDatastore");
			}
			return ds;
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Builds the datastore from an explicit MOR value on the reference's server; failures print
	 * VsUtil's error message when the wrapper is null and return null.
	 */
	public VsDatastore getDatastoreByDsMorValue(Object uiResourceRef, String morValue) {
		try {
			String serverGuid = _vimObjRefService.getServerGuid(uiResourceRef);
			VsUtil vsUtil = getVsUtil(serverGuid);
			ManagedObjectReference mor = new ManagedObjectReference();
			mor.setType("Datastore");
			mor.setValue(morValue);
			VsDatastore ds = vsUtil.createDatastore(mor);
			if (ds == null) {
				System.out.println(vsUtil.getErrorMsg());
				throw new Exception("Fail to get the VsDatastore");
			}
			return ds;
		} catch (Exception e) {
			return null;
		}
	}
	
	/**
	 * Host counterpart of getDatastoreByDsMorValue: an explicit MOR value on the reference's
	 * server, with null on any failure.
	 */
	public VsHostSystem getHostSystemByHsMorValue(Object uiResourceRef, String morValue) {
		try {
			String serverGuid = _vimObjRefService.getServerGuid(uiResourceRef);
			VsUtil vsUtil = getVsUtil(serverGuid);
			ManagedObjectReference mor = new ManagedObjectReference();
			mor.setType("HostSystem");
			mor.setValue(morValue);
			VsHostSystem hs = vsUtil.createHostSystem(mor);
			if (hs == null) {
				System.out.println(vsUtil.getErrorMsg());
				throw new Exception("Fail to get the VsHostSystem");
			}
			return hs;
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Unlike the other lookups, this one rethrows every failure, including the one raised for a
	 * null wrapper, so callers must handle the exception themselves.
	 */
	public VsHostSystem getHostsystemByRef(Object uiResourceRef) throws Exception {
		try {
		    String serverGuid = _vimObjRefService.getServerGuid(uiResourceRef);
	        VsUtil vsUtil = getVsUtil(serverGuid);
	        
	        ManagedObjectReference mor = new ManagedObjectReference();
	        mor.setType(_vimObjRefService.getResourceObjectType(uiResourceRef));
	        mor.setValue(_vimObjRefService.getValue(uiResourceRef));
	        VsHostSystem hs = vsUtil.createHostSystem(mor);
	        if (hs == null) {
	            System.out.println(vsUtil.getErrorMsg());
	            throw new Exception("Fail to get the VsHostSystem");
	        }
	        return hs;
	    } catch (Exception e) {
	        throw e;
	    }
	}
	
	/**
	 * The reference must name a datastore; the result is its mounted host list as the wrapper
	 * returns it, or null on failure.
	 */
	public List<VsHostSystem> getMountedHostSystemListByDsRef(Object uiResourceRef)
	{
		try
		{
			String serverGuid = _vimObjRefService.getServerGuid(uiResourceRef);
			VsUtil vsUtil = getVsUtil(serverGuid);
			
			ManagedObjectReference mor = new ManagedObjectReference();
			mor.setType(_vimObjRefService.getResourceObjectType(uiResourceRef));
			mor.setValue(_vimObjRefService.getValue(uiResourceRef));
			
			VsDatastore ds =  vsUtil.createDatastore(mor);
			return ds.getMountedHostList();
		}
		catch (Exception e)
		{
			return null;
		}

	}
	
	/**
	 * Works for any object type: its datastores are kept only where isMountedOnVsObject reports
	 * them mounted on that same object.
	 */
	public List<VsDatastore> getMountedDatastoreListByHsRef(Object uiResourceRef) {
		try {
		    String serverGuid = _vimObjRefService.getServerGuid(uiResourceRef);
		    VsUtil vsUtil = getVsUtil(serverGuid);
	            
			VsObject vo = vsUtil.createVsObject(_toMor(uiResourceRef));
			List<VsDatastore> dsList = vo.getDatastoreList();
			List<VsDatastore> mountedDsList = new ArrayList<>();
			for(VsDatastore ds : dsList)
			{
		   		if(ds.isMountedOnVsObject(vo))
		   		{
		   			mountedDsList.add(ds);
		   		}
			}
	        return mountedDsList;
		} catch (Exception e) {
			return null;
		}
	}
	
	/**
	 * The reference only selects the server; the host comes from hsMorValue, and only datastores
	 * that isMountedOnHost confirms are kept.
	 */
	public List<VsDatastore> getMountedDatastoreListByHsMorValue(String hsMorValue, Object uiResourceRef) {
		try {
		    String serverGuid = _vimObjRefService.getServerGuid(uiResourceRef);
	        VsUtil vsUtil = getVsUtil(serverGuid);

	        ManagedObjectReference hsmor = new ManagedObjectReference();
	        hsmor.setType("HostSystem");
	        hsmor.setValue(hsMorValue);
	        VsHostSystem hs = vsUtil.createHostSystem(hsmor);
	        
	        List<VsDatastore> dsList = hs.getDatastoreList();
	        List<VsDatastore> mountedDsList = new ArrayList<>();
			for(VsDatastore ds : dsList)
			{
		   		if(ds.isMountedOnHost(hs))
		   		{
		   			mountedDsList.add(ds);
		   		}
			}
	        return mountedDsList;
	    } catch (Exception e) {
	        return null;
	    }
	}
	
	/**
	 * The reference must name a host; only datastores that isUnmountedOnHost reports are returned,
	 * so datastores in neither state are left out.
	 */
	public List<VsDatastore> getUnmountedDatastoreListByHsRef(Object uiResourceRef)
		{
			try
			{
				String serverGuid = _vimObjRefService.getServerGuid(uiResourceRef);
				VsUtil vsUtil = getVsUtil(serverGuid);
				
				ManagedObjectReference mor = new ManagedObjectReference();
				mor.setType(_vimObjRefService.getResourceObjectType(uiResourceRef));
				mor.setValue(_vimObjRefService.getValue(uiResourceRef));
				
				VsHostSystem hs = vsUtil.createHostSystem(mor);
				List<VsDatastore> dsList = hs.getDatastoreList();
				
				List<VsDatastore> unmountedDsList = new ArrayList<>();
				for(VsDatastore ds : dsList)
				{
			   		if(ds.isUnmountedOnHost(hs))
			   		{
			   			unmountedDsList.add(ds);
			   		}
				}
				return unmountedDsList;
			}
			catch (Exception e)
			{
				return null;
			}

		}

	
	/**
	 * Resolves the referenced VM on its server; a null wrapper prints the session error, and every
	 * failure returns null.
	 */
	public VsVirtualMachine getVmByRef(Object uiResourceRef) {
		try {
			String serverGuid = _vimObjRefService.getServerGuid(uiResourceRef);
			VsUtil vsUtil = getVsUtil(serverGuid);

			ManagedObjectReference mor = new ManagedObjectReference();
			mor.setType(_vimObjRefService.getResourceObjectType(uiResourceRef));
			mor.setValue(_vimObjRefService.getValue(uiResourceRef));
			VsVirtualMachine vm = vsUtil.creatVirtualMachine(mor);
			if (vm == null) {
				System.out.println(vsUtil.getErrorMsg());
				throw new Exception("Fail to get the VsVirtualMachine");
			}
			return vm;
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Lists the VMs on a datastore whose host lies in the scope set by the reference. The
	 * datastore is dsMorValue, or the reference itself when dsMorValue is null. A datastore
	 * reference scopes to every host on the server, a datacenter or cluster to its hosts, and a
	 * host to itself. Any other type leaves the scope empty and the result empty.
	 */
	public List<VsVirtualMachine> getVmsByDsMorValue(Object uiResourceRef, String dsMorValue) {
		try {

			String serverGuid = _vimObjRefService.getServerGuid(uiResourceRef);
			VsUtil vsUtil = getVsUtil(serverGuid);
			if (vsUtil == null)
				return null;

			List<VsVirtualMachine> result = new ArrayList<VsVirtualMachine>();

			ManagedObjectReference mor = new ManagedObjectReference();
			mor.setType("Datastore");
			if(dsMorValue != null)
			{
				mor.setValue(dsMorValue);
			}
			else
			{
				mor.setValue(_vimObjRefService.getValue(uiResourceRef));
			}

			VsDatastore ds = vsUtil.createDatastore(mor);
			String uiRefMorType = _vimObjRefService.getResourceObjectType(uiResourceRef);
			List<VsHostSystem> hsList = new ArrayList<VsHostSystem>();
			if(uiRefMorType.equals("Datastore"))
			{
				hsList = getAllHostsystemByRef(uiResourceRef);
			}
			else if(uiRefMorType.equals("Datacenter"))
			{
				hsList = getHostListinDCorCLByRef(uiResourceRef);
			}
			else if(uiRefMorType.equals("ClusterComputeResource"))
			{
				hsList = getHostListinDCorCLByRef(uiResourceRef);
			}
			else if(uiRefMorType.equals("HostSystem"))
			{
				ManagedObjectReference hsMor = new ManagedObjectReference();
				hsMor.setType("HostSystem");
				hsMor.setValue(_vimObjRefService.getValue(uiResourceRef));
				hsList.add(vsUtil.createHostSystem(hsMor));
			}

			List<VsVirtualMachine> allVm = new ArrayList<VsVirtualMachine>();
			allVm.addAll(ds.getConnectedVirtualMachineList());
			allVm.addAll(ds.getDisconnectedVirtualMachineList());
			
			// Each VM is added at most once, because the inner loop breaks at its first matching
			// host. The match is by host MOR value, so for example a VM on host-12 passes when any
			// scoped host is host-12.
			for (VsVirtualMachine vm: allVm)
			{
				for(VsHostSystem hs: hsList)
				{
					if(vm.getHostSystem().getVimMor().getValue().equals(hs.getVimMor().getValue()))
					{
						result.add(vm);
						break;
					}
				}
			}
			return result;
		} catch (Exception e) {
			return null;
		}
	}	
	
	public VsRemoteIscsi getFirstRemoteIscsiByDsMorValue(Object uiResourceRef, String dsMorValue) {
		return getFirstRemoteIscsiByDsMorValue(uiResourceRef, dsMorValue, null);
	}
	
	/**
	 * Returns the first entry of the datastore's remote NAS list, cast to VsRemoteIscsi. For a
	 * VVOL, peNAA can be set on the wrapper first. An empty list, a failed cast or any other error
	 * returns null.
	 */
	public VsRemoteIscsi getFirstRemoteIscsiByDsMorValue(Object uiResourceRef, String dsMorValue, String peNAA) {
		try {
			String serverGuid = _vimObjRefService.getServerGuid(uiResourceRef);
	        VsUtil vsUtil = getVsUtil(serverGuid);
            if (vsUtil == null)
	            return null;

            ManagedObjectReference mor = new ManagedObjectReference();
            mor.setType("Datastore");
            mor.setValue(dsMorValue);
            VsDatastore ds = vsUtil.createDatastore(mor);
            // Only a non-null NAA is applied, so the two-argument overload leaves the wrapper's
            // own protocol endpoint untouched.
            if (peNAA != null) {
            	ds.setProtocolEndpointNaa(peNAA);
            }
            return (VsRemoteIscsi)ds.getRemoteNasList().get(0);
	    } catch (Exception e) {
	    	return null;
	    }
	}
	
	/**
	 * True when any datastore visible from the referenced object has exactly this name, compared
	 * case-sensitively. Failures are thrown to the caller rather than reported as false.
	 */
	public Boolean isDsNameDuplicate(String dsName, DsCreationInfo ds) throws Exception
	{
		String serverGuid = _vimObjRefService.getServerGuid(ds.uiResourceRef);
		VsUtil vsUtil = getVsUtil(serverGuid);

		ManagedObjectReference vimMor = new ManagedObjectReference();
		String morType = _vimObjRefService.getResourceObjectType(ds.uiResourceRef);
		vimMor.setType(morType);
		vimMor.setValue(_vimObjRefService.getValue(ds.uiResourceRef));
		VsObject vo = vsUtil.createVsObject(vimMor);

		for (VsDatastore vds : vo.getDatastoreList()) {
			if (vds.getName().equals(dsName)) {
				return true;
			}
		}

		return false;
	}
	
    /**
     * Wraps a single target IP in a list so the single-address and multi-address forms share one
     * retry loop.
     */
    public boolean rescanHbaUntilPathActive(VsHostSystem hs, String targetIp, String targetIqn, String initiatorIqn) {
    	List<String> targetIpList = new ArrayList<String>();
    	targetIpList.add(targetIp);
    	return rescanHbaUntilPathActive(hs, targetIpList, targetIqn, initiatorIqn);
    }

    /*
     * Return true as soon as any of targetIpList's paths is active or standby; rescans the Hba up to 40 more times otherwise.
     */
	public boolean rescanHbaUntilPathActive(VsHostSystem hs, List<String> targetIpList, String targetIqn, String initiatorIqn) {
		boolean isActive = false;
		int cnt = 0;
		// The do-while always rescans at least once. The post-increment allows up to 41 rescans
		// (cnt 0 through 40 pass the test), each followed by a 3 s sleep, so a path that never
		// becomes active costs about two minutes. An interrupted sleep is printed and the loop
		// carries on.
		do {
				hs.rescanHba(hs.getIscsiHba(initiatorIqn).getDevice());
				try {
					Thread.sleep(3000);
					} catch (InterruptedException e) {
						e.printStackTrace();
				}
				
				String pathState = null;
				for( String targetIp : targetIpList) {
					pathState = hs.getPathStateByTargetIqn(targetIp, targetIqn, initiatorIqn);
					// Each pass checks the targets in order and stops at the first IP whose path
					// state is exactly "active" or "standby"; a failure of that lookup is not
					// caught here and propagates to the caller.
					isActive = pathState.equals("active") || pathState.equals("standby");
					if(isActive)
						break;
				}
		} while (!isActive && cnt++ < 40);
		return isActive;
	}

	/**
		 * Set multipathing policy to the preferred path (Fixed) if alua is enabled and the host API version
		 * is below 6.7.1. Otherwise, set multipathing policy to round robin.
		 */
		public void applyOptimalMultipathPolicy(PathProcessHandler pathHandler) {
				// The handler supplies the host, the ALUA flag and the LUN id, plus the preferred
				// path name, which is used only for the Fixed policy. The flag is unboxed when
				// passed to decideMultipathPolicy, outside the try, so it must not be null.
				VsHostSystem host = pathHandler.getHost();
				Boolean isAluaEnable = pathHandler.getIsAluaEnable();
				String lunId = pathHandler.getLunId();

				LOG.debug("Start to apply optimized multipathing policies.");
				LOG.debug("{}", pathHandler);

				String hostApiVersion = host.getHostApiVersion();
				MultipathPolicy policyType = decideMultipathPolicy(isAluaEnable, hostApiVersion);

				try {
						// Only Fixed and RR are ever returned by decideMultipathPolicy, so the
						// default branch changes nothing. Exceptions from setting the policy are
						// logged and not rethrown, so the caller cannot tell a failed change from
						// a successful one.
						switch(policyType) {
						case Fixed:
								String preferPathName = pathHandler.getPathName();
								host.setMultipathInfoLogicalUnitPolicyToFix(lunId, preferPathName);
								break;
						case RR:
								HostMultipathInfoLogicalUnitPolicy policy = new HostMultipathInfoLogicalUnitPolicy();
								policy.setPolicy("rr");
								host.setMultipathInfoLogicalUnitPolicy(lunId, policy);
								break;
		            default:
		            		break;
		  			}

					LOG.debug("Multipathing policies is set to {}.", policyType.toString());
				} catch (Exception e) {
					LOG.error("{}", e);
		  	}
		}

		/**
		 * Parses a data-port description of the form digit-interface:IPv4/IPv6(digit) into four
		 * strings: the port number, the interface name, the IPv4 address and the IPv6 address. An
		 * address written as "invalid" becomes "". The result is empty when the string does not
		 * match, and callers test for that size.
		 */
		public List<String> matchEnabledDataPorts(String dataPorts){
				List<String> result = new ArrayList<>();
				// For example, "2-eth1:invalid/fe80::1(0)" gives ["2", "eth1", "", "fe80::1"]. The
				// third group tries the digits-and-dots form first; when that cannot be followed
				// by "/", it backtracks to the literal "invalid".
				final String PATTERN = "^([0-9])-([a-z]+\\d):([0-9\\.]*|invalid)/([0-9a-zA-z:]*)\\([0-9]\\)";

				Pattern pattern = Pattern.compile(PATTERN);
				Matcher matcher = pattern.matcher(dataPorts);

				if(matcher.find()) {
						result.add(matcher.group(1));
						result.add(matcher.group(2));

						if (matcher.group(3).equals("invalid")) {
								result.add("");
						} else {
								result.add(matcher.group(3));
						}

            if (matcher.group(4).equals("invalid")) {
                result.add("");
            } else {
                result.add(matcher.group(4));
            }
        }
        return result;
    }

    /**
     * MRU is declared but never returned by decideMultipathPolicy.
     */
    private enum MultipathPolicy {
        MRU,
        Fixed,
        RR
    }

    /**
     * With ALUA enabled, hosts whose API version compares at or above "6.7.1" get round robin, and
     * older ones get the Fixed preferred-path policy; without ALUA, the result is always round
     * robin. The comparison is lexicographic on the version strings: "6.7.0" gives Fixed and
     * "6.7.3" gives RR.
     */
    private MultipathPolicy decideMultipathPolicy(boolean isAluaEnable, String hostApiVersion) {
        if (isAluaEnable) {
            if (hostApiVersion.compareTo("6.7.1") >= 0) {
                // RR+ALUA
                return MultipathPolicy.RR;
            }

            return MultipathPolicy.Fixed;
        }

        return MultipathPolicy.RR;
    }

    /**
     * Maps 0, 1 and 2 to "AUTH_SYS", "SEC_KRB5" and "SEC_KRB5I". Any other code, such as 5 or -1,
     * falls back to the initial "AUTH_SYS".
     */
    private String convertDsSecurityType(int secType)
    {
    	String securityType = "AUTH_SYS";
		if(secType == DS_SECURITY_TYPE_AUTH_SYS)
		{
			securityType = "AUTH_SYS";
		}
		else if(secType == DS_SECURITY_TYPE_SEC_KRB5)
		{
			securityType = "SEC_KRB5";
		}
		else if(secType == DS_SECURITY_TYPE_SEC_KRB5I)
		{
			securityType = "SEC_KRB5I";
		}
		return securityType;
    }
    
}
