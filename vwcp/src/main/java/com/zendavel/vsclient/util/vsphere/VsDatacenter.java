/*
 * Wraps a datacenter reference; VsUtil.createVsObject builds it for Datacenter objects.
 */
package com.zendavel.vsclient.util.vsphere;

import com.vmware.vim25.ManagedObjectReference;

public class VsDatacenter extends VsObject {
	protected VsDatacenter(VsUtil vsUtil, ManagedObjectReference vimMor) {
		super(vsUtil, vimMor);
	}
}
