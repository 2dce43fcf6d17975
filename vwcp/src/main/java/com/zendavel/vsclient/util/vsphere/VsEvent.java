/*
 * Creates an EventHistoryCollector limited to six VM event types. It also builds a
 * PropertyCollector filter on that collector's latestPage, which a caller can register to receive
 * events as property updates. The collector is created lazily, on the first filter build.
 */
package com.zendavel.vsclient.util.vsphere;

import com.vmware.vim25.EventFilterSpec;
import com.vmware.vim25.ManagedObjectReference;
import com.vmware.vim25.ObjectSpec;
import com.vmware.vim25.PropertyFilterSpec;
import com.vmware.vim25.PropertySpec;

import java.util.Arrays;

// the EventHistoryCollector of the VM events the plug-in follows
public class VsEvent {
	private final VsUtil _vsUtil;

	/**
	 * Stays null if creation fails, so the next createEventFilterSpec call tries to create the
	 * collector again.
	 */
	private ManagedObjectReference _collectorMor = null;

	protected VsEvent(VsUtil vsUtil) {
		_vsUtil = vsUtil;
	}

	public void getEventHistoryCollector() {
		try {
			EventFilterSpec eventFilter = new EventFilterSpec();
			// Only these event type ids pass the filter; other events never reach the collector.
			eventFilter.getEventTypeId().addAll(Arrays.asList("VmCreatedEvent", "VmPoweredOnEvent", "VmPoweredOffEvent",
					"VmReconfiguredEvent", "VmMigratedEvent", "VmRelocatedEvent"));
			_collectorMor = _vsUtil.getVimPort().createCollectorForEvents(_vsUtil.getServiceContent().getEventManager(),
					eventFilter);
		} catch (Exception e) {
			_vsUtil.setErrorMsg("getVimPort().createCollectorForEvents failed");
			e.printStackTrace();
		}
	}

	// watches the collector's latestPage; each new event arrives as one change
	public PropertyFilterSpec createEventFilterSpec() {
		if (_collectorMor == null)
			getEventHistoryCollector();
		PropertySpec propSpec = new PropertySpec();
		propSpec.setType("EventHistoryCollector");
		propSpec.setAll(false);
		propSpec.getPathSet().add("latestPage");
		ObjectSpec objSpec = new ObjectSpec();
		objSpec.setObj(_collectorMor);
		objSpec.setSkip(false);
		PropertyFilterSpec filterSpec = new PropertyFilterSpec();
		filterSpec.getPropSet().add(propSpec);
		filterSpec.getObjectSet().add(objSpec);
		return filterSpec;
	}
}
