/*
 * Holds one vCenter connection built from the Web Client's session: a vim25 port bound to the
 * service URL with the session cookie, and the ServiceContent read through it. The package's
 * wrappers get their data from getDynamicProperty, which runs a one-object PropertyCollector query
 * per call. The wrappers are created here, with the host and datastore classes chosen by version.
 * It also registers the task extension before creating plug-in tasks and polls tasks to
 * completion. The latest failure is kept as an error message instead of being thrown.
 */
package com.zendavel.vsclient.util.vsphere;

import com.vmware.vim25.AboutInfo;
import com.vmware.vim25.ArrayOfManagedObjectReference;
import com.vmware.vim25.Description;
import com.vmware.vim25.DynamicProperty;
import com.vmware.vim25.Extension;
import com.vmware.vim25.ExtensionTaskTypeInfo;
import com.vmware.vim25.ManagedObjectReference;
import com.vmware.vim25.ObjectContent;
import com.vmware.vim25.ObjectSpec;
import com.vmware.vim25.PropertyFilterSpec;
import com.vmware.vim25.PropertySpec;
import com.vmware.vim25.RetrieveOptions;
import com.vmware.vim25.RetrieveResult;
import com.vmware.vim25.ServiceContent;
import com.vmware.vim25.TaskInfo;
import com.vmware.vim25.TaskInfoState;
import com.vmware.vim25.UserSession;
import com.vmware.vim25.VimPortType;
import com.vmware.vim25.VimService;
import com.vmware.vise.usersession.ServerInfo;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.datatype.DatatypeFactory;
import javax.xml.ws.BindingProvider;
import javax.xml.ws.handler.MessageContext;

public class VsUtil {
	/**
	 * VsDatastore.getType matches summary type strings against these names; Unknow stands for any
	 * other type.
	 */
	public enum DsType {
		VMFS, NFS, NFS41, VVOL, Unknow
	}

	// extension that holds the plug-in's task types
	private static final String TASK_EXTENSION_KEY = "com.zendavel.vwcp";

	private final ServerInfo _serverInfo;

	private VimPortType _vimPort = null;

	/**
	 * Null if createInstance could not read it; isSessionActive then returns false.
	 */
	private ServiceContent _serviceContent = null;

	/**
	 * Only the latest failure is kept: each setErrorMsg overwrites it, and no success path clears
	 * it.
	 */
	private String _errorMsg = null;

	/**
	 * Set once the extension is found or registered, so later createTask calls skip the lookup.
	 */
	private boolean _taskExtensionRegistered = false;

	private VsUtil(ServerInfo serverInfo) {
		_serverInfo = serverInfo;
	}

	/**
	 * Opens the vim25 port of a vCenter with the session the Web Client holds.
	 * 
	 * @param serverInfo
	 *            the vCenter's service URL and session cookie.
	 */
	public static VsUtil createInstance(ServerInfo serverInfo) {
		VsUtil vsUtil = new VsUtil(serverInfo);
		// Never throws: on failure the instance is still returned, with the error message set and
		// the port or service content possibly null.
		try {
			vsUtil._vimPort = new VimService().getVimPort();
			vsUtil.bindPort(vsUtil._vimPort, serverInfo.serviceUrl);
			ManagedObjectReference siMor = new ManagedObjectReference();
			siMor.setType("ServiceInstance");
			siMor.setValue("ServiceInstance");
			// The fixed ServiceInstance reference yields the ServiceContent, which holds the
			// property collector, view, task and extension managers used below.
			vsUtil._serviceContent = vsUtil._vimPort.retrieveServiceContent(siMor);
		} catch (Exception e) {
			vsUtil.setErrorMsg("getVimPort().retrieveServiceContent failed");
			e.printStackTrace();
		}
		return vsUtil;
	}

