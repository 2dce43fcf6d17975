/*
 * Runs iSCSI datastore actions end to end through the plug-in's action endpoint and checks the
 * effects in three places: the NAS state (LUNs, targets, QoS), the VCenter stub's tasks and
 * datastore lists, and the text of the plug-in's database. Helpers build the bodies the wizard and
 * dialogs send, filling them from the same look-up services (pools, volumes, hosts, HBAs, data
 * paths) rather than fixed values. Other helpers find LUNs, targets and datastore records in the
 * returned JSON. Tests that turn NAS security on turn it off again in a finally block. The error
 * test stops the NAS process and restarts the lab with edited state, then undoes those edits
 * before cleaning up.
 */
package com.zendavel.vwcp;

import static com.zendavel.vwcp.LabPlugin.action;
import static com.zendavel.vwcp.LabPlugin.db;
import static com.zendavel.vwcp.LabPlugin.json;
import static com.zendavel.vwcp.LabPlugin.nasState;
import static com.zendavel.vwcp.LabPlugin.post;
import static com.zendavel.vwcp.LabPlugin.server;
import static com.zendavel.vwcp.LabPlugin.vcId;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.zendavel.stubs.vcenter.VCenter;

import java.net.http.HttpResponse;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** iSCSI datastore jobs run as the Web Client runs them: create, destroy, disconnect, connect, remove a stale entry. */
class IscsiDatastoreIT {

	/**
	 * The tests append ForHost, ForCl, ForDc or ForDs to these action uids to pick the scope the
	 * action runs on.
	 */
	static final String CREATE = "com.zendavel.vwcp.ds.actions.createDs", DESTROY = "com.zendavel.vwcp.ds.actions.destroyDs";

	@BeforeAll
	static void start() throws Exception {
		// No NAS is registered here; each call to creation() registers the NAS it uses.
		LabPlugin.host();
	}

	/** What the create wizard sends for a datastore on the n-th lab NAS, from the look-ups it makes first. */
	static JsonObject creation(int n, String name, String target, boolean fileLun) throws Exception {
		// creation() registers NAS n itself, so a test only needs the NAS index, not a prior setup
		// step.
		String server = server(n);
		LabPlugin.registerNas(n);
		// The first pool of getPoolList supplies the pool id, the owner controller and the display
		// text.
		JsonObject ds = new JsonObject(), pool = json(post("/services/getPoolList", "server", server)).getAsJsonArray("poolList")
				.get(0).getAsJsonObject();
		ds.addProperty("server", server);
		ds.addProperty("dsType", 1);
		ds.addProperty("dsName", name);
		// lunType 1 asks for a file-based LUN and 0 for a block LUN.
		ds.addProperty("lunType", fileLun ? 1 : 0);
		ds.addProperty("lunSize", 10);
		ds.addProperty("lunAllocate", 1);
		ds.addProperty("poolId", pool.get("id").getAsString());
		// poolNameText is the pool name followed by its free size in brackets, as the wizard shows
		// it.
		ds.addProperty("poolNameText", pool.get("name").getAsString() + " (" + pool.get("freeSize").getAsString() + ")");
		ds.addProperty("poolOwner", pool.get("controller").getAsString());
		if (fileLun) {
			// A file LUN also needs a volume, so the first volume's path and id are added.
			JsonObject vol = json(post("/services/getVolsInfo", "server", server)).getAsJsonArray("volumeList").get(0).getAsJsonObject();
			ds.addProperty("volPath", vol.get("volumePath").getAsString());
			ds.addProperty("volNo", vol.get("id").getAsInt());
		}
		JsonArray hosts = new JsonArray(), hbas = new JsonArray(), ports = new JsonArray();
		// The hss map goes from host name to MOR value, and only the values are sent as
		// hsMorValues.
		json(post("/services/getHsList", "hostId", target)).getAsJsonObject("hss").entrySet().forEach(e -> hosts.add(e.getValue()));
		// Each host is sent with the first IQN of its list, paired with its host name.
		json(post("/services/getHbaList", "hostId", target)).getAsJsonObject("hbas").entrySet().forEach(e -> {
			JsonObject hba = new JsonObject();
			hba.addProperty("hs", e.getKey());
			hba.add("hba", e.getValue().getAsJsonArray().get(0));
			hbas.add(hba);
		});
		for (JsonElement path : json(LabPlugin.get("/services/getNasPathList?server=" + server + "&selectPath=" + server)).getAsJsonArray("AllPath")) {
			String port = path.getAsJsonObject().get("DataPort").getAsString();
			if (port.matches(".*\\([13]\\)") && (ports.isEmpty() || n == 1)) // iSCSI ports; every controller's with ALUA
				ports.add(port);
		}
		ds.add("hsMorValues", hosts);
		ds.add("hbaIscsiNames", hbas);
		ds.add("nasPorts", ports);
		for (String field : new String[] { "chapName", "chapSecret", "mutualChapName", "mutualChapSecret" })
			ds.addProperty(field, ""); // the wizard's empty text fields
		ds.addProperty("ioType", "IOPS"); // and its QoS defaults
		ds.addProperty("priority", 60);
		ds.addProperty("shares", 1000);
		ds.addProperty("limits", -1);
		ds.addProperty("SIOCEnable", false);
		return ds;
	}

