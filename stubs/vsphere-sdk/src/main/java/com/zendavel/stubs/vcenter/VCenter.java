// Stands in for vCenter Server and the ESXi hosts it manages: the in-process state behind VimPort. The inventory
// comes from $QNAP_LAB/vcenter.json, or from the live $QNAP_LAB/state/vcenter-state.json that each change writes; what
// the hosts see of the NAS comes from $QNAP_LAB/state/exports.json (written by the QAPI server stand-in), read on every
// HBA/VMFS rescan and NFS mount.
package com.zendavel.stubs.vcenter;

import com.vmware.vim25.HostConfigFaultFaultMsg;
import com.vmware.vim25.InvalidStateFaultMsg;
import com.vmware.vim25.NotFoundFaultMsg;
import com.vmware.vim25.ResourceInUseFaultMsg;
import com.vmware.vim25.RuntimeFaultFaultMsg;
import com.google.gson.Gson;

import java.io.File;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ThreadLocalRandom;

public class VCenter {
	// ---- inventory (vcenter.json) ----
	static class About {
		String name, instanceUuid, version, apiVersion, build, userName;
	}

	static class Entity {
		String id, name;
	}

	static class Cluster extends Entity {
		String datacenter;
	}

	static class IscsiHba {
		String device, key, status, iqn;
		List<StaticTarget> targets = new ArrayList<>();
	}

	static class FcHba {
		String device, key, status, wwpn, wwnn;
	}

	static class Host extends Entity {
		String datacenter, cluster, computeResource, version, apiVersion, build, connectionState, powerState, nfsUser;
		List<String> vmkernelIps = new ArrayList<>();
		List<IscsiHba> iscsiHbas = new ArrayList<>();
		List<FcHba> fcHbas = new ArrayList<>();
		Map<String, Lun> luns = new LinkedHashMap<>(); // by canonical name
		Set<String> unmounted = new HashSet<>(); // VMFS uuids unmounted on this host

		String parent() {
			return cluster != null ? cluster : computeResource;
		}
	}

	static class Datastore extends Entity {
		String type, uuid, disk, remoteHost, remotePath;
		long capacity, freeSpace;
		int vmfsMajor = 6;
		boolean iorm;
		List<String> hosts = new ArrayList<>();
		List<String> remoteHostNames = new ArrayList<>();
	}

	static class Disk {
		int key;
		String label, datastore, fileName, level;
		long capacityKB, limit;
		int shares;
	}

	static class Vm extends Entity {
		String host, powerState, instanceUuid;
		List<String> datastores = new ArrayList<>();
		List<Disk> disks = new ArrayList<>();
	}

	static class VasaProvider {
		String uid, name, url, version, status;
	}

	About vcenter;
	List<Entity> datacenters = new ArrayList<>();
	List<Cluster> clusters = new ArrayList<>();
	List<Host> hosts = new ArrayList<>();
	List<Datastore> datastores = new ArrayList<>();
	List<Vm> vms = new ArrayList<>();
	List<VasaProvider> vasaProviders = new ArrayList<>();

	// ---- live state ----
	static class StaticTarget {
		String address, iqn, chapName, chapSecret, mutualName, mutualSecret;
		int port;
		boolean chap, mutual;
	}

	static class Lun {
		String name, uuid, policy = "VMW_PSP_MRU", prefer;
		long size;
		boolean local, attached = true;
		List<Path> paths = new ArrayList<>();
	}

	static class Path {
		String name, adapter, targetIqn, address; // address "ip:port" for iSCSI
		long targetWwpn; // FC
		boolean fc, local;
	}

	static class Task {
		String id, typeId, entityType, entityId, user, state = "QUEUED", result;
		int progress;
		Object description, error; // LocalizableMessage, LocalizedMethodFault
	}

	static class EventRec {
		int key;
		String type, vm;
	}

