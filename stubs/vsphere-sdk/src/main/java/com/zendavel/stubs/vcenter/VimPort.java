// Stands in for vCenter Server's vim25 SOAP endpoint (and its SMS endpoint) with the ESXi hosts behind it: carries out
// each VimPortType / SmsPortType call the project makes on the one in-process VCenter state, as vCenter would.
package com.zendavel.stubs.vcenter;

import com.vmware.vim.sms.SmsPortType;
import com.vmware.vim.sms.SmsProviderInfo;
import com.vmware.vim.sms.VasaProviderInfo;
import com.vmware.vim25.AboutInfo;
import com.vmware.vim25.ArrayOfDatastoreHostMount;
import com.vmware.vim25.ArrayOfHostHostBusAdapter;
import com.vmware.vim25.ArrayOfManagedObjectReference;
import com.vmware.vim25.DatastoreHostMount;
import com.vmware.vim25.DatastoreSummary;
import com.vmware.vim25.DynamicProperty;
import com.vmware.vim25.Event;
import com.vmware.vim25.EventFilterSpec;
import com.vmware.vim25.Extension;
import com.vmware.vim25.ExtensionTaskTypeInfo;
import com.vmware.vim25.HostConfigFaultFaultMsg;
import com.vmware.vim25.HostDatastoreSystemVvolDatastoreSpec;
import com.vmware.vim25.HostFibreChannelHba;
import com.vmware.vim25.HostFibreChannelTargetTransport;
import com.vmware.vim25.HostHostBusAdapter;
import com.vmware.vim25.HostInternetScsiHba;
import com.vmware.vim25.HostInternetScsiHbaAuthenticationProperties;
import com.vmware.vim25.HostInternetScsiHbaStaticTarget;
import com.vmware.vim25.HostInternetScsiTargetTransport;
import com.vmware.vim25.HostIpConfig;
import com.vmware.vim25.HostMountInfo;
import com.vmware.vim25.HostMultipathInfo;
import com.vmware.vim25.HostMultipathInfoFixedLogicalUnitPolicy;
import com.vmware.vim25.HostMultipathInfoLogicalUnit;
import com.vmware.vim25.HostMultipathInfoLogicalUnitPolicy;
import com.vmware.vim25.HostMultipathInfoPath;
import com.vmware.vim25.HostNasVolume;
import com.vmware.vim25.HostNasVolumeSpec;
import com.vmware.vim25.HostNasVolumeUserInfo;
import com.vmware.vim25.HostNetworkInfo;
import com.vmware.vim25.HostRuntimeInfo;
import com.vmware.vim25.HostScsiDisk;
import com.vmware.vim25.HostScsiDiskPartition;
import com.vmware.vim25.HostStorageDeviceInfo;
import com.vmware.vim25.HostSystemConnectionState;
import com.vmware.vim25.HostSystemPowerState;
import com.vmware.vim25.HostTargetTransport;
import com.vmware.vim25.HostVirtualNic;
import com.vmware.vim25.HostVirtualNicSpec;
import com.vmware.vim25.HostVmfsSpec;
import com.vmware.vim25.HostVmfsVolume;
import com.vmware.vim25.InvalidStateFaultMsg;
import com.vmware.vim25.LocalizableMessage;
import com.vmware.vim25.LocalizedMethodFault;
import com.vmware.vim25.ManagedObjectReference;
import com.vmware.vim25.NasDatastoreInfo;
import com.vmware.vim25.NotFoundFaultMsg;
import com.vmware.vim25.ObjectContent;
import com.vmware.vim25.ObjectSpec;
import com.vmware.vim25.ObjectUpdate;
import com.vmware.vim25.PropertyChange;
import com.vmware.vim25.PropertyFilterSpec;
import com.vmware.vim25.PropertyFilterUpdate;
import com.vmware.vim25.PropertySpec;
import com.vmware.vim25.ResourceInUseFaultMsg;
import com.vmware.vim25.RetrieveOptions;
import com.vmware.vim25.RetrieveResult;
import com.vmware.vim25.RuntimeFaultFaultMsg;
import com.vmware.vim25.ServiceContent;
import com.vmware.vim25.SharesInfo;
import com.vmware.vim25.SharesLevel;
import com.vmware.vim25.StorageIOAllocationInfo;
import com.vmware.vim25.StorageIORMConfigSpec;
import com.vmware.vim25.TaskInfo;
import com.vmware.vim25.TaskInfoState;
import com.vmware.vim25.UpdateSet;
import com.vmware.vim25.UserSession;
import com.vmware.vim25.VimPortType;
import com.vmware.vim25.VirtualDeviceConfigSpec;
import com.vmware.vim25.VirtualDeviceConfigSpecOperation;
import com.vmware.vim25.VirtualDisk;
import com.vmware.vim25.VirtualHardware;
import com.vmware.vim25.VirtualMachineConfigSpec;
import com.vmware.vim25.VirtualMachineConnectionState;
import com.vmware.vim25.VirtualMachinePowerState;
import com.vmware.vim25.VirtualMachineRuntimeInfo;
import com.vmware.vim25.VmEventArgument;
import com.vmware.vim25.VmfsDatastoreCreateSpec;
import com.vmware.vim25.VmfsDatastoreInfo;
import com.vmware.vim25.VmfsDatastoreOption;
import com.zendavel.stubs.vcenter.VCenter.Datastore;
import com.zendavel.stubs.vcenter.VCenter.Disk;
import com.zendavel.stubs.vcenter.VCenter.Entity;
import com.zendavel.stubs.vcenter.VCenter.EventRec;
import com.zendavel.stubs.vcenter.VCenter.FcHba;
import com.zendavel.stubs.vcenter.VCenter.Host;
import com.zendavel.stubs.vcenter.VCenter.IscsiHba;
import com.zendavel.stubs.vcenter.VCenter.Lun;
import com.zendavel.stubs.vcenter.VCenter.Path;
import com.zendavel.stubs.vcenter.VCenter.StaticTarget;
import com.zendavel.stubs.vcenter.VCenter.Task;
import com.zendavel.stubs.vcenter.VCenter.Vm;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.ws.Binding;
import javax.xml.ws.BindingProvider;
import javax.xml.ws.EndpointReference;
import javax.xml.ws.WebServiceException;
import javax.xml.ws.handler.MessageContext;

public class VimPort implements VimPortType, SmsPortType, BindingProvider {
	private static final String ROOT_FOLDER = "group-d1";

	private final VCenter vc = VCenter.get();

	private final Map<String, Object> requestContext = new HashMap<>();

	// ---- BindingProvider: the client puts the endpoint and the vmware_soap_session cookie here ----
	@Override
	public Map<String, Object> getRequestContext() {
		return requestContext;
	}