	// endpoint and session cookie for a port of this vCenter
	void bindPort(Object port, String url) {
		Map<String, Object> reqContext = ((BindingProvider) port).getRequestContext();
		reqContext.put(BindingProvider.ENDPOINT_ADDRESS_PROPERTY, url);
		// Keeps cookies across calls, and the header below sends the Web Client's
		// vmware_soap_session cookie, so calls run in that existing session without a login.
		reqContext.put(BindingProvider.SESSION_MAINTAIN_PROPERTY, true);
		Map<String, List<String>> headers = new HashMap<String, List<String>>();
		headers.put("Cookie", Arrays.asList("vmware_soap_session=" + _serverInfo.sessionCookie));
		reqContext.put(MessageContext.HTTP_REQUEST_HEADERS, headers);
	}

	String getServiceUrl() {
		return _serverInfo.serviceUrl;
	}

	public boolean isSessionActive() {
		if (_serviceContent == null)
			return false;
		// A failed read also gives false, since getDynamicProperty returns null on any error.
		return getDynamicProperty(_serviceContent.getSessionManager(), "currentSession") != null;
	}

	public String getCurrentSessionUserName() {
		UserSession session = (UserSession) getDynamicProperty(_serviceContent.getSessionManager(), "currentSession");
		return (session == null) ? null : session.getUserName();
	}

	public VimPortType getVimPort() {
		return _vimPort;
	}

	public ServiceContent getServiceContent() {
		return _serviceContent;
	}

	public String getErrorMsg() {
		return _errorMsg;
	}

	public void setErrorMsg(String msg) {
		_errorMsg = msg;
	}

	// reads one property path of one object through the PropertyCollector
	public Object getDynamicProperty(ManagedObjectReference mor, String propertyPath) {
		try {
			PropertySpec propSpec = new PropertySpec();
			propSpec.setType(mor.getType());
			propSpec.setAll(false);
			propSpec.getPathSet().add(propertyPath);
			ObjectSpec objSpec = new ObjectSpec();
			objSpec.setObj(mor);
			objSpec.setSkip(false);
			PropertyFilterSpec filterSpec = new PropertyFilterSpec();
			filterSpec.getPropSet().add(propSpec);
			filterSpec.getObjectSet().add(objSpec);
			// One filter with one object and one path; the loop returns the value of the first
			// property whose name equals the path.
			RetrieveResult result = _vimPort.retrievePropertiesEx(_serviceContent.getPropertyCollector(),
					Arrays.asList(filterSpec), new RetrieveOptions());
			if (result == null)
				return null;
			for (ObjectContent oc : result.getObjects()) {
				for (DynamicProperty dp : oc.getPropSet()) {
					if (dp.getName().equals(propertyPath))
						return dp.getVal();
				}
			}
		} catch (Exception e) {
			// Callers see null both for an unset property and for a failed call; only the error
			// message tells the two apart.
			setErrorMsg("getVimPort().retrievePropertiesEx " + propertyPath + " failed");
		}
		return null;
	}

	public ManagedObjectReference getMorProperty(ManagedObjectReference mor, String propertyPath) {
		try {
			// getDynamicProperty does not throw, so this catch handles the ClassCastException
			// raised when the property holds another type.
			return (ManagedObjectReference) getDynamicProperty(mor, propertyPath);
		} catch (Exception e) {
			setErrorMsg(propertyPath + " is not a ManagedObjectReference");
			return null;
		}
	}

	// objects of one type under a container, through a ContainerView
	private List<ManagedObjectReference> getContainedMorList(ManagedObjectReference container, String type) {
		List<ManagedObjectReference> morList = new ArrayList<ManagedObjectReference>();
		try {
			// The final true makes the view recursive, so objects of the type at any depth under
			// the container are included.
			ManagedObjectReference viewMor = _vimPort.createContainerView(_serviceContent.getViewManager(), container,
					Arrays.asList(type), true);
			ArrayOfManagedObjectReference view = (ArrayOfManagedObjectReference) getDynamicProperty(viewMor, "view");
			if (view != null)
				morList.addAll(view.getManagedObjectReference());
			// The view is destroyed after its one read so views do not accumulate on the server.
			_vimPort.destroyView(viewMor);
		} catch (Exception e) {
			setErrorMsg("getVimPort().createContainerView failed");
		}
		return morList;
	}