	/** The plug-in's datastores under a vSphere object: name -> [MOR value, type]. */
	static JsonObject datastores(String target) throws Exception {
		return json(post("/services/getDestroyDsList", "hostId", target)).getAsJsonObject("datastores");
	}

	/** The plug-in's datastores mounted on a host: name -> [MOR value, type]. */
	static JsonObject mounted(String host) throws Exception {
		// This takes a raw MOR value such as "host-9" and converts it to an id, whereas
		// datastores() takes an id.
		return json(post("/services/getDisconnectableDatastoreListByRef", "hostId", vcId("HostSystem", host))).getAsJsonObject("datastores");
	}

	/**
	 * Returns the first entry whose name matches ignoring case, or null. The tests look LUNs up as
	 * "ds" followed by the datastore name, the form the NAS state shows.
	 */
	static JsonObject named(JsonObject nas, String list, String name) {
		for (JsonElement e : nas.getAsJsonArray(list))
			if (e.getAsJsonObject().get("name").getAsString().equalsIgnoreCase(name))
				return e.getAsJsonObject();
		return null;
	}

	/**
	 * Finds the target whose luns array holds this LUN's index, or null. The tests use the null
	 * result after a destroy to show the mapping is gone.
	 */
	static JsonObject targetOf(JsonObject nas, JsonObject lun) {
		for (JsonElement e : nas.getAsJsonArray("targets"))
			if (e.getAsJsonObject().getAsJsonArray("luns").contains(lun.get("index")))
				return e.getAsJsonObject();
		return null;
	}

	/**
	 * Builds the body used for both destroy and disconnect. The MOR value comes from
	 * datastores(target), so the datastore must be visible under that target, and the VM list
	 * starts empty.
	 */
	static JsonObject destruction(String name, String target) throws Exception {
		JsonObject ds = new JsonObject();
		ds.addProperty("dsName", name);
		ds.addProperty("dsMorValue", datastores(target).getAsJsonArray(name).get(0).getAsString());
		ds.addProperty("dsTypeText", "VMFS");
		ds.addProperty("vmPowerOption", true);
		ds.add("vmMorValues", new JsonArray());
		return ds;
	}

	/** A Qnap:Ds object of the plug-in by name: its id and the asked properties (null if none). */
	static JsonObject qnapDs(String name, String properties) throws Exception {
		// Only the first matching item is used. A missing match gives null, which the stale-entry
		// test uses to show that the record is gone.
		for (JsonElement item : LabPlugin.data("Qnap:Ds", properties, null, "dsName=" + name).getAsJsonObject().getAsJsonArray("items")) {
			JsonObject ds = new JsonObject();
			ds.add("id", item.getAsJsonObject().get("resourceObject"));
			for (JsonElement p : item.getAsJsonObject().getAsJsonArray("properties"))
				ds.add(p.getAsJsonObject().get("propertyName").getAsString(), p.getAsJsonObject().get("value"));
			return ds;
		}
		return null;
	}