	@Override
	public Map<String, Object> getResponseContext() {
		// A fresh empty map comes back on each call, unlike a JAX-WS proxy, whose response context
		// holds the properties of the last response.
		return new HashMap<>();
	}

	@Override
	public Binding getBinding() {
		// No binding is given here, only null, unlike a JAX-WS proxy, which returns its SOAP
		// binding; both getEndpointReference overloads below likewise give null where a proxy
		// returns an endpoint reference.
		return null;
	}

	@Override
	public EndpointReference getEndpointReference() {
		return null;
	}

	@Override
	public <T extends EndpointReference> T getEndpointReference(Class<T> clazz) {
		return null;
	}

	// the Web Client hands over the cookie of its user's session (ServerInfo.sessionCookie): there is no login here,
	// so any vmware_soap_session cookie counts as a session of the inventory's user
	@SuppressWarnings("unchecked")
	private boolean loggedIn() {
		Object headers = requestContext.get(MessageContext.HTTP_REQUEST_HEADERS);
		if (!(headers instanceof Map))
			return false;
		List<String> cookies = ((Map<String, List<String>>) headers).get("Cookie");
		if (cookies == null)
			return false;
		for (String header : cookies)
			for (String cookie : header.split(";"))
				if (cookie.trim().replace("\"", "").matches("vmware_soap_session=.+"))
					return true;
		return false;
	}

	private void auth() throws RuntimeFaultFaultMsg {
		if (!loggedIn())
			throw new RuntimeFaultFaultMsg("NotAuthenticated: the session is not authenticated");
	}

	private static ManagedObjectReference mor(String type, String value) {
		ManagedObjectReference mor = new ManagedObjectReference();
		mor.setType(type);
		mor.setValue(value);
		return mor;
	}

	private static ArrayOfManagedObjectReference morList(String type, List<String> ids) {
		ArrayOfManagedObjectReference list = new ArrayOfManagedObjectReference();
		for (String id : ids)
			list.getManagedObjectReference().add(mor(type, id));
		return list;
	}

	// "poweredOn" -> POWERED_ON
	private static <E extends Enum<E>> E enumOf(Class<E> cls, String value) {
		return Enum.valueOf(cls, value.replaceAll("([A-Z])", "_$1").toUpperCase());
	}

	private Host host(ManagedObjectReference system) throws RuntimeFaultFaultMsg {
		Host h = vc.hostOf(system.getValue());
		if (!"connected".equals(h.connectionState))
			throw new RuntimeFaultFaultMsg("HostNotConnected: " + h.name);
		return h;
	}

	// ---- service content, properties, views ----
	@Override
	public ServiceContent retrieveServiceContent(ManagedObjectReference _this) throws RuntimeFaultFaultMsg {
		if (!"ServiceInstance".equals(_this.getType()))
			throw new RuntimeFaultFaultMsg("ManagedObjectNotFound: " + _this.getValue());
		// Only the managers set below and an About holding version and apiVersion are filled in;
		// the other ServiceContent members, and About fields such as name, build and vendor, stay
		// null, unlike vCenter, which fills them.
		ServiceContent sc = new ServiceContent();
		sc.setPropertyCollector(mor("PropertyCollector", "propertyCollector"));
		sc.setRootFolder(mor("Folder", ROOT_FOLDER));
		sc.setSessionManager(mor("SessionManager", "SessionManager"));
		sc.setTaskManager(mor("TaskManager", "TaskManager"));
		sc.setEventManager(mor("EventManager", "EventManager"));
		sc.setExtensionManager(mor("ExtensionManager", "ExtensionManager"));
		sc.setViewManager(mor("ViewManager", "ViewManager"));
		sc.setStorageResourceManager(mor("StorageResourceManager", "StorageResourceManager"));
		AboutInfo about = new AboutInfo();
		about.setVersion(vc.vcenter.version);
		about.setApiVersion(vc.vcenter.apiVersion);
		sc.setAbout(about);
		return sc;
	}

	@Override
	public RetrieveResult retrievePropertiesEx(ManagedObjectReference _this, List<PropertyFilterSpec> specSet, RetrieveOptions options)
			throws RuntimeFaultFaultMsg {
		synchronized (vc) {
			RetrieveResult result = new RetrieveResult();
			for (PropertyFilterSpec spec : specSet) {
				for (ObjectSpec os : spec.getObjectSet()) {
					ManagedObjectReference obj = os.getObj();
					if (!"SessionManager".equals(obj.getType()))
						auth();
					// The ObjectContent never gets its obj set, unlike vCenter, which names the
					// object in each result; ObjectSpec skip and selectSet traversal are not
					// followed and RetrieveOptions.maxObjects is ignored, so all objects come back
					// in one result with no token.
					ObjectContent oc = new ObjectContent();
					for (PropertySpec ps : spec.getPropSet()) {
						// A PropertySpec applies only when its type equals the object's type
						// exactly, unlike vCenter, where a spec for a base type such as
						// ManagedEntity also covers its subtypes.
						if (!ps.getType().equals(obj.getType()))
							continue;
						for (String path : ps.getPathSet()) {
							Object val = property(obj.getType(), obj.getValue(), path);
							if (val == null)
								continue;
							DynamicProperty dp = new DynamicProperty();
							dp.setName(path);
							dp.setVal(val);
							oc.getPropSet().add(dp);
						}
					}
					result.getObjects().add(oc);
				}
			}
			return result;
		}
	}

