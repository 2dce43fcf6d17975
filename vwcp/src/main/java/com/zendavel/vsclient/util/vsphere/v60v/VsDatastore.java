/*
 * Adds nothing to the v55v datastore; the constructor only passes its arguments up.
 */
package com.zendavel.vsclient.util.vsphere.v60v;

import com.zendavel.vsclient.util.vsphere.VsUtil;
import com.vmware.vim25.ManagedObjectReference;

public class VsDatastore extends com.zendavel.vsclient.util.vsphere.v55v.VsDatastore
{
	protected VsDatastore(VsUtil vsUtil, ManagedObjectReference vimMor)
	{
		super(vsUtil, vimMor);
	}
}
