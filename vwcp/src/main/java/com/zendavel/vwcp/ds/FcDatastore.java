/*
 * Provisions, removes and connects Fibre Channel datastores, driving the storage side through qapi
 * and vSphere hosts through vsUtil. create validates the name and builds the storage: LUN name,
 * port group with targets, LUN, ready wait, mapping, optional ACL and enable. It then has one or
 * several hosts rescan, set multipathing and retry VMFS datastore creation. destroy checks for
 * snapshot-sync jobs, unregisters VMs, unmounts, disables and unmaps LUNs, deletes groups, rescans
 * hosts and deletes the LUNs. The public connect adds one host to an existing datastore. Helpers
 * report progress into the shared task field, which create or destroy sets first.
 */
package com.zendavel.vwcp.ds;

import com.zendavel.qapi.plugin.app.proto.GetSnapSyncJobListResponse;
import com.zendavel.qapi.plugin.app.proto.SnapSyncJob;
import com.zendavel.qapi.plugin.fc.proto.CreateFcGroupResponse;
import com.zendavel.qapi.plugin.fc.proto.FcGroup;
import com.zendavel.qapi.plugin.fc.proto.GetFcGroupListResponse;
import com.zendavel.qapi.plugin.storage.proto.GetLunInfoResponse;
import com.zendavel.qapi.plugin.storage.proto.GetLunListResponse;
import com.zendavel.qapi.plugin.storage.proto.LunInfo;
import com.zendavel.qapi.plugin.storage.proto.LunStatus;
import com.zendavel.vsclient.util.vsphere.VsDatastore;
import com.zendavel.vsclient.util.vsphere.VsHostSystem;
import com.zendavel.vsclient.util.vsphere.VsRemoteFc;
import com.zendavel.vsclient.util.vsphere.VsTask;
import com.zendavel.vsclient.util.vsphere.VsUtil;
import com.zendavel.vwcp.nas.NasModel;
import com.zendavel.vwcp.qapi.Qapi;
import com.zendavel.vwcp.util.PathProcessHandler;
import com.zendavel.vwcp.util.ThreadUtil;
import com.zendavel.vwcp.util.VSphereUtil;
import com.zendavel.vwcp.util.logging.Slf4jJdk14LogConfiguration;
import com.vmware.vim25.ManagedObjectReference;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 1.create Port grp
 * 2.add Target to grp
 * 3.create Lun
 * 4.map lun to grp
 * 5.add lun acl
 * 6.enable lun
 * <p/>
 * tasks:
 * validateDatastoreName 5
 * formatLunName 10
 * create port grp 20
 * create lun 40
 * add lun acl 60
 * create complete 100
 */
public class FcDatastore {
    private final static Logger LOG = LoggerFactory.getLogger(FcDatastore.class);

    static {
        // Attaches the JDK logging handlers to this class's logger once, when the class loads.
        Slf4jJdk14LogConfiguration.addHandlers(LOG);
    }

    private final VSphereUtil vsUtil;
    /**
     * Progress task of the running create or destroy; each of those calls replaces it, and every
     * helper's setVsTask call writes into whichever task was set last. Progress -1 marks failure,
     * 100 completion.
     */
    private VsTask task;

    /**
     * Generated LUN names must stay below this length; formatLunName truncates against it.
     */
    private final int MAX_LUN_NAME_LENGTH = 32;
    /**
     * Attempt limit shared by the readiness poll in createStorage and the datastore-creation loops
     * in createDatastore.
     */
    private final int MAX_RETRY_TIMES = 20;
    private final String LUN_NAME_PREFIX = "ds";
    private final Qapi qapi;

    /**
     * Codes compared against DsCreationInfo.lunType in createLun to pick block- or file-based
     * creation; any other value is rejected with an exception.
     */
    private static final int LUN_TYPE_BLOCK_BASED = 0;
    private static final int LUN_TYPE_FILE_BASED = 1;

    public FcDatastore(VSphereUtil vsUtil, NasModel nas) {
        this.vsUtil = vsUtil;
        this.qapi = nas.getQapi();
    }

