// Stand-in for VMware's vim25 API (com.vmware.vim25): only the members this project calls.
package com.vmware.vim25;

import java.util.List;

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

    ManagedObjectReference reconfigVMTask(ManagedObjectReference _this, VirtualMachineConfigSpec spec)
            throws InvalidStateFaultMsg, RuntimeFaultFaultMsg;

    ManagedObjectReference createFilter(ManagedObjectReference _this, PropertyFilterSpec spec, boolean partialUpdates)
            throws RuntimeFaultFaultMsg;

    UpdateSet waitForUpdates(ManagedObjectReference _this, String version) throws RuntimeFaultFaultMsg;
}