	/** Re-registers the n-th lab NAS with or without the plug-in's iSCSI/NFS/FC security (ACL, CHAP). */
	static void secure(int n, boolean on) throws Exception {
		// registerNas is called first so there is an entry to remove, and its return value is the
		// action's target.
		action("com.zendavel.vwcp.nas.action.removeNas", LabPlugin.registerNas(n), null);
		JsonObject info = LabPlugin.nasInfo(n);
		info.addProperty("forceToEnableSecurity", on);
		// The NAS is registered again with its usual info plus forceToEnableSecurity.
		post("/services/createNas", "actionUid", "com.zendavel.vwcp.nas.action.registerNas", "nasInfo", info.toString());
	}

	/** What the connect dialog sends to mount a plug-in datastore again on one host, with new CHAP settings. */
	static JsonObject connection(String name, String hostMor, String target, String chapName, String chapSecret) throws Exception {
		JsonObject ds = new JsonObject(), hba = new JsonObject();
		// The connectable list gives a [MOR value, type] pair, which feeds both dsMorValues and
		// dsType.
		JsonArray mor = json(post("/services/getConnectableDatastoreListByHsMorValue", "hsMorValue", hostMor, "hostId", target))
				.getAsJsonObject("datastores").getAsJsonArray(name);
		ds.addProperty("hostMorValues", hostMor);
		hba.addProperty("dsName", name);
		// The initiator is the first IQN of the first host in the getHbaList reply for that host.
		hba.add("initiator", json(post("/services/getHbaList", "hostId", vcId("HostSystem", hostMor))).getAsJsonObject("hbas")
				.entrySet().iterator().next().getValue().getAsJsonArray().get(0));
		ds.add("hbaIscsiNames", list(hba));
		ds.add("dsList", list(new JsonPrimitive(name)));
		ds.add("dsType", list(mor.get(1)));
		ds.add("dsMorValues", list(mor.get(0)));
		ds.addProperty("changeChap", true);
		// Every CHAP field is a one-element array, one value per entry of dsList. CHAP is switched
		// on with "1" and mutual CHAP off with "0".
		for (String[] field : new String[][] { { "chap", "1" }, { "chapName", chapName }, { "chapSecret", chapSecret },
				{ "mutualChap", "0" }, { "mutualChapName", "" }, { "mutualChapSecret", "" } })
			ds.add(field[0], list(new JsonPrimitive(field[1])));
		return ds;
	}

	static JsonArray list(JsonElement e) {
		JsonArray a = new JsonArray();
		a.add(e);
		return a;
	}