    /**
     * Reports 5% progress, then fails the task and throws when vsUtil finds another datastore with
     * the same name, so create stops before any storage is made.
     */
    private void validateDatastoreName(DsCreationInfo datastoreInfo) throws Exception {
        vsUtil.setVsTask(task, 5, "Validating the datastore name");

        if (vsUtil.isDsNameDuplicate(datastoreInfo.dsName, datastoreInfo)) {
            vsUtil.setVsTask(task, -1, "the datastore name is duplicated");
            throw new Exception("CreateIscsiDs fails");
        }
    }

    /**
     * Builds a unique LUN name by prepending "ds". If that result is unused and under 32
     * characters it is returned; otherwise the name is cut to 27 characters and a two-digit
     * counter is appended until no existing LUN has that name. Example: "vol" gives "dsvol"; if
     * taken, "dsvol01", then "dsvol02". A 30-character name gives 32 characters, too long, so it
     * becomes "ds" plus the first 27 characters plus "01", 31 in all. Past 99 the counter prints
     * three digits.
     */
    private String formatLunName(String name) throws Exception {
        vsUtil.setVsTask(task, 10, "Format the LUN name");

        List<String> lunNames = getAllLunNames();
        String formatedName = LUN_NAME_PREFIX + name;
        if (!lunNames.contains(formatedName) && formatedName.length() < MAX_LUN_NAME_LENGTH) {
            return formatedName;
        } else {
            int count = 0;
            do {
                formatedName = LUN_NAME_PREFIX
                        + (name.length() <= (MAX_LUN_NAME_LENGTH - LUN_NAME_PREFIX.length() - 3)
                                  ? name
                                  : name.substring(0, MAX_LUN_NAME_LENGTH - LUN_NAME_PREFIX.length() - 3))
                        + String.format("%02d", ++count);
            } while (lunNames.contains(formatedName));
        }
        return formatedName;
    }

    /**
     * Collects the names the storage reports for its LUNs, for the collision check in
     * formatLunName.
     */
    private List<String> getAllLunNames() throws Exception {
        GetLunListResponse response = qapi.getLunList();
        List<String> lunNames = new ArrayList<String>();
        List<LunInfo> lunInfoList = response.getLunInfoList();
        for (LunInfo lunInfo : lunInfoList) {
            if (lunInfo.getName() != "") {
                lunNames.add(lunInfo.getName());
            }
        }
        return lunNames;
    }

    /**
     * Creates a port group named after the LUN and returns its index; connect later finds the
     * group again by the LUN's name, so the two names must stay equal.
     */
    private int createPortGroup(String name) throws Exception {
        vsUtil.setVsTask(task, 20, "Create FC Port Group");

        CreateFcGroupResponse response = qapi.createFcGroup(name);
        return response.getGroupIndex();
    }

    /**
     * Each entry is a map whose "WWPN" key holds a target port WWPN; every one is added to the
     * group, and a failed cast or call aborts the whole create.
     */
    private void addTargetsToGroup(int groupIndex, List<Object> wwpns) throws Exception {
        vsUtil.setVsTask(task, 20, "Add FC Target to Group");

        for (Object entry : wwpns) {
            String wwpn = (String)((Map) entry).get("WWPN");
            addTargetToGroup(groupIndex, wwpn);
        }
    }

    private void addTargetToGroup(int groupIndex, String portWwpn) throws Exception {
        qapi.addFcPortToGroup(groupIndex, portWwpn);
    }

    /**
     * Chooses the storage call by lunType; a negative index from either call counts as failure,
     * marking the task failed and throwing.
     */
    private int createLun(String name, DsCreationInfo datastoreInfo) throws Exception {
        vsUtil.setVsTask(task, 40, "Create new LUN");

        int lunIndex;
        switch (datastoreInfo.lunType) {
            case LUN_TYPE_BLOCK_BASED:
                lunIndex = qapi.createBlockBasedLun(name, datastoreInfo);
                break;
            case LUN_TYPE_FILE_BASED:
                lunIndex = qapi.createFileBasedLun(name, datastoreInfo);
                break;
            default:
                throw new Exception("LUN type " + datastoreInfo.lunType + " is invalid.");
        }

        if (lunIndex < 0) {
            vsUtil.setVsTask(task, -1, "Fail to create Lun");
            throw new Exception("CreateIscsiDs_createLun fails");
        }

        return lunIndex;
    }