	transient File labDir;
	transient String sessionKey; // prefix of session-scoped object ids (views, collectors, filters)
	int nextId = 100;
	transient Map<String, Task> tasks = new LinkedHashMap<>();
	transient Map<String, Object> extensions = new HashMap<>(); // key -> Extension
	transient Map<String, List<String>> taskTypes = new HashMap<>(); // extension key -> task type ids
	transient List<EventRec> events = new ArrayList<>();
	transient Map<String, List<String>> collectors = new HashMap<>(); // collector id -> event type ids
	transient Map<String, String> filters = new HashMap<>(); // filter id -> collector id
	transient Map<String, Object[]> views = new HashMap<>(); // view id -> {container type, container id, types}

	// ---- NAS exports (state/exports.json, see STATE-CONTRACT) ----
	static class Exports {
		List<IscsiExport> iscsi = new ArrayList<>();
		List<FcExport> fc = new ArrayList<>();
		List<NfsExport> nfs = new ArrayList<>();
	}

	static class ExportLun {
		int lunId;
		String naa, name;
		long sizeBytes;
	}

	static class Chap {
		boolean enabled;
		String name, secret, mutualName, mutualSecret;
	}

	static class IscsiExport {
		String address, targetIqn;
		int port;
		List<String> initiators = new ArrayList<>();
		Chap chap;
		List<ExportLun> luns = new ArrayList<>();
	}

	static class FcExport {
		String nasPortWwpn;
		List<String> hostWwpns = new ArrayList<>();
		List<ExportLun> luns = new ArrayList<>();
	}

	static class NfsExport {
		String address, path;
		boolean readOnly;
		long sizeBytes, freeBytes;
		List<String> hosts = new ArrayList<>(), versions = new ArrayList<>(), securityModes = new ArrayList<>();
	}

	// ---- one vCenter per JVM ----
	private static VCenter instance;

	public static synchronized VCenter get() {
		if (instance == null) {
			String dir = System.getProperty("qnap.lab", System.getenv("QNAP_LAB"));
			if (dir == null)
				throw new IllegalStateException("set QNAP_LAB (or -Dqnap.lab) to the lab folder holding vcenter.json");
			File labDir = new File(dir), state = new File(labDir, "state/vcenter-state.json");
			try (Reader reader = Files.newBufferedReader((state.exists() ? state : new File(labDir, "vcenter.json")).toPath(),
					StandardCharsets.UTF_8)) {
				VCenter vc = new Gson().fromJson(reader, VCenter.class);
				vc.labDir = labDir;
				vc.init();
				instance = vc;
			} catch (java.io.IOException | RuntimeFaultFaultMsg e) {
				throw new IllegalStateException("cannot load the vCenter inventory of " + dir, e);
			}
		}
		return instance;
	}

	private void init() throws RuntimeFaultFaultMsg {
		sessionKey = hex(20);
		for (Datastore ds : datastores) {
			for (String hostId : ds.hosts) { // local VMFS disks
				Lun lun = new Lun();
				lun.name = ds.disk;
				lun.uuid = "0000000000" + hexOf(ds.disk);
				// The local disk's size is made up here as the datastore capacity plus 1 GiB, so a
				// 100 GiB datastore yields a 101 GiB LUN; ESXi instead reports the real size of
				// the device.
				lun.size = ds.capacity + (1L << 30);
				lun.local = true;
				Path path = new Path();
				path.local = true;
				// Every local disk on every host gets this same runtime path name and adapter in
				// this stub, whereas ESXi reports the path of each device as it is actually
				// attached.
				path.name = "vmhba0:C0:T0:L0";
				path.adapter = "key-vim.host.BlockHba-vmhba0";
				lun.paths.add(path);
				host(hostId).luns.putIfAbsent(lun.name, lun);
			}
		}
	}

	/** For tests: a user powers a VM on in the vSphere Client (VmPoweredOnEvent). */
	public static void powerOnVm(String vmId) throws InvalidStateFaultMsg, RuntimeFaultFaultMsg {
		VCenter vc = get();
		synchronized (vc) {
			Vm vm = vc.vm(vmId);
			if ("poweredOn".equals(vm.powerState))
				throw new InvalidStateFaultMsg("the VM is already powered on");
			vm.powerState = "poweredOn";
			vc.postEvent("VmPoweredOnEvent", vmId);
		}
	}