	@Test
	void createsBlockLunDatastoreOnHostAndDestroysItWithItsVm() throws Exception {
		String host = vcId("HostSystem", "host-15");
		JsonObject result = action(CREATE + "ForHost", host, creation(0, "it-blk-h", host, false));
		assertTrue(result.get("result").getAsBoolean(), result.toString());
		assertEquals("SUCCESS", VCenter.taskState("host-15", "CreateDatastore"));
		assertFalse(VCenter.taskResult("host-15", "CreateDatastore").contains("failed")); // what the task reports
		// The LUN on the NAS is named "ds" followed by the datastore name.
		JsonObject nas = nasState(0), lun = named(nas, "luns", "dsit-blk-h");
		assertEquals("1", lun.get("poolId").getAsString());
		// The LUN's target was created for it, so its IQN carries the LUN name.
		assertTrue(targetOf(nas, lun).get("iqn").getAsString().contains("dsit-blk-h"));
		assertEquals("VMFS", datastores(host).getAsJsonArray("it-blk-h").get(1).getAsString());
		assertEquals("iSCSI", qnapDs("it-blk-h", "dsType").get("dsType").getAsString());
		// The database holds two records for the datastore, under DsName and under DatastoreName.
		assertTrue(db().contains("<DsName>it-blk-h</DsName>") && db().contains("<DatastoreName>it-blk-h</DatastoreName>"));

		JsonObject destruction = destruction("it-blk-h", host);
		String vm = VCenter.createVm("it-vm", "host-15", destruction.get("dsMorValue").getAsString());
		// The VM is powered on so the destroy has to power it off before it removes the datastore.
		VCenter.powerOnVm(vm);
		assertTrue(post("/services/getVmListByDsMorValue", "hostId", host, "dsDestroyInfo", destruction.toString()).contains(vm));
		destruction.add("vmMorValues", list(new JsonPrimitive(vm)));
		result = action(DESTROY + "ForHost", host, destruction);
		assertTrue(result.get("result").getAsBoolean(), result.toString());
		assertEquals("SUCCESS", VCenter.taskState("host-15", "DestroyDatastore"));
		assertThrows(Exception.class, () -> VCenter.powerOnVm(vm)); // powered off and unregistered
		assertNull(named(nasState(0), "luns", "dsit-blk-h"));
		// The LUN object read before the destroy still carries its index, so this checks that no
		// target maps it any more.
		assertNull(targetOf(nasState(0), lun));
		assertFalse(datastores(host).has("it-blk-h"));
		// Both database records go away along with the datastore.
		assertFalse(db().contains("<DsName>it-blk-h</DsName>") || db().contains("<DatastoreName>it-blk-h</DatastoreName>"));
	}

	@Test
	void createsDatastoreWithQosAndSiocOnTheAluaNasForAClusterAndDestroysIt() throws Exception {
		String cluster = vcId("ClusterComputeResource", "domain-c7");
		// NAS 1 is the one whose every iSCSI port creation() sends; the cluster scope gives esx1
		// and esx2.
		JsonObject ds = creation(1, "it-qos-c", cluster, false);
		ds.addProperty("ioMax", 5000);
		ds.addProperty("ioMin", 100);
		ds.addProperty("ioBurst", 6000);
		ds.addProperty("ioBurstTime", 30);
		ds.addProperty("SIOCEnable", true);
		// limits feeds the SIOC setting, which getSIOCInfo reports back as Limits 800.
		ds.addProperty("limits", 800);
		JsonObject result = action(CREATE + "ForCl", cluster, ds);
		assertTrue(result.get("result").getAsBoolean(), result.toString());
		assertEquals("SUCCESS", VCenter.taskState("domain-c7", "CreateDatastore"));
		JsonObject nas = nasState(1), lun = named(nas, "luns", "dsit-qos-c");
		assertEquals("SCA", targetOf(nas, lun).get("controller").getAsString());
		// The QoS policy and its group are named after the LUN. ioMax 5000 becomes the policy's
		// max.
		assertEquals(5000, named(nas, "qosPolicies", "dsit-qos-c").get("max").getAsInt());
		assertTrue(named(nas, "qosGroups", "dsit-qos-c").getAsJsonArray("members").toString().contains("dsit-qos-c"));
		for (String host : new String[] { "host-9", "host-12" })
			assertTrue(datastores(vcId("HostSystem", host)).has("it-qos-c"), host);
		JsonObject qnapDs = qnapDs("it-qos-c", "storageIoControl,ioMax");
		assertEquals(5000, qnapDs.get("ioMax").getAsInt());
		// getSIOCInfo takes the data query's object id, not a MOR value.
		JsonObject sioc = json(post("/services/getSIOCInfo", "dsID", qnapDs.get("id").getAsString()));
		assertTrue(sioc.get("SIOCEnable").getAsBoolean());
		assertEquals(800, sioc.get("Limits").getAsInt());
		assertTrue(db().contains("<QoSName>dsit-qos-c</QoSName>"));

		// Disconnecting on host-9 alone leaves the datastore mounted on host-12, which the next
		// assertion checks.
		result = action("com.zendavel.vwcp.ds.actions.disconnectDsForHost", vcId("HostSystem", "host-9"),
				destruction("it-qos-c", vcId("HostSystem", "host-9")));
		assertTrue(result.get("result").getAsBoolean(), result.toString());
		assertEquals("SUCCESS", VCenter.taskState("host-9", "DisconnectDatastore"));
		assertTrue(!mounted("host-9").has("it-qos-c") && mounted("host-12").has("it-qos-c"));

		// Destroying at cluster scope removes the LUN, its QoS policy and the QoS database record.
		result = action(DESTROY + "ForCl", cluster, destruction("it-qos-c", cluster));
		assertTrue(result.get("result").getAsBoolean(), result.toString());
		assertNull(named(nasState(1), "luns", "dsit-qos-c"));
		assertNull(named(nasState(1), "qosPolicies", "dsit-qos-c"));
		assertFalse(datastores(cluster).has("it-qos-c"));
		assertFalse(db().contains("<QoSName>dsit-qos-c</QoSName>"));
	}