    /**
     * Adds one ACL initiator per entry of fcInitiatorWwpns, reading each host bus adapter WWPN
     * from the "hba" key.
     */
    private void addLunAcl(int lunIndex, DsCreationInfo datastoreInfo) throws Exception {
        vsUtil.setVsTask(task, 60, "Add LUN ACL");

        for(Object entry : datastoreInfo.fcInitiatorWwpns) {
            String wwpn = (String)((Map) entry).get("hba");
            qapi.addFcLunInitiator(lunIndex, wwpn);
        }
    }

    /**
     * Single-initiator variant used by the public connect, adding only the WWPN of the host being
     * connected.
     */
    private void addLunAcl(int lunIndex, DsConnectionInfo datastoreInfo) throws Exception {
        qapi.addFcLunInitiator(lunIndex, datastoreInfo.fcInitiatorWwpn);
    }


    /*
    * Creates the FC datastore on a single host, or on the given hosts in parallel,
    * retrying until the datastore is created.
    */
    private void createDatastore(DsCreationInfo datastoreInfo, String naa) throws Exception {
        // Reference to the resource the user picked; its type below chooses between the
        // single-host and multi-host paths.
        ManagedObjectReference mor = new ManagedObjectReference();

        String resourceType = vsUtil.getVimObjRefService().getResourceObjectType(datastoreInfo.uiResourceRef);
        mor.setType(resourceType);
        mor.setValue(vsUtil.getVimObjRefService().getValue(datastoreInfo.uiResourceRef));

        final String serverGuid = vsUtil.getVimObjRefService().getServerGuid(datastoreInfo.uiResourceRef);
        final VsUtil vsClientUtil = vsUtil.getVsUtil(serverGuid);

        final boolean isAluaEnable = qapi.isAluaEnable();
        // Only the first target WWPN is used for the multipath settings on every host.
        final String targetWwpn = (String)((Map)datastoreInfo.fcTargetWwpns.get(0)).get("WWPN");

        if (resourceType.equals("HostSystem")){
            // create single host datastore
            VsHostSystem host = vsClientUtil.createHostSystem(mor);

            // rescan hba
            for (Object entry : datastoreInfo.fcInitiatorWwpns) {
                String wwpn = (String)((Map)entry).get("hba");
                host.rescanHba(host.getFibreChannelHba(wwpn).getDevice());
            }

            String lunNaa = naa;
            // Host lookups use the "naa."-prefixed form, while createFcDatastore below receives
            // naa unchanged.
            if (!lunNaa.startsWith("naa.")){
                lunNaa = "naa." + lunNaa;
            }

            // get remote fc list by naa && set optimal multipathing
            List<VsRemoteFc> remoteFcList = host.getRemoteFcByNaa(lunNaa);
            // If the host does not see the LUN, the method returns without creating a datastore
            // and without an error, so create still reports 100%.
            if (remoteFcList.isEmpty()){
                return;
            }

            // Multipathing is set from one path built from the target WWPN and the first matching
            // remote LUN; when no policy can be worked out this is only logged.
            remoteFcList = createRemoteFcList(targetWwpn, remoteFcList.get(0));
            PathProcessHandler pathHandler = new PathProcessHandler(host, isAluaEnable, remoteFcList);
            if (pathHandler.isSuccess()){
                vsUtil.applyOptimalMultipathPolicy(pathHandler);
            }else{
                LOG.info("Can not apply optimized multipathing policies to {} on host {}.", datastoreInfo.dsName, host.getName());
            }

            // create fc datastore
            int retryCount = 0;
            ManagedObjectReference datastoreMor = null;
            // Up to 20 attempts, each followed by a 3-second wait and a VMFS rescan, so about one
            // minute before the exception below.
            do {
                datastoreMor = host.createFcDatastore(datastoreInfo.dsName, naa);

                Thread.sleep(3*1000);
                host.rescanVmfs();
            } while (datastoreMor == null && ++retryCount < MAX_RETRY_TIMES);
            if (datastoreMor == null){
                throw new Exception("Fail to create datastore");
            }

        }else{
            // create multi-host datastore
            final Object mutex = new Object();
            // All host callbacks share this lock and flag: a non-empty buffer means some host has
            // already created the datastore, so the others stop trying instead of creating it
            // again.
            final StringBuffer isDsCreated = new StringBuffer("");

            // Runs the callback through ThreadUtil for each host MOR value with the same naa; a
            // false combined result becomes an exception.
            boolean rtn = new ThreadUtil<String, String>().WaitForProcesses(datastoreInfo.hsMorValues, naa, new ThreadUtil.ProcessStartWithTwoParams<String, String>() {
                public boolean run(String hsMorValue, String naa) {
                    ManagedObjectReference hmor = new ManagedObjectReference();
                    hmor.setType("HostSystem");
                    hmor.setValue(hsMorValue);

                    VsHostSystem host = vsClientUtil.createHostSystem(hmor);
                    try {
                        String initiatorWwpn = null;
                        // Picks this host's initiator by matching the entry's "hs" value against
                        // the host name; if no entry matches, initiatorWwpn stays null.
                        for (Object entry : datastoreInfo.fcInitiatorWwpns) {
                            String hostName = (String)((Map)entry).get("hs");
                            if (hostName.equals(host.getName())) {
                                initiatorWwpn = (String)((Map)entry).get("hba");
                                break;
                            }
                        }

                        // rescan hba
                        host.rescanHba(host.getFibreChannelHba(initiatorWwpn).getDevice());

                        String lunNaa = naa;
                        if (!lunNaa.startsWith("naa.")){
                            lunNaa = "naa." + lunNaa;
                        }

                        // get remote fc list by naa && set optimal multipathing
                        List<VsRemoteFc> remoteFcList = host.getRemoteFcByNaa(lunNaa);
                        if (remoteFcList.isEmpty()){
                            return false;
                        }

                        remoteFcList = createRemoteFcList(targetWwpn, remoteFcList.get(0));
                        PathProcessHandler pathHandler = new PathProcessHandler(host, isAluaEnable, remoteFcList);
                        if (pathHandler.isSuccess()){
                            vsUtil.applyOptimalMultipathPolicy(pathHandler);
                        }else{
                            LOG.info("Can not apply optimized multipathing policies to {} on host {}.", datastoreInfo.dsName, host.getName());
                        }

                        // create fc datastore
                        int retryCount = 0;
                        ManagedObjectReference datastoreMor = null;
                        do {
                            // Check and create happen under the lock, so only one callback at a
                            // time calls createFcDatastore and none calls it after the flag is
                            // set.
                            synchronized (mutex) {
                                if (isDsCreated.length() == 0) {
                                    datastoreMor = host.createFcDatastore(datastoreInfo.dsName, naa);
                                    if(datastoreMor != null) {
                                        isDsCreated.append(true);
                                        break;
                                    }
                                }
                            }

                            Thread.sleep(3*1000);
                            host.rescanVmfs();
                        } while (datastoreMor == null && isDsCreated.length() == 0 && ++retryCount < MAX_RETRY_TIMES);
                        // A host counts as successful if it created the datastore itself or
                        // another host already did; exceptions are logged and count as failure for
                        // this host.
                        return (datastoreMor != null || isDsCreated.length() > 0);
                    }catch (Exception e){
                        LOG.error("Fail to create datastore {} on host {}.", datastoreInfo.dsName, host.getName(), e);
                        return false;
                    }
                }
            });
            if (!rtn){
                throw new Exception("Fail to create datastore");
            }
        }
    }