	/** For tests: a user powers a VM off in the vSphere Client (VmPoweredOffEvent). */
	public static void powerOffVm(String vmId) throws InvalidStateFaultMsg, RuntimeFaultFaultMsg {
		VCenter vc = get();
		synchronized (vc) {
			Vm vm = vc.vm(vmId);
			if (!"poweredOn".equals(vm.powerState))
				throw new InvalidStateFaultMsg("the VM is not powered on");
			vm.powerState = "poweredOff";
			vc.postEvent("VmPoweredOffEvent", vmId);
		}
	}

	/** For tests: the state (SUCCESS, ERROR, ...) of the last task of a type (e.g. "CreateDatastore") on an entity. */
	public static String taskState(String entityId, String type) {
		Task t = lastTask(entityId, type);
		return t == null ? null : t.state;
	}

	/** For tests: the result (the message) of the last task of a type on an entity. */
	public static String taskResult(String entityId, String type) {
		Task t = lastTask(entityId, type);
		return t == null ? null : t.result;
	}

	private static Task lastTask(String entityId, String type) {
		VCenter vc = get();
		synchronized (vc) {
			Task last = null;
			for (Task t : vc.tasks.values())
				if (t.entityId.equals(entityId) && t.typeId.endsWith(type))
					last = t;
			return last;
		}
	}

	/** For tests: the multipath policy of a host's LUN (by NAA), after a user set it to another one if not null. */
	public static String lunPolicy(String hostId, String naa, String policy) throws RuntimeFaultFaultMsg {
		VCenter vc = get();
		synchronized (vc) {
			for (Lun lun : vc.host(hostId).luns.values())
				if (lun.name.contains(naa)) {
					if (policy != null) {
						lun.policy = policy;
						lun.prefer = null;
						vc.save();
					}
					return lun.policy;
				}
			return null;
		}
	}

	/** For tests: a user deletes a datastore from a host in the vSphere Client, outside the plug-in. */
	public static void removeDatastore(String hostId, String dsId) throws Exception {
		VCenter vc = get();
		synchronized (vc) {
			vc.removeDatastore(vc.host(hostId), vc.datastore(dsId));
		}
	}

	/** For tests: a user creates a VM with one disk on a datastore of a host (VmCreatedEvent); returns its MOR value. */
	public static String createVm(String name, String hostId, String dsId) throws RuntimeFaultFaultMsg {
		VCenter vc = get();
		synchronized (vc) {
			Host host = vc.host(hostId);
			Datastore ds = vc.datastore(dsId);
			if (!ds.hosts.contains(host.id))
				throw new RuntimeFaultFaultMsg("datastore " + ds.name + " is not on host " + host.name);
			Vm vm = new Vm();
			vm.id = "vm-" + vc.nextId++;
			vm.name = name;
			vm.host = host.id;
			vm.powerState = "poweredOff";
			vm.instanceUuid = java.util.UUID.randomUUID().toString();
			vm.datastores.add(ds.id);
			Disk disk = new Disk();
			disk.key = 2000;
			disk.label = "Hard disk 1";
			disk.datastore = ds.id;
			disk.fileName = "[" + ds.name + "] " + name + "/" + name + ".vmdk";
			disk.capacityKB = 16L << 20;
			disk.limit = -1;
			disk.shares = 1000;
			disk.level = "normal";
			vm.disks.add(disk);
			vc.vms.add(vm);
			vc.postEvent("VmCreatedEvent", vm.id);
			return vm.id;
		}
	}

	// ---- lookups ----
	Host host(String id) throws RuntimeFaultFaultMsg {
		for (Host h : hosts)
			if (h.id.equals(id))
				return h;
		throw new RuntimeFaultFaultMsg("ManagedObjectNotFound: HostSystem " + id);
	}

