/*
 * Drives a vCenter task that VsUtil.createTask has already set RUNNING, pushing progress, a
 * description and a final success or error state through the vim port. Failures are stored as
 * VsUtil's error message and printed, never thrown.
 */
package com.zendavel.vsclient.util.vsphere;

import com.vmware.vim25.LocalizableMessage;
import com.vmware.vim25.LocalizedMethodFault;
import com.vmware.vim25.ManagedObjectReference;
import com.vmware.vim25.MethodFault;
import com.vmware.vim25.TaskInfoState;

// a vCenter task of the plug-in, created by VsUtil.createTask
public class VsTask {
	/**
	 * Each name, appended to the extension key, forms a task type id, and
	 * VsUtil.registerTaskInfoExtension lists one task type per constant.
	 */
	public enum TaskId {
		CreateDatastore, ConnectDatastore, DisconnectDatastore, DestroyDatastore
	}

	private final VsUtil _vsUtil;

	private final ManagedObjectReference _taskMor;

	protected VsTask(VsUtil vsUtil, ManagedObjectReference taskMor) {
		_vsUtil = vsUtil;
		_taskMor = taskMor;
	}

	public void setCompleted(boolean success, String description, String message) {
		try {
			// The description is sent before the state and shares its try block, so if the
			// description fails the task state is never set.
			setDescription(description);
			if (success) {
				_vsUtil.getVimPort().setTaskState(_taskMor, TaskInfoState.SUCCESS, message, null);
			} else {
				// On failure the task gets a generic MethodFault whose localized message is the
				// given text; on success the same text is passed as the task result instead.
				LocalizedMethodFault fault = new LocalizedMethodFault();
				fault.setFault(new MethodFault());
				fault.setLocalizedMessage(message);
				_vsUtil.getVimPort().setTaskState(_taskMor, TaskInfoState.ERROR, null, fault);
			}
		} catch (Exception e) {
			_vsUtil.setErrorMsg("getVimPort().setTaskState failed");
			e.printStackTrace();
		}
	}

	public void setProgressAndDescription(int percentDone, String description) {
		try {
			// Progress is sent before the description, and percentDone goes to the server without
			// a range check.
			_vsUtil.getVimPort().updateProgress(_taskMor, percentDone);
			setDescription(description);
		} catch (Exception e) {
			_vsUtil.setErrorMsg("getVimPort().updateProgress failed");
			e.printStackTrace();
		}
	}

	private void setDescription(String description) throws Exception {
		LocalizableMessage msg = new LocalizableMessage();
		// The message key is fixed; only the text varies with the description.
		msg.setKey("com.zendavel.vwcp.task.description");
		msg.setMessage(description);
		_vsUtil.getVimPort().setTaskDescription(_taskMor, msg);
	}
}