	@SuppressWarnings("unchecked")
	private Object property(String type, String id, String path) throws RuntimeFaultFaultMsg {
		switch (type) {
		case "SessionManager":
			if (path.equals("currentSession")) {
				if (!loggedIn())
					return null;
				UserSession session = new UserSession();
				session.setUserName(vc.vcenter.userName);
				return session;
			}
			break;
		case "Folder":
			if (id.equals(ROOT_FOLDER) && path.equals("name"))
				return "Datacenters";
			break;
		case "Datacenter":
		case "ClusterComputeResource":
		case "ComputeResource":
			String name = containerName(type, id);
			if (path.equals("name"))
				return name;
			if (path.equals("datastore"))
				return morList("Datastore", contained(type, id, "Datastore"));
			if (path.equals("host") && !type.equals("Datacenter"))
				return morList("HostSystem", contained(type, id, "HostSystem"));
			break;
		case "HostSystem":
			return hostProperty(vc.host(id), path);
		case "HostNetworkSystem":
			Host h = vc.hostOf(id);
			if (path.equals("networkInfo")) {
				HostNetworkInfo info = new HostNetworkInfo();
				for (String ip : h.vmkernelIps) {
					HostIpConfig ipConfig = new HostIpConfig();
					ipConfig.setIpAddress(ip);
					HostVirtualNicSpec spec = new HostVirtualNicSpec();
					spec.setIp(ipConfig);
					HostVirtualNic vnic = new HostVirtualNic();
					vnic.setSpec(spec);
					info.getVnic().add(vnic);
				}
				return info;
			}
			break;
		case "Datastore":
			return datastoreProperty(vc.datastore(id), path);
		case "VirtualMachine":
			return vmProperty(vc.vm(id), path);
		case "ContainerView":
			Object[] view = vc.views.get(id);
			if (view == null)
				throw new RuntimeFaultFaultMsg("ManagedObjectNotFound: ContainerView " + id);
			if (path.equals("view")) {
				ArrayOfManagedObjectReference list = new ArrayOfManagedObjectReference();
				for (String t : (List<String>) view[2])
					list.getManagedObjectReference().addAll(morList(t, contained((String) view[0], (String) view[1], t)).getManagedObjectReference());
				return list;
			}
			break;
		case "Task":
			Task t = vc.tasks.get(id);
			if (t == null)
				throw new RuntimeFaultFaultMsg("ManagedObjectNotFound: Task " + id);
			switch (path) {
			case "info.state":
				return TaskInfoState.valueOf(t.state);
			case "info.progress":
				return t.progress;
			case "info.descriptionId":
				return t.typeId;
			case "info.description":
				return t.description;
			case "info.error":
				return t.error;
			case "info.result":
				return t.result;
			}
			break;
		default:
			throw new RuntimeFaultFaultMsg("ManagedObjectNotFound: " + type + " " + id);
		}
		throw new RuntimeFaultFaultMsg("InvalidProperty: " + type + "." + path);
	}

	private String containerName(String type, String id) throws RuntimeFaultFaultMsg {
		if (type.equals("Datacenter")) {
			for (Entity dc : vc.datacenters)
				if (dc.id.equals(id))
					return dc.name;
		} else if (type.equals("ClusterComputeResource")) {
			for (Entity cl : vc.clusters)
				if (cl.id.equals(id))
					return cl.name;
		} else {
			for (Host h : vc.hosts)
				if (id.equals(h.computeResource))
					return h.name;
		}
		throw new RuntimeFaultFaultMsg("ManagedObjectNotFound: " + type + " " + id);
	}

	// ids of the objects of a type under a container (root folder, datacenter, cluster, compute resource, host)
	private List<String> contained(String containerType, String containerId, String type) throws RuntimeFaultFaultMsg {
		List<String> hostIds = new ArrayList<>();
		for (Host h : vc.hosts) {
			boolean in;
			switch (containerType) {
			case "Folder":
				in = containerId.equals(ROOT_FOLDER);
				break;
			case "Datacenter":
				in = containerId.equals(h.datacenter);
				break;
			case "HostSystem":
				in = containerId.equals(h.id);
				break;
			default:
				in = containerId.equals(h.parent());
			}
			if (in)
				hostIds.add(h.id);
		}
		List<String> ids = new ArrayList<>();
		switch (type) {
		case "HostSystem":
			return hostIds;
		case "Datastore":
			for (Datastore ds : vc.datastores)
				for (String hostId : ds.hosts)
					if (hostIds.contains(hostId) && !ids.contains(ds.id))
						ids.add(ds.id);
			return ids;
		case "VirtualMachine":
			for (Vm vm : vc.vms)
				if (hostIds.contains(vm.host))
					ids.add(vm.id);
			return ids;
		case "Datacenter":
			if (containerType.equals("Folder"))
				for (Entity dc : vc.datacenters)
					ids.add(dc.id);
			return ids;
		case "ClusterComputeResource":
			for (VCenter.Cluster cl : vc.clusters)
				if (containerType.equals("Folder") || cl.datacenter.equals(containerId))
					ids.add(cl.id);
			return ids;
		}
		throw new RuntimeFaultFaultMsg("InvalidArgument: container view of type " + type);
	}

	private Object hostProperty(Host h, String path) throws RuntimeFaultFaultMsg {
		String num = h.id.substring(h.id.indexOf('-') + 1);
		switch (path) {
		case "name":
			return h.name;
		case "datastore":
			return morList("Datastore", contained("HostSystem", h.id, "Datastore"));
		case "vm":
			return morList("VirtualMachine", contained("HostSystem", h.id, "VirtualMachine"));
		case "summary.config.product":
			AboutInfo about = new AboutInfo();
			about.setVersion(h.version);
			about.setApiVersion(h.apiVersion);
			return about;
		case "runtime":
			HostRuntimeInfo runtime = new HostRuntimeInfo();
			runtime.setConnectionState(enumOf(HostSystemConnectionState.class, h.connectionState));
			runtime.setPowerState(enumOf(HostSystemPowerState.class, h.powerState));
			return runtime;
		case "configManager.datastoreSystem":
			return mor("HostDatastoreSystem", "datastoreSystem-" + num);
		case "configManager.storageSystem":
			return mor("HostStorageSystem", "storageSystem-" + num);
		case "configManager.networkSystem":
			return mor("HostNetworkSystem", "networkSystem-" + num);
		case "config.storageDevice":
			HostStorageDeviceInfo info = new HostStorageDeviceInfo();
			info.getHostBusAdapter().addAll(hbas(h));
			for (Lun lun : h.luns.values())
				info.getScsiLun().add(disk(lun));
			info.setMultipathInfo(multipath(h));
			return info;
		case "config.storageDevice.multipathInfo":
			return multipath(h);
		case "config.storageDevice.hostBusAdapter":
			ArrayOfHostHostBusAdapter hbas = new ArrayOfHostHostBusAdapter();
			hbas.getHostHostBusAdapter().addAll(hbas(h));
			return hbas;
		}
		throw new RuntimeFaultFaultMsg("InvalidProperty: HostSystem." + path);
	}