	Datastore datastore(String id) throws RuntimeFaultFaultMsg {
		for (Datastore ds : datastores)
			if (ds.id.equals(id))
				return ds;
		throw new RuntimeFaultFaultMsg("ManagedObjectNotFound: Datastore " + id);
	}

	Vm vm(String id) throws RuntimeFaultFaultMsg {
		for (Vm vm : vms)
			if (vm.id.equals(id))
				return vm;
		throw new RuntimeFaultFaultMsg("ManagedObjectNotFound: VirtualMachine " + id);
	}

	// HostStorageSystem "storageSystem-9", HostDatastoreSystem "datastoreSystem-9", ... belong to "host-9"
	Host hostOf(String systemId) throws RuntimeFaultFaultMsg {
		return host("host-" + systemId.substring(systemId.indexOf('-') + 1));
	}

	Lun lun(Host h, String uuidOrName) throws NotFoundFaultMsg {
		for (Lun lun : h.luns.values())
			if (lun.uuid.equals(uuidOrName) || lun.name.equals(uuidOrName))
				return lun;
		throw new NotFoundFaultMsg("no SCSI LUN " + uuidOrName + " on host " + h.name);
	}

	boolean mounted(Host h, Datastore ds) {
		if (!"VMFS".equals(ds.type))
			return true;
		Lun lun = h.luns.get(ds.disk);
		return lun != null && lun.attached && !h.unmounted.contains(ds.uuid);
	}

	// a VM registered on the host keeps files on the datastore
	boolean inUse(Host h, Datastore ds) {
		for (Vm vm : vms)
			if (vm.host.equals(h.id) && vm.datastores.contains(ds.id))
				return true;
		return false;
	}

	// ---- iSCSI static targets ----
	IscsiHba iscsiHba(Host h, String device) throws NotFoundFaultMsg {
		for (IscsiHba hba : h.iscsiHbas)
			if (hba.device.equals(device))
				return hba;
		throw new NotFoundFaultMsg("no iSCSI HBA " + device + " on host " + h.name);
	}

	// ---- rescans: what the host sees of the NAS ----
	Exports readExports() throws HostConfigFaultFaultMsg {
		File file = new File(labDir, "state/exports.json");
		if (!file.exists())
			return new Exports();
		try (Reader reader = Files.newBufferedReader(file.toPath(), StandardCharsets.UTF_8)) {
			Exports exports = new Gson().fromJson(reader, Exports.class);
			return exports != null ? exports : new Exports();
		} catch (Exception e) {
			throw new HostConfigFaultFaultMsg("cannot read the storage exports: " + e);
		}
	}

	/** Rescans one HBA (device) or all of them (null): paths and devices, then VMFS volumes on new devices. */
	void rescanHba(Host h, String device) throws HostConfigFaultFaultMsg {
		Exports exports = readExports();
		Set<String> adapters = new HashSet<>();
		for (IscsiHba hba : h.iscsiHbas)
			if (device == null || hba.device.equals(device))
				adapters.add(hba.key);
		for (FcHba hba : h.fcHbas)
			if (device == null || hba.device.equals(device))
				adapters.add(hba.key);
		for (Lun lun : h.luns.values())
			lun.paths.removeIf(p -> adapters.contains(p.adapter));
		for (IscsiHba hba : h.iscsiHbas) {
			if (!adapters.contains(hba.key))
				continue;
			int session = 0;
			for (StaticTarget t : hba.targets) {
				session++;
				for (IscsiExport e : exports.iscsi) {
					if (!t.address.equals(e.address) || t.port != e.port || !t.iqn.equals(e.targetIqn) || !loginOk(hba, t, e))
						continue;
					for (ExportLun el : e.luns) {
						Path p = new Path();
						p.name = String.format("%s-00023d%06d,%s,t,1-naa.%s", hba.iqn, session, e.targetIqn, el.naa);
						p.adapter = hba.key;
						p.targetIqn = e.targetIqn;
						p.address = e.address + ":" + e.port;
						addPath(h, el, p);
					}
				}
			}
		}
		for (FcHba hba : h.fcHbas) {
			if (!adapters.contains(hba.key))
				continue;
			for (FcExport e : exports.fc) {
				if (!containsIgnoreCase(e.hostWwpns, hba.wwpn))
					continue;
				String nasWwpn = e.nasPortWwpn.replace(":", "").toLowerCase();
				for (ExportLun el : e.luns) {
					Path p = new Path();
					p.fc = true;
					p.name = "fc." + hba.wwnn.replace(":", "") + ":" + hba.wwpn.replace(":", "") + "-fc.20"
							+ nasWwpn.substring(2) + ":" + nasWwpn + "-naa." + el.naa;
					p.adapter = hba.key;
					p.targetWwpn = Long.parseUnsignedLong(nasWwpn, 16);
					addPath(h, el, p);
				}
			}
		}
		h.luns.values().removeIf(lun -> !lun.local && lun.paths.isEmpty());
		rescanVmfs(h);
	}

