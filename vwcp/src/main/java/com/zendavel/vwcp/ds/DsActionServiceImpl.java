/*
 * Carries out the datastore lifecycle for vSphere. createDs, connectDs, disconnectDs and destroyDs
 * pair objects on a NAS, reached through a Qapi client, with the matching datastores, static
 * targets, multipath policies and mounts on hosts, reached through VSphereUtil and the vsclient
 * wrappers. The NAS objects are shared folders, iSCSI targets and LUNs, QoS policies, NFS and
 * iSCSI access lists and CHAP. Local state lives in NasStore, DsStore, ChapStore and QoSStore, and
 * changes are followed by DatabaseCtrl.save(true). Most paths first store a new VsTask in the
 * shared _task field, which the private helpers then report progress into; the four lifecycle
 * methods are synchronized, so they do not interleave on one instance, and each records its timing
 * and outcome through QapUtil in a finally block. The other public methods mostly list or look up
 * hosts, datastores, HBAs, paths and QoS settings as maps, while removeEntry and ModifyQoS also
 * change stored records.
 */
package com.zendavel.vwcp.ds;

import com.zendavel.qapi.plugin.app.proto.GetSnapSyncJobListResponse;
import com.zendavel.qapi.plugin.app.proto.SnapSyncJob;
import com.zendavel.qapi.plugin.fc.proto.FcPort;
import com.zendavel.qapi.plugin.fc.proto.FcPortStatus;
import com.zendavel.qapi.plugin.fc.proto.GetFcPortListResponse;
import com.zendavel.qapi.plugin.iscsi.proto.CreateTargetResponse;
import com.zendavel.qapi.plugin.iscsi.proto.GetIscsiInfoResponse;
import com.zendavel.qapi.plugin.iscsi.proto.IscsiLunInfo;
import com.zendavel.qapi.plugin.iscsi.proto.TargetInfo;
import com.zendavel.qapi.plugin.network.proto.DomainSecurity;
import com.zendavel.qapi.plugin.qos.proto.QosPolicyInfo;
import com.zendavel.qapi.plugin.share.proto.GetSharedFolderListResponse;
import com.zendavel.qapi.plugin.storage.proto.GetLunListResponse;
import com.zendavel.qapi.plugin.storage.proto.GetVolumeListResponse;
import com.zendavel.qapi.plugin.storage.proto.LunInfo;
import com.zendavel.qapi.plugin.storage.proto.VolumeInfo;
import com.zendavel.vsclient.util.vsphere.VsDatastore;
import com.zendavel.vsclient.util.vsphere.VsHostSystem;
import com.zendavel.vsclient.util.vsphere.VsRemoteFc;
import com.zendavel.vsclient.util.vsphere.VsRemoteIscsi;
import com.zendavel.vsclient.util.vsphere.VsRemoteNas;
import com.zendavel.vsclient.util.vsphere.VsRemoteNfs;
import com.zendavel.vsclient.util.vsphere.VsTask;
import com.zendavel.vsclient.util.vsphere.VsUtil;
import com.zendavel.vsclient.util.vsphere.VsVirtualMachine;
import com.zendavel.vwcp.db.DatabaseCtrl;
import com.zendavel.vwcp.nas.NasModel;
import com.zendavel.vwcp.nas.NasStore;
import com.zendavel.vwcp.qapi.Qapi;
import com.zendavel.vwcp.util.CommonUtil;
import com.zendavel.vwcp.util.PathProcessHandler;
import com.zendavel.vwcp.util.QapUtil;
import com.zendavel.vwcp.util.ThreadUtil;
import com.zendavel.vwcp.util.VSphereUtil;
import com.zendavel.vwcp.util.logging.Slf4jJdk14LogConfiguration;
import com.zendavel.vwcp.vasa.VasaStore;
import com.vmware.vim25.HostFibreChannelHba;
import com.vmware.vim25.HostInternetScsiHba;
import com.vmware.vim25.ManagedObjectReference;

