package com.zendavel.vsclient.util.vsphere.v55v;

import com.zendavel.vsclient.util.vsphere.VsUtil;
import com.vmware.vim25.ManagedObjectReference;

/**
 * Host type for this version; it inherits all behaviour from the v51v host class and passes its
 * utility and reference up unchanged.
 */
public class VsHostSystem extends com.zendavel.vsclient.util.vsphere.v51v.VsHostSystem
{
	protected VsHostSystem(VsUtil vsUtil, ManagedObjectReference vimMor)
	{
		super(vsUtil, vimMor);
	}
}