	private static boolean loginOk(IscsiHba hba, StaticTarget t, IscsiExport e) {
		if (!e.initiators.isEmpty() && !containsIgnoreCase(e.initiators, hba.iqn))
			return false;
		boolean chap = e.chap != null && e.chap.enabled;
		if (chap != t.chap)
			return false;
		if (!chap)
			return true;
		boolean mutual = e.chap.mutualName != null && !e.chap.mutualName.isEmpty();
		return e.chap.name.equals(t.chapName) && e.chap.secret.equals(t.chapSecret) && mutual == t.mutual
				&& (!mutual || (e.chap.mutualName.equals(t.mutualName) && e.chap.mutualSecret.equals(t.mutualSecret)));
	}

	private static void addPath(Host h, ExportLun el, Path p) {
		String name = "naa." + el.naa;
		Lun lun = h.luns.get(name);
		if (lun == null) {
			lun = new Lun();
			lun.name = name;
			lun.uuid = "0200000000" + el.naa + "695343534920";
			lun.size = el.sizeBytes;
			h.luns.put(name, lun);
		}
		lun.paths.add(p);
	}

	/** VMFS volumes on the devices the host sees show up as its datastores; volumes on vanished devices leave it. */
	void rescanVmfs(Host h) {
		for (Datastore ds : datastores) {
			if (!"VMFS".equals(ds.type))
				continue;
			boolean seen = h.luns.containsKey(ds.disk);
			if (seen && !ds.hosts.contains(h.id))
				ds.hosts.add(h.id);
			else if (!seen)
				ds.hosts.remove(h.id);
		}
		datastores.removeIf(ds -> ds.hosts.isEmpty());
		save();
	}

	// ---- datastores ----
	Datastore newDatastore(String name, String type) throws HostConfigFaultFaultMsg {
		if (name == null || name.isEmpty())
			throw new HostConfigFaultFaultMsg("InvalidName: the datastore name is empty");
		for (Datastore ds : datastores)
			if (ds.name.equals(name))
				throw new HostConfigFaultFaultMsg("DuplicateName: a datastore named " + name + " already exists");
		Datastore ds = new Datastore();
		ds.id = "datastore-" + nextId++;
		ds.name = name;
		ds.type = type;
		datastores.add(ds);
		return ds;
	}