	private static List<HostHostBusAdapter> hbas(Host h) {
		List<HostHostBusAdapter> list = new ArrayList<>();
		for (Lun lun : h.luns.values()) {
			if (lun.local) {
				HostHostBusAdapter block = new HostHostBusAdapter();
				block.setDevice("vmhba0");
				block.setKey("key-vim.host.BlockHba-vmhba0");
				block.setStatus("unknown");
				list.add(block);
				break;
			}
		}
		for (FcHba f : h.fcHbas) {
			HostFibreChannelHba hba = new HostFibreChannelHba();
			hba.setDevice(f.device);
			hba.setKey(f.key);
			hba.setStatus(f.status);
			hba.setPortWorldWideName(Long.parseUnsignedLong(f.wwpn.replace(":", ""), 16));
			list.add(hba);
		}
		for (IscsiHba i : h.iscsiHbas) {
			HostInternetScsiHba hba = new HostInternetScsiHba();
			hba.setDevice(i.device);
			hba.setKey(i.key);
			hba.setStatus(i.status);
			hba.setIScsiName(i.iqn);
			for (StaticTarget t : i.targets) {
				HostInternetScsiHbaStaticTarget st = new HostInternetScsiHbaStaticTarget();
				st.setAddress(t.address);
				st.setPort(t.port);
				st.setIScsiName(t.iqn);
				HostInternetScsiHbaAuthenticationProperties auth = new HostInternetScsiHbaAuthenticationProperties();
				auth.setChapAuthEnabled(t.chap);
				auth.setChapName(t.chapName);
				auth.setMutualChapName(t.mutualName);
				st.setAuthenticationProperties(auth);
				hba.getConfiguredStaticTarget().add(st);
			}
			list.add(hba);
		}
		return list;
	}

	private static HostScsiDisk disk(Lun lun) {
		HostScsiDisk disk = new HostScsiDisk();
		disk.setUuid(lun.uuid);
		disk.setCanonicalName(lun.name);
		disk.setDevicePath(lun.attached ? "/vmfs/devices/disks/" + lun.name : "");
		return disk;
	}

	private static HostMultipathInfo multipath(Host h) {
		HostMultipathInfo info = new HostMultipathInfo();
		for (Lun lun : h.luns.values()) {
			HostMultipathInfoLogicalUnit lu = new HostMultipathInfoLogicalUnit();
			lu.setId(lun.uuid);
			HostMultipathInfoLogicalUnitPolicy policy = new HostMultipathInfoLogicalUnitPolicy();
			if (lun.prefer != null) {
				policy = new HostMultipathInfoFixedLogicalUnitPolicy();
				((HostMultipathInfoFixedLogicalUnitPolicy) policy).setPrefer(lun.prefer);
			}
			policy.setPolicy(lun.policy);
			lu.setPolicy(policy);
			for (Path p : lun.paths) {
				HostMultipathInfoPath path = new HostMultipathInfoPath();
				path.setName(p.name);
				path.setAdapter(p.adapter);
				// Every path reports state and pathState active whatever the LUN's condition,
				// unlike ESXi, which reports each path's own state.
				path.setState("active");
				path.setPathState("active");
				if (p.fc) {
					HostFibreChannelTargetTransport fc = new HostFibreChannelTargetTransport();
					fc.setPortWorldWideName(p.targetWwpn);
					path.setTransport(fc);
				} else if (p.local) {
					path.setTransport(new HostTargetTransport());
				} else {
					HostInternetScsiTargetTransport iscsi = new HostInternetScsiTargetTransport();
					iscsi.setIScsiName(p.targetIqn);
					iscsi.getAddress().add(p.address);
					path.setTransport(iscsi);
				}
				lu.getPath().add(path);
			}
			info.getLun().add(lu);
		}
		return info;
	}

	private Object datastoreProperty(Datastore ds, String path) throws RuntimeFaultFaultMsg {
		switch (path) {
		case "name":
			return ds.name;
		case "summary":
			DatastoreSummary summary = new DatastoreSummary();
			summary.setName(ds.name);
			summary.setType(ds.type);
			summary.setUrl("ds:///vmfs/volumes/" + ds.uuid + "/");
			summary.setCapacity(ds.capacity);
			summary.setFreeSpace(ds.freeSpace);
			boolean accessible = false;
			for (String hostId : ds.hosts)
				accessible |= vc.mounted(vc.host(hostId), ds);
			summary.setAccessible(accessible);
			return summary;
		case "info":
			if ("VMFS".equals(ds.type)) {
				HostScsiDiskPartition extent = new HostScsiDiskPartition();
				extent.setDiskName(ds.disk);
				HostVmfsVolume vmfs = new HostVmfsVolume();
				vmfs.setMajorVersion(ds.vmfsMajor);
				vmfs.getExtent().add(extent);
				VmfsDatastoreInfo info = new VmfsDatastoreInfo();
				info.setVmfs(vmfs);
				return info;
			}
			HostNasVolume nas = new HostNasVolume();
			nas.setRemoteHost(ds.remoteHost);
			nas.setRemotePath(ds.remotePath);
			nas.getRemoteHostNames().addAll(ds.remoteHostNames);
			NasDatastoreInfo info = new NasDatastoreInfo();
			info.setNas(nas);
			return info;
		case "host":
			ArrayOfDatastoreHostMount mounts = new ArrayOfDatastoreHostMount();
			for (String hostId : ds.hosts) {
				HostMountInfo mountInfo = new HostMountInfo();
				mountInfo.setMounted(vc.mounted(vc.host(hostId), ds));
				DatastoreHostMount mount = new DatastoreHostMount();
				mount.setKey(mor("HostSystem", hostId));
				mount.setMountInfo(mountInfo);
				mounts.getDatastoreHostMount().add(mount);
			}
			return mounts;
		case "vm":
			List<String> vmIds = new ArrayList<>();
			for (Vm vm : vc.vms)
				if (vm.datastores.contains(ds.id))
					vmIds.add(vm.id);
			return morList("VirtualMachine", vmIds);
		case "iormConfiguration.enabled":
			return ds.iorm;
		}
		throw new RuntimeFaultFaultMsg("InvalidProperty: Datastore." + path);
	}

	private Object vmProperty(Vm vm, String path) throws RuntimeFaultFaultMsg {
		switch (path) {
		case "name":
			return vm.name;
		case "datastore":
			return morList("Datastore", vm.datastores);
		case "runtime":
			VirtualMachineRuntimeInfo runtime = new VirtualMachineRuntimeInfo();
			runtime.setHost(mor("HostSystem", vm.host));
			runtime.setConnectionState("connected".equals(vc.host(vm.host).connectionState) ? VirtualMachineConnectionState.CONNECTED
					: VirtualMachineConnectionState.DISCONNECTED);
			runtime.setPowerState(enumOf(VirtualMachinePowerState.class, vm.powerState));
			return runtime;
		case "config.instanceUuid":
			return vm.instanceUuid;
		case "config.hardware":
			VirtualHardware hardware = new VirtualHardware();
			for (Disk d : vm.disks) {
				SharesInfo shares = new SharesInfo();
				shares.setShares(d.shares);
				shares.setLevel(enumOf(SharesLevel.class, d.level));
				StorageIOAllocationInfo io = new StorageIOAllocationInfo();
				io.setLimit(d.limit);
				io.setShares(shares);
				VirtualDisk disk = new VirtualDisk();
				disk.setKey(d.key);
				disk.setStorageIOAllocation(io);
				disk.setShares(shares);
				hardware.getDevice().add(disk);
			}
			return hardware;
		}
		throw new RuntimeFaultFaultMsg("InvalidProperty: VirtualMachine." + path);
	}