	@Test
	void createsFileLunDatastoreWithMutualChapForADatacenterThenDisconnectsConnectsAndDestroysIt() throws Exception {
		String dc = vcId("Datacenter", "datacenter-2"), cluster = vcId("ClusterComputeResource", "domain-c7");
		// Security stays on only inside the try block; finally registers NAS 0 again without it,
		// even when an assertion fails.
		secure(0, true);
		try {
			JsonObject ds = creation(0, "it-chap-d", dc, true);
			ds.addProperty("chap", 1);
			ds.addProperty("chapName", "itchap");
			ds.addProperty("chapSecret", "it-chap-secret1");
			ds.addProperty("mutualChap", 1);
			ds.addProperty("mutualChapName", "itmutual");
			ds.addProperty("mutualChapSecret", "it-mutual-secret");
			JsonObject result = action(CREATE + "ForDc", dc, ds);
			assertTrue(result.get("result").getAsBoolean(), result.toString());
			assertEquals("SUCCESS", VCenter.taskState("datacenter-2", "CreateDatastore"));
			JsonObject nas = nasState(0), lun = named(nas, "luns", "dsit-chap-d"), target = targetOf(nas, lun);
			// The file LUN sits on the volume chosen by creation(), the first one that getVolsInfo
			// lists.
			assertEquals(1, lun.get("volumeId").getAsInt());
			assertEquals("itchap", target.getAsJsonObject("chap").get("username").getAsString());
			assertEquals("itmutual", target.getAsJsonObject("mutualChap").get("username").getAsString());
			assertEquals(3, target.getAsJsonArray("initiators").size()); // the ACL: the IQN of each host
			for (String host : new String[] { "host-9", "host-12", "host-15" })
				assertTrue(datastores(vcId("HostSystem", host)).has("it-chap-d"), host);

			LabPlugin.restart(); // the record and the CHAP settings come back from the database
			JsonObject dsList = new JsonObject();
			dsList.add("dsList", list(new JsonPrimitive("it-chap-d")));
			// The CHAP settings come back keyed by datastore name, with the mutual secret under
			// mChapSecret.
			JsonObject chap = json(post("/services/getChapPropertyByDsList", "hostId", cluster, "dsConnectionInfo", dsList.toString()))
					.getAsJsonObject("chapInfo").getAsJsonObject("it-chap-d");
			assertEquals("itchap", chap.get("chapName").getAsString());
			assertEquals("it-mutual-secret", chap.get("mChapSecret").getAsString());
			assertEquals("iSCSI", qnapDs("it-chap-d", "dsType").get("dsType").getAsString());

			// This body doubles as the disconnect request, and its dsMorValue is kept for the
			// final destroy.
			JsonObject disconnection = destruction("it-chap-d", cluster);
			result = action("com.zendavel.vwcp.ds.actions.disconnectDsForCl", cluster, disconnection);
			assertTrue(result.get("result").getAsBoolean(), result.toString());
			assertEquals("SUCCESS", VCenter.taskState("domain-c7", "DisconnectDatastore"));
			for (String host : new String[] { "host-9", "host-12", "host-15" })
				assertEquals(host.equals("host-15"), mounted(host).has("it-chap-d"), host);
			assertNotNull(named(nasState(0), "luns", "dsit-chap-d"));

			result = action("com.zendavel.vwcp.ds.actions.connectDsForCl", cluster,
					connection("it-chap-d", "host-12", cluster, "itchap2", "it-chap-secret2"));
			assertTrue(result.get("result").getAsBoolean(), result.toString());
			assertEquals("SUCCESS", VCenter.taskState("domain-c7", "ConnectDatastore"));
			assertTrue(mounted("host-12").has("it-chap-d") && !mounted("host-9").has("it-chap-d"));
			// The new CHAP name reaches both the NAS target and the database.
			assertEquals("itchap2", targetOf(nasState(0), lun).getAsJsonObject("chap").get("username").getAsString());
			assertTrue(db().contains("<ChapName>itchap2</ChapName>"));

			// The destroy targets the datastore itself through the MOR value saved before the
			// disconnect.
			result = action(DESTROY + "ForDs", vcId("Datastore", disconnection.get("dsMorValue").getAsString()),
					destruction("it-chap-d", dc));
			assertTrue(result.get("result").getAsBoolean(), result.toString());
			assertNull(named(nasState(0), "luns", "dsit-chap-d"));
			assertFalse(datastores(dc).has("it-chap-d"));
			assertFalse(db().contains("<DatastoreName>it-chap-d</DatastoreName>"));
		} finally {
			secure(0, false);
		}
	}

