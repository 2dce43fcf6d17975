/*
 * Listens for vCenter events on a background thread and, for VM events touching datastores whose
 * remote NAS is in the NAS store and whose QoS entry has SIOC enabled, pushes storage I/O settings
 * either onto a VM's disk or into the NAS QoS policy. start() builds a VmEventInfo, whose
 * constructor registers an event filter with the property collector; its thread blocks in
 * waitForUpdates and passes each event through handleUpdate to handleEvent. Create events copy the
 * stored limit and shares onto the new VM's first virtual disk. Power, reconfigure, migrate and
 * relocate events sum the disk limits and shares of powered-on VMs on the datastore and rewrite
 * the NAS policy with those totals. destroy() ends the loop, and the loop's exit clears the
 * started flag.
 */
package com.zendavel.vwcp.vm;

import com.zendavel.qapi.plugin.qos.proto.GetQosInfoResponse;
import com.zendavel.qapi.plugin.qos.proto.QosPolicyInfo;
import com.zendavel.vsclient.util.vsphere.VsDatastore;
import com.zendavel.vsclient.util.vsphere.VsEvent;
import com.zendavel.vsclient.util.vsphere.VsRemoteNas;
import com.zendavel.vsclient.util.vsphere.VsUtil;
import com.zendavel.vsclient.util.vsphere.VsVirtualMachine;
import com.zendavel.vwcp.ds.DsStore;
import com.zendavel.vwcp.ds.QoSModel;
import com.zendavel.vwcp.ds.QoSStore;
import com.zendavel.vwcp.nas.NasModel;
import com.zendavel.vwcp.nas.NasStore;
import com.zendavel.vwcp.qapi.Qapi;
import com.zendavel.vwcp.util.VSphereUtil;
import com.zendavel.vwcp.util.logging.Slf4jJdk14LogConfiguration;
import com.vmware.vim25.DatastoreEventArgument;
import com.vmware.vim25.Event;
import com.vmware.vim25.ManagedObjectReference;
import com.vmware.vim25.ObjectUpdate;
import com.vmware.vim25.PropertyChange;
import com.vmware.vim25.PropertyFilterSpec;
import com.vmware.vim25.PropertyFilterUpdate;
import com.vmware.vim25.SharesInfo;
import com.vmware.vim25.SharesLevel;
import com.vmware.vim25.StorageIOAllocationInfo;
import com.vmware.vim25.UpdateSet;
import com.vmware.vim25.VirtualDevice;
import com.vmware.vim25.VirtualDeviceConfigSpec;
import com.vmware.vim25.VirtualDeviceConfigSpecOperation;
import com.vmware.vim25.VirtualDisk;
import com.vmware.vim25.VirtualHardware;
import com.vmware.vim25.VirtualMachineConfigSpec;
import com.vmware.vim25.VmMigratedEvent;
import com.vmware.vim25.VmRelocatedEvent;
import com.vmware.vise.vim.data.VimObjectReferenceService;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class VmEventCollector {
	private static final Logger LOG = LoggerFactory
			.getLogger(VmEventCollector.class);
	static {
		Slf4jJdk14LogConfiguration.addHandlers(LOG);
	}
	
    private final VimObjectReferenceService _vimObjRefService;
    private final VSphereUtil _vsUtil;
    private final NasStore _nasStore;
    private final DsStore _dsStore;
    private final QoSStore _qosStore;
    /**
     * Keeps start() from creating a second collector while one runs; run() clears it when its loop
     * exits, so a later start() can build a fresh one.
     */
    private boolean collectThreadAlreadyCreate = false;
    /**
     * The current collector, kept so destroy() can reach its thread and stop flag.
     */
    private VmEventInfo _vmEventInfo = null; 
    
    public
    VmEventCollector(VimObjectReferenceService vimObjReferenceService, VSphereUtil vsUtil,
    				 NasStore nasStore, DsStore dsStore, QoSStore qosStore) {
        _vimObjRefService = vimObjReferenceService;
        _vsUtil = vsUtil;
        _nasStore = nasStore;
        _dsStore = dsStore;
        _qosStore = qosStore;              
    }

    public void init() {

    }

    /**
     * The stop flag is read at the top of each loop round, and the interrupt makes a pending
     * five-second sleep throw, which leaves run() through its outer catch.
     */
    public void destroy() {
    	if (_vmEventInfo != null && _vmEventInfo.thread != null) {
    		_vmEventInfo.stopped = true; // the bundle stops: so does its event thread
    		_vmEventInfo.thread.interrupt();
    	}
    }

    /**
     * If the VmEventInfo constructor failed it leaves propertyCollector null, so no thread starts
     * and the flag stays false.
     */
    public void start() {
    	if ( !collectThreadAlreadyCreate ) {
    		_vmEventInfo = new VmEventInfo();
    		if (_vmEventInfo.propertyCollector == null) {
    			return; // no event filter: the next start tries again
    		}
    		_vmEventInfo.start();
    		LOG.info("VmEventInfo has been started.");
    		collectThreadAlreadyCreate = true;
    	}
    }
        
	/**
	 * Check the attached Remote Nas is qnap.
	 * 
	 * @param datastore
	 * @return
	 */
	public boolean isQnapDatastore(VsDatastore datastore) {
		// Returns false when the datastore has no remote NAS, when the first remote host's IP is
		// not in the NAS store, or when an NFS datastore is inaccessible; only the first remote
		// NAS is examined.
		boolean result = true;
		List<VsRemoteNas> remoteNasList = datastore.getRemoteNasList();

		if (remoteNasList.size() == 0) {
			result = false;
		} else {
			VsRemoteNas remoteNas = remoteNasList.get(0);
			NasModel nas = _nasStore.getNasByIp(remoteNas.getRemoteHost());
			if (nas == null) { // no remote nas connect to the server (cannot be
								// linked)
				result = false;
			} else {
				// The type is compared by its string form, so a datastore of any other type passes
				// without the accessibility check.
				if (datastore.getType().toString().equals("NFS")
						&& !datastore.isAccessible()) { // the status of the remote nas with
													// the status of inaccessible
					result = false;
				}
			}
		}

		return result;
	}

	/**
	 * This function is used for getting QosPolicy by QosName in QNAP.
	 * @param datastore
	 * @return
	 */
	public QosPolicyInfo getQosPolicy(VsDatastore datastore){
		// Returns null if no policy carries the stored QoS name or if the QAPI call throws.
		QosPolicyInfo qosPolicyInfo = null;
		// These lookups sit outside the try, so an empty remote list, an unknown NAS or a missing
		// QoS entry throws to the caller.
		VsRemoteNas remoteNas = datastore.getRemoteNasList().get(0);
        NasModel nas = _nasStore.getNasByIp(remoteNas.getRemoteHost());
        Qapi qapi = nas.getQapi();        
        String vdsUid = datastore.getUID();
        QoSModel qos = _qosStore.getQoSByDsUid(vdsUid);
        String qosName = qos.getQoSName();
        GetQosInfoResponse response;
		try {
			response = qapi.getQosInfo();
			List<QosPolicyInfo> policyList = response.getQosInfo().getPolicyList();
			for (QosPolicyInfo qpi : policyList) {
				if(qosName.equals(qpi.getName())){
					qosPolicyInfo = qpi;
					break;
				}				
		    }
		} catch (Exception e) {
			e.printStackTrace();
		}		
		return qosPolicyInfo;
	}
	
	/**
	 * Recomputes the NAS policy from the running VMs on the datastore: for limits 500 and 1000 and
	 * shares 1000 and 2000, the policy gets max 1500, min 3000 and 6000 as four times max. It
	 * returns false on any failure.
	 */
	public boolean resetQoSSetting(VsDatastore datastore){
		if (!isQnapDatastore(datastore)) {
				return false;
		}
		long max = 0;
		int min = 0;      							
		List<VsVirtualMachine> vmList = datastore.getConnectedVirtualMachineList();
		for(VsVirtualMachine vm:vmList){
			// Powered-off VMs add nothing to the totals.
			if ( !vm.isPowerOn()) {
				continue;
			} 
			try {
				VirtualHardware vHardware = (VirtualHardware) _vsUtil.getVsUtil().getDynamicProperty(
						vm.getVimMor(), "config.hardware");
				List<VirtualDevice> vDeviceList = vHardware.getDevice();
				for (VirtualDevice vDevice : vDeviceList) {
					if (vDevice instanceof VirtualDisk) {
						StorageIOAllocationInfo SIOAinfo = ((VirtualDisk) vDevice)
								.getStorageIOAllocation();
						long limit = SIOAinfo.getLimit();
						int shares = SIOAinfo.getShares().getShares();
						max = max + limit;
						min = min + shares;
						// Only the first VirtualDisk in each VM's device list is counted.
						break;
					}
				}
			} catch (Exception e) {
				// A failure while reading any VM's hardware aborts before the NAS is touched.
				return false;
			}													
		}
		QosPolicyInfo qosPolicyInfo = null;
		try {									
			qosPolicyInfo = getQosPolicy(datastore);
			VsRemoteNas remoteNas = datastore.getRemoteNasList().get(0);
            NasModel nas = _nasStore.getNasByIp(remoteNas.getRemoteHost());
            Qapi qapi = nas.getQapi(); 
            // A null policy from getQosPolicy throws here and is caught, returning false. The cast
            // to int happens before the multiply, so four times max is computed in int arithmetic.
            qapi.modifyQosPolicy(qosPolicyInfo.getName(), qosPolicyInfo.getPriority(), 
					 qosPolicyInfo.getIoType(), (int) max, min, (int) max*4, 
					 qosPolicyInfo.getThroughputLimit().getBurstTime());
		} catch (Exception e) {
			return false;
		}
		return true;
	}

	/**
	 * Apply the QoS settings affected by a VM event.
	 * @param event
	 * @throws Exception
	 */
	public void handleEvent(Event event) throws Exception {
		// Drops the 17-character "com.vmware.vim25." prefix, so com.vmware.vim25.VmCreatedEvent
		// becomes VmCreatedEvent for the switch.
		String eventName = event.getClass().getName().substring(17);
		LOG.debug("Event Name: '{}'", eventName);
		// An event with no VM argument throws here, out of handleEvent, and run()'s catch then
		// drops the rest of that update set.
		ManagedObjectReference vmMor = event.getVm().getVm();
		
		// Event names not listed below fall through the switch and are ignored.
		switch (eventName) {
		case "VmCreatedEvent": 
			try {
				// Each datastore of the new VM that qualifies triggers one reconfigure, and the
				// returned task is not waited on.
				VsVirtualMachine eventVM = _vsUtil.getVsUtil().creatVirtualMachine(vmMor);
				List<VsDatastore> datastoreList = eventVM.getDatastoreList();
				for(VsDatastore datastore:datastoreList){
					if (!isQnapDatastore(datastore)) {
						continue;
					}
					QoSModel qos = _qosStore.getQoSByDsUid(datastore.getUID());
					if ( !qos.getQoSSIOCEnable() ) {
						continue;
					}
					VirtualHardware vHardware = (VirtualHardware) _vsUtil.getVsUtil().getDynamicProperty(
							vmMor, "config.hardware");
					List<VirtualDevice> vDeviceList = vHardware.getDevice();
					for (VirtualDevice vDevice : vDeviceList) {
						if (vDevice instanceof VirtualDisk) {
							VirtualMachineConfigSpec virtualMachineConfigSpec = new VirtualMachineConfigSpec();
							VirtualDeviceConfigSpec virtualDeviceConfigSpec = new VirtualDeviceConfigSpec();
							StorageIOAllocationInfo SIOAinfo = new StorageIOAllocationInfo();
							// The stored QoS limit becomes the disk's IOPS limit.
							SIOAinfo.setLimit(new Long(qos.getLimits()));
							SharesInfo sharesInfo = new SharesInfo();
							// The explicit share count only takes effect with the CUSTOM level.
							sharesInfo.setLevel(SharesLevel.CUSTOM);
							sharesInfo.setShares(qos.getshares());
							SIOAinfo.setShares(sharesInfo);						
							((VirtualDisk) vDevice).setStorageIOAllocation(SIOAinfo);
							((VirtualDisk) vDevice).setShares(sharesInfo);
							virtualDeviceConfigSpec.setDevice(vDevice);
							virtualDeviceConfigSpec.setOperation(VirtualDeviceConfigSpecOperation.EDIT);
							virtualMachineConfigSpec.getDeviceChange().add(virtualDeviceConfigSpec);
							_vsUtil.getVsUtil().getVimPort().reconfigVMTask(vmMor,virtualMachineConfigSpec);
							// The first VirtualDisk of the VM's whole device list is the one
							// edited for each qualifying datastore.
							break;
						}						
					}					
				}
			} catch (Exception e) {
				// failures are ignored for newly created VMs
			}
			break;
		case "VmPoweredOnEvent":			
		case "VmPoweredOffEvent":
		case "VmReconfiguredEvent":			
			// This is the same summation as resetQoSSetting but inline with the per-datastore SIOC
			// check; a failure on one datastore skips the datastores after it.
			try {
				VsVirtualMachine eventVM = _vsUtil.getVsUtil().creatVirtualMachine(vmMor);
				List<VsDatastore> datastoreList = eventVM.getDatastoreList();
				for(VsDatastore datastore:datastoreList){
					if (!isQnapDatastore(datastore)) {
						continue;
					}
					QoSModel qos = _qosStore.getQoSByDsUid(datastore.getUID());
					if ( !qos.getQoSSIOCEnable()) {
						continue;
					}
					long max = 0;
					int min = 0;      							
					List<VsVirtualMachine> vmList = datastore.getConnectedVirtualMachineList();
					for(VsVirtualMachine vm:vmList){
						if ( !vm.isPowerOn()) {
							continue;
						} 
						VirtualHardware vHardware = (VirtualHardware) _vsUtil.getVsUtil().getDynamicProperty(
								vm.getVimMor(), "config.hardware");
						List<VirtualDevice> vDeviceList = vHardware.getDevice();
						for (VirtualDevice vDevice : vDeviceList) {
							if (vDevice instanceof VirtualDisk) {
								StorageIOAllocationInfo SIOAinfo = ((VirtualDisk) vDevice)
										.getStorageIOAllocation();
								long limit = SIOAinfo.getLimit();
								int shares = SIOAinfo.getShares().getShares();
								max = max + limit;
								min = min + shares;
								break;
							}
						}														
					}
					// The policy keeps its name, priority, IO type and burst time; only the IOPS
					// bounds change.
					QosPolicyInfo qosPolicyInfo = getQosPolicy(datastore);
					VsRemoteNas remoteNas = datastore.getRemoteNasList().get(0);
	                NasModel nas = _nasStore.getNasByIp(remoteNas.getRemoteHost());
	                Qapi qapi = nas.getQapi(); 
					qapi.modifyQosPolicy(qosPolicyInfo.getName(), qosPolicyInfo.getPriority(), 
							 qosPolicyInfo.getIoType(), (int) max, min, (int) max*4, 
							 qosPolicyInfo.getThroughputLimit().getBurstTime());									
				}			
			} catch (Exception e) {
				e.printStackTrace();
			}
			break;
		// Both the destination and the source datastore are recomputed, since the VM's load moved
		// between them; resetQoSSetting's false result is ignored.
		case "VmMigratedEvent":
			try {
				VmMigratedEvent vmMigratedEvent = (VmMigratedEvent) event;
				DatastoreEventArgument dsA = vmMigratedEvent.getDs();
				ManagedObjectReference dsMor = dsA.getDatastore();				
				VsDatastore ds = _vsUtil.getVsUtil().createDatastore(dsMor);
				VsDatastore sourceDs = _vsUtil.getVsUtil().createDatastore(vmMigratedEvent.getSourceDatastore().getDatastore());
				QoSModel qos_ds = _qosStore.getQoSByDsUid(ds.getUID());
				if( qos_ds.getQoSSIOCEnable() ){				
					resetQoSSetting(ds);
				}			
				QoSModel qos_sourceDs = _qosStore.getQoSByDsUid(sourceDs.getUID());
				if(qos_sourceDs.getQoSSIOCEnable()){		
					resetQoSSetting(sourceDs);				
				}						
			} catch (Exception e) {
				e.printStackTrace();
			}	
			break;
			
		// Handled exactly like a migration, recomputing destination and source.
		case "VmRelocatedEvent":
			try {
				VmRelocatedEvent vmRelocatedEvent = (VmRelocatedEvent) event;
				DatastoreEventArgument dsA = vmRelocatedEvent.getDs();
				ManagedObjectReference dsMor = dsA.getDatastore();				
				VsDatastore ds = _vsUtil.getVsUtil().createDatastore(dsMor);
				VsDatastore sourceDs = _vsUtil.getVsUtil().createDatastore(vmRelocatedEvent.getSourceDatastore().getDatastore());
				QoSModel qos_ds = _qosStore.getQoSByDsUid(ds.getUID());
				if( qos_ds.getQoSSIOCEnable() ){				
					resetQoSSetting(ds);
				}			
				QoSModel qos_sourceDs = _qosStore.getQoSByDsUid(sourceDs.getUID());
				if(qos_sourceDs.getQoSSIOCEnable()){		
					resetQoSSetting(sourceDs);				
				}						
			} catch (Exception e) {
				e.printStackTrace();
			}							
			break;
		}
	}	
    
    /**
     * One collector: it owns the filter registration, the update version and the thread that polls
     * for updates.
     */
    class VmEventInfo implements Runnable {
    	String version = "";
    	/**
    	 * Replaced by each update set's version so the next wait returns only later changes.
    	 */
    	UpdateSet updateset = null;
    	VsUtil vsUtil = null;
    	PropertyFilterSpec eventFilterSpec = null;
    	ManagedObjectReference propertyCollector = null;
    	Thread thread = null;
    	/**
    	 * Volatile because destroy() writes it from another thread while run() reads it.
    	 */
    	volatile boolean stopped = false;
    	
    	/**
    	 * Creates the event history collector and filter spec, then registers the filter; on
    	 * failure propertyCollector is reset to null so that start() can tell.
    	 */
    	VmEventInfo() {    		
    		try {    			
    			vsUtil = _vsUtil.getVsUtil();
    			VsEvent vsEvent = vsUtil.createEvent();
    			vsEvent.getEventHistoryCollector();
    			eventFilterSpec = vsEvent.createEventFilterSpec();
    			
    			// Register the event filter with the property collector
    			propertyCollector = vsUtil.getServiceContent().getPropertyCollector();
    			vsUtil.getVimPort().createFilter(propertyCollector, eventFilterSpec, true);		
    		} catch (Exception e) {
    			LOG.error(
    					"Exception from constructor of VmEventInfo: '{}'", e.toString());
    			propertyCollector = null;
    		}
    	}

    	/**
    	 * This function waits for updates.
    	 */
    	public void run() {
    		try {    			
    			LOG.trace("Starting VmEventInfo ...");
				while (!stopped) {
					try{
						// Keeps waiting until an update set with filter data arrives.
						do {
							updateset = vsUtil.getVimPort()
									.waitForUpdates(propertyCollector, version);
							version = updateset.getVersion();
						} while (updateset == null
								|| updateset.getFilterSet() == null);
						handleUpdate(updateset);
					}catch(Exception e){
						LOG.debug("waitForUpdates failed: '{}'", e.toString());
						// Records the failure on the shared VsUtil; the loop then sleeps and
						// retries.
						vsUtil.setErrorMsg("waitForUpdates failed"); 
						e.printStackTrace();
					}
					// Also spaces out retries after failures.
					Thread.sleep(5000);
				}
    		} catch (Exception e) {
    			LOG.debug(
    					"Exception from starting VmEventInfo: '{}'", e.toString());
    		} finally {
    			// Runs however the loop ends, so the outer class can start a new collector.
    			collectThreadAlreadyCreate = false;
    		}
    	}
    	
    	public void handleUpdate(UpdateSet updateset) throws Exception
    	{    		
    		Event event = null;
    		for (PropertyFilterUpdate filtup : updateset.getFilterSet()) {
    			for (ObjectUpdate objup : filtup.getObjectSet()) {
    				// Only changes to the event history collector carry events; each change value
    				// is cast to Event and null values are skipped.
    				if (objup.getObj().getType().equals("EventHistoryCollector")) {
    					for (PropertyChange propchgary : objup.getChangeSet()) {    						
    						event = (Event)propchgary.getVal();    						
    						if(event == null){
    							continue;
    						}
    						handleEvent(event);
    					}
    				}
    			}    			
    		}
    		
    	}
    	
    	/**
    	 * Each call starts a new thread running this instance's loop.
    	 */
    	public void start() {
    		try {
    			thread = new Thread(this);
    			thread.start();
    	    } catch(Exception e) {
    			LOG.debug(
    					"Exception from running a new thread to start VmEventInfo: '{}'", e.toString());
    			e.printStackTrace();
    	    }
    	}
    }
}
