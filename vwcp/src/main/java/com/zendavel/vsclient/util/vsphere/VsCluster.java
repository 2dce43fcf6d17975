/*
 * Wraps a cluster reference; VsUtil.createVsObject builds it for every ClusterComputeResource.
 */
package com.zendavel.vsclient.util.vsphere;

import com.vmware.vim25.ManagedObjectReference;

public class VsCluster extends VsObject {
	protected VsCluster(VsUtil vsUtil, ManagedObjectReference vimMor) {
		super(vsUtil, vimMor);
	}
}