import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DsActionServiceImpl implements DsActionService {

    private static final Logger LOG = LoggerFactory.getLogger(DsActionServiceImpl.class);

    /**
     * Attempt limit for the VVOL datastore creation loops in _connectVvolDs. Each attempt first
     * sleeps 3000 ms, so 20 attempts wait at least 60 seconds before the static targets are
     * removed and the call gives up. The iSCSI creation path uses its own local limit of 5
     * instead.
     */
    private final int MAX_RETRY_TIMES               = 20;

    /**
     * Values of DsCreationInfo.lunType understood by _createIscsiLun: 0 selects a block-based LUN
     * and 1 a file-based LUN on the new target. Any other value makes that method return -1, which
     * _createIscsiDs turns into the "Fail to create Lun" error.
     */
    private static final int LUN_TYPE_BLOCK_BASED   = 0;
    private static final int LUN_TYPE_FILE_BASED    = 1;

    /**
     * Codes carried in DsCreationInfo.dsType and switched on in createDs. NFS and NFS41 share one
     * branch, and NFS41 also refreshes the record's mounted-host list afterwards. DS_TYPE_VVOL has
     * no case there, so a request carrying 4 takes the default branch and its result is false.
     */
    private static final int DS_TYPE_ISCSI          = 1;
    private static final int DS_TYPE_NFS            = 2;
    private static final int DS_TYPE_NFS41          = 3;
    private static final int DS_TYPE_VVOL           = 4;
    private static final int DS_TYPE_FC             = 5;

    /**
     * Local stores consulted and updated by the operations below; entries are looked up by
     * datastore name, vSphere UID, NAS address or QoS name, and each successful change is followed
     * by DatabaseCtrl.save(true).
     */
    private final NasStore _nasStore;
    private final DsStore _dsStore;
    private final ChapStore _chapStore;
    private final QoSStore _qosStore;
    private final VasaStore _vasaStore;
    private final VSphereUtil _vsUtil;

    /**
     * Progress handle shared by every operation and helper. The iSCSI and NFS branches of
     * createDs, connectDs, disconnectDs and the two destroy helpers overwrite it with a fresh
     * VsTask at their start. Helpers then call setVsTask on whatever it holds, passing a
     * percentage, or -1 together with a failure message.
     */
    private VsTask _task;

    static {
        // Runs once when the class loads, so LOG has its JDK logging handlers attached before any
        // instance writes to it.
        Slf4jJdk14LogConfiguration.addHandlers(LOG);
    }

    public DsActionServiceImpl(NasStore nasStore, DsStore dsStore, ChapStore chapStore, QoSStore qosStore, VasaStore vasaStore, VSphereUtil vsUtil){
        this._nasStore  = nasStore;
        this._dsStore   = dsStore;
        this._chapStore = chapStore;
        this._qosStore  = qosStore;
        this._vasaStore = vasaStore;
        this._vsUtil    = vsUtil;
    }

    /**
     * Reads the NAS shared-folder list and reports whether any name equals shareName ignoring
     * case, so "dsVol" clashes with an existing "DSVOL". An empty list gives false. Errors from
     * the NAS call are not caught here; they reach _createNfsDs, whose catch turns them into a
     * failed creation.
     */
    private Boolean _isShareNameDuplicate(String shareName, Qapi qapi)
            throws Exception {
        GetSharedFolderListResponse response = qapi.getSharedFolderList();
        List<String> sharedFolderNameList = response.getSharedFolderNameList();

        for(String sharedFolderName : sharedFolderNameList) {
            if(shareName.toLowerCase().equals(sharedFolderName.toLowerCase())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Decides whether a datastore belongs to a registered NAS by asking NasStore about its remote
     * entries. The return inside the loop means only the first remote entry is examined. A
     * datastore with no remote entries, or any exception while reading them, yields false.
     * getDsList and getDestroyDsList use this as their filter.
     */
    private Boolean _isManagedByPlugin(VsDatastore ds) {
        try {
            for (VsRemoteNas rNas : ds.getRemoteNasList()) {
                return _nasStore.getNasByRemoteNas(rNas) != null;
            }
        } catch (Exception e) {
            return false;
        }
        return false;
    }

    /**
     * Collects the names of the LUNs on the NAS and passes them to _getUniName. Any failure of the
     * LUN query yields "", which _createIscsiDs checks for and reports as "Can not get unique LUN
     * name".
     */
    private String _getUniLunName(String lunName, Qapi qapi){
        try {
            GetLunListResponse response = qapi.getLunList();

            List<String> lunNames = new ArrayList<String>();
            List<LunInfo> lunInfoList = response.getLunInfoList();
            for(LunInfo lunInfo : lunInfoList) {
                if(lunInfo.getName() != "") {
                    lunNames.add(lunInfo.getName());
                }
            }

            return _getUniName(lunName, lunNames);
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Returns lunName itself when it is unused and shorter than 32 characters. Otherwise it builds
     * "ds", then up to 27 characters of the name after its first two, then a two-digit counter
     * starting at 01, and counts up until the result is unused. Example: with "dsStore" already
     * taken this gives "dsStore01", or "dsStore02" if that exists too. The longest generated name
     * is 2 + 27 + 2 = 31 characters. A null list gives null.
     */
    private String _getUniName(String lunName, List<String> lunNames){

        if(lunNames == null){
            return null;
        }

        // Both conditions must hold to keep the name; a free name of 32 or more characters still
        // goes through renaming so that it fits under the limit.
        if(!lunNames.contains(lunName) && lunName.length() < 32){
            return lunName;
        }

        // Drops the first two characters because both callers build names starting with "ds", and
        // the loop puts that prefix back. The counter has no upper bound, and past 99 the format
        // yields three digits, for example "100".
        String noPrefixLunName = lunName.substring(2);
        int loop_count = 1;
        String newLunName = null;
        String loogDig;
        do{
            loogDig = String.format("%02d", loop_count);
            newLunName = _truncateStr(noPrefixLunName, 27);
            newLunName = String.format("ds%s%s", newLunName, loogDig);
            loop_count++;
        } while(lunNames.contains(newLunName));

        return newLunName;
    }

    /**
     * Cuts value to at most maxLength characters: ("abcdefghij", 4) gives "abcd". A string already
     * within the limit, and the empty string, come back unchanged.
     */
    private String _truncateStr(String value, int maxLength){
        if(value.isEmpty()){
            return value;
        }
        return  value.length() <= maxLength ? value : value.substring(0, maxLength);
    }

    /**
     * Creates a target on the given controller and returns the main IQN reported by the NAS; LUN
     * mapping, ACL changes and cleanup in _createIscsiDs all use that IQN. Any exception gives "",
     * which _createIscsiDs treats as failure and retries once.
     */
    private String _createIscsiTarget(String targetName, String controllerName, Qapi qapi){

        try {
            CreateTargetResponse response = qapi.createTarget(targetName, controllerName);
            return response.getTarget().getMainIqn();
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Creates the NAS QoS policy and reports success as a boolean instead of throwing, so a QoS
     * failure never aborts datastore creation. Callers create the matching QoS group only when
     * this returns true.
     */
    private boolean _createQosPolicy(String policyName,
                                             int dsPriority,
                                             String ioType,
                                             int ioMax,
                                             int ioMin,
                                             int ioBurst,
                                             int ioBurstTime,
                                             Qapi qapi){

        try {
            qapi.createQosPolicy(policyName, dsPriority, ioType, ioMax, ioMin, ioBurst, ioBurstTime);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Creates a LUN of the requested kind mapped to targetIqn and returns the index the NAS gives
     * back; _createIscsiDs keeps that index to delete the LUN if later steps fail. Exceptions and
     * unknown lunType values both give -1, and callers treat any negative value as failure.
     */
    private int _createIscsiLun(String lunName, DsCreationInfo ds, String targetIqn, Qapi qapi)
            throws Exception {

        try {
            if(ds.lunType == DsActionServiceImpl.LUN_TYPE_BLOCK_BASED) {
                return qapi.createBlockBasedLunOnTarget(lunName, ds, targetIqn);
            }
            else if(ds.lunType == DsActionServiceImpl.LUN_TYPE_FILE_BASED) {
                return qapi.createFileBasedLunOnTarget(lunName, ds, targetIqn);
            }
        } catch (Exception e) {
            return -1;
        }
        return -1;
    }

    /**
     * Creates an NFS datastore in stages, each reported on _task. It validates the datastore and
     * share names, creates the shared folder (on a new volume from a pool or on an existing
     * volume), optionally attaches a QoS policy and group, then grants the hosts NFS access and
     * mounts the share through VSphereUtil.connectNfsDs. A failed mount returns false without
     * throwing. Every other failure is caught below, reported with the last errorMsg, and rethrown
     * wrapped as "Create NFS Datastore failed".
     */
    private Boolean _createNfsDs(NasModel nas, DsCreationInfo ds)
            throws Exception {
        // Default message for the catch block; each known failure overwrites it before throwing,
        // so the task shows the specific cause while the rethrown exception keeps the technical
        // text.
        String errorMsg = "some operations failed";
        try {

            _vsUtil.setVsTask(_task, 5, "Validating the datastore name");
            if(_vsUtil.isDsNameDuplicate(ds.dsName, ds)){
                _vsUtil.setVsTask(_task, -1, "the datastore name is duplicated");
                errorMsg = "the datastore name is duplicated in target object";
                throw new Exception("CreateNfsDs failed");
            }

            Qapi qapi = nas.getQapi();
            // The share, the volume-name check, the QoS policy and the QoS group all use this one
            // name, and createDs later stores the same "ds" + dsName as the QoS name in QoSModel,
            // which destroy uses to delete the policy.
            String shareNameOnNas = "ds" + ds.dsName;

            Boolean createQosPolicyResult;
            // Checked before anything is created on the NAS, so a name clash leaves no partial
            // objects behind.
            if(_isShareNameDuplicate(shareNameOnNas, qapi)) {
                _vsUtil.setVsTask(_task, -1, "the share name is duplicated.");
                errorMsg = "the share name is duplicated";
                throw new Exception("CreateNfsDs_createNfsShare failed: " +
                        "the share name is duplicated");
            }
            // Pool-based creation makes a new shared folder using the request's capacity,
            // allocation, dedup, SSD cache and compression settings, and the volume-name check
            // runs only when fileBasedSupport is 1. Otherwise the share is placed on the existing
            // volume ds.volNo and none of those settings apply.
            if(ds.bCreateFromPool) {
                if(ds.fileBasedSupport == 1){
                    _vsUtil.setVsTask(_task, 10, "Validating the volumn name");
                    if(_isVolumeDuplicate(shareNameOnNas, qapi)){
                        errorMsg = "the volumn name is duplicated";
                        throw new Exception("CreateNfsDs_createNfsShare failed: " +
                                "the volumn name is duplicated");
                    }
                }
                _vsUtil.setVsTask(_task, 20, "Create new Shared folder");
                qapi.createSharedFolder(shareNameOnNas,
                        ds.poolId, ds.volCapacity,
                        ds.volAllocatedType, ds.dedup,
                        ds.ssdCache, ds.compress);
            }
            else {
                _vsUtil.setVsTask(_task, 40, "Create new Shared folder");
                qapi.createSharedFolderOnVolume(shareNameOnNas, ds.volNo);
            }

            // QoS is attempted only when the NAS reports QoS status 1; a policy failure is
            // swallowed by _createQosPolicy and simply skips the group.
            if(nas.getQosStatus() == 1) {
                createQosPolicyResult = _createQosPolicy(
                        shareNameOnNas,
                        ds.priority,
                        ds.ioType,
                        ds.ioMax,
                        ds.ioMin,
                        ds.ioBurst,
                        ds.ioBurstTime,
                        qapi);
                if (createQosPolicyResult) {
                    // The group's pool argument is the pool label up to its first " (", so "Pool 1
                    // (RAID 5)" gives "Pool 1". A label without " (" makes indexOf return -1 and
                    // substring throw, which the outer catch turns into a failed creation.
                    qapi.createQosGroup(
                            shareNameOnNas,
                            shareNameOnNas,
                            ds.poolNameText.substring(0, ds.poolNameText.indexOf(" (")),
                            "sharedFolder",
                            shareNameOnNas);
                }
            }

            _vsUtil.setVsTask(_task, 60, "Set NFS access right");
            // Host IPs are derived from the request by VSphereUtil and added to the share's NFS
            // access list, together with the requested security type, before the mount step below.
            List<String> ipList = _vsUtil.getIpList(ds);
            qapi.addNfsAcl(shareNameOnNas,
                    ipList,
                    ds.getSecurityType());

            _vsUtil.setVsTask(_task, 80, "connect NFS share folder");
            // The path is the NAS's share prefix followed directly by the share name; no separator
            // is inserted here.
            String remotePath = nas.getSharePathPrefix() + shareNameOnNas;
            Boolean result = _vsUtil.connectNfsDs(ds, remotePath);
            if (result) {
                _vsUtil.setVsTask(_task, 100);
                return result;
            }
            else {
                _vsUtil.setVsTask(_task, -1, "fail to connect to NFS DS");
                return result;
            }
        } catch (Exception e) {
            // Any failure ends here, including those thrown by Qapi calls and the deliberate
            // throws above. The task shows errorMsg, and the caller receives a new exception
            // carrying the original text.
            _vsUtil.setVsTask(_task, -1, errorMsg);
            throw new Exception("Create NFS Datastore failed: " + e.toString());
        }
    }

    /**
     * Connects a VVOL datastore backed by the NAS container containerId. It first turns the
     * request's NAS ports into (IP, target IQN) pairs. Then, on one host or on every host in
     * ds.hsMorValues, it adds static targets, waits for the first path, attaches the LUN, applies
     * a multipath policy once and retries createVvolDatastore. On failure it removes the static
     * targets it added. Every exception ends in false rather than propagating.
     */
    private boolean _connectVvolDs(DsCreationInfo ds, int remotePort, String baseTargetIqn, boolean isAluaEnable, String containerId){
        try{
            String serverGuid = _vsUtil.getVimObjRefService().getServerGuid(ds.uiResourceRef);
            VsUtil vsUtil = _vsUtil.getVsUtil(serverGuid);

            String remoteServer;
            String targetIqn;
            List<String[]> iqnList = new ArrayList<>();

            // With ALUA, each NAS port becomes its own path whose target IQN is the base IQN plus
            // the port's slot, and the port's IPv4 and IPv6 addresses are both added when present.
            // Any port that matchEnabledDataPorts cannot parse aborts with false.
            if(isAluaEnable){
                for (String nasPortStr : ds.nasPorts) {
                    List<String> matchResultList = _vsUtil.matchEnabledDataPorts(nasPortStr);
                    if (matchResultList.isEmpty()) {
                        return false;
                    }
                    String slot = matchResultList.get(0);
                    String ipv4 = matchResultList.get(2);
                    String ipv6 = matchResultList.get(3);
                    // Example: base IQN "B" and slot "1" give "B.1"; both addresses of that port
                    // share it.
                    targetIqn = String.format("%s.%s", baseTargetIqn, slot);

                    if(ipv4 != ""){
                        String[] iqn = {ipv4, targetIqn};
                        iqnList.add(iqn);
                    }

                    if(ipv6 != ""){
                        String[] iqn = {ipv6, targetIqn};
                        iqnList.add(iqn);
                    }
                }

            }
            else{
                // Without ALUA only the first NAS port is used, and every path shares the
                // unsuffixed base IQN. An empty nasPorts list throws here, and the outer catch
                // returns false.
                String nasPort = ds.nasPorts.get(0);
                List<String> matchResultList = _vsUtil.matchEnabledDataPorts(nasPort);
                if (matchResultList.isEmpty()) {
                    return false;
                }
                String ipv4 = matchResultList.get(2);
                String ipv6 = matchResultList.get(3);

                if(ipv4 != ""){
                    String[] iqn = {ipv4, baseTargetIqn};
                    iqnList.add(iqn);
                }

                if(ipv6 != ""){
                    String[] iqn = {ipv6, baseTargetIqn};
                    iqnList.add(iqn);
                }
            }

            // The first pair drives the multipath setup on every host. If no address was
            // collected, get(0) throws and the method returns false through the outer catch.
            String firstTargetIp = iqnList.get(0)[0];
            String firstTargetIqn = iqnList.get(0)[1];

            // Builds a managed object reference from the UI resource, so the branch below can tell
            // a single host from any other resource type.
            ManagedObjectReference mor = new ManagedObjectReference();
            String morType = _vsUtil.getVimObjRefService().getResourceObjectType(ds.uiResourceRef);
            mor.setType(morType);
            mor.setValue(_vsUtil.getVimObjRefService().getValue(ds.uiResourceRef));

            // A single host uses the first HBA entry of the request; every other resource type is
            // handled host by host in parallel further down.
            if (morType.equals("HostSystem")) {
                VsHostSystem hs = vsUtil.createHostSystem(mor);
                // Entries of hbaIscsiNames are maps whose "hba" key holds the initiator IQN; on
                // this path that one initiator is used for every static target.
                Object hbaObj = ds.hbaIscsiNames.get(0);
                @SuppressWarnings("unchecked")
                Map<String, Object> hba = (Map<String, Object>) hbaObj;
                String initiatiorIqn = (String) hba.get("hba");
                // ALUA
                boolean applyPsp = true;
                boolean firstPath = true;
                for(String[] iqn : iqnList){
                    remoteServer = iqn[0];
                    targetIqn = iqn[1];
                    hs.addInternetScsiStaticTargets(remoteServer, remotePort, targetIqn, initiatiorIqn);

                    // rescan HBA
                    if(firstPath && !_vsUtil.rescanHbaUntilPathActive(hs, remoteServer, targetIqn, initiatiorIqn)) {
                        return false;
                    }
                    // each path of ALUA is active only if it has set static target.
                    // round robin can only be applied to active path.
                    firstPath = false;

                    // If the LUN's NAA cannot be resolved or attached for this path, the continue
                    // skips the multipath step, so the policy is applied on the first path that
                    // attaches without error.
                    try {
                        String naa = hs.getNaaByTarget(remoteServer, targetIqn);
                        boolean isScsiLunAttached = hs.isScsiLunAttached(naa);
                        if (!isScsiLunAttached) {
                            hs.attachScsiLun(naa);
                            hs.rescanVmfs();
                        }
                    }
                    catch (Exception e) {
                        continue;
                    }

                    // The policy is applied once per host and always built from the first (IP,
                    // IQN) pair, whichever path triggered it.
                    if(applyPsp) {
                        List<VsRemoteIscsi> remoteIscsiList = createRemoteIscsiList(firstTargetIp, firstTargetIqn);
                        PathProcessHandler pathHandler = new PathProcessHandler(hs, isAluaEnable, remoteIscsiList);
                        if(pathHandler.isSuccess()) {
                            _vsUtil.applyOptimalMultipathPolicy(pathHandler);
                        }
                        else {
                            LOG.info("Can not apply optimized multipathing policies to {} on host {}.", ds.dsName, hs.getName());
                        }
                        applyPsp = false;
                    }
                }

                // rescan HBA
                hs.rescanHba(hs.getIscsiHba(initiatiorIqn).getDevice());

                ManagedObjectReference dsMor = null;
                int retryCount = 0;
                // retry create ds
                while (retryCount < MAX_RETRY_TIMES && dsMor == null) {
                    // Each attempt waits 3 s and rescans VMFS before trying to create the
                    // datastore from the container; the loop stops on the first non-null reference
                    // or after MAX_RETRY_TIMES attempts.
                    Thread.sleep(3000);
                    hs.rescanVmfs();
                    // The container id is split after its 16th character: an id
                    // "AAAAAAAAAAAAAAAABBBB" becomes "vvol:AAAAAAAAAAAAAAAA-BBBB". An id shorter
                    // than 16 characters throws, and the method returns false.
                    String storageContainerId = String.format("vvol:%s-%s",
                            containerId.substring(0, 16),
                            containerId.substring(16));
                    dsMor = hs.createVvolDatastore(ds.dsName, storageContainerId);
                    ++retryCount;
                }

                // Static targets are removed only on this failure path; after a success they stay,
                // so the host keeps its paths to the container.
                if(dsMor == null) {
                    // delete static target only when connecting ds fails
                    for(String[] iqn : iqnList){
                        remoteServer = iqn[0];
                        targetIqn = iqn[1];
                        hs.removeInternetScsiStaticTargets(remoteServer, remotePort, targetIqn, initiatiorIqn);
                    }
                    return false;
                }
                return true;
            }else{
                // threading  for hs()
                final Object mutex = new Object();
                // StringBuffer is synchronized, so worker threads can append to it; a host appends
                // to it when its createVvolDatastore call succeeds.
                final StringBuffer isDsCreated = new StringBuffer("");
                // Runs the worker below once for each host MOR value in ds.hsMorValues through
                // ThreadUtil. How the per-host booleans are combined into rtn is decided there,
                // and rtn alone chooses whether the cleanup loop after it runs.
                boolean rtn = new ThreadUtil<String, Object>().WaitForProcesses(
                        ds.hsMorValues,
                        new ThreadUtil.ProcessStartWithOneParams<String>() {
                            // Per-host worker: resolves the host, finds the request's HBA entry
                            // whose "hs" name equals this host's name, and fails for this host
                            // when none matches. It repeats the single-host sequence with its own
                            // flags, so every host gets its own static targets, multipath policy
                            // and retries.
                            public boolean run(String hsMorValue) {
                                ManagedObjectReference hmor = new ManagedObjectReference();
                                hmor.setType("HostSystem");
                                hmor.setValue(hsMorValue);
                                VsHostSystem hs = vsUtil.createHostSystem(hmor);
                                String hsName = hs.getName();
                                Map<String, Object> iScsiHba = null;
                                for (Object hbaObj : ds.hbaIscsiNames) {
                                    @SuppressWarnings("unchecked")
                                    Map<String, Object> hba = (Map<String, Object>) hbaObj;
                                    String hbaHsName = (String) hba.get("hs");
                                    if (hbaHsName.equals(hsName)) {
                                        iScsiHba = hba;
                                        break;
                                    }
                                }
                                if (iScsiHba == null) {
                                    return false;
                                }

                                try {
                                    String initiatiorIqn = (String) iScsiHba.get("hba");
                                    // ALUA
                                    boolean applyPsp = true;
                                    boolean firstPath = true;
                                    for (String[] iqn : iqnList) {
                                        String remoteServer = iqn[0];
                                        String targetIqn = iqn[1];
                                        hs.addInternetScsiStaticTargets(remoteServer, remotePort, targetIqn, initiatiorIqn);

                                        // rescan HBA
                                        if(firstPath && !_vsUtil.rescanHbaUntilPathActive(hs, remoteServer, targetIqn, initiatiorIqn)){
                                            return false;
                                        }
                                        // each path of ALUA is active only if it has set static target.
                                        // round robin can only be applied to active path.
                                        firstPath = false;

                                        try {
                                            String naa = hs.getNaaByTarget(remoteServer, targetIqn);
                                            boolean isScsiLunAttached = hs.isScsiLunAttached(naa);
                                            if (!isScsiLunAttached) {
                                                hs.attachScsiLun(naa);
                                                hs.rescanVmfs();
                                            }
                                        } catch (Exception e) {
                                            continue;
                                        }

                                        if (applyPsp) {
                                            List<VsRemoteIscsi> remoteIscsiList = createRemoteIscsiList(firstTargetIp, firstTargetIqn);
                                            PathProcessHandler pathHandler = new PathProcessHandler(hs, isAluaEnable, remoteIscsiList);
                                            if (pathHandler.isSuccess()) {
                                                _vsUtil.applyOptimalMultipathPolicy(pathHandler);
                                            } else {
                                                LOG.info("Can not apply optimized multipathing policies to {} on host {}.", ds.dsName, hs.getName());
                                            }
                                            applyPsp = false;
                                        }
                                    }

                                    // rescan HBA
                                    hs.rescanHba(hs.getIscsiHba(initiatiorIqn).getDevice());

                                    ManagedObjectReference dsMor = null;
                                    int retryCount = 0;
                                    // retry create ds
                                    while (retryCount < MAX_RETRY_TIMES) {
                                        Thread.sleep(3000);
                                        hs.rescanVmfs();
                                        // The mutex serialises datastore creation across hosts, so
                                        // only one host at a time calls createVvolDatastore. Each
                                        // host keeps retrying until its own call returns a
                                        // reference or its attempts run out.
                                        synchronized(mutex){
                                            String storageContainerId = String.format("vvol:%s-%s",
                                                    containerId.substring(0, 16), containerId.substring(16));
                                            dsMor = hs.createVvolDatastore(ds.dsName, storageContainerId);
                                            if(dsMor != null){
                                                isDsCreated.append(true);
                                                return true;
                                            }
                                            ++retryCount;
                                        }
                                    }

                                    // delete static target only when connecting ds fails
                                    for (String[] iqn : iqnList) {
                                        String remoteServer = iqn[0];
                                        String targetIqn = iqn[1];
                                        hs.removeInternetScsiStaticTargets(remoteServer, remotePort, targetIqn, initiatiorIqn);
                                    }
                                    // Reached only when every attempt failed for this host, after
                                    // its static targets were removed just above.
                                    return false;
                                }catch(Exception e){
                                    // An exception for this host is printed and the worker returns
                                    // false for it; other hosts continue independently.
                                    e.printStackTrace();
                                }
                                return false;
                            }
                        }
                );
                // if ds did not mount to any hs, set static target is failed.
                // so we remove the static target which have been set.
                if(!rtn) {

                    // Mirrors the worker's HBA lookup for every host and removes all (IP, IQN)
                    // static targets. Each host is wrapped in its own try, so one failing host
                    // does not stop cleanup of the rest.
                    for (String hsMorVal : ds.hsMorValues) {
                        try {
                            ManagedObjectReference hmor = new ManagedObjectReference();
                            hmor.setType("HostSystem");
                            hmor.setValue(hsMorVal);
                            VsHostSystem hs = vsUtil.createHostSystem(hmor);
                            String hsName = hs.getName();
                            Map<String, Object> iScsiHba = null;
                            for (Object hbaObj : ds.hbaIscsiNames) {
                                @SuppressWarnings("unchecked")
                                Map<String, Object> hba = (Map<String, Object>) hbaObj;
                                String hbaHsName = (String) hba.get("hs");
                                if (hbaHsName.equals(hsName)) {
                                    iScsiHba = hba;
                                    break;
                                }
                            }
                            if (iScsiHba != null) {
                                String initiatiorIqn = (String) iScsiHba.get("hba");
                                // ALUA
                                for (String[] iqn : iqnList) {
                                    remoteServer = iqn[0];
                                    targetIqn = iqn[1];
                                    hs.removeInternetScsiStaticTargets(remoteServer, remotePort, targetIqn, initiatiorIqn);
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
                return rtn;
            }
        }
        catch(Exception e){
            return  false;
        }
    }

    /**
     * Unlike the case-insensitive share check, this compares volume names exactly, so "dsVol" and
     * "DSVOL" count as different volumes here. Errors from the NAS query propagate to the caller.
     */
    private boolean _isVolumeDuplicate(String volumeName, Qapi qapi)
        throws Exception {
        GetVolumeListResponse response = qapi.getVolumeList();
        List<VolumeInfo> volumeInfoList = response.getVolumeInfoList();

        for(VolumeInfo volumeInfo : volumeInfoList) {
            if(volumeName.equals(volumeInfo.getName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Creates an iSCSI datastore. It checks the name, picks a unique LUN name, creates a target
     * and a LUN mapped to it, optionally sets up QoS, and optionally sets the initiator ACL with
     * CHAP. It then builds the static targets and VMFS datastore on the hosts through
     * _connectIscsiDs. targetIqn and lunIndex live outside the try so that both the failed-connect
     * branch and the catch can delete the target and LUN created so far.
     */
    private Boolean _createIscsiDs(NasModel nas, DsCreationInfo ds)
            throws Exception {
        Boolean createQosPolicyResult;
        String errorMsg = "some operations failed";
        String targetIqn = "";
        int lunIndex = -1;
        int iSCSIPort = -1;
        Qapi qapi = nas.getQapi();
        try {
            _vsUtil.setVsTask(_task, 5, "Validating the datastore name");
            if(_vsUtil.isDsNameDuplicate(ds.dsName, ds)){
                _vsUtil.setVsTask(_task, -1, "the datastore name is duplicated");
                errorMsg = "the datastore name is duplicated in target object";
                throw new Exception("CreateIscsiDs fails");
            }

            _vsUtil.setVsTask(_task, 10, "Validating the LUN name");
            // Starts from "ds" + dsName, renamed by _getUniName when that LUN already exists or
            // the name is too long; the same name, lowercased, becomes the target name.
            String lunName = _getUniLunName("ds" + ds.dsName, qapi);
            if(lunName == "") {
                _vsUtil.setVsTask(_task, -1, "Can not get unique LUN name");
                errorMsg = "Can not get unique LUN name";
                throw new Exception("CreateIscsiDs_getUniqueLunName failed");
            }

            _vsUtil.setVsTask(_task, 20, "Create new target");
            // The target is created on the controller named by the pool owner in the request.
            targetIqn = _createIscsiTarget(lunName.toLowerCase(), ds.poolOwner, qapi);
            if(targetIqn == "") {
                // On failure the name is recomputed from the current LUN list and creation is
                // tried once more before giving up.
                lunName = _getUniLunName(lunName, qapi);
                targetIqn = _createIscsiTarget(lunName.toLowerCase(), ds.poolOwner, qapi);
                if(targetIqn == "") {
                    _vsUtil.setVsTask(_task, -1, "Fail to create iSCSI Target");
                    errorMsg = "Fail to create iSCSI Target";
                    throw new Exception("CreateIscsiDs_createTarget fails");
                }
            }

            _vsUtil.setVsTask(_task, 30, "Get target IQN");
            String targetIqnPrefix = nas.getTargetIqnPrefix();
            String targetIqnPostfix = nas.getTargetIqnPostfix();
            // Example: prefix "P", LUN "dsStore" and postfix "S" give "PdsstoreS". The hosts'
            // static targets are built from this base IQN rather than the main IQN returned by the
            // NAS. It is also stored on the shared NasModel, so createDs can later copy it into
            // the datastore record with a controller suffix.
            String baseTargetIqn = targetIqnPrefix + lunName.toLowerCase() + targetIqnPostfix;
            nas.setTargetIqn(baseTargetIqn);

            _vsUtil.setVsTask(_task, 40, "Create new LUN and map to target");
            // The LUN is mapped to the main IQN reported when the target was created.
            lunIndex = _createIscsiLun(lunName, ds, targetIqn, qapi);
            if(lunIndex < 0) {
                _vsUtil.setVsTask(_task, -1, "Fail to create Lun");
                errorMsg = "Fail to create Lun";
                throw new Exception("CreateIscsiDs_createLun fails");
            }

            if(nas.getQosStatus() == 1) {
                // For iSCSI the policy and group are named after lunName, and the group is bound
                // to the LUN under type "lun".
                createQosPolicyResult = _createQosPolicy(
                        lunName,
                        ds.priority,
                        ds.ioType,
                        ds.ioMax,
                        ds.ioMin,
                        ds.ioBurst,
                        ds.ioBurstTime,
                        qapi);

                if (createQosPolicyResult) {
                    qapi.createQosGroup(lunName, lunName, ds.poolNameText.substring(0, ds.poolNameText.indexOf(" (")), "lun", lunName);
                }
            }

            // CHAP settings travel as a map with fixed keys. "chap" and "mChap" hold Booleans
            // derived from the request's 1/0 flags, and the same keys are read by _addIscsiACL and
            // by the static-target calls in _connectIscsiDs.
            Map<String, Object> chapInfo = new HashMap<String, Object>();
            chapInfo.put("chap", ds.chap == 1);
            chapInfo.put("chapName", ds.chapName);
            chapInfo.put("chapSecret", ds.chapSecret);
            chapInfo.put("mChap", ds.mutualChap == 1);
            chapInfo.put("mChapName", ds.mutualChapName);
            chapInfo.put("mChapSecret", ds.mutualChapSecret);

            // The ACL is changed only when the NAS has iSCSI security on. In that case every
            // initiator IQN in hbaIscsiNames is allowed on the target with the same CHAP settings,
            // and a missing list is a hard failure.
            if(nas.isIscsiSecurityEnabled()){
                _vsUtil.setVsTask(_task, 60, "Get initiators IQN");
                List<String> initiatorIqnList = new ArrayList<String>();
                if(ds.hbaIscsiNames == null){
                    _vsUtil.setVsTask(_task, -1, "Fail to get InitiatorIqn");
                    errorMsg = "Fail to get InitiatorIqn";
                    throw new Exception("CreateIscsiDs: getInitiatorIqn fails.");
                }
                for(Object hbaObj : ds.hbaIscsiNames){
                    @SuppressWarnings("unchecked")
                    Map<String, Object> hba = (Map<String, Object>) hbaObj;
                    initiatorIqnList.add((String) hba.get("hba"));
                }

                _vsUtil.setVsTask(_task, 80, "Modify iSCSI target initiators");
                for (String initiatorIqn : initiatorIqnList) {
                    _addIscsiACL(targetIqn, initiatorIqn, chapInfo, qapi);
                }
            }

            // Cause the below logical use target, and if the target was created but it hadn't enable
            // then it will be unstable, so we have to wait the target for several seconds.
            Thread.sleep(3000);

            // The ALUA setting decides, in _connectIscsiDs, whether each NAS port gets its own
            // slot-suffixed IQN or all paths share the base IQN.
            boolean isALUAEnable = qapi.isAluaEnable();

            iSCSIPort = nas.getIscsiPort();
            // The NAS's iSCSI port must be a valid TCP port, 1 to 65535, before any static target
            // is added.
            if (iSCSIPort < 1 || iSCSIPort > 65535) {
                _vsUtil.setVsTask(_task, -1, "Fail to get iSCSI port");
                errorMsg = "Fail to get iSCSI port";
                throw new Exception("CreateIscsiDs_getIscsiPort fails");
            }

            Boolean result = _connectIscsiDs(ds, iSCSIPort, baseTargetIqn, isALUAEnable, chapInfo);
            if (result) {
                _vsUtil.setVsTask(_task, 100);
                return result;
            }
            else {
                // A failed host-side connection returns false rather than throwing, so the target
                // and LUN are removed here, target first.
                _vsUtil.setVsTask(_task, -1, "Fail to connect to Ds");
                qapi.deleteTarget(targetIqn);
                qapi.deleteLun(lunIndex);
                return result;
            }
        } catch (Exception e) {
            _vsUtil.setVsTask(_task, -1, errorMsg);
            // Cleanup happens only when a target was created. The LUN is deleted only when its
            // index was obtained; a failure before LUN creation leaves lunIndex at -1 and skips
            // that call.
            if(targetIqn != "") {
                qapi.deleteTarget(targetIqn);
                if(lunIndex >= 0)
                    qapi.deleteLun(lunIndex);
            }
            throw new Exception("Create iSCSI Datastore failed: " + e.toString());
        }
    }

    /**
     * Applies new CHAP settings to an existing iSCSI datastore on the hosts where it is unmounted.
     * It detaches the LUN there, removes the iSCSI targets through VSphereUtil, stores the new
     * CHAP record and sets CHAP on the NAS target. Only then does it re-add static targets for
     * every bound HBA on those hosts and re-attach the LUN. False means a step reported failure;
     * exceptions mark the task failed and are rethrown as "Set CHAP failed".
     */
    private boolean _changeChapProperty(Qapi qapi, NasModel nas, Object uiResourceRef, String dsMorValue, String targetIqn, String initiatorIqn, Map<String, Object> chapInfo, VsDatastore ds) throws Exception{
        try {
            // Only hosts on which the datastore is unmounted are reworked; hosts that have it
            // mounted are left untouched.
            List<VsHostSystem> hsList = ds.getUnmountedHostList();
            for (VsHostSystem hs : hsList) {
                hs.detachScsiLun(ds);
            }

            if(!_vsUtil.removeIscsiTarget(uiResourceRef, dsMorValue)) {
                return false;
            }

            boolean chap = (boolean) chapInfo.get("chap");
            String chapName = (String) chapInfo.get("chapName");
            String chapSecret = (String) chapInfo.get("chapSecret");

            boolean mutualChap = (boolean) chapInfo.get("mChap");
            String mutualChapName = (String) chapInfo.get("mChapName");
            String mutualChapSecret = (String) chapInfo.get("mChapSecret");

            // connectDs puts "dsName" into chapInfo, and that name is what the updated CHAP record
            // is stored under.
            String dsName = (String)chapInfo.get("dsName");

            ChapModel chapModel = new ChapModel(dsName,
                    chap ? 1 : 0,
                    chapName,
                    chapSecret,
                    mutualChap ? 1 : 0,
                    mutualChapName,
                    mutualChapSecret);
            _chapStore.upDateChap(chapModel);

            qapi.setChap(targetIqn, chap, chapName, chapSecret, mutualChap, mutualChapName, mutualChapSecret);

            for (VsHostSystem hs : hsList) {
                List<String> hbaList = new ArrayList<>();
                for (HostInternetScsiHba hba : hs.getIscsiHbaList()) {
                    // HBAs whose status is "unbound" are skipped; each remaining HBA gets the
                    // datastore's static targets.
                    if (hba.getStatus().equals("unbound")) {
                        continue;
                    }
                    hbaList.add(hba.getIScsiName());
                }
                for(String hba : hbaList) {
                    // A 2 s pause precedes each static-target addition, and the first HBA that
                    // fails stops the whole change with false.
                    Thread.sleep(2000);
                    if(!_addStaticTarget(qapi, hs, ds, hba, chapInfo)) {
                        return false;
                    }
                }

                // Attachment is checked per host after its targets are back, and VMFS is rescanned
                // only when the LUN actually had to be attached; an attach error gives false.
                boolean isScsiLunAttached = hs.isScsiLunAttached(ds);
                try {
                    if (!isScsiLunAttached) {
                        hs.attachScsiLun(ds);
                        hs.rescanVmfs();
                    }
                } catch (Exception e) {
                    return false;
                }
            }

            return true;
        } catch (Exception e){
            _vsUtil.setVsTask(_task, -1, e.getMessage());
            throw new Exception("Set CHAP failed: " + e.toString());
        }
    }

    /**
     * Allows one initiator on the target, waits 2 s, then writes the CHAP settings from chapInfo
     * to the target. _createIscsiDs calls it once per initiator, so with three initiators CHAP is
     * written three times with identical values. Any failure is rethrown as "Add iSCSI ACL
     * failed".
     */
    private void _addIscsiACL(String targetIqn,
                              String initiatorIqn,
                              Map<String, Object> chapInfo,
                              Qapi qapi) throws Exception {

        try {
            qapi.addInitiator(targetIqn, initiatorIqn);
            Thread.sleep(2000);
            qapi.setChap(
                    targetIqn,
                    (boolean)chapInfo.get("chap"),
                    (String)chapInfo.get("chapName"),
                    (String)chapInfo.get("chapSecret"),
                    (boolean)chapInfo.get("mChap"),
                    (String)chapInfo.get("mChapName"),
                    (String)chapInfo.get("mChapSecret"));
        } catch (Exception e){
            throw new Exception("Add iSCSI ACL failed: " + e.toString());
        }
    }

    /**
     * Creates a datastore of the requested type, then completes the local records. It saves the
     * database, finds the new DsModel by name, adds a QoS record for it, and fills
     * protocol-specific fields of its DsRecord before saving again. An offline NAS, or a DsModel
     * that cannot be found after creation, gives false. Exceptions are rethrown as "Create
     * Datastore failed" after the outcome is noted on the QapUtil instance.
     */
    @Override
    synchronized public Boolean createDs(DsCreationInfo ds) throws Exception {

        // Timing and outcome for this call are collected here and reported in the finally block,
        // whether creation succeeds or fails.
        QapUtil qapInstance = new QapUtil();
        qapInstance.setStartTime(qapInstance.getCurrentTime());

        Boolean actionResult = false;

        try {

            // The NAS is found by the request's server address; a null result throws on the next
            // line and ends in the catch.
            NasModel nas = _nasStore.getNasByIp(ds.server);
            if(!nas.isOnline()) {
                _vsUtil.setVsTask(_task, -1);
                return false;
            }

            switch (ds.dsType) {
                case DS_TYPE_ISCSI: {
                    _task = _vsUtil.createVsTask(ds.uiResourceRef, VsTask.TaskId.CreateDatastore);
                    actionResult = _createIscsiDs(nas, ds);

                    // The CHAP record is built from the request's raw 1/0 flags and stored only
                    // when creation succeeded.
                    ChapModel chapModel = new ChapModel(ds.dsName,
                            ds.chap,
                            ds.chapName,
                            ds.chapSecret,
                            ds.mutualChap,
                            ds.mutualChapName,
                            ds.mutualChapSecret);

                    if (actionResult)
                        _chapStore.addChap(chapModel);
                    break;
                }
                case DS_TYPE_FC:{
                    // Fibre Channel creation is handed entirely to FcDatastore, which is told
                    // whether FC security is on for this NAS; no VsTask is created on this path.
                    FcDatastore datastore = new FcDatastore(_vsUtil, nas);
                    actionResult = datastore.create(ds, nas.isFcSecurityEnabled());
                    break;
                }
                case DS_TYPE_NFS:
                case DS_TYPE_NFS41: {
                    _task = _vsUtil.createVsTask(ds.uiResourceRef, VsTask.TaskId.CreateDatastore);
                    actionResult = _createNfsDs(nas, ds);
                    break;
                }
                // Unsupported type codes, including DS_TYPE_VVOL, leave actionResult false;
                // execution still continues into the record updates below.
                default: {
                    actionResult = false;
                    _vsUtil.setVsTask(_task, -1);
                    break;
                }
            }


            DatabaseCtrl dbCtrl = DatabaseCtrl.getInstance();
            dbCtrl.save(true);
            // Looking the model up by name is how the new datastore's vSphere UID is found; if it
            // is absent the method returns false even when the NAS and host steps succeeded.
            DsModel dsModel = _dsStore.getDsByName(ds.dsName);
            if (dsModel == null) {
                return false;
            }
            String vsDsUid = dsModel.getVsDsUid();

            // The QoS name is "ds" + dsName, the same name the NFS path gives its share, policy
            // and group, so later lookups by QoS name find them.
            QoSModel qosModel = new QoSModel(
                    vsDsUid,
                    nas.server,
                    ds.SIOCEnable,
                    ds.limits,
                    ds.shares,
                    "ds" + ds.dsName,
                    ds.priority,
                    ds.ioType,
                    ds.ioMax,
                    ds.ioMin,
                    ds.ioBurst,
                    ds.ioBurstTime);

            _qosStore.addQoS(qosModel);

            // The record's concrete class decides which protocol fields still need filling.
            DsRecord dsRecord = _dsStore.getDsRecordByVsDsUid(vsDsUid);
            if(dsRecord instanceof IscsiDsRecord){
                IscsiDsRecord record = (IscsiDsRecord)dsRecord;

                // The record's NAS server becomes the IPv4 address of the first selected NAS port;
                // an unparseable port returns false before the second save.
                List<String> matchResultList = _vsUtil.matchEnabledDataPorts(ds.nasPorts.get(0));
                if (matchResultList.isEmpty()) {
                    return false;
                }
                String ipv4 = matchResultList.get(2);
                record.setNasServer(ipv4);

                // The record's target IQN is the base IQN that _createIscsiDs stored on the
                // NasModel. ".0" is added for pool owner "SCA", ".1" for "SCB", and nothing for
                // any other owner, so base "B" with owner "SCB" gives "B.1".
                if(ds.poolOwner.equals("SCA")){
                    record.setTargetIqn(nas.getTargetIqn() + ".0");
                }else if(ds.poolOwner.equals("SCB")){
                    record.setTargetIqn(nas.getTargetIqn() + ".1");
                }else{
                    record.setTargetIqn(nas.getTargetIqn());
                }
                record.setAmend(true);
            }else if(dsRecord instanceof FcDsRecord){
                FcDsRecord record = (FcDsRecord)dsRecord;

                // The first target WWPN, with its colons removed, is parsed as a hexadecimal long:
                // "20:00:00:11:22:33:44:55" becomes 0x2000001122334455. A WWPN whose first byte is
                // 0x80 or higher exceeds Long.MAX_VALUE, so parseLong throws NumberFormatException
                // and the call is reported as failed.
                String targetWwpn = (String)((Map)ds.fcTargetWwpns.get(0)).get("WWPN");
                long wwpn = Long.parseLong(targetWwpn.replaceAll(":", ""), 16);
                record.setTargetWwpn(wwpn);
            }else if(dsRecord instanceof NfsDsRecord){
                NfsDsRecord record = (NfsDsRecord)dsRecord;

                // Only NFS 4.1 requests record the host's chosen paths in the mounted-host list;
                // NFS 3 records are left as created.
                if(ds.dsType == DS_TYPE_NFS41){
                    updateMountedHostListToNfsDsRecord(ds, record);
                }
            }

            // The second save covers the QoS record and the record fields set above.
            dbCtrl.save(true);
            return actionResult;
        } catch (Exception e) {
            // Marks the QapUtil record as failed with the original message before rethrowing.
            qapInstance.resultCode = "-1";
            qapInstance.resultMessage = e.getMessage();
            throw new Exception("Create Datastore failed: " + e.toString());
        } finally {
            try {
                // Reporting runs in finally so it covers success, early returns and exceptions.
                // Errors raised while reporting are printed and never replace the method's result
                // or exception.
                qapInstance.setEndTime(qapInstance.getCurrentTime());
                if (qapInstance.getQapSendRecord()) {
                    qapInstance.setRecordTime(qapInstance.getCurrentTime());
                    qapInstance.addOperationRecord("Create Datastore");
                    qapInstance.addNasRecord(_nasStore, ds.server);
                    qapInstance.addDatastoreRecord(_dsStore, ds.dsName);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Connects the datastores listed in dsConnectInfo to hosts. Its lists (dsMorValues, dsList,
     * dsType and the CHAP lists) are parallel and read at the same index i. A null MOR value with
     * type NFS or NFS41 means the datastore is taken from DsStore and mounted from its stored
     * share; any other entry is reconnected as FC, iSCSI or NFS. Per-datastore failures set result
     * false and move on, while an offline NAS, a missing share name or an unparseable data port
     * returns at once.
     */
    @Override
    synchronized public Boolean connectDs(DsConnectionInfo dsConnectInfo) throws Exception {
        QapUtil qapInstance = new QapUtil();

        // Use to record which nasServer and DataStore to modify database
        List<String> recordNasIpList = new ArrayList<>();
        // These two lists record the NAS addresses and datastore names touched, so the finally
        // block can report each of them.
        List<String> recordDsNameList = new ArrayList<>();
        qapInstance.setStartTime(qapInstance.getCurrentTime());
        try {
            _task = _vsUtil.createVsTask(dsConnectInfo.uiResourceRef, VsTask.TaskId.ConnectDatastore);

            Boolean result = true;

            for (int i = 0; i < dsConnectInfo.dsMorValues.size(); i++) {
                // Progress before entry i uses integer division: with 3 entries it reports 0, 33
                // and 66, and 100 only once the loop has finished with every entry successful.
                _vsUtil.setVsTask(_task, 100 / dsConnectInfo.dsMorValues.size() * i);
                // NFS mount point for ESXi
                if(dsConnectInfo.dsMorValues.get(i) == null &&
                        (dsConnectInfo.dsType.get(i).equals("NFS")
                                || dsConnectInfo.dsType.get(i).equals("NFS41"))) {
                    // The stored datastore is found by name and type; when it is missing, the
                    // break below leaves the loop with the result gathered so far.
                    DsModel dsModel = _dsStore.getDsByName(dsConnectInfo.dsList.get(i), dsConnectInfo.dsType.get(i));
                    if(dsModel != null) {
                        NasModel nas = _nasStore.getNasByIp(dsModel.getServer());
                        boolean bOnline = nas.isOnline();
                        if (!bOnline) {
                            _vsUtil.setVsTask(_task, -1);
                            return false;
                        }
                        recordNasIpList.add(dsModel.getServer());
                        recordDsNameList.add(dsConnectInfo.dsList.get(i));
                        Qapi qapi = nas.getQapi();
                        // Without a stored share name there is nothing to mount, so the whole call
                        // fails immediately.
                        String shareNameOnNas = _dsStore.getShareNameOnNas(dsModel.getVsDsUid());
                        if (shareNameOnNas == null) {
                            result = false;
                            _vsUtil.setVsTask(_task, -1);
                            return result;
                        }

                        String dsType = dsModel.getDsType();
                        String sharePath = nas.getSharePathPrefix() + shareNameOnNas;
                        List<String[]> remotePathList = new ArrayList<>();
                        List<String> usePathList = new ArrayList<>();

                        // NFS 3 uses every enabled NAS data port whose description contains the
                        // datastore's server address; NFS 4.1 uses the paths the caller selected.
                        if (dsType.equals("NFS")) {
                            for (String port : nas.getEnabledDataPorts()) {
                                if (port.contains(dsModel.getServer())) {
                                    usePathList.add(port);
                                }
                            }
                        }else if(dsType.equals("NFS41")){
                            usePathList = dsConnectInfo.getUsePathList();
                        }

                        // Each path becomes an {IPv4, IPv6} pair, which is the form connectNfsDs
                        // takes for its remote addresses.
                        for(String nasEnabledDataPort : usePathList){
                            List<String> matchResultList = _vsUtil.matchEnabledDataPorts(nasEnabledDataPort);
                            if (matchResultList.isEmpty()) {
                                return false;
                            }
                            String ipv4 = matchResultList.get(2);
                            String ipv6 = matchResultList.get(3);
                            String[] remotePathIp = {ipv4, ipv6};
                            remotePathList.add(remotePathIp);
                        }

                        // Add host ip to Acl
                        List<String> ipList = _vsUtil.getIpList(dsConnectInfo);
                        // Hosts are added to the share's NFS access list before the mount is
                        // attempted.
                        qapi.addNfsAcl(shareNameOnNas, ipList, dsConnectInfo.getSecurityType());

                        // A failed mount only sets result false; later entries are still
                        // processed.
                        if (!_vsUtil.connectNfsDs(dsConnectInfo.uiResourceRef,
                                dsConnectInfo.hostMorValues,
                                remotePathList,
                                dsConnectInfo.dsList.get(i),
                                sharePath,
                                dsType,
                                dsConnectInfo.getSecurityType())) {
                            result = false;
                        }

                        // The record's path choices for the host are updated only when paths were
                        // changed and every step so far succeeded.
                        if (dsConnectInfo.changeUsePath && result) {
                            String vsDsUid = dsModel.getVsDsUid();
                            NfsDsRecord record = (NfsDsRecord)_dsStore.getDsRecordByVsDsUid(vsDsUid);
                            updateMountedHostListToNfsDsRecord(dsConnectInfo, record);
                        }
                    }
                    else {
                        // Stops processing the remaining entries. result keeps its current value,
                        // so earlier successes still lead to the success branch after the loop.
                        break;
                    }
                }else {
                    // Any other entry names an existing vSphere datastore by MOR value.
                    VsDatastore dsObj = _vsUtil.getDatastoreByDsMorValue(dsConnectInfo.uiResourceRef, dsConnectInfo.dsMorValues.get(i));

                    // A VVOL datastore needs its protocol-endpoint NAA from DsStore, which
                    // getDefalutInitIQN reads later; without a stored model the loop stops.
                    if (dsObj.getType().toString().equals("VVOL")) {
                        DsModel dsModel = _dsStore.getDsByName(dsObj.getName(), "VVOL");

                        if (dsModel != null) {
                            dsObj.setProtocolEndpointNaa(dsModel.getProtocolEndpointNaa());
                        }else{
                            break;
                        }
                    }

                    List<VsRemoteNas> remoteNasList = dsObj.getRemoteNasList();
                    // The NAS is resolved from the datastore's first remote entry. A null remote
                    // host marks a Fibre Channel datastore below, and for it the NAS's own server
                    // address is recorded instead.
                    NasModel nas = _nasStore.getNasByRemoteNas(remoteNasList.get(0));
                    String remoteNas = remoteNasList.get(0).getRemoteHost();
                    if (remoteNas == null) {
                        recordNasIpList.add(nas.getServer());
                    }else {
                        recordNasIpList.add(remoteNas);
                    }
                    recordDsNameList.add(dsConnectInfo.dsList.get(i));

                    // An offline NAS ends the whole call with false, even if earlier entries were
                    // already connected.
                    boolean bOnline = nas.isOnline();
                    if (!bOnline) {
                        _vsUtil.setVsTask(_task, -1);
                        return false;
                    }
                    Qapi qapi = nas.getQapi();
                    // VMFS datastores are either FC, recognised by a null remote host, or iSCSI.
                    if (dsObj.getType().toString().equals("VMFS")) {
                        // Fibre Channel
                        if(remoteNas == null){
                            FcDatastore datastore = new FcDatastore(_vsUtil, nas);
                            if(!datastore.connect(dsConnectInfo, dsObj, i, nas.isFcSecurityEnabled())){
                                result = false;
                                continue;
                            }
                        }
                        // iSCSI
                        else{
                            String initiatiorIqn = "";
                            // iSCSI needs the caller's HBA choices; without them this entry fails
                            // and the loop moves on.
                            if(dsConnectInfo.hbaIscsiNames == null){
                                result = false;
                                continue;
                            }
                            // Takes the "initiator" of the entries whose "dsName" matches this
                            // datastore. The loop does not break, so when several match the last
                            // one wins, and when none matches the IQN stays the empty string.
                            for (Object hbaObj : dsConnectInfo.hbaIscsiNames) {
                                @SuppressWarnings("unchecked")
                                Map<String, Object> hba = (Map<String, Object>) hbaObj;
                                String dsName = (String) hba.get("dsName");
                                if (!dsName.equals(dsConnectInfo.dsList.get(i))) {
                                    continue;
                                }
                                initiatiorIqn = (String) hba.get("initiator");
                            }

                            // The host is resolved from the request's host MOR values, and the
                            // initiator currently bound to the datastore on it is read before
                            // anything changes.
                            VsHostSystem hs = _vsUtil.getHostSystemByHsMorValue(dsConnectInfo.uiResourceRef, dsConnectInfo.hostMorValues);
                            String defalutInitiatorIQN = getDefalutInitIQN(dsObj, hs);

                            VsRemoteIscsi remoteIscsiDs = (VsRemoteIscsi) remoteNasList.get(0);

                            // This entry's chapInfo also carries "dsName" and "changeChap", which
                            // _changeChapProperty, _connectIscsiDs and _addStaticTarget read.
                            Map<String, Object> chapInfo = new HashMap<String, Object>();
                            chapInfo.put("chap", dsConnectInfo.chap.get(i) == 1);
                            chapInfo.put("chapName", dsConnectInfo.chapName.get(i));
                            String targetIqn = remoteIscsiDs.getTargetIQN();
                            chapInfo.put("chapSecret", dsConnectInfo.chapSecret.get(i));
                            chapInfo.put("mChap", dsConnectInfo.mutualChap.get(i) == 1);
                            chapInfo.put("mChapName", dsConnectInfo.mutualChapName.get(i));
                            chapInfo.put("mChapSecret", dsConnectInfo.mutualChapSecret.get(i));
                            chapInfo.put("dsName", dsConnectInfo.dsList.get(i));
                            chapInfo.put("changeChap", dsConnectInfo.changeChap);
                            // When CHAP is being changed, the datastore is first reworked on the
                            // hosts where it is unmounted; exceptions thrown there end the whole
                            // call through the catch below.
                            if(dsConnectInfo.changeChap) {
                                _changeChapProperty(qapi,
                                        nas,
                                        dsConnectInfo.uiResourceRef,
                                        dsConnectInfo.dsMorValues.get(i),
                                        targetIqn,
                                        initiatiorIqn,
                                        chapInfo, dsObj);
                            }
                            // The chosen initiator is allowed on the NAS target before the host
                            // tries to reach it.
                            qapi.addInitiator(targetIqn, initiatiorIqn);
                            if(!_connectIscsiDs(qapi,
                                    dsObj,
                                    hs,
                                    initiatiorIqn,
                                    chapInfo)){
                                result = false;
                            }
                            // If the host was bound through a different initiator, that older
                            // initiator's ACL entry is removed after the new one is connected.
                            // _deleteIscsiAcl does this only when iSCSI security is on.
                            if(!defalutInitiatorIQN.equals("") && !defalutInitiatorIQN.equals(initiatiorIqn)) {
                                _deleteIscsiAcl(qapi, nas, targetIqn, defalutInitiatorIQN);
                            }
                        }
                    }
                    // NFS datastores that already exist in vSphere are remounted from their own
                    // remote path, with the same port selection as the stored-datastore case
                    // above.
                    if (dsObj.getType().toString().equals("NFS") || dsObj.getType().toString().equals("NFS41")) {
                        String shareNameOnNas = _dsStore.getShareNameOnNas(dsObj.getUID());
                        if (shareNameOnNas == null) {
                            result = false;
                            _vsUtil.setVsTask(_task, -1);
                            return result;
                        }

                        // Add host ip to Acl
                        List<String> ipList = _vsUtil.getIpList(dsConnectInfo);
                        qapi.addNfsAcl(shareNameOnNas, ipList, dsConnectInfo.getSecurityType());

                        String dsType = dsObj.getType().toString();
                        String sharePath = ((VsRemoteNfs)remoteNasList.get(0)).getRemotePath();
                        List<String[]> remotePathList = new ArrayList<>();
                        List<String> usePathList = new ArrayList<>();

                        // For NFS 3 the ports are matched against the datastore's remote host
                        // rather than a stored server address.
                        if (dsType.equals("NFS")) {
                            for (String port : nas.getEnabledDataPorts()) {
                                if (port.contains(remoteNas)) {
                                    usePathList.add(port);
                                }
                            }
                        }else if(dsType.equals("NFS41")){
                            usePathList = dsConnectInfo.getUsePathList();
                        }

                        for(String nasEnabledDataPort : usePathList){
                            List<String> matchResultList = _vsUtil.matchEnabledDataPorts(nasEnabledDataPort);
                            if (matchResultList.isEmpty()) {
                                return false;
                            }
                            String ipv4 = matchResultList.get(2);
                            String ipv6 = matchResultList.get(3);
                            String[] remotePathIp = {ipv4, ipv6};
                            remotePathList.add(remotePathIp);
                        }

                        if (!_vsUtil.connectNfsDs(dsConnectInfo.uiResourceRef,
                                dsConnectInfo.hostMorValues,
                                remotePathList,
                                dsObj.getName(),
                                sharePath,
                                dsType,
                                dsConnectInfo.getSecurityType())) {
                            result = false;
                        }

                        if(dsConnectInfo.changeUsePath && result){
                            NfsDsRecord record = (NfsDsRecord)_dsStore.getDsRecordByVsDsUid(dsObj.getUID());
                            updateMountedHostListToNfsDsRecord(dsConnectInfo, record);
                        }
                    }
                }
            }

            // On success a CHAP or path change is saved to the database; otherwise
            // DsStore.reload() is called instead. The task reaches 100 only when result stayed
            // true.
            if (result) {
                if (dsConnectInfo.changeChap || dsConnectInfo.changeUsePath) {
                    DatabaseCtrl dbCtrl = DatabaseCtrl.getInstance();
                    dbCtrl.save(true);
                }
                else {
                    _dsStore.reload();
                }
                _vsUtil.setVsTask(_task, 100);
            }
            else {
                _vsUtil.setVsTask(_task, -1);
            }
            return result;
        } catch (Exception e) {
            // Any exception marks the task failed with its message and is rethrown as "Connect
            // Datastore failed".
            qapInstance.resultCode = "-1";
            qapInstance.resultMessage = e.getMessage();
            _vsUtil.setVsTask(_task, -1, e.getMessage());
            throw new Exception("Connect Datastore failed: " + e.toString());
        } finally {
            try {
                qapInstance.setEndTime(qapInstance.getCurrentTime());
                if(qapInstance.getQapSendRecord()) {
                    qapInstance.setRecordTime(qapInstance.getCurrentTime());
                    qapInstance.addOperationRecord("Connect Datastore");
                    // One NAS record and one datastore record are added per processed entry, so a
                    // NAS shared by several entries is reported once for each of them.
                    for(String recordNasIp : recordNasIpList){
                        qapInstance.addNasRecord(_nasStore, recordNasIp);
                    }
                    for (String recordDsName : recordDsNameList) {
                        qapInstance.addDatastoreRecord(_dsStore, recordDsName);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Replaces the mounted-host entry for the request's host IP. The first entry with a matching
     * "HostIp" is removed, and a new map holding "HostIp" and "UsePathList" (the IPv4 address of
     * each selected path) is appended. Example: paths with IPv4 addresses a and b on host h give
     * {HostIp: h, UsePathList: [a, b]}. It edits the list returned by getMountedHostList in place.
     */
    private void updateMountedHostListToNfsDsRecord(DsBasicInfo dsBasicInfo, NfsDsRecord record){
        List<Map<String, Object>> recordMountedHostList = record.getMountedHostList();
        String hostIp = dsBasicInfo.getHostIp();

        // Only the first match is removed, because of the break, which also ends the index loop
        // right after the removal.
        for(int i = 0; i < recordMountedHostList.size(); ++i){
            Map<String, Object> recordHostInfo = recordMountedHostList.get(i);
            String recordHostIp = recordHostInfo.get("HostIp").toString();
            if(recordHostIp.equals(hostIp)){
                recordMountedHostList.remove(i);
                break;
            }
        }

        Map<String, Object> newHostInfo = new HashMap<>();
        newHostInfo.put("HostIp", hostIp);

        List<String> usePathList = new ArrayList<>();
        for(int i = 0; i < dsBasicInfo.getUsePathList().size(); ++i){
            List<String> matchResultList = _vsUtil.matchEnabledDataPorts(dsBasicInfo.getUsePathList().get(i));
            // An unparseable path returns before the new entry is added; by then the host's old
            // entry has already been removed, so the host is left with no entry.
            if (matchResultList.isEmpty()) {
                return;
            }
            String ipv4 = matchResultList.get(2);
            usePathList.add(ipv4);
        }

        newHostInfo.put("UsePathList", usePathList);
        recordMountedHostList.add(newHostInfo);
    }

    /**
     * Reconnects an existing iSCSI datastore to one host through initiatorIqn. There are three
     * cases. If it is unmounted there and already bound through that initiator, it is simply
     * remounted. If it is unmounted but bound through another initiator, targets are added for the
     * new one, the preferred path is fixed, the old targets are removed and the mount is retried.
     * Otherwise targets are added, the multipath policy applied, the LUN attached and the mount
     * retried. Every exception is logged and gives false.
     */
    private boolean _connectIscsiDs(Qapi qapi, VsDatastore ds, VsHostSystem hs,
                                    String initiatorIqn,
                                    Map<String, Object> chapInfo){
        try{
            List<String> naaList = ds.getScsiDiskNames();
            // connectDs always puts "changeChap" into chapInfo, so on that path this Boolean is
            // set.
            Boolean changeChap = (Boolean)chapInfo.get("changeChap");

            if(ds.isUnmountedOnHost(hs)){

                // The host's current iSCSI binding is read from the datastore's first SCSI disk;
                // no binding found means false.
                List<VsRemoteIscsi> remoteIscsiHsList = hs.getRemoteIscsiByNaa(naaList.get(0));
                if(remoteIscsiHsList.isEmpty()) {
                    return false;
                }
                VsRemoteIscsi remoteIscsiHs = remoteIscsiHsList.get(0);
                String defaultInitiatorIqn = remoteIscsiHs.getInitiatorIQN();

                if(defaultInitiatorIqn.equals(initiatorIqn)){
                    // Called for its effect before each isMountedOnHost check; the returned list
                    // is not used.
                    ds.getHostMountList();
                    if(!ds.isMountedOnHost(hs)) {
                        hs.mountVmfsVolume(ds);

                        // Cause it check the mount status immediately so we give it a delay before of it check.
                        Thread.sleep(3000);

                        // With a CHAP change the mount check is handed to
                        // VSphereUtil._checkDsMountOnHs, which also receives the initiator.
                        // Otherwise the datastore must show as mounted after the 3 s delay.
                        if(changeChap) {
                            return  _vsUtil._checkDsMountOnHs(hs, ds, initiatorIqn);
                        }
                        ds.getHostMountList();

                        if (!ds.isMountedOnHost(hs)) {
                            return false;
                        }
                    }
                    return true;
                }else{
                    boolean result_addStaticTarget = _addStaticTarget(qapi, hs, ds, initiatorIqn, chapInfo);
                    if(!result_addStaticTarget) {
                        _vsUtil.setVsTask(_task, -1, "Fail to add static target, please check the account and password of CHAP is right.");
                        return false;
                    }

                    // With a preferred target, the host's multipath policy for that LUN is set to
                    // fixed on the preferred path before the old targets are removed. If the LUN
                    // id or path name cannot be found, the call fails.
                    VsRemoteIscsi preferedTarget = ds.getPreferedTarget();
                    if(preferedTarget != null){
                        String lunId = hs.GetLunId(preferedTarget.getRemoteHost(), preferedTarget.getTargetIQN());
                        String preferPathName = hs.GetIscsiPathName(preferedTarget.getRemoteHost(), preferedTarget.getTargetIQN());
                        if(lunId == null || preferPathName == null){
                            return false;
                        }
                        hs.setMultipathInfoLogicalUnitPolicyToFix(lunId, preferPathName);
                    }

                    // The old initiator's targets are removed only after the new initiator's
                    // targets were added and the path policy set.
                    boolean result_removeStaticTarget = _removeStaticTarget(hs, ds, defaultInitiatorIqn);
                    if(!result_removeStaticTarget) {
                        return false;
                    }


                    // Mounting is retried by VSphereUtil through the new initiator.
                    return _vsUtil._retryMountDsToHs(hs, ds, initiatorIqn, true, changeChap);
                }

            }else{
                // A datastore that is not unmounted on this host gets its static targets first. A
                // failure is reported on the task as a likely CHAP account or password problem.
                boolean result_addStaticTarget = _addStaticTarget(qapi, hs, ds, initiatorIqn, chapInfo);
                if(!result_addStaticTarget) {
                    _vsUtil.setVsTask(_task, -1, "Fail to add static target, please check the account and password of CHAP is right.");
                    return false;
                }
                boolean isAluaEnable = qapi.isAluaEnable();
                // ALUA
                List<VsRemoteNas> remoteNasList = ds.getRemoteNasList();
                // This PathProcessHandler constructor gets DsStore, the datastore UID and the NAS
                // client, and may amend the stored record; when it does, the database is saved
                // right away.
                PathProcessHandler pathHandler = new PathProcessHandler(hs, isAluaEnable, remoteNasList, _dsStore, ds.getUID(), qapi);
                if(pathHandler.isAmend()) {
                    DatabaseCtrl dbCtrl = DatabaseCtrl.getInstance();
                    dbCtrl.save(true);
                }
                if(!pathHandler.isSuccess()){
                    LOG.info("Can not apply optimized multipathing policies to {} on host {}.", ds.getName(), hs.getName());
                    return false;
                }
                _vsUtil.applyOptimalMultipathPolicy(pathHandler);

                // Attachment state is read before attaching, so the retry below is told whether
                // the LUN was attached during this call.
                boolean isScsiLunAttached = hs.isScsiLunAttached(ds);

                try{
                    if (!isScsiLunAttached) {
                        hs.attachScsiLun(ds);
                        hs.rescanVmfs();
                    }
                }catch(Exception e){
                    return false;
                }

                return _vsUtil._retryMountDsToHs(hs, ds, initiatorIqn, !isScsiLunAttached, changeChap);
            }
        }catch (Exception e){
            LOG.error("{}", e);
            return false;
        }
    }

    /**
     * Enables Storage I/O Control on the new datastore through the vsclient wrapper for the
     * resource's server. Errors are printed and ignored, so SIOC never fails a creation.
     */
    private void _enableDsSIOC(DsCreationInfo ds, ManagedObjectReference dsMor){
        try {
            String serverGuid = _vsUtil.getVimObjRefService().getServerGuid(ds.uiResourceRef);
            VsUtil vsUtil = _vsUtil.getVsUtil(serverGuid);
            VsDatastore vsDs = vsUtil.createDatastore(dsMor);
            vsDs.enableSIOC();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds the host-side part of a new iSCSI datastore. NAS ports become (IP, IQN) pairs as in
     * _connectVvolDs. Static targets are added with the CHAP settings, the first path is waited
     * on, the LUN is attached and the multipath policy applied once, then createIscsiDatastore is
     * retried against the first pair's IQN. For a single host this runs inline; for other
     * resources it runs per host, and only one host creates the datastore while the others just
     * need to see the LUN.
     */
    private boolean _connectIscsiDs(DsCreationInfo ds,
                                    int remotePort,
                                    String baseTargetIqn,
                                    boolean isAluaEnable,
                                    Map<String, Object> chapInfo){
        try {
            // Local limit for this path: 5 attempts with a 3 s wait each, so at least 15 s before
            // a host gives up, against 60 s on the VVOL path.
            int maxRetryTimes               = 5;
            String serverGuid = _vsUtil.getVimObjRefService().getServerGuid(ds.uiResourceRef);
            VsUtil vsUtil = _vsUtil.getVsUtil(serverGuid);

            String remoteServer;
            String targetIqn;
            // The VMFS datastore takes the requested datastore name unchanged.
            String iscsiName = ds.dsName;
            List<String[]> iqnList = new ArrayList<>();

            if (isAluaEnable) {
                for(String nasPortStr : ds.nasPorts){
                    List<String> matchResultList = _vsUtil.matchEnabledDataPorts(nasPortStr);
                    if (matchResultList.isEmpty()) {
                        return false;
                    }
                    String slot = matchResultList.get(0);
                    String ipv4 = matchResultList.get(2);
                    String ipv6 = matchResultList.get(3);
                    targetIqn = String.format("%s.%s", baseTargetIqn, slot);

                    if(ipv4 != ""){
                        String[] iqn = {ipv4, targetIqn};
                        iqnList.add(iqn);
                    }

                    if(ipv6 != ""){
                        String[] iqn = {ipv6, targetIqn};
                        iqnList.add(iqn);
                    }
                }

            } else {
                String nasPort = ds.nasPorts.get(0);
                List<String> matchResultList = _vsUtil.matchEnabledDataPorts(nasPort);
                if (matchResultList.isEmpty()) {
                    return false;
                }
                String ipv4 = matchResultList.get(2);
                String ipv6 = matchResultList.get(3);

                if(ipv4 != ""){
                    String[] iqn = {ipv4, baseTargetIqn};
                    iqnList.add(iqn);
                }

                if(ipv6 != ""){
                    String[] iqn = {ipv6, baseTargetIqn};
                    iqnList.add(iqn);
                }
            }

            // The datastore is created on the first pair's IQN, and the multipath policy is built
            // from that pair; with ALUA this is the first selected port's slot-suffixed IQN.
            String firstTargetIp = iqnList.get(0)[0];
            String firstTargetIqn = iqnList.get(0)[1];

            ManagedObjectReference mor = new ManagedObjectReference();
            String morType = _vsUtil.getVimObjRefService().getResourceObjectType(ds.uiResourceRef);
            mor.setType(morType);
            mor.setValue(_vsUtil.getVimObjRefService().getValue(ds.uiResourceRef));

            if (morType.equals("HostSystem")) {
                VsHostSystem hs = vsUtil.createHostSystem(mor);
                Object hbaObj = ds.hbaIscsiNames.get(0);
                @SuppressWarnings("unchecked")
                Map<String, Object> hba = (Map<String, Object>) hbaObj;
                String initiatiorIqn = (String) hba.get("hba");
                // ALUA
                boolean applyPsp = true;
                boolean firstPath = true;
                for(String[] iqn : iqnList){
                    remoteServer = iqn[0];
                    targetIqn = iqn[1];
                    // Unlike the VVOL path, the static targets here carry the CHAP map, so the
                    // host uses the CHAP settings chosen for the new datastore.
                    hs.addInternetScsiStaticTargets(remoteServer, remotePort, targetIqn, initiatiorIqn, chapInfo);

                    // rescan HBA
                    if(firstPath && !_vsUtil.rescanHbaUntilPathActive(hs, remoteServer, targetIqn, initiatiorIqn)) {
                        return false;
                    }
                    // each path of ALUA is active only if it has set static target.
                    // round robin can only be applied to active path.
                    firstPath = false;

                    try {
                        String naa = hs.getNaaByTarget(remoteServer, targetIqn);
                        boolean isScsiLunAttached = hs.isScsiLunAttached(naa);
                        if (!isScsiLunAttached) {
                            hs.attachScsiLun(naa);
                            hs.rescanVmfs();
                        }
                    }
                    catch (Exception e) {
                        continue;
                    }

                    if(applyPsp) {
                        List<VsRemoteIscsi> remoteIscsiList = createRemoteIscsiList(firstTargetIp, firstTargetIqn);
                        PathProcessHandler pathHandler = new PathProcessHandler(hs, isAluaEnable, remoteIscsiList);
                        if(pathHandler.isSuccess()) {
                            _vsUtil.applyOptimalMultipathPolicy(pathHandler);
                        }
                        else {
                            LOG.info("Can not apply optimized multipathing policies to {} on host {}.", ds.dsName, hs.getName());
                        }
                        applyPsp = false;
                    }
                }

                // rescan HBA
                hs.rescanHba(hs.getIscsiHba(initiatiorIqn).getDevice());

                ManagedObjectReference dsMor = null;
                // retry create ds
                for (int retryCount = 0; retryCount < maxRetryTimes; retryCount++) {
                    // The loop always runs maxRetryTimes times, but once a reference is obtained
                    // the remaining iterations do nothing.
                    if (dsMor == null) {
                        Thread.sleep(3000);
                        hs.rescanVmfs();
                        dsMor = hs.createIscsiDatastore(iscsiName, firstTargetIqn);
                    }
                }

                if(dsMor == null) {
                    // delete static target only when connecting ds fails
                    for(String[] iqn : iqnList){
                        remoteServer = iqn[0];
                        targetIqn = iqn[1];
                        hs.removeInternetScsiStaticTargets(remoteServer, remotePort, targetIqn, initiatiorIqn);
                    }
                    return false;
                }

                // SIOC is enabled only when requested, and only after the datastore exists.
                if (ds.SIOCEnable) {
                    _enableDsSIOC(ds, dsMor);
                }

                return true;
            }else {
                // threading  for hs()
                final Object mutex = new Object();
                // Non-empty once any host has created the datastore; workers read it and append to
                // it only inside the mutex.
                final StringBuffer isDsCreated = new StringBuffer("");
                boolean rtn = new ThreadUtil<String, Object>().WaitForProcesses(
                        ds.hsMorValues,
                        new ThreadUtil.ProcessStartWithOneParams<String>() {
                            public boolean run(String hsMorValue) {
                                ManagedObjectReference hmor = new ManagedObjectReference();
                                hmor.setType("HostSystem");
                                hmor.setValue(hsMorValue);
                                VsHostSystem hs = vsUtil.createHostSystem(hmor);
                                String hsName = hs.getName();
                                Map<String, Object> iScsiHba = null;
                                for (Object hbaObj : ds.hbaIscsiNames) {
                                    @SuppressWarnings("unchecked")
                                    Map<String, Object> hba = (Map<String, Object>) hbaObj;
                                    String hbaHsName = (String) hba.get("hs");
                                    if (hbaHsName.equals(hsName)) {
                                        iScsiHba = hba;
                                        break;
                                    }
                                }
                                if (iScsiHba == null) {
                                    return false;
                                }

                                try {
                                    String initiatiorIqn = (String) iScsiHba.get("hba");
                                    // ALUA
                                    boolean applyPsp = true;
                                    boolean firstPath = true;
                                    for (String[] iqn : iqnList) {
                                        String remoteServer = iqn[0];
                                        String targetIqn = iqn[1];
                                        hs.addInternetScsiStaticTargets(remoteServer, remotePort, targetIqn, initiatiorIqn, chapInfo);

                                        // rescan HBA
                                        if(firstPath && !_vsUtil.rescanHbaUntilPathActive(hs, remoteServer, targetIqn, initiatiorIqn)){
                                            return false;
                                        }
                                        // each path of ALUA is active only if it has set static target.
                                        // round robin can only be applied to active path.
                                        firstPath = false;

                                        try {
                                            String naa = hs.getNaaByTarget(remoteServer, targetIqn);
                                            boolean isScsiLunAttached = hs.isScsiLunAttached(naa);
                                            if (!isScsiLunAttached) {
                                                hs.attachScsiLun(naa);
                                                hs.rescanVmfs();
                                            }
                                        } catch (Exception e) {
                                            continue;
                                        }

                                        if (applyPsp) {
                                            List<VsRemoteIscsi> remoteIscsiList = createRemoteIscsiList(firstTargetIp, firstTargetIqn);
                                            PathProcessHandler pathHandler = new PathProcessHandler(hs, isAluaEnable, remoteIscsiList);
                                            if (pathHandler.isSuccess()) {
                                                _vsUtil.applyOptimalMultipathPolicy(pathHandler);
                                            } else {
                                                LOG.info("Can not apply optimized multipathing policies to {} on host {}.", ds.dsName, hs.getName());
                                            }
                                            applyPsp = false;
                                        }
                                    }

                                    // rescan HBA
                                    hs.rescanHba(hs.getIscsiHba(initiatiorIqn).getDevice());

                                    ManagedObjectReference dsMor = null;
                                    int retryCount = 0;
                                    // retry create ds
                                    while (retryCount < maxRetryTimes) {
                                        Thread.sleep(3000);
                                        hs.rescanVmfs();
                                        synchronized(mutex){
                                            // The first host to get in creates the datastore and
                                            // enables SIOC. Later hosts do not create it again:
                                            // they succeed as soon as they see a device for the
                                            // first target IQN, retrying up to maxRetryTimes
                                            // otherwise.
                                            if(isDsCreated.length() == 0){
                                                dsMor = hs.createIscsiDatastore(iscsiName, firstTargetIqn);
                                                if(dsMor != null){
                                                    isDsCreated.append(true);
                                                    if (ds.SIOCEnable) {
                                                        _enableDsSIOC(ds, dsMor);
                                                    }
                                                    return true;
                                                }
                                            }else{
                                                String lunNaa = hs.getDeviceNaaByTargetIqn(firstTargetIqn);
                                                if(lunNaa != null){
                                                    return true;
                                                }
                                            }
                                            ++retryCount;
                                        }
                                    }

                                    // delete static target only when connecting ds fails
                                    for (String[] iqn : iqnList) {
                                        String remoteServer = iqn[0];
                                        String targetIqn = iqn[1];
                                        hs.removeInternetScsiStaticTargets(remoteServer, remotePort, targetIqn, initiatiorIqn);
                                    }
                                    return false;

                                } catch (Exception e) {
                                }
                                return false;
                            }
                        }
                );


                // if ds did not mount to any hs, set static target is failed.
                // so we remove the static target which have been set.
                if (!rtn) {

                    // Runs only when the combined result is false, and removes every (IP, IQN)
                    // target from each host that has a matching HBA entry; errors for a single
                    // host are ignored.
                    for (String hsMorVal : ds.hsMorValues) {
                        try {
                            ManagedObjectReference hmor = new ManagedObjectReference();
                            hmor.setType("HostSystem");
                            hmor.setValue(hsMorVal);
                            VsHostSystem hs = vsUtil.createHostSystem(hmor);
                            String hsName = hs.getName();
                            Map<String, Object> iScsiHba = null;
                            for (Object hbaObj : ds.hbaIscsiNames) {
                                @SuppressWarnings("unchecked")
                                Map<String, Object> hba = (Map<String, Object>) hbaObj;
                                String hbaHsName = (String) hba.get("hs");
                                if (hbaHsName.equals(hsName)) {
                                    iScsiHba = hba;
                                    break;
                                }
                            }
                            if (iScsiHba != null) {
                                String initiatiorIqn = (String) iScsiHba.get("hba");
                                // ALUA
                                for (String[] iqn : iqnList) {
                                    remoteServer = iqn[0];
                                    targetIqn = iqn[1];
                                    hs.removeInternetScsiStaticTargets(remoteServer, remotePort, targetIqn, initiatiorIqn);
                                }
                            }
                        } catch (Exception e) {
                        }
                    }
                }
                return rtn;
            }
        }catch (Exception e) {
            return false;
        }
    }

    /**
     * Removes, through the default initiator's HBA, the send targets of every remote entry bound
     * through that initiator. It then waits 1 s, rescans that HBA and waits 3 s more, so the host
     * has dropped the old paths before the mount is retried. Any exception gives false.
     */
    private boolean _removeStaticTarget(VsHostSystem hs, VsDatastore ds, String defaultInitiatorIqn){
        try{
            for(VsRemoteNas remoteNas : ds.getRemoteNasList()) {
                VsRemoteIscsi remoteIscsi = (VsRemoteIscsi)remoteNas;
                if(remoteIscsi.getInitiatorIQN().equals(defaultInitiatorIqn)){
                    hs.removeInternetScsiSendTargets(hs.getIscsiHba(defaultInitiatorIqn), remoteIscsi.getRemoteHost(), remoteIscsi.getTargetIQN());
                }
            }
            Thread.sleep(1000);
            hs.rescanHba(hs.getIscsiHba(defaultInitiatorIqn).getDevice());
            Thread.sleep(3000);
        }catch (Exception e){
            return  false;
        }
        return true;
    }
    /**
     * Convenience form with CHAP and mutual CHAP off and empty names and secrets; the two flags
     * are stored as Integer 0 rather than Boolean values.
     */
    private boolean _addStaticTarget(Qapi qapi, VsHostSystem hs, VsDatastore ds, String initiatorIqn){
        Map<String, Object> chapInfo = new HashMap<String, Object>();
        chapInfo.put("chap", 0);
        chapInfo.put("chapName", "");
        chapInfo.put("chapSecret", "");
        chapInfo.put("mChap", 0);
        chapInfo.put("mChapName", "");
        chapInfo.put("mChapSecret", "");
        return _addStaticTarget(qapi, hs, ds,initiatorIqn,chapInfo);
    }

    /**
     * Adds the static targets a host needs for an existing iSCSI datastore. It finds the NAS
     * target matching the datastore's first remote IQN and refuses when that target's status or
     * LUN mapping does not allow the change. Without ALUA it adds one target per remote entry with
     * the NAS's main IQN and waits until the paths are active. With ALUA it adds each distinct
     * remote host once, or the preferred target first and then every enabled data port under a
     * slot-suffixed IQN. Every exception gives false.
     */
    private boolean _addStaticTarget(Qapi qapi, VsHostSystem hs, VsDatastore ds, String initiatorIqn, Map<String, Object> chapInfo){
        try{
            VsRemoteIscsi remoteIscsi = (VsRemoteIscsi)ds.getRemoteNasList().get(0);
            boolean isAluaEnable = qapi.isAluaEnable();

            String targetIqn = null;
            int targetIndex = -1;
            int targetStatus = -1;
            GetIscsiInfoResponse response = qapi.getIscsiInfo();
            List<TargetInfo> targetInfoList = response.getIscsiInfo().getTargetInfoList();
            // With ALUA the comparison ignores the final ".slot" part, so an IQN for either
            // controller finds the target.
            TargetInfo targetInfo = getTargetInfoByTargetIqn(targetInfoList, remoteIscsi.getTargetIQN(), isAluaEnable);
            if(targetInfo != null) {
                targetIqn = targetInfo.getMainIqn();
                targetIndex = targetInfo.getIndex();
                targetStatus = targetInfo.getStatus().getNumber();
            }

            if(targetIqn == null || targetIndex == -1){
                return false;
            }

            // Status 1 is always refused, and status 2 is accepted only when chapInfo's
            // "changeChap" is true. Because of short-circuit evaluation, "changeChap" is read only
            // for status 2.
            if(targetStatus == 1 ||
                    (targetStatus == 2 && !((boolean) chapInfo.get("changeChap"))) ){
                return false;
            }

            List<IscsiLunInfo> lunInfoList = response.getIscsiInfo().getLunInfoList();
            for(IscsiLunInfo lunInfo : lunInfoList){
                Map<Integer, Boolean> mappingTargetMap = lunInfo.getMappingTargetMap();
                // Lun is map to the target and has ACL control.
                if(mappingTargetMap.containsKey(targetIndex) && !mappingTargetMap.get(targetIndex)){
                    return false;
                }
            }

            // Without ALUA every remote entry of the datastore is re-added with the NAS's main IQN
            // and the same CHAP map, and all those remote hosts must become active paths.
            if(!isAluaEnable){
                List<String> remoteHostList = new ArrayList<>();
                for(VsRemoteNas RemoteNas : ds.getRemoteNasList()) {
                    VsRemoteIscsi rIscsi = (VsRemoteIscsi)RemoteNas;
                    hs.addInternetScsiStaticTargets(rIscsi.getRemoteHost(), rIscsi.getRemotePort(), targetIqn, initiatorIqn, chapInfo);
                    remoteHostList.add(rIscsi.getRemoteHost());
                }
                if(!_vsUtil.rescanHbaUntilPathActive(hs, remoteHostList, targetIqn, initiatorIqn)) {
                    return false;
                }
            }
            else{
                // With ALUA but no preferred target, each distinct remote host is added once with
                // its own IQN, and a single HBA rescan finishes the job without waiting for the
                // paths to become active.
                VsRemoteIscsi preferedTarget = ds.getPreferedTarget();
                if(preferedTarget == null){
                    List<String> addedDataPort = new ArrayList<>();
                    for(VsRemoteNas rNas : ds.getRemoteNasList()) {
                        VsRemoteIscsi rIscsi = (VsRemoteIscsi)rNas;
                        if(!addedDataPort.contains(rIscsi.getRemoteHost())) {
                            addedDataPort.add(rIscsi.getRemoteHost());
                            hs.addInternetScsiStaticTargets(rIscsi.getRemoteHost(), rIscsi.getRemotePort(), rIscsi.getTargetIQN(), initiatorIqn, chapInfo);
                        }
                    }
                    hs.rescanHba(hs.getIscsiHba(initiatorIqn).getDevice());
                    return true;
                }

                // The NAS is looked up by the first remote entry's host, so that its data ports
                // and iSCSI port can be listed.
                NasModel nas = _nasStore.getNasByIp(remoteIscsi.getRemoteHost());
                if (nas == null) {
                    return false;
                }

                List<String> addedDataPort = new ArrayList<>();
                addedDataPort.add(preferedTarget.getRemoteHost());
                // The preferred target goes first and must become active before the other ports
                // are added; it is already in addedDataPort, so it is not added twice.
                hs.addInternetScsiStaticTargets(preferedTarget.getRemoteHost(), preferedTarget.getRemotePort(), preferedTarget.getTargetIQN(), initiatorIqn, chapInfo);
                if(!_vsUtil.rescanHbaUntilPathActive(hs, preferedTarget.getRemoteHost(), preferedTarget.getTargetIQN(), initiatorIqn)) {
                    return false;
                }

                int iSCSIPort = -1;
                for (String nasEnabledDataPort : nas.getEnabledDataPorts()) {
                    List<String> matchResultList = _vsUtil.matchEnabledDataPorts(nasEnabledDataPort);
                    if (matchResultList.isEmpty()) {
                        return false;
                    }
                    int slot = Integer.parseInt(matchResultList.get(0));
                    String ipv4 = matchResultList.get(2);
                    String ipv6 = matchResultList.get(3);
                    // The last two characters of the preferred IQN are replaced by "." and this
                    // port's slot, so "B.0" with slot 1 gives "B.1".
                    String staticTargetIqn = preferedTarget.getTargetIQN().substring(0, preferedTarget.getTargetIQN().length() - 2) + "." + slot;

                    // The NAS iSCSI port must lie within 1 to 65535 for every port processed;
                    // otherwise the call returns false.
                    iSCSIPort = nas.getIscsiPort();
                    if (iSCSIPort < 1 || iSCSIPort > 65535) {
                        return false;
                    }

                    // Each address is added once, and only if it is non-empty, so a port with only
                    // IPv4 adds a single target.
                    if(!addedDataPort.contains(ipv4) && !ipv4.equals("")) {
                        addedDataPort.add(ipv4);
                        hs.addInternetScsiStaticTargets(ipv4, iSCSIPort, staticTargetIqn, initiatorIqn, chapInfo);
                    }

                    if(!addedDataPort.contains(ipv6) && !ipv6.equals("")){
                        addedDataPort.add(ipv6);
                        hs.addInternetScsiStaticTargets(ipv6, iSCSIPort, staticTargetIqn, initiatorIqn, chapInfo);
                    }
                }
                hs.rescanHba(hs.getIscsiHba(initiatorIqn).getDevice());
                return true;
            }

        }catch (Exception e){
            return false;
        }
        return true;
    }

    /**
     * Returns the first target whose main IQN matches targetIqn, or null. With ALUA both IQNs are
     * first cut at their last dot, so a target whose main IQN is "B.1" matches both "B.0" and
     * "B.1". An IQN without a dot makes substring throw, and the exception propagates to the
     * caller.
     */
    private TargetInfo getTargetInfoByTargetIqn(List<TargetInfo> targetInfoList, String targetIqn, boolean isAluaEnable) throws Exception{
        for(TargetInfo targetInfo : targetInfoList){
            String mainIqn = targetInfo.getMainIqn();
            String target = targetIqn;
            if(isAluaEnable){
                mainIqn = mainIqn.substring(0, mainIqn.lastIndexOf("."));
                target = target.substring(0, target.lastIndexOf("."));
            }

            if(mainIqn.equals(target)){
                return targetInfo;
            }
        }
        return null;
    }

    /**
     * Returns the initiator IQN through which the host currently reaches the datastore. VVOL
     * datastores are looked up by their first protocol-endpoint NAA, others by their first SCSI
     * disk. No binding gives the empty string, which connectDs treats as nothing to clean up.
     */
    private String getDefalutInitIQN(VsDatastore dsObj, VsHostSystem hs){
        String defalutInitiatorIQN = "";
        List<VsRemoteIscsi> remoteIscsiList = new ArrayList<VsRemoteIscsi>();
        if (dsObj.getType().toString().equals("VVOL")) {
            remoteIscsiList = hs.getRemoteIscsiByNaa(dsObj.getProtocolEndpointNaa().get(0));
        }else {
            remoteIscsiList = hs.getRemoteIscsiByNaa(dsObj.getScsiDiskNames().get(0));
        }

        if (remoteIscsiList.size() > 0) {
            VsRemoteIscsi remoteIscsi = remoteIscsiList.get(0);
            defalutInitiatorIQN = remoteIscsi.getInitiatorIQN();
        }

        return defalutInitiatorIQN;
    }

    /**
     * Removes an initiator from the target's ACL and then waits 2 s, but only when the NAS has
     * iSCSI security on; otherwise it does nothing. A failure marks the task failed and is
     * rethrown.
     */
    private void _deleteIscsiAcl(Qapi qapi, NasModel nas, String targetIqn, String initiatiorIqn) throws Exception {
        try {
            if(nas.isIscsiSecurityEnabled()){
                qapi.removeInitiator(targetIqn, initiatiorIqn);
                Thread.sleep(2000);
            }
        } catch (Exception e){
            _vsUtil.setVsTask(_task, -1);
            throw new Exception("Connect Datastore: Delete former iSCSI ACL failed: " + e.toString());
        }
    }

    /**
     * Finds the NAS by the remote entry's host, finds its target by IQN with ALUA-aware matching,
     * and deactivates that target. A missing NAS or any exception gives false; when no target
     * matches, nothing is deactivated and the result is still true.
     */
    private boolean _deactiveNasTarget(VsRemoteIscsi remoteIscsi){
        try{
            NasModel nas = _nasStore.getNasByIp(remoteIscsi.getRemoteHost());
            if(nas == null){
                _vsUtil.setVsTask(_task, -1);
                return false;
            }
            Qapi qapi = nas.getQapi();
            GetIscsiInfoResponse response = qapi.getIscsiInfo();
            List<TargetInfo> targetInfoList = response.getIscsiInfo().getTargetInfoList();
            TargetInfo targetInfo = getTargetInfoByTargetIqn(
                    targetInfoList,
                    remoteIscsi.getTargetIQN(),
                    qapi.isAluaEnable());

            if(targetInfo != null) {
                String targetIqn = targetInfo.getMainIqn();
                qapi.deactivateTarget(targetIqn);
            }
        }catch (Exception e){
            return false;
        }
        return true;
    }

    /**
     * Detaches a datastore without deleting NAS data. It refreshes the stored datastore names,
     * unregisters the selected VMs and unmounts the datastore; when NFS hosts were unmounted, it
     * removes their IPs from the share's access list. The database is saved at the end. A failed
     * step marks the task failed and returns false, and exceptions are rethrown as "Disconnect
     * Datastore failed".
     */
    @Override
    synchronized public Boolean disconnectDs(DsDestroyInfo ds) throws Exception {

        QapUtil qapInstance = new QapUtil();
        qapInstance.setStartTime(qapInstance.getCurrentTime());
        try {
            _task = _vsUtil.createVsTask(ds.uiResourceRef, VsTask.TaskId.DisconnectDatastore);
            // Called before the name-based DsStore lookups that follow.
            _dsStore.UpdateAllDsName();

            _vsUtil.setVsTask(_task, 0, "Unregister VMs");
            if (!_vsUtil.unregisterVm(ds.uiResourceRef, ds.vmMorValues, ds.vmPowerOption)) {
                _vsUtil.setVsTask(_task, -1);
                return false;
            }

            _vsUtil.setVsTask(_task, 50, "Unmount all hosts");
            List<String> nfsUnmountHostIP = new ArrayList<>();
            // The list passed in comes back filled by unmountDatastore; a non-empty list leads to
            // the access-list removal below.
            if (!_vsUtil.unmountDatastore(ds.uiResourceRef, ds.dsMorValue, nfsUnmountHostIP)) {
                _vsUtil.setVsTask(_task, -1);
                return false;
            }

            // Remove host ip to Acl
            if(!nfsUnmountHostIP.isEmpty()) {
                DsModel dsModel = _dsStore.getDsByName(ds.dsName);
                if(dsModel == null) {
                    _vsUtil.setVsTask(_task, -1);
                    return false;
                }
                NasModel nas = _nasStore.getNasByIp(dsModel.getServer());
                if(nas == null) {
                    _vsUtil.setVsTask(_task, -1);
                    return false;
                }
                if(!nas.isOnline()) {
                    _vsUtil.setVsTask(_task, -1, "The NAS is not online");
                    return false;
                }
                String shareFolderName = _dsStore.getShareNameOnNas(dsModel.getVsDsUid());

                Qapi qapi = nas.getQapi();
                // Only the hosts just unmounted lose NFS access to the share.
                qapi.removeNfsAcl(shareFolderName, nfsUnmountHostIP);
            }

            DatabaseCtrl dbCtrl = DatabaseCtrl.getInstance();
            dbCtrl.save(true);
            _vsUtil.setVsTask(_task, 100);
            return true;
        } catch (Exception e) {
            qapInstance.resultCode = "-1";
            qapInstance.resultMessage = e.getMessage();
            throw new Exception("Disconnect Datastore failed: " + e.toString());
        } finally {
            try {
                qapInstance.setEndTime(qapInstance.getCurrentTime());
                if (qapInstance.getQapSendRecord()) {
                    qapInstance.setRecordTime(qapInstance.getCurrentTime());
                    DsModel dsModel = _dsStore.getDsByName(ds.dsName);
                    qapInstance.addOperationRecord("Disconnect Datastore");
                    if(dsModel != null){
                        qapInstance.addNasRecord(_nasStore, dsModel.getServer());
                    }
                    qapInstance.addDatastoreRecord(_dsStore, ds.dsName);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Destroys a datastore and its NAS storage, dispatching on type. VMFS backed by iSCSI goes to
     * _destroyIscsiDs, VMFS backed by FC is destroyed here through FcDatastore, and NFS or NFS41
     * go to _destroyNfsDs. The stored model, NAS and record are looked up before anything is
     * deleted, so the finally block can still report them.
     */
    @Override
    synchronized public Boolean destroyDs(DsDestroyInfo ds) throws Exception {

        QapUtil qapInstance = new QapUtil();

        qapInstance.setStartTime(qapInstance.getCurrentTime());
        DsModel dsModel = _dsStore.getDsByName(ds.dsName);
        NasModel nas = null;
        if(dsModel != null){
            nas = _nasStore.getNasByIp(dsModel.getServer());
        }
        DsRecord dsRecord = _dsStore.getDsRecordByName(ds.dsName);
        try {

            // A VMFS request with no stored DsModel fails on getDsType below and ends in the
            // catch.
            if (ds.dsTypeText.equals(VsUtil.DsType.VMFS.toString())) {
                // iSCSI
                if(dsModel.getDsType().equals("iSCSI")) {
                    return _destroyIscsiDs(ds);
                }
                // Fibre
                else if(dsModel.getDsType().equals("FC")){
                    if(nas == null){
                        throw new Exception("Plugin cannot destroy FC Datastore because " +
                                "the datastore information is not found in database.");
                    }
                    if(!nas.isOnline()) {
                        throw new Exception("The nas is not online");
                    }
                    // The UID is read while the datastore still exists and is then used to drop
                    // its record and its QoS entry.
                    String vdsUid = _vsUtil.getDsUid(ds.uiResourceRef, ds.dsMorValue);
                    FcDatastore datastore = new FcDatastore(_vsUtil, nas);
                    if(!datastore.destroy(ds, nas.isFcSecurityEnabled())){
                        return false;
                    }
                    //remove record
                    _dsStore.removeDsRecordMapByVsDsUid(vdsUid);
                    // QoS removal errors are ignored so that the record removal and the save still
                    // happen.
                    try {
                        _qosStore.removeQoS(vdsUid);
                    } catch (Exception e){

                    }
                    DatabaseCtrl dbCtrl = DatabaseCtrl.getInstance();
                    dbCtrl.save(true);
                    return true;
                }
            } else if (ds.dsTypeText.equals(VsUtil.DsType.NFS.toString())
                    || ds.dsTypeText.equals(VsUtil.DsType.NFS41.toString())) {
                return _destroyNfsDs(ds);
            }
            // Reached for VMFS datastores stored with another type, and for types other than VMFS,
            // NFS and NFS41.
            return false;
        } catch (Exception e) {
            qapInstance.resultCode = "-1";
            qapInstance.resultMessage = e.getMessage();
            _vsUtil.setVsTask(_task, -1, e.getMessage());
            throw new Exception("Destroy Datastore failed: " + e.toString());
        } finally {
            try {
                qapInstance.setEndTime(qapInstance.getCurrentTime());
                if (qapInstance.getQapSendRecord()) {
                    qapInstance.setRecordTime(qapInstance.getCurrentTime());
                    qapInstance.addOperationRecord("Destroy Datastore");
                    // Uses the objects captured at the start, since the datastore's records may
                    // already be gone.
                    qapInstance.addNasRecord(nas);
                    qapInstance.addDatastoreRecord(dsModel, dsRecord);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Deletes an iSCSI datastore and, when possible, its NAS target and LUN. It refuses when the
     * LUN has a snapshot sync job or the target maps more than one LUN. Otherwise it removes QoS,
     * unregisters VMs, unmounts the datastore and removes the hosts' iSCSI targets. If the
     * datastore then still counts as connected, it only drops the hosts' initiators from the ACL
     * and returns true. Otherwise it deletes the target and the first mapped LUN and removes the
     * stored records.
     */
    private Boolean _destroyIscsiDs(DsDestroyInfo ds)
            throws Exception {
        _task = _vsUtil.createVsTask(ds.uiResourceRef, VsTask.TaskId.DestroyDatastore);

        _vsUtil.setVsTask(_task, 0, "Destroy datastore");
        // Get iSCSI name and IP from DS info.
        VsRemoteIscsi remoteIscsi =
                _vsUtil.getFirstRemoteIscsiByDsMorValue(ds.uiResourceRef, ds.dsMorValue);
        String vdsUid = _vsUtil.getDsUid(ds.uiResourceRef, ds.dsMorValue);
        NasModel nas = _nasStore.getNasByIp(remoteIscsi.getRemoteHost());
        if(nas == null) {
            _vsUtil.setVsTask(_task, -1);
            return false;
        }

        // Two online checks run one after the other; the second passes an explicit false and
        // reports its own message.
        boolean bOnline = nas.isOnline();

        if (!bOnline) {
            _vsUtil.setVsTask(_task, -1);
            return false;
        }

        if(!nas.isOnline(false)) {
            _vsUtil.setVsTask(_task, -1, "The nas is not online");
            return false;
        }
        Qapi qapi = nas.getQapi();
        boolean hasSyncJob = false;
        // The part of the NAA after its first dot is compared with each job's source name: "naa.X"
        // gives "X", and a job whose source name occurs within X blocks the destruction.
        String naa = remoteIscsi.getNaa().split("\\.")[1];
        GetSnapSyncJobListResponse response = qapi.getJobList();
        List<SnapSyncJob> jobList = response.getJobList();
        for (SnapSyncJob job : jobList) {
            if(naa.contains(job.getSourceName())){
                hasSyncJob=true;
                break;
            }
        }
        if(hasSyncJob){
            _vsUtil.setVsTask(_task, -1, "The lun which used in the Datastore has a snapsync job on NAS, so it cannot be destroyed." +
                    "You must remove the snap sync job first.");
            return false;
        }

        GetIscsiInfoResponse iscsiInfoResponse = qapi.getIscsiInfo();
        List<TargetInfo> targetInfoList = iscsiInfoResponse.getIscsiInfo().getTargetInfoList();
        TargetInfo targetInfo = getTargetInfoByTargetIqn(targetInfoList, remoteIscsi.getTargetIQN(), qapi.isAluaEnable());
        // More than one mapped LUN stops here, before any VM or host is touched. A target that
        // cannot be matched passes this check, but later fails at the "Get target IQN" step unless
        // the datastore is still connected.
        if(targetInfo != null && targetInfo.getMappedLunList().size() > 1){
            _vsUtil.setVsTask(_task, -1, "Operatrion failed due to the iSCSI target is mapped by two or more LUNs. Please manually remove the datastore");
            return false;
        }

        // Remove Qos
        try {
            // The NAS QoS group and policy share the stored QoS name. Errors, including a missing
            // QoS record, are ignored, and the local QoS record is removed in finally regardless.
            QoSModel qos = _qosStore.getQoSByDsUid(vdsUid);
            qapi.deleteQosGroup(qos.getQoSName());
            qapi.deleteQosPolicy(qos.getQoSName());
        } catch (Exception e) {

        } finally {
            _qosStore.removeQoS(vdsUid);
        }

        _vsUtil.setVsTask(_task, 10, "Unregister VMs");
        // Unregister VMs
        if (!_vsUtil.unregisterVm(ds.uiResourceRef, ds.vmMorValues, ds.vmPowerOption)) {
            _vsUtil.setVsTask(_task, -1, "Unregister VMs failed");
            return false;
        }

        _vsUtil.setVsTask(_task, 25, "Unmount all hosts");
        // An unmount failure stops the destruction before any NAS object is deleted.
        if (!_vsUtil.unmountAllHosts(ds.uiResourceRef, ds.dsMorValue)) {
            _vsUtil.setVsTask(_task, -1, "Unmount datastore from hosts failed");
            return false;
        }

        // Host-side iSCSI targets are removed first; the disconnected check below then decides
        // whether the NAS objects may be deleted.
        _vsUtil.removeIscsiTarget(ds.uiResourceRef, ds.dsMorValue);
        boolean ableToRemoveIscsiLun;
        // The assignment inside the condition keeps the check's result for the branch after it.
        // When the datastore counts as disconnected, the NAS target is deactivated and the hosts
        // rescan before the deletes below.
        if (ableToRemoveIscsiLun = _vsUtil.isDatastoreDisconnected(ds.uiResourceRef, ds.dsMorValue)) {
            _deactiveNasTarget(remoteIscsi);
            _vsUtil.rescanHba(ds.uiResourceRef, ds.dsMorValue);
            _vsUtil.rescanVmfs(ds.uiResourceRef, ds.dsMorValue);
        }
        // If can not remove iSCSI Lun, return true.
        if(!ableToRemoveIscsiLun){
            // Still connected: with iSCSI security on, each initiator IQN under the resource is
            // removed from the target's ACL with a 3 s pause after each one. The target and LUN
            // stay on the NAS, and the call counts as successful.
            if(nas.isIscsiSecurityEnabled()){
                String targetIqn = remoteIscsi.getTargetIQN();
                for(String initiatorIqn : _vsUtil.getInitiatorIqns(ds.uiResourceRef)){
                    qapi.removeInitiator(targetIqn, initiatorIqn);
                    Thread.sleep(3000);
                }
            }
            _vsUtil.rescanHba(ds.uiResourceRef, ds.dsMorValue);
            _vsUtil.rescanVmfs(ds.uiResourceRef, ds.dsMorValue);
            _vsUtil.setVsTask(_task, 100);
            return true;
        }

        _vsUtil.setVsTask(_task, 50, "Get iSCSI Static Target list");
        String targetIqn = null;
        int lunIndex = -1;
        if(targetInfo != null) {
            targetIqn = targetInfo.getMainIqn();
            // The first mapped LUN is the one deleted. A target with an empty LUN list makes
            // get(0) throw, and the exception propagates to destroyDs.
            lunIndex = targetInfo.getMappedLunList().get(0);
        }

        if (targetIqn == null) {
            _vsUtil.setVsTask(_task, -1, "Get target IQN failed");
            return false;
        }
        if (lunIndex == -1) {
            _vsUtil.setVsTask(_task, -1, "Get lun Index failed");
            return false;
        }

        try {
            _vsUtil.setVsTask(_task, 60, "Delete iSCSI Target");
            // The target is deleted before the LUN; a failure in either returns false and leaves
            // the stored records in place.
            qapi.deleteTarget(targetIqn);

            _vsUtil.setVsTask(_task, 70, "Delete iSCSI LUN");
            qapi.deleteLun(lunIndex);
        } catch (Exception e) {
            _vsUtil.setVsTask(_task, -1, e.getMessage());
            return false;
        }

        _vsUtil.setVsTask(_task, 90, "Write to config file");
        // The stored record and CHAP entry are removed only after the NAS objects are gone.
        _dsStore.removeDsRecordMapByVsDsUid(vdsUid);
        _chapStore.removeChap(ds.dsName);
        DatabaseCtrl dbCtrl = DatabaseCtrl.getInstance();
        dbCtrl.save(true);
        _vsUtil.setVsTask(_task, 100);

        return true;
    }

    /**
     * Deletes an NFS datastore and, when possible, its shared folder. The remote host and share
     * path come from the datastore's first remote entry, and a snapshot sync job on the share
     * blocks destruction. Otherwise QoS is removed, VMs are unregistered and the datastore
     * unmounted. If the datastore then counts as disconnected, the shared folder and record are
     * deleted. If not, the folder stays, and with NFS security on the IPs of all hosts under the
     * resource lose access to it.
     */
    private Boolean _destroyNfsDs(DsDestroyInfo ds) throws Exception {
        _task = _vsUtil.createVsTask(ds.uiResourceRef, VsTask.TaskId.DestroyDatastore);

        _vsUtil.setVsTask(_task, 0, "Destroy datastore");
        VsDatastore dsObj = _vsUtil.getDatastoreByDsMorValue(ds.uiResourceRef, ds.dsMorValue);
        VsRemoteNas rNas = dsObj.getRemoteNasList().get(0);

        // Get NFS server IP and share folder Path from DS info.
        String remoteNas = rNas.getRemoteHost();
        String sharePath = (((VsRemoteNfs)rNas).getRemotePath());

        NasModel nas = _nasStore.getNasByIp(remoteNas);
        String vdsUid =  _vsUtil.getDsUid(ds.uiResourceRef, ds.dsMorValue);

        if (nas == null) {
            _vsUtil.setVsTask(_task, -1);
            return false;
        }

        boolean bOnline = nas.isOnline();

        if (!bOnline) {
            _vsUtil.setVsTask(_task, -1);
            return false;
        }

        if(!nas.isOnline(false)) {
            _vsUtil.setVsTask(_task, -1, "The nas is not online");
            return false;
        }
        Qapi qapi = nas.getQapi();
        boolean hasSyncJob = false;

        GetSnapSyncJobListResponse response = qapi.getJobList();
        List<SnapSyncJob> jobList = response.getJobList();
        for (SnapSyncJob job : jobList) {
            // The last path segment is compared: "/share/dsA" gives "dsA", and a job whose source
            // name occurs within it blocks destruction.
            if(sharePath.split("/")[sharePath.split("/").length-1].contains(job.getSourceName())){
                hasSyncJob=true;
                break;
            }
        }
        if(hasSyncJob){
            _vsUtil.setVsTask(_task, -1, "The volume which used in the Datastore has a snapsync job on NAS, so it cannot be destroyed." +
                    "You must remove the snap sync job first.");
            return false;
        }

        // Remove Qos
        try {
            QoSModel qos = _qosStore.getQoSByDsUid(vdsUid);
            qapi.deleteQosGroup(qos.getQoSName());
            qapi.deleteQosPolicy(qos.getQoSName());
        } catch (Exception e) {

        } finally {
           _qosStore.removeQoS(vdsUid);
        }

        _vsUtil.setVsTask(_task, 10, "Unregister VMs");
        // Unregister VMs
        if (!_vsUtil.unregisterVm(ds.uiResourceRef, ds.vmMorValues, ds.vmPowerOption)) {
            _vsUtil.setVsTask(_task, -1, "Unregister VMs failed");
            return false;
        }

        _vsUtil.setVsTask(_task, 50, "Unmount all hosts");
        List<String> nfsUnmountHostIP = new ArrayList<>();

        if (!_vsUtil.unmountDatastore(ds.uiResourceRef, ds.dsMorValue, nfsUnmountHostIP)) {
            _vsUtil.setVsTask(_task, -1);
            return false;
        }


        // Test shared folder path
        Pattern pattern = Pattern.compile("^(?<fullName>(?<share>/share)?/(?<folderName>.+))$");
        // The pattern accepts an optional "/share" prefix: "/share/dsA" yields folderName "dsA",
        // "/vol/dsA" yields "vol/dsA", and a path not starting with "/" does not match, so the
        // call ends in the failure message below.
        Matcher matcher = pattern.matcher(sharePath);
        if (matcher.find()) {
            String folderName = matcher.group("folderName");
            // isHostConnected holds the result of isDatastoreDisconnected; when it is true, the
            // shared folder is deleted and the record removed.
            boolean isHostConnected = _vsUtil.isDatastoreDisconnected(ds.uiResourceRef, ds.dsMorValue);
            if (isHostConnected) {
                qapi.deleteSharedFolder(folderName);
                _dsStore.removeDsRecordMapByVsDsUid(vdsUid);
                _vsUtil.setVsTask(_task, 90, "Write to config file");
                DatabaseCtrl dbCtrl = DatabaseCtrl.getInstance();
                dbCtrl.save(true);
                _vsUtil.setVsTask(_task, 100);
            }
            else {
                // When the folder is kept, NFS security decides whether every host IP under the
                // resource is removed from its access list; the call returns true either way.
                if (nas.isNfsSecurityEnabled()) {
                    List<VsHostSystem> hsList = getHsList(ds.uiResourceRef);
                    List<String> allowIP = new ArrayList<String>();
                    for (VsHostSystem hs : hsList) {
                        List<String> ipList = hs.getIpList();
                        allowIP.addAll(ipList);
                    }
                    qapi.removeNfsAcl(folderName, allowIP);
                }

                _vsUtil.setVsTask(_task, 100);
            }
            return true;
        }
        _vsUtil.setVsTask(_task, -1, "Unable to get specific shared folder name");
        return false;
    }

    /**
     * Builds the one-entry list that PathProcessHandler takes, holding only a host address and a
     * target IQN; no port or initiator is set.
     */
    private List<VsRemoteIscsi> createRemoteIscsiList(String targetIp, String targetIqn) {
        List<VsRemoteIscsi> remoteIscsiList = new ArrayList<>();
        VsRemoteIscsi remoteIscsi = new VsRemoteIscsi();

        remoteIscsi.setRemoteHost(targetIp);
        remoteIscsi.setTargetIQN(targetIqn);
        remoteIscsiList.add(remoteIscsi);
        return remoteIscsiList;
    }

    /**
     * Forgets a datastore locally without touching vSphere or the NAS. It removes the record map
     * by UID and the CHAP entry by the DsModel's name, then saves. Any exception returns null
     * rather than false, so callers must expect a null Boolean.
     */
    @Override
    public Boolean removeEntry(Object dsRef) throws Exception {
        try{
            String dsUid = _vsUtil.getUid(dsRef);
            DsModel ds = _dsStore.getDs(dsUid);

            _dsStore.removeDsRecordMap(dsUid);
            _chapStore.removeChap(ds.getDsName());
            DatabaseCtrl dbCtrl = DatabaseCtrl.getInstance();
            dbCtrl.save(true);
            return true;
        }catch (Exception e){
            return null;
        }
    }

    /**
     * Maps each requested datastore name to its CHAP settings as strings, all under "chapInfo". A
     * name with no stored CHAP gets "0" for both flags and empty names and secrets.
     */
    @Override
    public Map<String, Object> getChapPropertyByDsList(List<String> dsNameList) throws Exception{

        Map<String, Object> result = new HashMap<String, Object>();
        Map<String, Object> chapList = new HashMap<String, Object>();
        for(String dsName : dsNameList){
            Map<String, String> chap = new HashMap<String, String>();
            ChapModel chapInfo = _chapStore.getChapByDsName(dsName);
            if(chapInfo == null){
                chap.put("chap", String.valueOf(0));
                chap.put("chapName", "");
                chap.put("chapSecret", "");
                chap.put("mChap", String.valueOf(0));
                chap.put("mChapName", "");
                chap.put("mChapSecret", "");
            }
            else {
                chap.put("chap", String.valueOf(chapInfo.getChap()));
                chap.put("chapName", chapInfo.getChapName());
                chap.put("chapSecret", chapInfo.getChapSecret());
                chap.put("mChap", String.valueOf(chapInfo.getMutualChap()));
                chap.put("mChapName", chapInfo.getMutualChapName());
                chap.put("mChapSecret", chapInfo.getMutualChapSecret());
            }
            // A repeated datastore name overwrites its earlier entry.
            chapList.put(dsName, chap);
        }
        result.put("chapInfo", chapList);
        return result;
    }
    @Override
    public Map<String, String> getHostSystemByRef(Object hsRef) throws Exception {
        VsHostSystem hs = _vsUtil.getHostsystemByRef(hsRef);
        Map<String, String> result = new HashMap<String, String>();
        result.put("hsName", hs.getName());
        result.put("hsMorValue", hs.getVimMor().getValue());
        return result;
    }

    @Override
    public  Map<String, String> getDatastoreByRef(Object dsRef) throws Exception{
        VsDatastore ds = _vsUtil.getDatastoreByRef(dsRef);
        Map<String, String> result = new HashMap<String, String>();
        result.put("dsName", ds.getName());
        result.put("dsTypeText", ds.getType().toString());
        result.put("dsMorValue", ds.getVimMor().getValue());
        return result;
    }

    /**
     * Lists the connected hosts under the reference, mapping host name to MOR value; among hosts
     * with equal names only the last is kept.
     */
    @Override
    public Map<String, Object> getHostSystemListByRef(Object dsRef) throws Exception {
        List<VsHostSystem> hsList = _vsUtil.getHostListinDCorCLByRef(dsRef);
        Map<String, String> hss = new HashMap<String, String>();
        for(VsHostSystem hs : hsList){
            // If the host is not connected, skip.
            if(! hs.isConnected()){
                continue;
            }
            String hsMorValue = hs.getVimMor().getValue();
            hss.put(hs.getName(), hsMorValue);
        }

        Map<String, Object> result = new HashMap<String, Object>();
        result.put("hostsystem", hss);
        return result;
    }

    /**
     * True as soon as any VMFS datastore in the list is mounted on at least one host. Other types
     * are ignored, and an empty list gives false.
     */
    @Override
    public Boolean hasMountedHost(Object uiResourceRef, List<String> dsMorList) throws Exception{
        Boolean result = false;
        for(String dsMor: dsMorList){
            VsDatastore ds = _vsUtil.getDatastoreByDsMorValue(uiResourceRef, dsMor);
            if(!ds.getType().toString().equals("VMFS")) {
                continue;
            }
            List<VsHostSystem> hsList = ds.getMountedHostList();
            if(hsList.size() != 0)
            {
                result = true;
                break;
            }
        }
        return result;
    }

    /**
     * Lists connected hosts that could still mount the datastore. Hosts already mounting it are
     * removed by MOR value and disconnected hosts are skipped. For NFS41, hosts whose version
     * string sorts below "6.0.0" are left out, so "5.5.0" is excluded and "6.5.0" kept.
     */
    @Override
    public Map<String, Object> getConnectableHostSystemListByRef(Object dsRef) throws Exception {
        List<VsHostSystem> hsList = _vsUtil.getAllHostsystemByRef(dsRef);
        List<VsHostSystem> mountedHsList = _vsUtil.getMountedHostSystemListByDsRef(dsRef);
        VsDatastore ds = _vsUtil.getDatastoreByRef(dsRef);
        String dsType = ds.getType().toString();

        // The inner loop breaks right after removing, so it never keeps iterating a list it has
        // just changed.
        for(VsHostSystem mountedHs : mountedHsList){
            String morValue = mountedHs.getVimMor().getValue();
            for(VsHostSystem hs : hsList){
                if(morValue.equals(hs.getVimMor().getValue())){
                    hsList.remove(hs);
                    break;
                }
            }
        }

        Map<String, String> hss = new HashMap<String, String>();
        for(VsHostSystem hs : hsList) {

            // If the host is not connected, skip.
            if(! hs.isConnected()){
                continue;
            }

            // NFS41 need to check host is above 6.0.0.
            String hsVersion = hs.getHsVersion();
            if(dsType.equals("NFS41") && hsVersion.compareTo("6.0.0") < 0){
                continue;
            }

            String hsMorValue = hs.getVimMor().getValue();
            hss.put(hs.getName(), hsMorValue);

        }
        Map<String, Object> result = new HashMap<>();
        result.put("hostsystem", hss);
        return result;
    }

    @Override
    public Map<String, Object> getExistingDatastoreListByRef(Object hsRef) throws Exception {
        VsHostSystem hs = _vsUtil.getHostsystemByRef(hsRef);
        return getConnectableDatastoreListByHsMorValue(hs.getVimMor().getValue(), hsRef);
    }

    /**
     * Builds the datastores a host may connect to, keyed by name. It starts from datastores under
     * the reference and adds vCenter datastores outside it, except VMFS ones mounted anywhere,
     * those of unknown type, and those already mounted on the host. It keeps those whose first
     * remote entry belongs to a known NAS, with NFS41 needing host version 6.0.0 or later, and
     * drops those already mounted on the host. Finally it adds stored NFS and NFS41 datastores
     * marked "Disconnected" whose NAS is online, with a null MOR value.
     */
    @Override
    public Map<String, Object> getConnectableDatastoreListByHsMorValue(String hsMorValue, Object ref) throws Exception{
        // Get all datastore list of vCenter
        List<VsDatastore> vCenterDsList = _vsUtil.getAllDatastores();
        // Retrieve datastore whose server is in the datacenter or cluster of this ref object
        List<VsDatastore> dsList = _vsUtil.getDsList(ref);
        List<VsDatastore> exceptDsList = new ArrayList<>();
        VsHostSystem selectedHs = _vsUtil.getHostSystemByHsMorValue(ref, hsMorValue);
        String hsVersion = selectedHs.getHsVersion();

        // find out datastore list of vCenter which are not in the dsList
        for(VsDatastore sysDs : vCenterDsList) {
            boolean found = false;
            for(VsDatastore vds : dsList) {
                if(sysDs.getUID().equals(vds.getUID())) {
                    found = true;
                }
            }
            if(!found) {
                exceptDsList.add(sysDs);
            }
        }

        // Check if those datastores can be connected to the server
        for(VsDatastore ds : exceptDsList){
            // For VMFS the skip depends on isMounted(); for other types it depends only on the
            // type being Unknow. Either way, a datastore already mounted on the selected host is
            // skipped.
            if(((ds.getType() == VsUtil.DsType.VMFS) ? ds.isMounted() : ds.getType() == VsUtil.DsType.Unknow)
                    || ds.isMountedOnHost(selectedHs)){
                continue;
            }
            dsList.add(ds);
        }

        // Remove except datastores from dsList
        // not created by QNAP ES plugin
        List<VsDatastore> qnapDsList = new ArrayList<>();
        for(VsDatastore ds : dsList) {
            List<VsRemoteNas> remoteNasList = ds.getRemoteNasList();
            if(remoteNasList.isEmpty()){
                continue;
            }
            // NFS41 need to check host is above 6.0.0.
            if(ds.getType() == VsUtil.DsType.NFS41 && hsVersion.compareTo("6.0.0") < 0){
                continue;
            }

            VsRemoteNas remoteNas = remoteNasList.get(0);
            NasModel nas = _nasStore.getNasByRemoteNas(remoteNas);
            if (nas == null) {
                continue;
            }

            qnapDsList.add(ds);
        }

        // created by QNAP ES plugin and has been connected to the server
        List<VsDatastore> mountedDsList = _vsUtil.getMountedDatastoreListByHsMorValue(hsMorValue, ref);
        for (VsDatastore mountedDs : mountedDsList) {
            for (VsDatastore ds : qnapDsList) {
                if(mountedDs.getVimMor().getValue().equals(ds.getVimMor().getValue())) {
                    qnapDsList.remove(ds);
                    break;
                }
            }
        }

        Map<String, Object> dss = new HashMap<>();
        for(VsDatastore vds : qnapDsList) {
            List<String> dsPros = new ArrayList<>();
            // List.add(index, value) needs index to be at most the current size, so these two
            // calls work only when DS_MOR_VALUE is 0 and DS_TYPE is 0 or 1. The constants decide
            // where the MOR value and the type sit for the caller.
            dsPros.add(DsDestroyInfo.DS_MOR_VALUE, vds.getVimMor().getValue());
            dsPros.add(DsDestroyInfo.DS_TYPE, vds.getType().toString());

            dss.put(vds.getName(), dsPros);
        }

        // Find out NFS & NFS 41 ds which are on NAS & connected(NFS & NFS 41)
        List<DsModel> nfsDsList = new ArrayList<>();
        Instant start = Instant.now();
        List<DsModel> nfs3DsList = _dsStore.getDsList("NFS", false);
        List<DsModel> nfs41DsList = _dsStore.getDsList("NFS41", true);
        Instant end = Instant.now();
        Duration timeElapsed = Duration.between(start, end);
        // getSeconds truncates, so a cost under one second is logged as 0.
        LOG.debug("Time cost of getting NFS & NFS 41 datastore list: {} sec", timeElapsed.getSeconds());
        nfsDsList.addAll(nfs3DsList);
        nfsDsList.addAll(nfs41DsList);
        List<String> checkedNasOnlineLiist = new ArrayList<>();
        for(DsModel dsModel : nfsDsList){
            List<String> dsPros = new ArrayList<>();
            // Only stored datastores marked "Disconnected" are offered; their NAS must exist, and
            // NFS41 again needs a host version not below "6.0.0".
            if (dsModel.getConnectedStatus().equals("Disconnected")) {
                NasModel nas = _nasStore.getNasByIp(dsModel.getServer());
                if (nas == null || (dsModel.getDsType().equals("NFS41") && hsVersion.compareTo("6.0.0") < 0)) {
                    continue;
                }
                // The first datastore of each server checks its NAS with isOnline(false), and
                // later ones for the same server call isOnline(true). A server is remembered after
                // its first check whether or not it was online.
                if(!checkedNasOnlineLiist.contains(dsModel.getServer())){
                    if(nas.isOnline(false)){
                        dsPros.add(DsDestroyInfo.DS_MOR_VALUE, null);
                        if(dsModel.getDsType().equals("NFS")){
                            dsPros.add(DsDestroyInfo.DS_TYPE, "NFS");
                        }else{
                            dsPros.add(DsDestroyInfo.DS_TYPE, "NFS41");
                        }
                        dss.put(dsModel.getDsName(), dsPros);
                    }
                    checkedNasOnlineLiist.add(dsModel.getServer());
                }else if(nas.isOnline(true)){
                    dsPros.add(DsDestroyInfo.DS_MOR_VALUE, null);
                    if(dsModel.getDsType().equals("NFS")){
                        dsPros.add(DsDestroyInfo.DS_TYPE, "NFS");
                    }else{
                        dsPros.add(DsDestroyInfo.DS_TYPE, "NFS41");
                    }
                    dss.put(dsModel.getDsName(), dsPros);
                }
            }
        }
        Map<String, Object> result = new HashMap<String, Object>();
        result.put("datastores", dss);

        return result;
    }

    /**
     * Lists datastores mounted on the host or cluster whose first remote entry belongs to a known
     * NAS, as name to [MOR value, type]; datastores without remote entries are skipped.
     */
    @Override
    public Map<String, Object> getDisconnectableDatastoreListByRef(Object ref) throws Exception {

        // Get mounted datastore list of host/cluster
        List<VsDatastore> mountedDsList = _vsUtil.getMountedDatastoreListByHsRef(ref);

        List<VsDatastore> qnapDsList = new ArrayList<VsDatastore>();
        for(VsDatastore mountedDs : mountedDsList) {
            List<VsRemoteNas> remoteNasList = mountedDs.getRemoteNasList();
            if(remoteNasList.size() == 0) {
                continue;
            }
            VsRemoteNas remoteNas = remoteNasList.get(0);

            if(_nasStore.getNasByRemoteNas(remoteNas) != null) {
                qnapDsList.add(mountedDs);
            }
        }

        Map<String, Object> dss = new HashMap<String, Object>();
        for(VsDatastore vds : qnapDsList) {
            List<String> dsPros = new ArrayList<String>();
            dsPros.add(DsDestroyInfo.DS_MOR_VALUE, vds.getVimMor().getValue());
            dsPros.add(DsDestroyInfo.DS_TYPE, vds.getType().toString());

            dss.put(vds.getName(), dsPros);
        }

        Map<String, Object> result = new HashMap<String, Object>();
        result.put("datastores", dss);
        return result;
    }

    /**
     * Lists the datastores under the resource that _isManagedByPlugin accepts, as name to [MOR
     * value, type].
     */
    @Override
    public Map<String, Object> getDsList(DsDestroyInfo ds) throws Exception {
        List<VsDatastore> dsList = _vsUtil.getDsList(ds.uiResourceRef);
        Map<String, Object> dss = new HashMap<String, Object>();
        for(VsDatastore vds : dsList) {

            if(!_isManagedByPlugin(vds))
                continue;

            List<String> dsPros = new ArrayList<String>();
            dsPros.add(DsDestroyInfo.DS_MOR_VALUE, vds.getVimMor().getValue());
            dsPros.add(DsDestroyInfo.DS_TYPE, vds.getType().toString());

            dss.put(vds.getName(), dsPros);
        }

        Map<String, Object> result = new HashMap<String, Object>();
        result.put("datastores", dss);
        return result;
    }

    /**
     * Produces the same filtered listing as getDsList.
     */
    @Override
    public Map<String, Object> getDestroyDsList(DsDestroyInfo ds)
            throws Exception {

        List<VsDatastore> dsList = _vsUtil.getDsList(ds.uiResourceRef);
        Map<String, Object> dss = new HashMap<String, Object>();
        for(VsDatastore vds : dsList) {

            if(!_isManagedByPlugin(vds))
                continue;


            List<String> dsPros = new ArrayList<String>();
            dsPros.add(DsDestroyInfo.DS_MOR_VALUE, vds.getVimMor().getValue());
            dsPros.add(DsDestroyInfo.DS_TYPE, vds.getType().toString());

            dss.put(vds.getName(), dsPros);
        }

        Map<String, Object> result = new HashMap<String, Object>();
        result.put("datastores", dss);
        return result;
    }

    /**
     * Lists the VMs on a datastore as name to {hostName, vmMorValue, powerState}. A missing
     * dsMorValue is filled in from the UI resource, which changes the caller's DsDestroyInfo.
     * Among VMs with the same name only the last is kept.
     */
    @Override
    public Map<String, Object> getVmListByDsMorValue(DsDestroyInfo ds) throws Exception {

        if(ds.dsMorValue == null){
            ds.dsMorValue = _vsUtil.getDatastoreByRef(ds.uiResourceRef).getVimMor().getValue();
        }

        List<VsVirtualMachine> vmList = _vsUtil.getVmsByDsMorValue(ds.uiResourceRef, ds.dsMorValue);
        Map<String, Object> vsvms = new HashMap<String, Object>();

        for(VsVirtualMachine vm : vmList) {
            Map<String, String> vmInfo = new HashMap<String, String>();
            vmInfo.put("hostName", vm.getHostSystem().getName());
            vmInfo.put("vmMorValue", vm.getVimMor().getValue());
            vmInfo.put("powerState", ConvertToVmPowerStateString(vm.getPowerState().value()));
            vsvms.put(vm.getName(), vmInfo);
        }

        Map<String, Object> result = new HashMap<String, Object>();
        result.put("vms", vsvms);
        return result;
    }

    /**
     * Turns vSphere power-state values into display text; any value other than the three listed
     * gives "Unknow".
     */
    public String ConvertToVmPowerStateString(String powerState) {
        switch (powerState) {
            case "poweredOn":
                return "Power On";
            case "poweredOff":
                return "Power Off";
            case "suspended":
                return "Suspended";
            default:
                return "Unknow";
        }
    }

    @Override
    public Map<String, String> getDatastoreProps(DsDestroyInfo ds) throws Exception {
        return _vsUtil.getDatastoreProps(ds.uiResourceRef);
    }

    @Override
    public Map<String, String> getHsName(DsCreationInfo ds) throws Exception {
        VsHostSystem vhs = _vsUtil.getHostsystemByRef(ds.uiResourceRef);
        Map<String, String> result = new HashMap<String, String>();
        String hsName = vhs.getName();
        result.put("hs", hsName);
        return result;

    }

    @Override
    public Map<String, Object> getHsVersion(DsCreationInfo ds) throws Exception{
        Map<String, Object> result = new HashMap<>();
        result.put("hsVersion", _vsUtil.getHsVersion(ds));
        return result;
    }

    @Override
    public Boolean isHsConnected(Object uiResourceRef) throws Exception{
        VsHostSystem vhs = _vsUtil.getHostsystemByRef(uiResourceRef);
        return vhs.isConnected();

    }

    /**
     * Only connected hosts are returned, as name to MOR value under "hss".
     */
    @Override
    public Map<String, Object> getHsList(DsCreationInfo ds) throws Exception {
        List<VsHostSystem> hsList = _vsUtil.getHsList(ds.uiResourceRef);
        Map<String, String> vshss = new HashMap<String, String>();
        for(VsHostSystem hs : hsList) {
            if (hs.isConnected()) {
                vshss.put(hs.getName(), hs.getVimMor().getValue());
            }
        }

        Map<String, Object> result = new HashMap<String, Object>();
        result.put("hss", vshss);
        return result;
    }

    /**
     * Unfiltered host list, which _destroyNfsDs uses to gather every host IP for the access-list
     * removal.
     */
    public List<VsHostSystem> getHsList(Object uiResourceRef) throws Exception {
        return _vsUtil.getHsList(uiResourceRef);
    }

    @Override
    public Map<String, Object> getHbaList(DsCreationInfo ds) throws Exception {
        Map<String, Object> result = new HashMap<>();
        result.put("hbas", _vsUtil.getHbaList(ds));
        return result;
    }

    /**
     * Lists each host's bound Fibre Channel HBA WWPNs as strings, keyed by host name. For a
     * datastore reference only the hosts from getConnectableHostSystemListByRef are included; any
     * other reference takes all of its hosts.
     */
    @Override
    public Map<String, Object> getFcHbaList(Object targetRef)
            throws Exception {
        List<VsHostSystem> hosts = null;
        if(_vsUtil.getObjTypeByRef(targetRef).equals("Datastore")) {
            @SuppressWarnings("unchecked")
            Map<String, String> hostMor =
                    (Map<String, String>)getConnectableHostSystemListByRef(targetRef).get("hostsystem");
            hosts = _vsUtil.gethosts(targetRef, hostMor.values().toArray(new String[0]));
        }
        else{
            hosts = _vsUtil.gethosts(targetRef);
        }

        Map<String, Object> result = new HashMap<>();
        for(VsHostSystem host : hosts){
            List<String> wwpnList = new ArrayList<>();
            for(HostFibreChannelHba hba : host.getFibreChannelHbaList()){
                if(hba.getStatus().equals("unbound")){
                    continue;
                }
                // The HBA's port WWN arrives as a long and is turned into a string by CommonUtil.
                wwpnList.add(CommonUtil.wwpnLongToString(hba.getPortWorldWideName()));
            }
            result.put(host.getName(), wwpnList);
        }
        return result;
    }

    /**
     * Returns the WWPNs of connected NAS FC ports that list the initiator. With ALUA only ports on
     * the given controller are returned; without it the controller argument is ignored.
     */
    @Override
    public List<String> getTargetWwpns(String initiatorWwpn, String controller, String server) throws Exception {
        List<String> result = new ArrayList<String>();

        List<FcPort> targetPortList = new ArrayList<FcPort>();
        Qapi qapi = _nasStore.getQapi(server);
        boolean isALUAEnable = qapi.isAluaEnable();
        List<FcPort> portList = getFcPortListByInitiator(initiatorWwpn, qapi);

        if(isALUAEnable){
            targetPortList = portList.stream()
                    .filter(port -> controller.equals(port.getController()))
                    .collect(Collectors.toList());
        }else{
            targetPortList = portList;
        }

        targetPortList.forEach(port -> result.add(port.getWwpn()));
        return result;
    }

    /**
     * Returns the WWPNs of connected FC ports that list the initiator and sit on the controller
     * owning the datastore's LUN. The LUN's NAA comes from the datastore's first FC partition disk
     * and also selects the NAS. If no LUN matches, the controller is empty and only ports whose
     * controller is also empty pass.
     */
    @Override
    public List<String> getTargetWwpns(String initiatorWwpn, String moid, Object uiResourceRef)
            throws Exception {
        List<String> result = new ArrayList<String>();

        ManagedObjectReference mor = new ManagedObjectReference();
        mor.setType("Datastore");
        mor.setValue(moid);
        String serverGuid = _vsUtil.getVimObjRefService().getServerGuid(uiResourceRef);
        VsUtil vsUtil = _vsUtil.getVsUtil(serverGuid);
        VsDatastore ds = vsUtil.createDatastore(mor);
        String lunNaa = ds.getFcPartitionDiskNames().get(0);
        NasModel nas = _nasStore.getNasByLunNaa(lunNaa);
        Qapi qapi = nas.getQapi();

        String controller = getControllerByLunNaa(lunNaa, qapi);
        List<FcPort> portList = getFcPortListByInitiator(initiatorWwpn, qapi);
        List<FcPort> targetPortList = portList.stream()
                .filter(port -> controller.equals(port.getController()))
                .collect(Collectors.toList());
        targetPortList.forEach(port -> result.add(port.getWwpn()));
        return result;
    }

    /**
     * Finds a LUN whose non-empty NAA appears inside lunNaa and returns its controller; with
     * findAny, any one of several matches may be chosen. Errors are logged and give the empty
     * string.
     */
    private String getControllerByLunNaa(String lunNaa, Qapi qapi){
        String controller = "";
        try {
            GetLunListResponse response = qapi.getLunList();
            List<LunInfo> infoList = response.getLunInfoList();
            Optional<LunInfo> info = infoList.stream()
                    .filter(e1 -> !e1.getNaa().isEmpty() && lunNaa.contains(e1.getNaa()))
                    .findAny();
            if(info.isPresent()){
                controller = info.get().getController();
            }
        } catch (Exception e) {
            LOG.error(e.getMessage());
        }
        return controller;
    }

    /**
     * Keeps NAS FC ports whose status is CONNECTED and whose initiator list contains the WWPN
     * exactly as given; an empty result is possible and is not an error.
     */
    private List<FcPort> getFcPortListByInitiator(String initiatorWwpn, Qapi qapi) throws Exception{
        List<FcPort> targetPortList = new ArrayList<FcPort>();

        GetFcPortListResponse response = qapi.getFcPortList();
        List<FcPort> portList = response.getPortList();
        for(FcPort port : portList){
            if(port.getStatusValue() != FcPortStatus.Value.CONNECTED.getNumber()){
                continue;
            }

            List<String> initiatorList = port.getInitiatorList();
            if(initiatorList.contains(initiatorWwpn)){
                targetPortList.add(port);
            }
        }
        return targetPortList;
    }

    @Override
    public Map<String, Object> getHbaListByRef(Object dsRef) throws Exception {
        Map<String, Object> result = new HashMap<>();
        result.put("hbas", _vsUtil.getHbaList(dsRef));
        return result;
    }

    @Override
    public Map<String, Object> getHbaListByHsMorValue(DsConnectionInfo ds) throws Exception {

        Map<String, Object> result = new HashMap<>();
        result.put("hbas", _vsUtil.getHbaList(ds));
        return result;

    }

    @Override
    public Map<String, Object> getCurrentUsingHbaList(DsConnectionInfo ds) throws Exception {
        Map<String, Object> result = new HashMap<>();
        result.put("remoteIscsi", _vsUtil.getCurrentUsingHbaList(ds));
        return result;
    }

    @Override
    public Map<String, Object> checkVVolSupport(DsCreationInfo ds) throws Exception {

        return _vsUtil.checkVVolSupport(ds.uiResourceRef);

    }

    /**
     * Returns the NAS QoS policy of a stored datastore. The record's vSphere UID selects the
     * vCenter datastore, its UID selects the stored QoS entry, and that entry's name selects the
     * policy in getQosInfoResult's "policyList". Status fields are copied from the input whether
     * or not a policy matched. A missing datastore or QoS entry throws NullPointerException, which
     * is rethrown as a plain Exception with the same message.
     */
    @Override
    public Map<String, Object> getQoSPolicyByRef(Map<String, Object> getQosInfoResult, String dsUid, String server) throws Exception {

        Map<String, Object> result = new HashMap<>();
        VsDatastore ds = null;

        try {
            DsRecord dsRecord = _dsStore.getDsRecordByDsUid(dsUid);
            List<VsDatastore> vCenterDsList = _vsUtil.getAllDatastores();
            for (VsDatastore vCenterDs : vCenterDsList) {
                if (vCenterDs.getUID().equals(dsRecord.getVsDsUid())) {
                    ds = vCenterDs;
                    break;
                }
            }

            QoSModel qos = _qosStore.getQoSByDsUid(ds.getUID());
            @SuppressWarnings("unchecked")
            List<QosPolicyInfo> policyList = (List<QosPolicyInfo>) getQosInfoResult.get("policyList");

            for (QosPolicyInfo policy : policyList) {
                if (qos.getQoSName().equals(policy.getName())) {
                    result.put("name", policy.getName());
                    result.put("priority", transformPriority(policy.getPriority().toString()));
                    result.put("ioType", policy.getIoType().toString().toLowerCase());
                    result.put("max", policy.getThroughputLimit().getMax());
                    result.put("min", policy.getThroughputLimit().getMin());
                    result.put("burst", policy.getThroughputLimit().getBurst());
                    result.put("burstTime", policy.getThroughputLimit().getBurstTime());
                    break;
                }
            }

        } catch (Exception e) {
            throw new Exception(e.getMessage());
        }

        result.put("statusCode", getQosInfoResult.get("statusCode"));
        result.put("statusMessage", getQosInfoResult.get("statusMessage"));
        result.put("qosEnabled", getQosInfoResult.get("qosEnabled"));

        return result;
    }

    /**
     * Maps NAS priority names to numbers, for example "HIGH" to 80; any other name falls back to
     * 60, the value used for "MEDIUM".
     */
    private int transformPriority(String priority) {
        switch (priority) {
            case "HIGHEST": return 100;
            case "HIGH": return 80;
            case "MEDIUM": return 60;
            case "LOW": return 40;
            case "LOWEST": return 20;
        }
        return 60;
    }

    /**
     * Returns the stored SIOC flag, limits and shares for a datastore found in the same way as in
     * getQoSPolicyByRef; a missing record, datastore or QoS entry throws.
     */
    @Override
    public Map<String, Object> getSIOCInfo(String dsUid) throws Exception {

        DsRecord dsRecord = _dsStore.getDsRecordByDsUid(dsUid);

        List<VsDatastore> vCenterDsList = _vsUtil.getAllDatastores();
        VsDatastore ds = null;
        for (VsDatastore vCenterDs : vCenterDsList) {
            if (vCenterDs.getUID().equals(dsRecord.getVsDsUid())) {
                ds = vCenterDs;
                break;
            }
        }

        QoSModel qos = _qosStore.getQoSByDsUid(ds.getUID());

        Map<String, Object> result = new HashMap<>();
        result.put("SIOCEnable", qos.getQoSSIOCEnable());
        result.put("Limits", qos.getLimits());
        result.put("Shares", qos.getshares());
        return result;
    }

    /**
     * Updates a QoS setting everywhere it is kept. The stored entry found by QoS name supplies the
     * datastore UID, and the store is updated. SIOC is then switched on or off on every vCenter
     * datastore with that UID, and the NAS found by the model's data-port address gets the new
     * policy values. DatabaseCtrl.save runs only after the NAS call returns. Any failure is
     * rethrown with only its message.
     */
    @Override
    public Boolean ModifyQoS(
            QoSModel qosModel) throws Exception {

        try {
            QoSModel qos = _qosStore.getQoSByQoSName(qosModel.getQoSName());
            qosModel.setDsUid(qos.getDsUid());
            _qosStore.upDateQoS(qosModel);

            List<VsDatastore> datastoreList = _vsUtil.getAllDatastores();
            for (VsDatastore datastore : datastoreList) {
                if (datastore.getUID().equals(qos.getDsUid())) {
                    if (qosModel.getQoSSIOCEnable()) {
                        datastore.enableSIOC();
                    } else {
                        datastore.disableSIOC();
                    }
                }
            }

            // Modify Qos in NAS
            NasModel nas = _nasStore.getNasModelByDataPortIP(qosModel.getServer());
            Qapi qapi = nas.getQapi();
            // The model's weight is passed in the position where creation passed the priority.
            qapi.modifyQosPolicy(qosModel.getQoSName(),
                    qosModel.getWeight(),
                    qosModel.getIOType(),
                    qosModel.getIOMax(),
                    qosModel.getIOMin(),
                    qosModel.getIOBurst(),
                    qosModel.getIOBurstTime());

            DatabaseCtrl dbCtrl = DatabaseCtrl.getInstance();
            dbCtrl.save(true);
            return true;
        } catch (Exception e){
            throw new Exception(e.getMessage());
        }
    }


    /**
     * Classifies a datastore by its first remote entry: 0 for iSCSI, 1 for FC, 2 for NFS and -1
     * for anything else. A datastore with no remote entries throws IndexOutOfBoundsException.
     */
    @Override
    public int getDatastoreProtocolType(Object uiResourceRef, String datastoreMoid) {
        VsDatastore datastore = _vsUtil.getDatastoreByDsMorValue(uiResourceRef, datastoreMoid);
        VsRemoteNas remoteNas = datastore.getRemoteNasList().get(0);
        if(remoteNas instanceof VsRemoteIscsi){
            return 0;
        }else if(remoteNas instanceof VsRemoteFc){
            return 1;
        } else if(remoteNas instanceof VsRemoteNfs){
            return 2;
        } else{
            return -1;
        }
    }

    /**
     * Describes every enabled data port of the NAS as {DataPort, Eth, Ip, Controller} under
     * "AllPath", and the server address under "Server": selectPath with ALUA, the NAS address
     * otherwise. Controller is "(SCA)" for slot "0", "(SCB)" for any other slot, and empty without
     * ALUA. One unparseable port makes the whole result null.
     */
    @Override
    public Map<String, Object> getNasPathList(String server, String selectPath) throws Exception{
        Map<String, Object> result = new HashMap<>();

        NasModel nas = _nasStore.getNasByIp(server);
        Qapi qapi = nas.getQapi();
        boolean isAluaEnable = qapi.isAluaEnable();

        String serverIp = isAluaEnable ? selectPath : server;
        result.put("Server", serverIp);

        List<Map<String, String>> pathList = new ArrayList<>();
        for(String nasEnabledDataPort: nas.getEnabledDataPorts()){
            List<String> matchResultList = _vsUtil.matchEnabledDataPorts(nasEnabledDataPort);
            if (matchResultList.isEmpty()) {
                return null;
            }
            String eth = matchResultList.get(1);
            String ipv4 = matchResultList.get(2);
            Map<String, String> pathInfo = new HashMap<>();
            pathInfo.put("DataPort", nasEnabledDataPort);
            pathInfo.put("Eth", eth);
            pathInfo.put("Ip", ipv4);

            String slot = matchResultList.get(0);
            String controller = "";
            if (isAluaEnable) {
                controller = slot.equals("0") ? "(SCA)" : "(SCB)";
            }
            pathInfo.put("Controller", controller);
            pathList.add(pathInfo);
        }

        result.put("AllPath", pathList);
        return result;
    }

    /**
     * Lists paths the same way as getNasPathList for the NAS of a stored NFS datastore, and adds
     * "Record", the used-path addresses stored for hostIp. Every mounted-host entry with that IP
     * contributes, so duplicate entries concatenate their lists. "Server" is the record's NAS
     * address with ALUA and the NAS model's server otherwise.
     */
    @Override
    public Map<String, Object> getNasPathRecord(String dsName, String hostIp) throws Exception{
        Map<String, Object> result = new HashMap<>();

        NfsDsRecord dsRecord = (NfsDsRecord)_dsStore.getDsRecordByName(dsName);
        String nasServerIp = dsRecord.getNasServer();
        NasModel nas = _nasStore.getNasByIp(nasServerIp);
        Qapi qapi = nas.getQapi();
        boolean isAluaEnable = qapi.isAluaEnable();

        String serverIp = isAluaEnable ? nasServerIp : nas.getServer();
        result.put("Server", serverIp);

        List<Object> pathList = new ArrayList<>();
        for(String nasEnabledDataPort: nas.getEnabledDataPorts()){
            List<String> matchResultList = _vsUtil.matchEnabledDataPorts(nasEnabledDataPort);
            if (matchResultList.isEmpty()) {
                return null;
            }
            String eth = matchResultList.get(1);
            String ipv4 = matchResultList.get(2);
            Map<String, String> pathInfo = new HashMap<>();
            pathInfo.put("DataPort", nasEnabledDataPort);
            pathInfo.put("Eth", eth);
            pathInfo.put("Ip", ipv4);

            String slot = matchResultList.get(0);
            String controller = "";
            if (isAluaEnable) {
                controller = slot.equals("0") ? "(SCA)" : "(SCB)";
            }
            pathInfo.put("Controller", controller);
            pathList.add(pathInfo);
        }

        result.put("AllPath", pathList);

        List<Object> recordPathList = new ArrayList<>();
        List<Map<String, Object>> mountedHostList = dsRecord.getMountedHostList();
        Map<String, Object> hostInfo = new HashMap<>();
        for(int i = 0; i < mountedHostList.size(); ++i){
            hostInfo = mountedHostList.get(i);
            String recordHostIp = hostInfo.get("HostIp").toString();
            if(recordHostIp.equals(hostIp)){
                List<String> recordPathInfo = (List<String>) hostInfo.get("UsePathList");
                recordPathList.addAll(recordPathInfo);
            }
        }

        result.put("Record", recordPathList);
        return result;
    }

    /**
     * True only when the host reports a non-empty NFS user and the NAS's domain security is Active
     * Directory. The host is resolved through the default VsUtil rather than one chosen by server
     * GUID.
     */
    @Override
    public Boolean isKerberosEnable(String server, String hostMorValue) throws Exception{
        Boolean result = false;
        NasModel nas = _nasStore.getNasByIp(server);
        Qapi qapi = nas.getQapi();
        DomainSecurity.Value domainSecurity = qapi.getDomainSecurity().getValue();

        ManagedObjectReference mor = new ManagedObjectReference();
        mor.setType("HostSystem");
        mor.setValue(hostMorValue);

        VsUtil vsClientUtil = _vsUtil.getVsUtil();
        VsHostSystem hs =  vsClientUtil.createHostSystem(mor);
        String userName =  hs.queryNFSUser();

        // If the host have NFS datastore and the nas have joined AD in used path.
        // Then kerberos is enable.
        if(!userName.equals("") && domainSecurity == DomainSecurity.Value.ACTIVE_DIRECTORY){
            result = true;
        }
        return result;
    }
}