	public List<VsHostSystem> getHostSystemList() {
		// Starting from the root folder covers every host in the inventory.
		return getHostSystemList(_serviceContent.getRootFolder());
	}

	public List<VsHostSystem> getHostSystemList(ManagedObjectReference container) {
		List<VsHostSystem> hsList = new ArrayList<VsHostSystem>();
		for (ManagedObjectReference hsMor : getContainedMorList(container, "HostSystem")) {
			VsHostSystem hs = createHostSystem(hsMor);
			if (hs != null)
				hsList.add(hs);
		}
		return hsList;
	}

	public List<VsDatastore> getDatastoreList() {
		List<VsDatastore> dsList = new ArrayList<VsDatastore>();
		for (ManagedObjectReference dsMor : getContainedMorList(_serviceContent.getRootFolder(), "Datastore")) {
			VsDatastore ds = createDatastore(dsMor);
			if (ds != null)
				dsList.add(ds);
		}
		return dsList;
	}

	/**
	 * Host and datastore creation can return null on failure; the other branches always return an
	 * object, and unlisted types become a plain VsObject.
	 */
	public VsObject createVsObject(ManagedObjectReference mor) {
		switch (mor.getType()) {
		case "HostSystem":
			return createHostSystem(mor);
		case "Datastore":
			return createDatastore(mor);
		case "VirtualMachine":
			return creatVirtualMachine(mor);
		case "Datacenter":
			return new VsDatacenter(this, mor);
		case "ClusterComputeResource":
			return new VsCluster(this, mor);
		default:
			return new VsObject(this, mor);
		}
	}

	// the class of the host's version: v60v for 6.0 and later, v55v for 5.5, v51v below
	public VsHostSystem createHostSystem(ManagedObjectReference mor) {
		try {
			// The host's own product version decides, not the vCenter's: "5.5.0" gives 505, which
			// is below 600 but at least 505, so the v55v class is used.
			AboutInfo product = (AboutInfo) getDynamicProperty(mor, "summary.config.product");
			int version = versionNumber(product.getVersion());
			Class<? extends VsHostSystem> hsClass = (version >= 600)
					? com.zendavel.vsclient.util.vsphere.v60v.VsHostSystem.class
					: (version >= 505) ? com.zendavel.vsclient.util.vsphere.v55v.VsHostSystem.class
							: com.zendavel.vsclient.util.vsphere.v51v.VsHostSystem.class;
			return newInstance(hsClass, mor);
		} catch (Exception e) {
			// Any failure, such as an unreadable product version, gives null, with the host's MOR
			// value in the error message.
			setErrorMsg("createHostSystem failed: " + mor.getValue());
			return null;
		}
	}

	// the class of the vCenter's API version: v60v for 6.0 and later, v55v below
	public VsDatastore createDatastore(ManagedObjectReference mor) {
		try {
			// Uses the vCenter API version, so every datastore of one connection gets the same
			// class.
			int version = versionNumber(_serviceContent.getAbout().getApiVersion());
			VsDatastore ds = newInstance((version >= 600)
					? com.zendavel.vsclient.util.vsphere.v60v.VsDatastore.class
					: com.zendavel.vsclient.util.vsphere.v55v.VsDatastore.class, mor);
			ds.getSummary(); // a datastore removed from its last host is gone: it then has no summary and no hosts
			return ds;
		} catch (Exception e) {
			setErrorMsg("createDatastore failed: " + mor.getValue());
			return null;
		}
	}

	public VsVirtualMachine creatVirtualMachine(ManagedObjectReference mor) {
		return new VsVirtualMachine(this, mor);
	}

	// the version classes keep their constructors protected
	private <T> T newInstance(Class<? extends T> cls, ManagedObjectReference mor) throws Exception {
		// Each version class must declare a (VsUtil, ManagedObjectReference) constructor;
		// otherwise this throws and the create methods return null.
		Constructor<? extends T> ctor = cls.getDeclaredConstructor(VsUtil.class, ManagedObjectReference.class);
		ctor.setAccessible(true);
		return ctor.newInstance(this, mor);
	}