	@Override
	public ManagedObjectReference createContainerView(ManagedObjectReference _this, ManagedObjectReference container, List<String> type,
			boolean recursive) throws RuntimeFaultFaultMsg {
		synchronized (vc) {
			auth();
			if (!container.getType().equals("HostSystem"))
				property(container.getType(), container.getValue(), "name"); // the container must exist
			// The recursive flag is ignored: the view lists every object of each type anywhere
			// under the container, unlike vCenter, which lists only direct children when recursive
			// is false.
			for (String t : type)
				contained(container.getType(), container.getValue(), t);
			String id = "session[" + vc.sessionKey.substring(0, 8) + "]" + VCenter.hex(8);
			vc.views.put(id, new Object[] { container.getType(), container.getValue(), new ArrayList<>(type) });
			return mor("ContainerView", id);
		}
	}

	@Override
	public void destroyView(ManagedObjectReference _this) throws RuntimeFaultFaultMsg {
		synchronized (vc) {
			auth();
			if (vc.views.remove(_this.getValue()) == null)
				throw new RuntimeFaultFaultMsg("ManagedObjectNotFound: ContainerView " + _this.getValue());
		}
	}

	// ---- extensions and tasks ----
	@Override
	public Extension findExtension(ManagedObjectReference _this, String extensionKey) throws RuntimeFaultFaultMsg {
		synchronized (vc) {
			auth();
			return (Extension) vc.extensions.get(extensionKey);
		}
	}

	@Override
	public void registerExtension(ManagedObjectReference _this, Extension extension) throws RuntimeFaultFaultMsg {
		synchronized (vc) {
			auth();
			if (vc.extensions.containsKey(extension.getKey()))
				throw new RuntimeFaultFaultMsg("InvalidArgument: extension " + extension.getKey() + " is already registered");
			List<String> types = new ArrayList<>();
			for (ExtensionTaskTypeInfo info : extension.getTaskList())
				types.add(info.getTaskID());
			vc.extensions.put(extension.getKey(), extension);
			vc.taskTypes.put(extension.getKey(), types);
		}
	}

	@Override
	public void unregisterExtension(ManagedObjectReference _this, String extensionKey) throws NotFoundFaultMsg, RuntimeFaultFaultMsg {
		synchronized (vc) {
			auth();
			if (vc.extensions.remove(extensionKey) == null)
				throw new NotFoundFaultMsg("extension " + extensionKey + " is not registered");
			vc.taskTypes.remove(extensionKey);
		}
	}

	@Override
	public TaskInfo createTask(ManagedObjectReference _this, ManagedObjectReference obj, String taskTypeId, String initiatedBy,
			boolean cancelable, String parentTaskKey, String activationId) throws RuntimeFaultFaultMsg {
		synchronized (vc) {
			auth();
			boolean known = false;
			for (List<String> types : vc.taskTypes.values())
				known |= types.contains(taskTypeId);
			if (!known)
				throw new RuntimeFaultFaultMsg("InvalidArgument: no extension registers the task type " + taskTypeId);
			property(obj.getType(), obj.getValue(), "name"); // the entity must exist
			Task t = vc.newTask(taskTypeId, obj.getType(), obj.getValue(), initiatedBy);
			TaskInfo info = new TaskInfo();
			info.setTask(mor("Task", t.id));
			return info;
		}
	}

	private Task task(ManagedObjectReference mor) throws RuntimeFaultFaultMsg {
		Task t = vc.tasks.get(mor.getValue());
		if (t == null)
			throw new RuntimeFaultFaultMsg("ManagedObjectNotFound: Task " + mor.getValue());
		return t;
	}

	@Override
	public void setTaskState(ManagedObjectReference _this, TaskInfoState state, Object result, LocalizedMethodFault fault)
			throws InvalidStateFaultMsg, RuntimeFaultFaultMsg {
		synchronized (vc) {
			auth();
			Task t = task(_this);
			if (t.state.equals("SUCCESS") || t.state.equals("ERROR"))
				throw new InvalidStateFaultMsg("task " + t.id + " has already completed");
			t.state = state.name();
			// The result is kept as its toString text, so info.result later reads back a String,
			// unlike vCenter, which returns the object that was set.
			t.result = (result == null) ? null : result.toString();
			t.error = fault;
		}
	}

	@Override
	public void updateProgress(ManagedObjectReference _this, Integer percentDone) throws InvalidStateFaultMsg, RuntimeFaultFaultMsg {
		synchronized (vc) {
			auth();
			Task t = task(_this);
			if (!t.state.equals("RUNNING"))
				throw new InvalidStateFaultMsg("task " + t.id + " is not running");
			if (percentDone < 0 || percentDone > 100)
				throw new RuntimeFaultFaultMsg("InvalidArgument: percentDone " + percentDone);
			t.progress = percentDone;
		}
	}

	@Override
	public void setTaskDescription(ManagedObjectReference _this, LocalizableMessage description) throws RuntimeFaultFaultMsg {
		synchronized (vc) {
			auth();
			task(_this).description = description;
		}
	}

	// ---- events ----
	@Override
	public ManagedObjectReference createCollectorForEvents(ManagedObjectReference _this, EventFilterSpec filter)
			throws InvalidStateFaultMsg, RuntimeFaultFaultMsg {
		synchronized (vc) {
			auth();
			String id = "session[" + vc.sessionKey.substring(0, 8) + "]" + VCenter.hex(8);
			// Only the event type ids of the filter are kept; its entity, time, user and category
			// criteria are ignored, unlike vCenter, which applies them.
			vc.collectors.put(id, new ArrayList<>(filter.getEventTypeId()));
			return mor("EventHistoryCollector", id);
		}
	}

	@Override
	public ManagedObjectReference createFilter(ManagedObjectReference _this, PropertyFilterSpec spec, boolean partialUpdates)
			throws RuntimeFaultFaultMsg {
		synchronized (vc) {
			auth();
			String id = "session[" + vc.sessionKey.substring(0, 8) + "]" + VCenter.hex(8);
			for (ObjectSpec os : spec.getObjectSet()) {
				if (!vc.collectors.containsKey(os.getObj().getValue()) || spec.getPropSet().isEmpty()
						|| !spec.getPropSet().get(0).getPathSet().contains("latestPage"))
					throw new RuntimeFaultFaultMsg("InvalidArgument: the property collector here follows EventHistoryCollector.latestPage only");
				vc.filters.put(id, os.getObj().getValue());
			}
			return mor("PropertyFilter", id);
		}
	}

