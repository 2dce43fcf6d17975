package com.zendavel.vsclient.util.vsphere;

import com.vmware.vim25.ArrayOfManagedObjectReference;
import com.vmware.vim25.ManagedObjectReference;

import java.util.ArrayList;
import java.util.List;

/**
 * Wraps one vSphere managed object and reads its properties through the VsUtil of the vCenter it
 * lives in.
 */
public class VsObject {
	/**
	 * VsObject Constructor.
	 * 
	 * @param vsUtil
	 *            the VsUtil of the vCenter the object lives in.
	 * @param vimMor
	 *            the ManagedObjectReference this object wraps.
	 */
	protected VsObject(VsUtil vsUtil, ManagedObjectReference vimMor) {
		_vsUtil = vsUtil;
		_vimMor = vimMor;
	}

	protected VsUtil _vsUtil = null;

	protected ManagedObjectReference _vimMor = null;

	protected String _name = null;

	public ManagedObjectReference getVimMor() {
		return _vimMor;
	}

	public String getName() {
		// The name is cached after the first non-null read. A null result is fetched again on the
		// next call.
		if (_name == null)
			_name = (String) _vsUtil.getDynamicProperty(_vimMor, "name");
		return _name;
	}

	// datastores of a HostSystem, ComputeResource, Datacenter or VirtualMachine
	public List<VsDatastore> getDatastoreList() {
		List<VsDatastore> dsList = new ArrayList<VsDatastore>();
		// This is null when the object type has no "datastore" property or the read fails. The
		// list is then empty.
		ArrayOfManagedObjectReference dsMors = (ArrayOfManagedObjectReference) _vsUtil.getDynamicProperty(_vimMor, "datastore");
		if (dsMors == null)
			return dsList;
		for (ManagedObjectReference dsMor : dsMors.getManagedObjectReference()) {
			VsDatastore ds = _vsUtil.createDatastore(dsMor);
			// Datastores that createDatastore rejects are left out, so the list can be shorter
			// than the reference array.
			if (ds != null)
				dsList.add(ds);
		}
		return dsList;
	}

	// hosts under a Datacenter, Cluster or Folder
	public List<VsHostSystem> getHostSystemList() {
		return _vsUtil.getHostSystemList(_vimMor);
	}
}