    /**
     * Builds the one-element path list PathProcessHandler takes. The target WWPN is read as
     * colon-separated hex, e.g. "21:00:00:24:ff:4c:aa:01" becomes 0x21000024ff4caa01; LUN UUID and
     * NAA come from the discovered remote path. A WWPN above Long.MAX_VALUE makes parseLong throw
     * NumberFormatException.
     */
    private List<VsRemoteFc> createRemoteFcList(String targetWwpn, VsRemoteFc remoteFc){
        List<VsRemoteFc> remoteFcList = new ArrayList<VsRemoteFc>();
        VsRemoteFc remotePath = new VsRemoteFc();
        long wwpn = Long.parseLong(targetWwpn.replaceAll(":",""), 16);
        remotePath.setTargetWwpn(wwpn);
        remotePath.setLunUuid(remoteFc.getLunUuid());
        remotePath.setLunNaa(remoteFc.getLunNaa());
        remoteFcList.add(remotePath);
        return remoteFcList;
    }

    /*
    * return lun naa
    */
    private String createStorage(DsCreationInfo datastoreInfo, boolean isSecured) throws Exception {
        // The LUN and its port group share lunName, which connect relies on to find the group
        // again.
        String lunName = formatLunName(datastoreInfo.dsName);
        int groupIndex = createPortGroup(lunName);
        addTargetsToGroup(groupIndex, datastoreInfo.fcTargetWwpns);
        int lunIndex = createLun(lunName, datastoreInfo);

        // Polls every 2 seconds, at most 20 times, until the LUN reports READY; after the last try
        // it carries on with the latest response whatever its status.
        int retryCount = 0;
        GetLunInfoResponse response;
        do{
            Thread.sleep(2*1000);
            response = qapi.getLunInfo(lunIndex);
        }while(response.getLunInfo().getStatus() != LunStatus.Value.READY
               && ++retryCount < MAX_RETRY_TIMES);

        // Mapping, the optional ACL and enabling follow the ready wait, in that order.
        qapi.mapLunToFcGroup(lunIndex, groupIndex);

        if (isSecured) {
            addLunAcl(lunIndex, datastoreInfo);
        }

        qapi.enableFcLun(lunIndex, groupIndex);

        // The NAA is required because createDatastore locates the LUN on the hosts by it.
        if (response.getLunInfo().getNaa() == null) {
            throw new Exception("Fail to get LUN NAA when create NAS storage");
        }

        return response.getLunInfo().getNaa();
    }

