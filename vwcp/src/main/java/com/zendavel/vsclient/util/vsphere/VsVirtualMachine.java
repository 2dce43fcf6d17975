/*
 * Wraps one virtual machine reference and answers questions about it through VsUtil's property
 * reads and the vSphere API port. The runtime info is fetched on first need and then reused by the
 * host, connection and power queries until getRuntime is called again. The instance UUID is
 * fetched once and kept. unregister can power the machine off first and waits for that task before
 * unregistering it.
 */
package com.zendavel.vsclient.util.vsphere;

import com.vmware.vim25.ManagedObjectReference;
import com.vmware.vim25.VirtualMachineConnectionState;
import com.vmware.vim25.VirtualMachinePowerState;
import com.vmware.vim25.VirtualMachineRuntimeInfo;

public class VsVirtualMachine extends VsObject {
	protected VsVirtualMachine(VsUtil vsUtil, ManagedObjectReference vimMor) {
		super(vsUtil, vimMor);
	}

	/**
	 * Cached runtime info, null until getRuntime succeeds, so each accessor below retries the
	 * fetch while it stays null.
	 */
	protected VirtualMachineRuntimeInfo _runtime = null;

	protected String _vmId = null;

	/**
	 * Re-reads the runtime property every time it is called and replaces the cache; returns false
	 * when the read gave null, which leaves the cache null.
	 */
	public boolean getRuntime() {
		_runtime = (VirtualMachineRuntimeInfo) _vsUtil.getDynamicProperty(_vimMor, "runtime");
		return (_runtime != null);
	}

	public VsHostSystem getHostSystem() {
		if (_runtime == null && !getRuntime())
			return null;
		return _vsUtil.createHostSystem(_runtime.getHost());
	}

	public boolean isConnected() {
		if (_runtime == null && !getRuntime())
			return false;
		return (_runtime.getConnectionState() == VirtualMachineConnectionState.CONNECTED);
	}

	/**
	 * Also false when the power state cannot be read, because null never equals POWERED_ON.
	 */
	public boolean isPowerOn() {
		return (getPowerState() == VirtualMachinePowerState.POWERED_ON);
	}

	public VirtualMachinePowerState getPowerState() {
		if (_runtime == null && !getRuntime())
			return null;
		return _runtime.getPowerState();
	}

	// the VM's instance UUID, the VMW_VmID VASA reports
	public String getVmId() {
		// A null read is not cached, so a failed read is tried again on the next call.
		if (_vmId == null)
			_vmId = (String) _vsUtil.getDynamicProperty(_vimMor, "config.instanceUuid");
		return _vmId;
	}

	public boolean unregister(boolean forcePowerOff) {
		try {
			// The power-off runs only when asked for and when the VM reads as powered on; if the
			// power-off task fails, the method returns before unregistering.
			if (forcePowerOff && isPowerOn()) {
				ManagedObjectReference taskMor = _vsUtil.getVimPort().powerOffVMTask(_vimMor);
				if (!_vsUtil.waitForTask(taskMor)) {
					_vsUtil.setErrorMsg("getVimPort().powerOffVMTask failed");
					return false;
				}
			}
			_vsUtil.getVimPort().unregisterVM(_vimMor);
			return true;
		} catch (Exception e) {
			_vsUtil.setErrorMsg("getVimPort().unregisterVM failed");
			e.printStackTrace();
			return false;
		}
	}
}
