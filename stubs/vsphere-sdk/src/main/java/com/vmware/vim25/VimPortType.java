// Stand-in for VMware's vim25 API (com.vmware.vim25): only the members this project calls.
package com.vmware.vim25;

import java.util.List;

/**
 * Each operation takes the managed object it acts on as _this; VimService.getVimPort returns an
 * in-process implementation, not a SOAP port bound to a server.
 */
public interface VimPortType {
    void addInternetScsiStaticTargets(ManagedObjectReference _this, String iScsiHbaDevice, List<HostInternetScsiHbaStaticTarget> targets)
            throws HostConfigFaultFaultMsg, NotFoundFaultMsg, RuntimeFaultFaultMsg;

    void removeInternetScsiStaticTargets(ManagedObjectReference _this, String iScsiHbaDevice, List<HostInternetScsiHbaStaticTarget> targets)
            throws HostConfigFaultFaultMsg, NotFoundFaultMsg, RuntimeFaultFaultMsg;

    void rescanHba(ManagedObjectReference _this, String hbaDevice)
            throws HostConfigFaultFaultMsg, NotFoundFaultMsg, RuntimeFaultFaultMsg;

    void rescanAllHba(ManagedObjectReference _this) throws HostConfigFaultFaultMsg, RuntimeFaultFaultMsg;

    ManagedObjectReference createNasDatastore(ManagedObjectReference _this, HostNasVolumeSpec spec)
            throws HostConfigFaultFaultMsg, RuntimeFaultFaultMsg;

    ManagedObjectReference createVvolDatastore(ManagedObjectReference _this, HostDatastoreSystemVvolDatastoreSpec spec)
            throws HostConfigFaultFaultMsg, NotFoundFaultMsg, RuntimeFaultFaultMsg;

    List<HostScsiDisk> queryAvailableDisksForVmfs(ManagedObjectReference _this, ManagedObjectReference datastore)
            throws HostConfigFaultFaultMsg, NotFoundFaultMsg, RuntimeFaultFaultMsg;

    void removeDatastore(ManagedObjectReference _this, ManagedObjectReference datastore)
            throws HostConfigFaultFaultMsg, NotFoundFaultMsg, ResourceInUseFaultMsg, RuntimeFaultFaultMsg;

    void rescanVmfs(ManagedObjectReference _this) throws HostConfigFaultFaultMsg, RuntimeFaultFaultMsg;

    void attachScsiLun(ManagedObjectReference _this, String lunUuid)
            throws HostConfigFaultFaultMsg, InvalidStateFaultMsg, NotFoundFaultMsg, RuntimeFaultFaultMsg;

    void detachScsiLun(ManagedObjectReference _this, String lunUuid)
            throws HostConfigFaultFaultMsg, InvalidStateFaultMsg, NotFoundFaultMsg, ResourceInUseFaultMsg, RuntimeFaultFaultMsg;

    void mountVmfsVolume(ManagedObjectReference _this, String vmfsUuid)
            throws HostConfigFaultFaultMsg, InvalidStateFaultMsg, NotFoundFaultMsg, ResourceInUseFaultMsg, RuntimeFaultFaultMsg;

    void unmountVmfsVolume(ManagedObjectReference _this, String vmfsUuid)
            throws HostConfigFaultFaultMsg, InvalidStateFaultMsg, NotFoundFaultMsg, ResourceInUseFaultMsg, RuntimeFaultFaultMsg;

    void setMultipathLunPolicy(ManagedObjectReference _this, String lunId, HostMultipathInfoLogicalUnitPolicy policy)
            throws HostConfigFaultFaultMsg, NotFoundFaultMsg, RuntimeFaultFaultMsg;

    List<VmfsDatastoreOption> queryVmfsDatastoreCreateOptions(ManagedObjectReference _this, String devicePath, Integer vmfsMajorVersion)
            throws HostConfigFaultFaultMsg, NotFoundFaultMsg, RuntimeFaultFaultMsg;

    ManagedObjectReference createVmfsDatastore(ManagedObjectReference _this, VmfsDatastoreCreateSpec spec)
            throws HostConfigFaultFaultMsg, RuntimeFaultFaultMsg;

    /**
     * vim25 also declares faults such as TaskInProgressFaultMsg and VmConfigFaultFaultMsg here;
     * this stub declares two.
     */
    ManagedObjectReference reconfigVMTask(ManagedObjectReference _this, VirtualMachineConfigSpec spec)
            throws InvalidStateFaultMsg, RuntimeFaultFaultMsg;

    /**
     * Declares no InvalidPropertyFaultMsg, unlike vim25, where a bad property path raises it.
     */
    ManagedObjectReference createFilter(ManagedObjectReference _this, PropertyFilterSpec spec, boolean partialUpdates)
            throws RuntimeFaultFaultMsg;

    /**
     * vim25 also declares InvalidCollectorVersionFaultMsg here; this stub does not.
     */
    UpdateSet waitForUpdates(ManagedObjectReference _this, String version) throws RuntimeFaultFaultMsg;

    ServiceContent retrieveServiceContent(ManagedObjectReference _this) throws RuntimeFaultFaultMsg;

    /**
     * InvalidPropertyFaultMsg is not declared here either, though vim25 declares it.
     */
    RetrieveResult retrievePropertiesEx(ManagedObjectReference _this, List<PropertyFilterSpec> specSet, RetrieveOptions options)
            throws RuntimeFaultFaultMsg;

    ManagedObjectReference createContainerView(ManagedObjectReference _this, ManagedObjectReference container, List<String> type,
            boolean recursive) throws RuntimeFaultFaultMsg;

    void destroyView(ManagedObjectReference _this) throws RuntimeFaultFaultMsg;

    Extension findExtension(ManagedObjectReference _this, String extensionKey) throws RuntimeFaultFaultMsg;

    void registerExtension(ManagedObjectReference _this, Extension extension) throws RuntimeFaultFaultMsg;

    void unregisterExtension(ManagedObjectReference _this, String extensionKey) throws NotFoundFaultMsg, RuntimeFaultFaultMsg;

    TaskInfo createTask(ManagedObjectReference _this, ManagedObjectReference obj, String taskTypeId, String initiatedBy,
            boolean cancelable, String parentTaskKey, String activationId) throws RuntimeFaultFaultMsg;

    void setTaskState(ManagedObjectReference _this, TaskInfoState state, Object result, LocalizedMethodFault fault)
            throws InvalidStateFaultMsg, RuntimeFaultFaultMsg;

    void updateProgress(ManagedObjectReference _this, Integer percentDone) throws InvalidStateFaultMsg, RuntimeFaultFaultMsg;

    void setTaskDescription(ManagedObjectReference _this, LocalizableMessage description) throws RuntimeFaultFaultMsg;

    ManagedObjectReference createCollectorForEvents(ManagedObjectReference _this, EventFilterSpec filter)
            throws InvalidStateFaultMsg, RuntimeFaultFaultMsg;

    ManagedObjectReference configureDatastoreIORMTask(ManagedObjectReference _this, ManagedObjectReference datastore,
            StorageIORMConfigSpec spec) throws RuntimeFaultFaultMsg;

    ManagedObjectReference powerOffVMTask(ManagedObjectReference _this) throws InvalidStateFaultMsg, RuntimeFaultFaultMsg;

    void unregisterVM(ManagedObjectReference _this) throws RuntimeFaultFaultMsg;

    HostNasVolumeUserInfo queryNFSUser(ManagedObjectReference _this) throws HostConfigFaultFaultMsg, RuntimeFaultFaultMsg;
}