    /**
     * Creates the progress task, then runs validation, storage provisioning and datastore creation
     * in order. Any failure marks the task failed with its message and is rethrown wrapped;
     * storage already provisioned by then is not removed here.
     */
    public boolean create(DsCreationInfo datastoreInfo, boolean isSecured) throws Exception {
        task = vsUtil.createVsTask(datastoreInfo.uiResourceRef,
                VsTask.TaskId.CreateDatastore);

        try {
            validateDatastoreName(datastoreInfo);
            String naa = createStorage(datastoreInfo, isSecured);

            // Pause between enabling the LUN and the host rescans in createDatastore.
            Thread.sleep(3*1000);

            createDatastore(datastoreInfo, naa);

            // Task end
            vsUtil.setVsTask(task, 100);

            return true;
        } catch (Exception e) {
            vsUtil.setVsTask(task, -1, e.getMessage());
            throw new Exception("Create FC Datastore Failed " + e.toString());
        }
    }

    /**
     * Returns true, after failing the task with an explanation, when any disk of the datastore has
     * a snapshot-sync job whose source name appears inside the disk name; destroy then stops.
     * Returns false when no job matches.
     */
    private boolean isLunSynced(DsDestroyInfo datastoreInfo) throws Exception {
        ManagedObjectReference mor = new ManagedObjectReference();
        mor.setType("Datastore");
        mor.setValue(datastoreInfo.dsMorValue);

        final String serverGuid = vsUtil.getVimObjRefService().getServerGuid(datastoreInfo.uiResourceRef);
        final VsUtil vsClientUtil = vsUtil.getVsUtil(serverGuid);

        VsDatastore datastore = vsClientUtil.createDatastore(mor);
        List<String> naas = datastore.getFcPartitionDiskNames();

        boolean hasSyncJob = false;
        GetSnapSyncJobListResponse response = qapi.getJobList();
        List<SnapSyncJob> jobList = response.getJobList();

        // The label lets the first match leave both loops at once.
        jobLoop:
        for (String naa : naas) {
            for (SnapSyncJob job : jobList) {
                if (naa.contains(job.getSourceName())) {
                    hasSyncJob = true;
                    break jobLoop;
                }
            }
        }

        if (hasSyncJob) {
            vsUtil.setVsTask(task, -1, "The lun which used in the Datastore has a snapsync job on NAS, so it cannot be destroyed." +
                    "You must remove the snap sync job first.");
            return true;
        }

        return false;
    }