	@Test
	void removesTheStaleEntryOfADatastoreDeletedOutsideThePlugin() throws Exception {
		String host = vcId("HostSystem", "host-15");
		assertTrue(action(CREATE + "ForHost", host, creation(0, "it-stale", host, false)).get("result").getAsBoolean());
		// The datastore is removed in the VCenter stub directly, so the plug-in's record outlives
		// it and shows as Disconnected.
		VCenter.removeDatastore("host-15", datastores(host).getAsJsonArray("it-stale").get(0).getAsString());
		JsonObject entry = qnapDs("it-stale", "dsName,connectedStatus");
		assertEquals("Disconnected", entry.get("connectedStatus").getAsString());

		// removeEntry targets the data-query object id and reports the operation type "delete".
		JsonObject result = action("com.zendavel.vwcp.ds.action.removeEntry", entry.get("id").getAsString(), null);
		assertTrue(result.get("result").getAsBoolean() && result.get("operationType").getAsString().equals("delete"), result.toString());
		assertNull(qnapDs("it-stale", "dsName"));
		assertFalse(db().contains("<DsName>it-stale</DsName>"));
		assertNotNull(named(nasState(0), "luns", "dsit-stale")); // the data stays on the NAS
	}

	@Test
	void refusesATakenNameNoInitiatorAnOfflineNasAndDestroyingALunInSnapSyncOrSharingItsTarget() throws Exception {
		String host = vcId("HostSystem", "host-15");
		secure(0, true);
		try {
			// a is kept so it can be sent again with a name that is already taken. noHba is built
			// now, while the NAS can still be reached.
			JsonObject a = creation(0, "it-err-a", host, false), noHba = creation(0, "it-err-x", host, false);
			assertTrue(action(CREATE + "ForHost", host, a).get("result").getAsBoolean());
			assertTrue(action(CREATE + "ForHost", host, creation(0, "it-err-b", host, false)).get("result").getAsBoolean());
			// Records the LUN count so the refused creates can be shown to add no LUN.
			int luns = nasState(0).getAsJsonArray("luns").size();
			// send returns the raw HTTP response rather than a parsed result, so the 500 status
			// and the message can be checked.
			HttpResponse<String> refused = LabPlugin.send("/actions.html", "actionUid", CREATE + "ForHost", "targets", host, "json",
					a.toString());
			assertTrue(refused.statusCode() == 500 && refused.body().contains("Create Datastore failed"), refused.body());
			// A refused create still leaves a CreateDatastore task, in state ERROR.
			assertEquals("ERROR", VCenter.taskState("host-15", "CreateDatastore"));
			noHba.remove("hbaIscsiNames"); // the NAS's ACL needs the hosts' initiators
			refused = LabPlugin.send("/actions.html", "actionUid", CREATE + "ForHost", "targets", host, "json", noHba.toString());
			assertEquals(500, refused.statusCode());
			assertEquals(luns, nasState(0).getAsJsonArray("luns").size()); // nothing left behind on the NAS
			assertNull(named(nasState(0), "luns", "dsit-err-x"));

			JsonObject lunA = named(nasState(0), "luns", "dsit-err-a"), lunB = named(nasState(0), "luns", "dsit-err-b");
			// y is built before the NAS process is stopped, since creation() registers the NAS and
			// queries its pools and paths.
			JsonObject y = creation(0, "it-err-y", host, false);
			// Each child process whose command line contains "qapi-server" is stopped.
			// onExit().join() waits until it has exited, so the next request finds it gone.
			ProcessHandle.current().children().filter(p -> p.info().commandLine().orElse("").contains("qapi-server"))
					.forEach(p -> { // the NAS is out of reach
						p.destroy();
						p.onExit().join();
					});
			HttpResponse<String> offline;
			try {
				offline = LabPlugin.send("/actions.html", "actionUid", CREATE + "ForHost", "targets", host, "json", y.toString());
			} finally {
				// The restart sits in finally so the lab comes back even if send throws. The
				// callback edits the saved state before the lab starts again.
				LabPlugin.restart(state -> {
					JsonObject nas0 = state.getAsJsonArray("nas").get(0).getAsJsonObject();
					nas0.getAsJsonArray("snapSyncJobs").add(lunA.get("naa")); // a SnapSync job replicates LUN a
					targetOf(nas0, lunB).getAsJsonArray("luns").add(lunA.get("index")); // b's target also maps LUN a
				});
			}
			// With the NAS down, the action answers with result false in its body, and no LUN for
			// y appears after the restart.
			assertFalse(json(offline.body()).get("result").getAsBoolean(), offline.body());
			assertNull(named(nasState(0), "luns", "dsit-err-y"));
			// a is refused because a SnapSync job replicates its LUN, and b because its target
			// also maps LUN a. Each refusal leaves an ERROR task, the LUN and the datastore.
			for (String name : new String[] { "it-err-a", "it-err-b" }) {
				JsonObject result = action(DESTROY + "ForHost", host, destruction(name, host));
				assertFalse(result.get("result").getAsBoolean(), result.toString());
				assertEquals("ERROR", VCenter.taskState("host-15", "DestroyDatastore"));
				assertNotNull(named(nasState(0), "luns", "ds" + name));
				assertTrue(datastores(host).has(name));
			}

			// Undoes both edits: the SnapSync list is emptied and a's index is taken off b's
			// target, which lets both destroys succeed at datacenter scope.
			LabPlugin.restart(state -> {
				JsonObject nas0 = state.getAsJsonArray("nas").get(0).getAsJsonObject();
				nas0.add("snapSyncJobs", new JsonArray());
				targetOf(nas0, lunB).getAsJsonArray("luns").remove(lunA.get("index"));
			});
			String dc = vcId("Datacenter", "datacenter-2");
			for (String name : new String[] { "it-err-a", "it-err-b" })
				assertTrue(action(DESTROY + "ForDc", dc, destruction(name, dc)).get("result").getAsBoolean(), name);
			assertNull(named(nasState(0), "luns", "dsit-err-a"));
		} finally {
			secure(0, false);
		}
	}
}