	// blocks until an event newer than version reaches a filter; each event comes as its own change of latestPage
	@Override
	public UpdateSet waitForUpdates(ManagedObjectReference _this, String version) throws RuntimeFaultFaultMsg {
		synchronized (vc) {
			auth();
			boolean initial = (version == null || version.isEmpty());
			int since = initial ? 0 : Integer.parseInt(version);
			while (true) {
				UpdateSet updates = new UpdateSet();
				boolean changed = false;
				for (String collectorId : vc.filters.values()) {
					List<String> types = vc.collectors.get(collectorId);
					ObjectUpdate ou = new ObjectUpdate();
					ou.setObj(mor("EventHistoryCollector", collectorId));
					List<EventRec> page = new ArrayList<>();
					for (EventRec e : vc.events)
						if (types.isEmpty() || types.contains(e.type))
							page.add(e);
					if (initial) // the latest page: the newest ten
						page = page.subList(Math.max(0, page.size() - 10), page.size());
					for (EventRec e : page) {
						if (e.key <= since)
							continue;
						// Each PropertyChange carries only its value, with name and op unset,
						// unlike vCenter, which names the property latestPage and gives an assign
						// operation.
						PropertyChange change = new PropertyChange();
						change.setVal(event(e));
						ou.getChangeSet().add(change);
					}
					changed |= !ou.getChangeSet().isEmpty();
					PropertyFilterUpdate fu = new PropertyFilterUpdate();
					fu.getObjectSet().add(ou);
					updates.getFilterSet().add(fu);
				}
				if (changed || initial) {
					updates.setVersion(String.valueOf(vc.events.size()));
					return updates;
				}
				try {
					vc.wait();
				} catch (InterruptedException e) {
					throw new RuntimeFaultFaultMsg("RequestCanceled");
				}
			}
		}
	}

	private static Event event(EventRec e) throws RuntimeFaultFaultMsg {
		try {
			// Only the vm argument is set; key, createdTime, chainId, userName and the formatted
			// message stay unset, unlike vCenter events, which carry them.
			Event event = (Event) Class.forName("com.vmware.vim25." + e.type).getDeclaredConstructor().newInstance();
			VmEventArgument vm = new VmEventArgument();
			vm.setVm(mor("VirtualMachine", e.vm));
			event.setVm(vm);
			return event;
		} catch (ReflectiveOperationException ex) {
			throw new RuntimeFaultFaultMsg("no event type " + e.type);
		}
	}

	// ---- virtual machines, SIOC ----
	@Override
	public ManagedObjectReference powerOffVMTask(ManagedObjectReference _this) throws InvalidStateFaultMsg, RuntimeFaultFaultMsg {
		synchronized (vc) {
			auth();
			Vm vm = vc.vm(_this.getValue());
			if (!"poweredOn".equals(vm.powerState))
				throw new InvalidStateFaultMsg("InvalidPowerState: VM " + vm.name + " is " + vm.powerState);
			vm.powerState = "poweredOff";
			vc.postEvent("VmPoweredOffEvent", vm.id);
			return mor("Task", vc.doneTask("VirtualMachine.powerOff", "VirtualMachine", vm.id).id);
		}
	}

	@Override
	public void unregisterVM(ManagedObjectReference _this) throws RuntimeFaultFaultMsg {
		synchronized (vc) {
			auth();
			Vm vm = vc.vm(_this.getValue());
			// A powered-on VM gives a RuntimeFaultFaultMsg whose message names InvalidPowerState,
			// unlike vCenter, which throws the InvalidPowerState fault itself.
			if ("poweredOn".equals(vm.powerState))
				throw new RuntimeFaultFaultMsg("InvalidPowerState: VM " + vm.name + " is powered on");
			vc.vms.remove(vm);
			vc.postEvent("VmRemovedEvent", vm.id);
		}
	}

	@Override
	public ManagedObjectReference reconfigVMTask(ManagedObjectReference _this, VirtualMachineConfigSpec spec)
			throws InvalidStateFaultMsg, RuntimeFaultFaultMsg {
		synchronized (vc) {
			auth();
			Vm vm = vc.vm(_this.getValue());
			// Only deviceChange is read: other VirtualMachineConfigSpec fields such as name,
			// memory or CPU settings are ignored, unlike vCenter, which applies them.
			for (VirtualDeviceConfigSpec change : spec.getDeviceChange()) {
				if (change.getOperation() != VirtualDeviceConfigSpecOperation.EDIT || !(change.getDevice() instanceof VirtualDisk))
					throw new RuntimeFaultFaultMsg("NotSupported: only disk edits");
				VirtualDisk disk = (VirtualDisk) change.getDevice();
				Disk target = null;
				for (Disk d : vm.disks)
					if (d.key == disk.getKey())
						target = d;
				if (target == null)
					throw new RuntimeFaultFaultMsg("InvalidDeviceSpec: VM " + vm.name + " has no device " + disk.getKey());
				StorageIOAllocationInfo io = disk.getStorageIOAllocation();
				if (io != null && io.getLimit() != null)
					target.limit = io.getLimit();
				if (io != null && io.getShares() != null) {
					target.shares = io.getShares().getShares();
					target.level = io.getShares().getLevel().name().toLowerCase();
				}
			}
			vc.postEvent("VmReconfiguredEvent", vm.id);
			return mor("Task", vc.doneTask("VirtualMachine.reconfigure", "VirtualMachine", vm.id).id);
		}
	}

	@Override
	public ManagedObjectReference configureDatastoreIORMTask(ManagedObjectReference _this, ManagedObjectReference datastore,
			StorageIORMConfigSpec spec) throws RuntimeFaultFaultMsg {
		synchronized (vc) {
			auth();
			Datastore ds = vc.datastore(datastore.getValue());
			// Only the enabled flag is applied; congestion thresholds and the other
			// StorageIORMConfigSpec fields are ignored, unlike vCenter, which applies them too.
			if (spec.isEnabled() != null)
				ds.iorm = spec.isEnabled();
			vc.save();
			return mor("Task", vc.doneTask("StorageResourceManager.ConfigureDatastoreIORM", "Datastore", ds.id).id);
		}
	}