    /**
     * Reports 25% and returns false, after failing the task, if any host could not unmount the
     * datastore.
     */
    private boolean unmount(DsDestroyInfo datastoreInfo) {
        vsUtil.setVsTask(task, 25, "Unmount datastore from all hosts");

        if(!vsUtil.unmountAllHosts(datastoreInfo.uiResourceRef, datastoreInfo.dsMorValue)) {
            vsUtil.setVsTask(task, -1, "Unmount datastore from hosts failed");
            return false;
        }
        return true;
    }

    /**
     * Runs first in destroy (10%), before unmounting, applying the caller's power option to the
     * listed VMs.
     */
    private boolean unregisterVms(DsDestroyInfo datastoreInfo) {
        vsUtil.setVsTask(task, 10, "Unregister VMs");

        if(!vsUtil.unregisterVm(datastoreInfo.uiResourceRef, datastoreInfo.vmMorValues, datastoreInfo.vmPowerOption)) {
            vsUtil.setVsTask(task, -1, "Unregister VMs failed");
            return false;
        }
        return true;
    }

    /**
     * Deletes each listed LUN; the last step of destroy, after the hosts have rescanned.
     */
    private boolean removeLuns(List<Integer> lunIndexes) throws Exception {
        vsUtil.setVsTask(task, 70, "Delete LUN");

        for (int lunIndex : lunIndexes){
            qapi.deleteLun(lunIndex);
        }

        return true;
    }

    private List<Integer> getLunIndexes(DsDestroyInfo datastoreInfo) throws Exception{
        ManagedObjectReference mor = new ManagedObjectReference();
        mor.setType("Datastore");
        mor.setValue(datastoreInfo.dsMorValue);

        final String serverGuid = vsUtil.getVimObjRefService().getServerGuid(datastoreInfo.uiResourceRef);
        final VsUtil vsClientUtil = vsUtil.getVsUtil(serverGuid);

        VsDatastore datastore = vsClientUtil.createDatastore(mor);
        List<String> naas = datastore.getFcPartitionDiskNames();
        return getLunIndexes(naas);
    }

    /**
     * Maps each datastore disk name to the index of the first LUN whose NAA occurs inside that
     * name. Disks with no match are skipped, so the result can be shorter than the input. LUNs
     * with an empty NAA are skipped so they cannot match every name.
     */
    private List<Integer> getLunIndexes(List<String> lunNaas) throws Exception {
        List<Integer> lunIndexes = new ArrayList<Integer>();
        GetLunListResponse response = qapi.getLunList();
        List<LunInfo> lunInfoList = response.getLunInfoList();

        for (String lunNaa : lunNaas) {
            for (LunInfo lunInfo : lunInfoList) {
                if (!lunInfo.getNaa().isEmpty() && lunNaa.contains(lunInfo.getNaa())) {
                    lunIndexes.add(lunInfo.getIndex());
                    break;
                }
            }
        }
        return lunIndexes;
    }

    /**
     * Resolves each index to its LUN name, keeping input order; indexes with no LUN are dropped.
     */
    private List<String> getLunNames(List<Integer> lunIndexes) throws Exception {
        List<String> lunNames = new ArrayList<String>();
        GetLunListResponse response = qapi.getLunList();
        List<LunInfo> lunInfoList = response.getLunInfoList();

        for(int lunIndex : lunIndexes) {
            for (LunInfo lunInfo : lunInfoList) {
                if (lunIndex == lunInfo.getIndex()) {
                    lunNames.add(lunInfo.getName());
                    break;
                }
            }
        }

        return lunNames;
    }

    /**
     * Finds, for each name, the first FC group with exactly that name; connect uses it with LUN
     * names, since groups are named after their LUNs.
     */
    private List<Integer> getGroupIndexes(List<String> groupNames) throws Exception {
        List<Integer> groupIndexes = new ArrayList<Integer>();
        GetFcGroupListResponse response = qapi.getFcGroupList();
        List<FcGroup> fcGroupList = response.getFcGroupList();

        for (String groupName : groupNames) {
            for (FcGroup fcGroup : fcGroupList) {
                if (groupName.equals(fcGroup.getName())) {
                    groupIndexes.add(fcGroup.getIndex());
                    break;
                }
            }
        }

        return groupIndexes;
    }