	Datastore createVmfs(Host h, String diskUuid, String name, Integer major) throws HostConfigFaultFaultMsg {
		Lun lun;
		try {
			lun = lun(h, diskUuid);
		} catch (NotFoundFaultMsg e) {
			throw new HostConfigFaultFaultMsg(e.getMessage());
		}
		if (!lun.attached)
			throw new HostConfigFaultFaultMsg("the device " + lun.name + " is detached");
		for (Datastore ds : datastores)
			if (lun.name.equals(ds.disk))
				throw new HostConfigFaultFaultMsg("the device " + lun.name + " already holds the VMFS volume " + ds.name);
		Datastore ds = newDatastore(name, "VMFS");
		ThreadLocalRandom r = ThreadLocalRandom.current();
		// The first group is the creation time in seconds, as in a real VMFS UUID, but the last 12
		// hex digits are random in this stub, while ESXi fills them from a MAC address of the
		// creating host.
		ds.uuid = String.format("%08x-%08x-%04x-%012x", System.currentTimeMillis() / 1000, r.nextInt(), r.nextInt(1 << 16),
				r.nextLong(1L << 48));
		ds.disk = lun.name;
		ds.vmfsMajor = major != null ? major : 6;
		// The capacity comes from a fixed rule rather than from a formatted volume: 1% of the LUN
		// is dropped and the rest is rounded down to whole MiB. For example, a 100 GiB LUN
		// (107374182400 bytes) loses 1073741824 bytes, which leaves 106300440576 bytes, exactly
		// 101376 MiB.
		ds.capacity = (lun.size - (lun.size / 100)) & ~((1L << 20) - 1);
		// Free space is always set to 98% of the capacity at creation and is never recomputed
		// afterwards, unlike vCenter, which refreshes datastore space from the host.
		ds.freeSpace = ds.capacity - ds.capacity / 50;
		ds.hosts.add(h.id);
		for (Host other : hosts) // vCenter's host rescan filter: the other hosts that see the device rescan VMFS too
			if (other != h && other.luns.containsKey(lun.name))
				ds.hosts.add(other.id);
		return ds;
	}

	Datastore createNas(Host h, String name, String type, String remoteHost, String remotePath, List<String> remoteHostNames,
			String accessMode, String securityType) throws HostConfigFaultFaultMsg {
		String version = "NFS41".equals(type) ? "4.1" : "3";
		String security = securityType != null ? securityType : "AUTH_SYS";
		List<String> addresses = new ArrayList<>(); // NFS 4.1 opens a session to each server address
		addresses.add(remoteHost);
		if ("NFS41".equals(type))
			for (String address : remoteHostNames) {
				if (address.isEmpty()) // as ESXi: an invalid argument
					throw new HostConfigFaultFaultMsg("NFS mount failed: an empty remote host name");
				if (!addresses.contains(address))
					addresses.add(address);
			}
		Exports exports = readExports();
		NfsExport export = null;
		for (String address : addresses) {
			export = null;
			for (NfsExport e : exports.nfs)
				if (e.address.equals(address) && e.path.equals(remotePath))
					export = e;
			String mount = "NFS mount " + address + ":" + remotePath + " failed: ";
			if (export == null)
				throw new HostConfigFaultFaultMsg(mount + "the NFS server does not export that path");
			boolean allowed = export.hosts.contains("*");
			for (String ip : h.vmkernelIps)
				allowed |= export.hosts.contains(ip);
			if (!allowed)
				throw new HostConfigFaultFaultMsg(mount + "access denied for host " + h.name);
			if (!export.versions.contains(version))
				throw new HostConfigFaultFaultMsg(mount + "the server does not serve NFS " + version);
			if (!"readOnly".equals(accessMode) && export.readOnly)
				throw new HostConfigFaultFaultMsg(mount + "the share is read-only");
			boolean secOk = false;
			for (String mode : export.securityModes)
				secOk |= mode.replace("SEC_", "").equalsIgnoreCase(security.replace("SEC_", ""));
			if (!secOk)
				throw new HostConfigFaultFaultMsg(mount + "the server does not offer security " + security);
			if (!"AUTH_SYS".equals(security) && (h.nfsUser == null || h.nfsUser.isEmpty()))
				throw new HostConfigFaultFaultMsg(mount + "no NFS Kerberos credentials are set on host " + h.name);
		}
		for (Datastore ds : datastores) {
			if (!ds.name.equals(name) || !type.equals(ds.type) || !remoteHost.equals(ds.remoteHost) || !remotePath.equals(ds.remotePath))
				continue;
			if (ds.hosts.contains(h.id))
				throw new HostConfigFaultFaultMsg("AlreadyExists: " + name + " is already mounted on host " + h.name);
			ds.hosts.add(h.id);
			return ds;
		}
		Datastore ds = newDatastore(name, type);
		ds.uuid = String.format("%08x-%08x", remoteHost.hashCode(), remotePath.hashCode()); // as ESXi: the same for a server and path
		ds.remoteHost = remoteHost;
		ds.remotePath = remotePath;
		ds.remoteHostNames.addAll(addresses);
		// Capacity and free space are copied from the export once, at the first mount; a later
		// mount of the same share on another host returns the existing datastore without
		// refreshing these figures, whereas vCenter keeps them current.
		ds.capacity = export.sizeBytes;
		ds.freeSpace = export.freeBytes;
		ds.hosts.add(h.id);
		return ds;
	}