	// ---- host storage (HostStorageSystem, HostDatastoreSystem) ----
	@Override
	public void addInternetScsiStaticTargets(ManagedObjectReference _this, String iScsiHbaDevice, List<HostInternetScsiHbaStaticTarget> targets)
			throws HostConfigFaultFaultMsg, NotFoundFaultMsg, RuntimeFaultFaultMsg {
		synchronized (vc) {
			auth();
			IscsiHba hba = vc.iscsiHba(host(_this), iScsiHbaDevice);
			for (HostInternetScsiHbaStaticTarget st : targets) {
				if (st.getAddress() == null || st.getIScsiName() == null)
					throw new HostConfigFaultFaultMsg("a static target needs an address and an iSCSI name");
				StaticTarget t = new StaticTarget();
				t.address = st.getAddress();
				t.port = (st.getPort() != null) ? st.getPort() : 3260;
				t.iqn = st.getIScsiName();
				HostInternetScsiHbaAuthenticationProperties auth = st.getAuthenticationProperties();
				if (auth != null && auth.isChapAuthEnabled()) {
					t.chap = true;
					t.chapName = auth.getChapName();
					t.chapSecret = auth.getChapSecret();
					t.mutual = "chapRequired".equals(auth.getMutualChapAuthenticationType());
					t.mutualName = auth.getMutualChapName();
					t.mutualSecret = auth.getMutualChapSecret();
				}
				hba.targets.removeIf(o -> o.address.equals(t.address) && o.port == t.port && o.iqn.equals(t.iqn));
				hba.targets.add(t);
			}
			vc.save();
		}
	}

	@Override
	public void removeInternetScsiStaticTargets(ManagedObjectReference _this, String iScsiHbaDevice, List<HostInternetScsiHbaStaticTarget> targets)
			throws HostConfigFaultFaultMsg, NotFoundFaultMsg, RuntimeFaultFaultMsg {
		synchronized (vc) {
			auth();
			IscsiHba hba = vc.iscsiHba(host(_this), iScsiHbaDevice);
			for (HostInternetScsiHbaStaticTarget st : targets)
				hba.targets.removeIf(o -> o.address.equals(st.getAddress()) && o.iqn.equals(st.getIScsiName())
						&& (st.getPort() == null || o.port == st.getPort()));
			vc.save();
		}
	}

	@Override
	public void rescanHba(ManagedObjectReference _this, String hbaDevice) throws HostConfigFaultFaultMsg, NotFoundFaultMsg, RuntimeFaultFaultMsg {
		synchronized (vc) {
			auth();
			Host h = host(_this);
			boolean found = false;
			for (IscsiHba hba : h.iscsiHbas)
				found |= hba.device.equals(hbaDevice);
			for (FcHba hba : h.fcHbas)
				found |= hba.device.equals(hbaDevice);
			if (!found)
				throw new NotFoundFaultMsg("no HBA " + hbaDevice + " on host " + h.name);
			vc.rescanHba(h, hbaDevice);
		}
	}

	@Override
	public void rescanAllHba(ManagedObjectReference _this) throws HostConfigFaultFaultMsg, RuntimeFaultFaultMsg {
		synchronized (vc) {
			auth();
			vc.rescanHba(host(_this), null);
		}
	}

	@Override
	public void rescanVmfs(ManagedObjectReference _this) throws HostConfigFaultFaultMsg, RuntimeFaultFaultMsg {
		synchronized (vc) {
			auth();
			vc.rescanVmfs(host(_this));
		}
	}

	@Override
	public ManagedObjectReference createNasDatastore(ManagedObjectReference _this, HostNasVolumeSpec spec)
			throws HostConfigFaultFaultMsg, RuntimeFaultFaultMsg {
		synchronized (vc) {
			auth();
			String type = (spec.getType() == null) ? "NFS" : spec.getType();
			if (spec.getRemoteHost() == null || spec.getRemoteHost().isEmpty() || spec.getRemotePath() == null)
				throw new HostConfigFaultFaultMsg("the NAS volume spec needs a remote host and path");
			Datastore ds = vc.createNas(host(_this), spec.getLocalPath(), type, spec.getRemoteHost(), spec.getRemotePath(),
					spec.getRemoteHostNames(), spec.getAccessMode(), spec.getSecurityType());
			vc.save();
			return mor("Datastore", ds.id);
		}
	}

	@Override
	public ManagedObjectReference createVvolDatastore(ManagedObjectReference _this, HostDatastoreSystemVvolDatastoreSpec spec)
			throws HostConfigFaultFaultMsg, NotFoundFaultMsg, RuntimeFaultFaultMsg {
		synchronized (vc) {
			auth();
			host(_this);
			// Every call ends in NotFoundFaultMsg once the host checks out, as no storage
			// container is ever offered here, unlike vCenter, which creates a vVol datastore on a
			// container that a registered VASA provider offers.
			throw new NotFoundFaultMsg("no VASA provider offers the storage container " + spec.getScId());
		}
	}

	@Override
	public List<HostScsiDisk> queryAvailableDisksForVmfs(ManagedObjectReference _this, ManagedObjectReference datastore)
			throws HostConfigFaultFaultMsg, NotFoundFaultMsg, RuntimeFaultFaultMsg {
		synchronized (vc) {
			auth();
			// The datastore argument is ignored, so the list never narrows to disks that can
			// extend a given datastore as vCenter's does; a LUN counts as used when any datastore,
			// on any host, names it as its disk.
			List<HostScsiDisk> disks = new ArrayList<>();
			for (Lun lun : host(_this).luns.values()) {
				boolean used = false;
				for (Datastore ds : vc.datastores)
					used |= lun.name.equals(ds.disk);
				if (lun.attached && !used)
					disks.add(disk(lun));
			}
			return disks;
		}
	}

	@Override
	public List<VmfsDatastoreOption> queryVmfsDatastoreCreateOptions(ManagedObjectReference _this, String devicePath, Integer vmfsMajorVersion)
			throws HostConfigFaultFaultMsg, NotFoundFaultMsg, RuntimeFaultFaultMsg {
		synchronized (vc) {
			auth();
			for (Lun lun : host(_this).luns.values()) {
				if (!lun.attached || !("/vmfs/devices/disks/" + lun.name).equals(devicePath))
					continue;
				// The option holds only the disk uuid and the requested VMFS major version, with
				// no partition spec and no layout info, unlike vCenter, whose options describe the
				// partitioning.
				HostVmfsSpec vmfs = new HostVmfsSpec();
				vmfs.setMajorVersion(vmfsMajorVersion);
				VmfsDatastoreCreateSpec spec = new VmfsDatastoreCreateSpec();
				spec.setDiskUuid(lun.uuid);
				spec.setVmfs(vmfs);
				VmfsDatastoreOption option = new VmfsDatastoreOption();
				option.setSpec(spec);
				List<VmfsDatastoreOption> options = new ArrayList<>();
				options.add(option);
				return options;
			}
			throw new NotFoundFaultMsg("no disk " + devicePath);
		}
	}