    /**
     * For each LUN, adds the first FC group whose LUN list contains it; LUNs in no group add
     * nothing.
     */
    private List<Integer> getGroupIndexList(List<Integer> lunIndexes) throws Exception {
        List<Integer> groupIndexList = new ArrayList<Integer>();
        GetFcGroupListResponse response = qapi.getFcGroupList();
        List<FcGroup> fcGroupList = response.getFcGroupList();

        for (int lunIndex : lunIndexes) {
            for (FcGroup fcGroup : fcGroupList) {
                if (fcGroup.getLunIndexList().contains(lunIndex)) {
                    groupIndexList.add(fcGroup.getIndex());
                    break;
                }
            }
        }

        return groupIndexList;
    }

    /**
     * Pairs the lists by position, calling once per group index with the LUN index at the same
     * position.
     */
    private boolean disableLuns(List<Integer> lunIndexes, List<Integer> groupIndexes) throws Exception {
        for (int i = 0; i < groupIndexes.size(); i++) {
            qapi.disableFcLun(lunIndexes.get(i), groupIndexes.get(i));
        }
        return true;
    }

    /**
     * Same positional pairing as disableLuns, run after it so LUNs are disabled before they are
     * unmapped.
     */
    private boolean unmapLuns(List<Integer> lunIndexes, List<Integer> groupIndexes) throws Exception {
        for (int i = 0; i < groupIndexes.size(); i++) {
            qapi.unmapLunFromFcGroup(lunIndexes.get(i), groupIndexes.get(i));
        }
        return true;
    }

    /**
     * Deletes the groups once their LUNs have been unmapped.
     */
    private boolean removeGroup(List<Integer> groupIndexes) throws Exception {
        for (int groupIndex : groupIndexes) {
            qapi.deleteFcGroup(groupIndex);
        }
        return true;
    }

    /**
     * Tears the datastore down in a fixed order: snapshot-sync check, VM unregistration, unmount,
     * LUN disable and unmap, group deletion, host rescans, then LUN deletion. Returns false with
     * the task failed when a sync job exists or a step fails; exceptions are wrapped and rethrown.
     */
    public boolean destroy(DsDestroyInfo datastoreInfo, boolean isSecured) throws Exception {
        task = vsUtil.createVsTask(datastoreInfo.uiResourceRef,
                VsTask.TaskId.DestroyDatastore);
        try {
            vsUtil.setVsTask(task, 0, "Destroy datastore");

            if (!isLunSynced(datastoreInfo)){
                if (unregisterVms(datastoreInfo) && unmount(datastoreInfo)) {
                    // LUN and group indexes are looked up before anything is disabled, through the
                    // datastore's disk NAAs and the groups' LUN membership.
                    List<Integer> lunIndexes = getLunIndexes(datastoreInfo);
                    List<Integer> groupIndexList = getGroupIndexList(lunIndexes);

                    // Disconnect FC datastore from NAS
                    if (!disableLuns(lunIndexes, groupIndexList) ||
                            !unmapLuns(lunIndexes, groupIndexList) ||
                            !removeGroup(groupIndexList)) {
                        vsUtil.setVsTask(task, -1);
                        return false;
                    }

                    // rescan hba
                    vsUtil.rescanHba(datastoreInfo.uiResourceRef, datastoreInfo.dsMorValue);

                    // rescan vmfs
                    vsUtil.rescanVmfs(datastoreInfo.uiResourceRef, datastoreInfo.dsMorValue);

                    if (!removeLuns(lunIndexes)) {
                        vsUtil.setVsTask(task, -1);
                        return false;
                    }

                    vsUtil.setVsTask(task, 100);
                    return true;
                }
            }

            vsUtil.setVsTask(task, -1);
            return false;
        } catch (Exception e) {
            vsUtil.setVsTask(task, -1, e.getMessage());
            throw new Exception("Destroy Datastore Failed: " + e.toString());
        }
    }