	// "6.7.0" -> 607
	private static int versionNumber(String version) {
		// Only the major and minor parts count: "6" gives 600. A non-numeric part throws
		// NumberFormatException, which the create methods catch.
		String[] parts = version.split("\\.");
		return Integer.parseInt(parts[0]) * 100 + ((parts.length > 1) ? Integer.parseInt(parts[1]) : 0);
	}

	public VsTask createTask(ManagedObjectReference target, VsTask.TaskId taskId, String userName) {
		try {
			// The task type id below is built from the extension key, so the extension must exist
			// before createTask.
			registerTaskInfoExtension();
			// false makes the task non-cancelable, and the two nulls leave the parent task key and
			// activation id unset.
			TaskInfo taskInfo = _vimPort.createTask(_serviceContent.getTaskManager(), target,
					TASK_EXTENSION_KEY + "." + taskId.name(), userName, false, null, null);
			// Set RUNNING at once, so the task shows as in progress until VsTask.setCompleted
			// changes it.
			_vimPort.setTaskState(taskInfo.getTask(), TaskInfoState.RUNNING, null, null);
			return new VsTask(this, taskInfo.getTask());
		} catch (Exception e) {
			setErrorMsg("getVimPort().createTask failed");
			e.printStackTrace();
			// Callers must check for null before using the task.
			return null;
		}
	}

	// a task type must belong to a registered extension
	private void registerTaskInfoExtension() throws Exception {
		if (_taskExtensionRegistered)
			return;
		ManagedObjectReference extMgr = _serviceContent.getExtensionManager();
		// Registers only when no extension has this key; an existing one is reused as is, with its
		// task list unchanged.
		if (_vimPort.findExtension(extMgr, TASK_EXTENSION_KEY) == null) {
			Extension ext = new Extension();
			ext.setKey(TASK_EXTENSION_KEY);
			ext.setVersion("1.0.0");
			Description desc = new Description();
			desc.setLabel("QNAP vSphere Web Client plug-in");
			desc.setSummary("Tasks of the QNAP vSphere Web Client plug-in");
			ext.setDescription(desc);
			ext.setLastHeartbeatTime(DatatypeFactory.newInstance().newXMLGregorianCalendar(new GregorianCalendar()));
			// One task type per TaskId, with the same id form that createTask uses.
			for (VsTask.TaskId taskId : VsTask.TaskId.values()) {
				ExtensionTaskTypeInfo taskType = new ExtensionTaskTypeInfo();
				taskType.setTaskID(TASK_EXTENSION_KEY + "." + taskId.name());
				ext.getTaskList().add(taskType);
			}
			_vimPort.registerExtension(extMgr, ext);
		}
		_taskExtensionRegistered = true;
	}

	public void unRegisterTaskInfoExtensiion() {
		// Does nothing unless this instance found or registered the extension. The flag is reset
		// even when unregistering fails, so a later createTask looks the extension up again.
		if (!_taskExtensionRegistered)
			return;
		try {
			_vimPort.unregisterExtension(_serviceContent.getExtensionManager(), TASK_EXTENSION_KEY);
		} catch (Exception e) {
			setErrorMsg("getVimPort().unregisterExtension failed");
			e.printStackTrace();
		}
		_taskExtensionRegistered = false;
	}

	// polls a task until it ends; true when it succeeded
	boolean waitForTask(ManagedObjectReference taskMor) {
		// At most 60 polls one second apart; a task still running after about a minute gives
		// false.
		for (int i = 0; i < 60; i++) {
			TaskInfoState state = (TaskInfoState) getDynamicProperty(taskMor, "info.state");
			if (state == TaskInfoState.SUCCESS)
				return true;
			// A null state means the state could not be read.
			if (state == null || state == TaskInfoState.ERROR)
				return false;
			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				// An interruption ends the wait with false.
				return false;
			}
		}
		return false;
	}

	/**
	 * Each call gives a new VsEvent, which creates its own collector.
	 */
	public VsEvent createEvent() {
		return new VsEvent(this);
	}

	public VsSms createSms() {
		return new VsSms(this);
	}
}