	@Override
	public ManagedObjectReference createVmfsDatastore(ManagedObjectReference _this, VmfsDatastoreCreateSpec spec)
			throws HostConfigFaultFaultMsg, RuntimeFaultFaultMsg {
		synchronized (vc) {
			auth();
			HostVmfsSpec vmfs = spec.getVmfs();
			// Only the disk uuid, volume name and major version of the spec are used; the
			// partition and other HostVmfsSpec settings are ignored, unlike ESXi, which lays out
			// the volume as the spec describes.
			Datastore ds = vc.createVmfs(host(_this), spec.getDiskUuid(), vmfs.getVolumeName(), vmfs.getMajorVersion());
			vc.save();
			return mor("Datastore", ds.id);
		}
	}

	@Override
	public void removeDatastore(ManagedObjectReference _this, ManagedObjectReference datastore)
			throws HostConfigFaultFaultMsg, NotFoundFaultMsg, ResourceInUseFaultMsg, RuntimeFaultFaultMsg {
		synchronized (vc) {
			auth();
			vc.removeDatastore(host(_this), vc.datastore(datastore.getValue()));
		}
	}

	@Override
	public void attachScsiLun(ManagedObjectReference _this, String lunUuid)
			throws HostConfigFaultFaultMsg, InvalidStateFaultMsg, NotFoundFaultMsg, RuntimeFaultFaultMsg {
		synchronized (vc) {
			auth();
			vc.lun(host(_this), lunUuid).attached = true;
			vc.save();
		}
	}

	@Override
	public void detachScsiLun(ManagedObjectReference _this, String lunUuid)
			throws HostConfigFaultFaultMsg, InvalidStateFaultMsg, NotFoundFaultMsg, ResourceInUseFaultMsg, RuntimeFaultFaultMsg {
		synchronized (vc) {
			auth();
			Host h = host(_this);
			Lun lun = vc.lun(h, lunUuid);
			if (!lun.attached)
				throw new InvalidStateFaultMsg("the LUN " + lun.name + " is already detached");
			for (Datastore ds : vc.datastores)
				if (lun.name.equals(ds.disk) && ds.hosts.contains(h.id) && vc.mounted(h, ds))
					throw new ResourceInUseFaultMsg("the VMFS volume " + ds.name + " on " + lun.name + " is mounted");
			lun.attached = false;
			vc.save();
		}
	}

	@Override
	public void mountVmfsVolume(ManagedObjectReference _this, String vmfsUuid)
			throws HostConfigFaultFaultMsg, InvalidStateFaultMsg, NotFoundFaultMsg, ResourceInUseFaultMsg, RuntimeFaultFaultMsg {
		synchronized (vc) {
			auth();
			Host h = host(_this);
			Datastore ds = vc.vmfsVolume(h, vmfsUuid);
			if (vc.mounted(h, ds))
				throw new InvalidStateFaultMsg("the VMFS volume " + ds.name + " is already mounted");
			if (!h.luns.get(ds.disk).attached)
				throw new HostConfigFaultFaultMsg("the device " + ds.disk + " of " + ds.name + " is detached");
			h.unmounted.remove(ds.uuid);
			vc.save();
		}
	}

	@Override
	public void unmountVmfsVolume(ManagedObjectReference _this, String vmfsUuid)
			throws HostConfigFaultFaultMsg, InvalidStateFaultMsg, NotFoundFaultMsg, ResourceInUseFaultMsg, RuntimeFaultFaultMsg {
		synchronized (vc) {
			auth();
			Host h = host(_this);
			Datastore ds = vc.vmfsVolume(h, vmfsUuid);
			if (!vc.mounted(h, ds))
				throw new InvalidStateFaultMsg("the VMFS volume " + ds.name + " is not mounted");
			if (vc.inUse(h, ds))
				throw new ResourceInUseFaultMsg("the VMFS volume " + ds.name + " holds VMs registered on " + h.name);
			h.unmounted.add(ds.uuid);
			vc.save();
		}
	}

	@Override
	public void setMultipathLunPolicy(ManagedObjectReference _this, String lunId, HostMultipathInfoLogicalUnitPolicy policy)
			throws HostConfigFaultFaultMsg, NotFoundFaultMsg, RuntimeFaultFaultMsg {
		synchronized (vc) {
			auth();
			Host h = host(_this);
			Lun lun = null;
			for (Lun l : h.luns.values())
				if (l.uuid.equals(lunId))
					lun = l;
			if (lun == null)
				throw new NotFoundFaultMsg("no multipath LUN " + lunId + " on host " + h.name);
			String prefer = null;
			if (policy instanceof HostMultipathInfoFixedLogicalUnitPolicy) {
				prefer = ((HostMultipathInfoFixedLogicalUnitPolicy) policy).getPrefer();
				boolean known = false;
				for (Path p : lun.paths)
					known |= p.name.equals(prefer);
				if (!known)
					throw new HostConfigFaultFaultMsg("the preferred path " + prefer + " is not a path of " + lun.name);
			}
			lun.policy = policy.getPolicy();
			lun.prefer = prefer;
			vc.save();
		}
	}

	@Override
	public HostNasVolumeUserInfo queryNFSUser(ManagedObjectReference _this) throws HostConfigFaultFaultMsg, RuntimeFaultFaultMsg {
		synchronized (vc) {
			auth();
			Host h = host(_this);
			if (h.nfsUser == null || h.nfsUser.isEmpty())
				return null;
			HostNasVolumeUserInfo info = new HostNasVolumeUserInfo();
			info.setUser(h.nfsUser);
			return info;
		}
	}

	// ---- SMS: the VASA providers registered with vCenter ----
	private void smsAuth() {
		if (!loggedIn())
			throw new WebServiceException("NotAuthenticated: the session is not authenticated");
	}

	@Override
	public ManagedObjectReference queryStorageManager(ManagedObjectReference _this) {
		smsAuth();
		return mor("SmsStorageManager", "StorageManager");
	}

	@Override
	public List<ManagedObjectReference> queryProvider(ManagedObjectReference _this) {
		smsAuth();
		List<ManagedObjectReference> providers = new ArrayList<>();
		for (VCenter.VasaProvider p : vc.vasaProviders)
			providers.add(mor("VasaProvider", p.uid));
		return providers;
	}

	@Override
	public SmsProviderInfo queryProviderInfo(ManagedObjectReference _this) {
		smsAuth();
		for (VCenter.VasaProvider p : vc.vasaProviders) {
			if (!p.uid.equals(_this.getValue()))
				continue;
			VasaProviderInfo info = new VasaProviderInfo();
			info.setName(p.name);
			info.setVersion(p.version);
			info.setUrl(p.url);
			info.setStatus(p.status);
			return info;
		}
		throw new WebServiceException("ManagedObjectNotFound: VasaProvider " + _this.getValue());
	}
}