    /*
    * connect memo:
    *  1. has old mapping: mount it and stop
    *  2. if no scsiLun attach it
    *  3. retry mount ds to host
    */
    private boolean connect(VsDatastore datastore, VsHostSystem host, String lunNaa, String initiatorWwpn, String targetWwpn) throws Exception{
        // check lun naa is exist and valid
        List<VsRemoteFc> remoteFcList = host.getRemoteFcByNaa(lunNaa);
        // Returns false when the host does not see the LUN by its NAA; nothing else is tried.
        if(remoteFcList.isEmpty()){
            return false;
        }

        // A datastore this host knows but has unmounted is only remounted; after a 3-second wait
        // the mount list is refreshed and the result is whether the host now shows it mounted.
        // Multipathing and attach are skipped on this path.
        if (datastore.isUnmountedOnHost(host)){
            //has old mapping , mount to host
            host.mountVmfsVolume(datastore);
            Thread.sleep(3*1000);

            datastore.getHostMountList();
            if (datastore.isMountedOnHost(host)){
                return true;
            }else{
                return false;
            }
        }

        // set optimal multipathing
        boolean isAluaEnable = qapi.isAluaEnable();
        // Otherwise multipathing is set up as in createDatastore, and a failure there is only
        // logged.
        remoteFcList = createRemoteFcList(targetWwpn, remoteFcList.get(0));
        PathProcessHandler pathHandler = new PathProcessHandler(host, isAluaEnable, remoteFcList);
        if (pathHandler.isSuccess()){
            vsUtil.applyOptimalMultipathPolicy(pathHandler);
        }else{
            LOG.info("Can not apply optimized multipathing policies to {} on host {}.", datastore.getName(), host.getName());
        }

        // attach scsi lun && retry mount ds to host
        boolean isScsiLunAttached = host.isScsiLunAttached(datastore);
        // A detached SCSI LUN is attached and VMFS rescanned before mounting, and whether an
        // attach happened is passed to the mount retry. Any exception here is logged and turns
        // into false.
        try{
            if (!isScsiLunAttached){
                host.attachScsiLun(datastore);
                host.rescanVmfs();
            }

            return vsUtil._retryMountDsToHs(host, datastore, initiatorWwpn, !isScsiLunAttached);
        }catch(Exception e){
            LOG.error("Fail to attach or mount {} on host {}.", datastore.getName(), host.getName(), e);
            return false;
        }
    }

    /**
     * Connects an existing datastore to one more host and returns false when no initiator WWPN is
     * given. It uses only the first disk NAA, LUN index and group found. It may add the initiator
     * to the LUN ACL, then adds the target to the group named after the LUN, rescans the
     * initiator's HBA and VMFS, and hands over to the private connect.
     */
    public boolean connect(DsConnectionInfo connectionInfo, VsDatastore datastore, int index, boolean isSecured) throws Exception{
        // connect memo:
        // 1. check connectionInfo isValid
        if (connectionInfo.fcInitiatorWwpn == null){
            return false;
        }

        // 2. get lunNaa , hostSystem , lunIndexes
        List<String> naaList = datastore.getFcPartitionDiskNames();
        VsHostSystem host = vsUtil.getHostSystemByHsMorValue(connectionInfo.uiResourceRef, connectionInfo.hostMorValues);
        List<Integer> lunIndexes = getLunIndexes(naaList);

        // 3. check secured && add acl
        if (isSecured) {
            addLunAcl(lunIndexes.get(0), connectionInfo);
        }

        // 4. add target to group
        List<String> lunNames = getLunNames(lunIndexes);
        List<Integer> groupIndexes = getGroupIndexes(lunNames);
        // The group is found by the LUN's name because createStorage gave group and LUN the same
        // name; an empty list makes get(0) throw IndexOutOfBoundsException.
        addTargetToGroup(groupIndexes.get(0), connectionInfo.fcTargetWwpn);

        // 5. rescan hba && vmfs
        host.rescanHba(host.getFibreChannelHba(connectionInfo.fcInitiatorWwpn).getDevice());
        host.rescanVmfs();

        // 6. connect
        return connect(datastore, host, naaList.get(0), connectionInfo.fcInitiatorWwpn, connectionInfo.fcTargetWwpn);
    }
}