	void removeDatastore(Host h, Datastore ds) throws NotFoundFaultMsg, ResourceInUseFaultMsg {
		if (!ds.hosts.contains(h.id))
			throw new NotFoundFaultMsg("datastore " + ds.name + " is not on host " + h.name);
		if (inUse(h, ds))
			throw new ResourceInUseFaultMsg("datastore " + ds.name + " holds VMs registered on host " + h.name);
		ds.hosts.remove(h.id);
		if (ds.hosts.isEmpty())
			datastores.remove(ds);
		save();
	}

	Datastore vmfsVolume(Host h, String uuid) throws NotFoundFaultMsg {
		for (Datastore ds : datastores)
			if ("VMFS".equals(ds.type) && ds.uuid.equals(uuid) && ds.hosts.contains(h.id))
				return ds;
		throw new NotFoundFaultMsg("no VMFS volume " + uuid + " on host " + h.name);
	}

	// ---- tasks and events ----
	Task newTask(String typeId, String entityType, String entityId, String user) {
		Task t = new Task();
		t.id = "task-" + nextId++;
		t.typeId = typeId;
		t.entityType = entityType;
		t.entityId = entityId;
		t.user = user;
		tasks.put(t.id, t);
		return t;
	}

	// a task vCenter runs itself, done at once
	Task doneTask(String typeId, String entityType, String entityId) {
		Task t = newTask(typeId, entityType, entityId, vcenter.userName);
		// The task is created already finished at 100% and never passes through QUEUED or RUNNING,
		// while vCenter tasks report progress as they run.
		t.state = "SUCCESS";
		t.progress = 100;
		return t;
	}

	void postEvent(String type, String vmId) {
		EventRec e = new EventRec();
		e.key = events.size() + 1;
		e.type = type;
		e.vm = vmId;
		events.add(e);
		notifyAll();
		save(); // every change to a VM posts its event
	}

	/** Writes the live inventory to state/vcenter-state.json (a temp file renamed over the old one), read at the next start. */
	void save() {
		try {
			File dir = new File(labDir, "state"), tmp = new File(dir, "vcenter-state.json.tmp");
			dir.mkdirs();
			Files.writeString(tmp.toPath(), new Gson().toJson(this), StandardCharsets.UTF_8);
			Files.move(tmp.toPath(), new File(dir, "vcenter-state.json").toPath(), StandardCopyOption.REPLACE_EXISTING,
					StandardCopyOption.ATOMIC_MOVE);
		} catch (java.io.IOException e) {
			throw new IllegalStateException("cannot write " + labDir + "/state/vcenter-state.json", e);
		}
	}

	// ---- helpers ----
	static boolean containsIgnoreCase(List<String> list, String s) {
		for (String x : list)
			if (x.equalsIgnoreCase(s))
				return true;
		return false;
	}

	static String hex(int bytes) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < bytes; i++)
			sb.append(String.format("%02x", ThreadLocalRandom.current().nextInt(256)));
		return sb.toString();
	}

	static String hexOf(String s) {
		StringBuilder sb = new StringBuilder();
		for (byte b : s.getBytes(StandardCharsets.US_ASCII))
			sb.append(String.format("%02x", b));
		return sb.toString();
	}
}
