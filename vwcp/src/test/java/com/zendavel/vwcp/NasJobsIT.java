/*
 * Integration tests that drive the running plug-in through LabPlugin's HTTP helpers, using
 * /services form posts, /actions.html actions and /data queries. Each answer is checked against
 * the simulated NAS state file, the lab's nas.json, the stub vCenter's LUN policies and the
 * plug-in's XML database. All tests share one host and one lab for the run, so most of them
 * register the lab NAS they need and put services, QoS and datastores back as they found them. The
 * helpers below build the UI's JSON and read data results, while switchService changes a NAS
 * directly through the QAPI client, without the plug-in.
 */
package com.zendavel.vwcp;

import static com.zendavel.vwcp.LabPlugin.action;
import static com.zendavel.vwcp.LabPlugin.data;
import static com.zendavel.vwcp.LabPlugin.db;
import static com.zendavel.vwcp.LabPlugin.json;
import static com.zendavel.vwcp.LabPlugin.labNas;
import static com.zendavel.vwcp.LabPlugin.nasInfo;
import static com.zendavel.vwcp.LabPlugin.nasState;
import static com.zendavel.vwcp.LabPlugin.post;
import static com.zendavel.vwcp.LabPlugin.registerNas;
import static com.zendavel.vwcp.LabPlugin.send;
import static com.zendavel.vwcp.LabPlugin.server;
import static com.zendavel.vwcp.LabPlugin.vcId;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.zendavel.qapi.client.Nas;
import com.zendavel.qapi.client.QapiManager;
import com.zendavel.qapi.plugin.service.proto.EnableServiceRequest;
import com.zendavel.qapi.plugin.service.proto.NetworkService;
import com.zendavel.qapi.plugin.service.proto.NetworkServiceApiGrpc;
import com.zendavel.qapi.plugin.service.proto.NetworkServiceSetting;
import com.zendavel.stubs.vcenter.VCenter;

import java.net.http.HttpResponse;
import java.util.function.Consumer;

import org.junit.jupiter.api.Test;

/** The NAS jobs as the Web Client runs them: what the user gets back, on the simulated NAS, in vCenter and in the database. */
class NasJobsIT {

	/**
	 * NAS is the prefix of the NAS action uids; HOST is the host value that vcId turns into the
	 * HostSystem object id, and it is also sent as the wizard's hsMorValues.
	 */
	static final String NAS = "com.zendavel.vwcp.nas.action.", HOST = "host-9";

	/** The UI's JSON for a NAS action: the NAS's address and the given fields. */
	static JsonObject nasJson(int n, String fields) throws Exception {
		// fields is JSON text without braces, for example nasJson(0, "qosStatus:1") parses
		// {qosStatus:1} and then adds server(0). addProperty replaces any server already in
		// fields.
		JsonObject json = json("{" + fields + "}");
		json.addProperty("server", server(n));
		return json;
	}

	/** The properties of the one object a data query gives (null if none). */
	static JsonObject item(JsonElement result) {
		// A data result has the shape {items:[{resourceObject, properties:[{propertyName,
		// value}]}]}. Only the first item is read and any further items are ignored.
		JsonArray items = result.getAsJsonObject().getAsJsonArray("items");
		if (items.isEmpty())
			return null;
		JsonObject item = new JsonObject();
		// Flattens the property list to {name: value}. Gson's JsonObject equality ignores member
		// order, so tests can compare the result with json("{name:'...',status:'OK'}").
		for (JsonElement p : items.get(0).getAsJsonObject().getAsJsonArray("properties"))
			item.add(p.getAsJsonObject().get("propertyName").getAsString(), p.getAsJsonObject().get("value"));
		return item;
	}

	static void unregister(int n) throws Exception {
		// An unknown NAS makes getNasId answer 500, so removal is only tried for a registered NAS.
		// In that case registerNas just looks up the existing id.
		if (send("/services/getNasId", "server", server(n)).statusCode() == 200)
			action(NAS + "removeNas", registerNas(n), null);
	}

	/** The NAS's own administrator turns QoS off (the plug-in cannot): for the restart of the plug-in and its QAPI server. */
	static final Consumer<JsonObject> QOS_OFF = state -> state.getAsJsonArray("nas").get(0).getAsJsonObject()
			.addProperty("qosEnabled", false);

	/** The NAS's own administrator switches one of its services. */
	static void switchService(int n, String service, boolean on) throws Exception {
		// Talks to the QAPI server on localhost:11171 with a client of its own. Tests then call
		// getNasProtocol before checking what the plug-in reports.
		QapiManager qapi = new QapiManager("localhost", 11171);
		JsonObject info = nasInfo(n);
		// The Nas credentials come from nasInfo, where protocolType 1 means https. service must
		// name a NetworkService.Value constant, or valueOf throws IllegalArgumentException.
		NetworkServiceApiGrpc.newBlockingStub(qapi.connect(new Nas(server(n), info.get("port").getAsInt(), info.get("username").getAsString(),
				info.get("password").getAsString(), info.get("protocolType").getAsInt() == 1))).enableService(EnableServiceRequest
						.newBuilder().addSetting(NetworkServiceSetting.newBuilder().setService(NetworkService.Value.valueOf(service))
								.setEnabled(on)).build());
		qapi.shutdown();
	}

	@Test
	void probesProtocolsBeforeRegistering() throws Exception {
		// NAS 0 starts unregistered so that the check at the end can show that probing adds
		// nothing.
		unregister(0);
		for (int n = 0; n < 2; n++) {
			JsonObject nas = json(post("/services/getNasProtocol", "nasInfo", nasInfo(n).toString())).getAsJsonObject("nas"),
					services = nasState(n).getAsJsonObject("services");
			assertEquals(services.get("ISCSI").getAsBoolean(), nas.get("iscsiProtocolEnabled").getAsBoolean());
			assertEquals(services.get("NFS").getAsBoolean(), nas.get("nfsProtocolEnabled").getAsBoolean());
			// nfs41ProtocolEnabled has three values: 1 when the NFS4 service is on, 0 when it is
			// off but the NAS lists the NFS4 feature, and -1 otherwise. For example, NFS4 off with
			// "NFS4" among the features gives 0.
			assertEquals(services.get("NFS4").getAsBoolean() ? 1 : nasState(n).getAsJsonArray("features").contains(new JsonPrimitive("NFS4"))
					? 0 : -1, nas.get("nfs41ProtocolEnabled").getAsInt());
		}
		assertEquals(500, send("/services/getNasId", "server", server(0)).statusCode()); // probing registers nothing
		// Leaves NAS 0 registered for the other tests.
		registerNas(0);
	}

	@Test
	void registersNasAndKeepsItAfterRestart() throws Exception {
		unregister(0);
		// createNas answers the new id as a JSON string, so its quotes are stripped. The
		// registerNas action on that id then completes the registration.
		String id = post("/services/createNas", "actionUid", NAS + "registerNas", "nasInfo", nasInfo(0).toString()).replace("\"", "");
		JsonObject result = action(NAS + "registerNas", id, nasInfo(0));
		assertEquals(id, result.get("result").getAsString());
		assertEquals("Qnap:Nas", result.get("uriType").getAsString());
		assertTrue(db().contains("<SerialNumber>" + labNas(0).get("serial").getAsString() + "</SerialNumber>"));

		// A restart keeps the lab and conf/QnapNas.xml, so the id and status read after it come
		// from the database.
		LabPlugin.restart();
		id = post("/services/getNasId", "server", server(0)).replace("\"", ""); // read back from the database
		assertEquals(json("{name:'" + labNas(0).get("name").getAsString() + "',status:'OK'}"), item(data("Qnap:Nas", "name,status", id, null)));
		assertTrue(db().contains("<Server>" + server(0) + "</Server>"));
	}

	@Test
	void changesCredentials() throws Exception {
		String id = registerNas(1);
		JsonObject info = nasInfo(1);
		// The service call and the action must both answer the registered id. The action then
		// writes the credentials to the database.
		assertEquals(id, post("/services/setCredentials", "actionUid", NAS + "setCredentials", "nasInfo", info.toString()).replace("\"", ""));
		assertEquals(id, action(NAS + "setCredentials", id, info).get("result").getAsString());
		// (?s) lets .* cross line breaks, and the pattern requires Server, Port, ProtocolType and
		// Username in that order with only whitespace between them.
		assertTrue(db().matches("(?s).*<Server>" + server(1) + "</Server>\\s*<Port>443</Port>\\s*<ProtocolType>1</ProtocolType>\\s*"
				+ "<Username>admin</Username>.*"), db());
		// A statusCode of 0 shows that the plug-in can reach the NAS with the credentials it just
		// stored.
		assertEquals(0, json(post("/services/getPoolList", "server", server(1))).get("statusCode").getAsInt()); // the new session

		// Unreachable credentials are refused with ERROR_CONNECTION_FAILED, and the stored port
		// stays 443.
		info.addProperty("port", 8443); // the NAS does not answer there: nothing changes
		assertTrue(send("/services/setCredentials", "actionUid", NAS + "setCredentials", "nasInfo", info.toString()).body()
				.contains("ERROR_CONNECTION_FAILED"));
		assertTrue(db().contains("<Port>443</Port>"));
	}

	@Test
	void unregistersNas() throws Exception {
		String id = registerNas(0);
		// removeNas answers true. The NAS is then gone from the database, from data queries and
		// from getNasId.
		JsonObject result = action(NAS + "removeNas", id, null);
		assertTrue(result.get("result").getAsBoolean(), result.toString());
		assertFalse(db().contains("<Server>" + server(0) + "</Server>"));
		assertNull(item(data("Qnap:Nas", "name", id, null)));
		assertEquals(500, send("/services/getNasId", "server", server(0)).statusCode());
		registerNas(0); // as the other tests expect it
	}

	@Test
	void enablesProtocolServices() throws Exception {
		String id = registerNas(0);
		// The NAS's administrator turns iSCSI off outside the plug-in. The following probe must
		// see it off.
		switchService(0, "ISCSI", false);
		assertFalse(json(post("/services/getNasProtocol", "nasInfo", nasInfo(0).toString())).getAsJsonObject("nas")
				.get("iscsiProtocolEnabled").getAsBoolean()); // the dialog reads the NAS
		// nfs41ProtocolEnabled 1 asks for NFS4 on, and false for NFS turns NFS off on the
		// simulated NAS.
		JsonObject result = action(NAS + "enableProtocol", id,
				nasJson(0, "iscsiProtocolEnabled:true,nfsProtocolEnabled:false,nfs41ProtocolEnabled:1"));
		assertEquals(id, result.get("result").getAsString());
		assertEquals(json("{ISCSI:true,NFS:false,NFS4:true}"), nasState(0).getAsJsonObject("services"));

		// The probe comes before the action, as the dialog does it. The action then puts back the
		// lab's ISCSI, NFS and NFS4 settings.
		post("/services/getNasProtocol", "nasInfo", nasInfo(0).toString());
		action(NAS + "enableProtocol", id, nasJson(0, "iscsiProtocolEnabled:true,nfsProtocolEnabled:true,nfs41ProtocolEnabled:0"));
		assertEquals(json("{ISCSI:true,NFS:true,NFS4:false}"), nasState(0).getAsJsonObject("services")); // as the lab had it
	}

	@Test
	void turnsNasQosOn() throws Exception {
		registerNas(0);
		// QoS must start off. QOS_OFF rewrites nas-state.json while the bundle and the QAPI server
		// are stopped.
		if (nasState(0).get("qosEnabled").getAsBoolean())
			LabPlugin.restart(QOS_OFF);
		assertEquals("0", post("/services/getQoSStatus", "server", server(0)));
		// qosStatus 0 still answers "true", but QoS stays off. Only qosStatus 1 turns it on, and
		// getQoSStatus then answers "1".
		assertEquals("true", post("/services/setQosStatus", "serverIp", server(0), "qosStatus", "0")); // it only turns QoS on
		assertFalse(nasState(0).get("qosEnabled").getAsBoolean());
		assertEquals("true", post("/services/setQosStatus", "serverIp", server(0), "qosStatus", "1"));
		assertTrue(nasState(0).get("qosEnabled").getAsBoolean());
		assertEquals("1", post("/services/getQoSStatus", "server", server(0)));

		// A second pass checks the enableQos action path from the off state. The restart keeps the
		// database, so registerNas only looks up the id.
		LabPlugin.restart(QOS_OFF);
		String id = registerNas(0);
		assertEquals(id, action(NAS + "enableQos", id, nasJson(0, "qosStatus:1")).get("result").getAsString());
		assertTrue(nasState(0).get("qosEnabled").getAsBoolean());
		LabPlugin.restart(QOS_OFF); // as the lab had it
	}

	/** What the create wizard sends for an iSCSI datastore on the n-th lab NAS for the host. */
	static JsonObject creation(int n, String name) throws Exception {
		// The datastore goes on the first pool of the NAS's live state.
		JsonObject pool = nasState(n).getAsJsonArray("pools").get(0).getAsJsonObject();
		JsonArray ports = new JsonArray(), controllers = labNas(n).getAsJsonArray("controllers");
		// Each port entry reads "controllerIndex-name:ipv4/invalid(3)". For NAS 0 only the first
		// iSCSI port of all controllers is taken, and for NAS 1 every iSCSI port of every
		// controller.
		for (int c = 0; c < controllers.size(); c++)
			for (JsonElement port : controllers.get(c).getAsJsonObject().getAsJsonArray("ports"))
				if (port.getAsJsonObject().has("iscsi") && (ports.isEmpty() || n == 1)) // every controller's with ALUA
					ports.add(c + "-" + port.getAsJsonObject().get("name").getAsString() + ":" + port.getAsJsonObject().get("ipv4")
							.getAsString() + "/invalid(3)");
		// The wizard's fields for a 10 GB iSCSI datastore with a QoS policy. The HBA is the first
		// one that getHbaList lists for esx1.lab on the host.
		JsonObject ds = json(String.format("{dsType:1,dsName:'%s',lunType:0,lunSize:10,lunAllocate:1,poolId:'%s',poolNameText:'%s "
				+ "(1 TB)',poolOwner:'%s',hsMorValues:['%s'],hbaIscsiNames:[{hs:'esx1.lab',hba:%s}],chapName:'',chapSecret:'',"
				+ "mutualChapName:'',mutualChapSecret:'',SIOCEnable:false,priority:60,ioType:'iops',ioMax:1000,ioMin:100,ioBurst:4000,"
				+ "ioBurstTime:60,shares:1000,limits:0}", name, pool.get("id").getAsString(), pool.get("name").getAsString(),
				pool.get("controller").getAsString(), HOST, json(post("/services/getHbaList", "hostId", vcId("HostSystem", HOST)))
						.getAsJsonObject("hbas").getAsJsonArray("esx1.lab").get(0)));
		// server and nasPorts are added after parsing, since the ports are a JsonArray built
		// above.
		ds.addProperty("server", server(n));
		ds.add("nasPorts", ports);
		return ds;
	}

	@Test
	void appliesOptimalMultipathPolicyWithAndWithoutAlua() throws Exception {
		String host = vcId("HostSystem", HOST);
		// The loop runs NAS 0 and NAS 1, the same steps without and with ALUA.
		for (int n = 0; n < 2; n++) { // NAS 1 has ALUA
			String id = registerNas(n), name = "nasjobs-psp" + n;
			JsonObject result = action("com.zendavel.vwcp.ds.actions.createDsForHost", host, creation(n, name));
			assertTrue(result.get("result").getAsBoolean(), result.toString());
			String naa = null;
			// The NAS names a datastore's LUN with a "ds" prefix, so the LUN is looked up by that
			// name to get its NAA.
			for (JsonElement lun : nasState(n).getAsJsonArray("luns"))
				if (lun.getAsJsonObject().get("name").getAsString().equals("ds" + name))
					naa = lun.getAsJsonObject().get("naa").getAsString();
			// Setting MRU first means that an "rr" read afterwards can only come from enablePsp.
			VCenter.lunPolicy(HOST, naa, "VMW_PSP_MRU"); // a user changed it in the vSphere Client
			result = action(NAS + "enablePsp", id, nasJson(n, ""));
			assertTrue(result.get("result").getAsBoolean(), result.toString());
			// Passing null to lunPolicy reads the policy without changing it.
			assertEquals("rr", VCenter.lunPolicy(HOST, naa, null)); // round robin on an ESXi 6.7 U1 host, ALUA or not

			if (n == 1) { // the datastore's QoS policy on a NAS with QoS on
				// The datastore's id is found by a data query that filters on its name, and the
				// first item's resourceObject is sent as dsID.
				JsonObject policy = json(post("/services/getQoSPolicyInfo", "server", server(1), "dsID", data("Qnap:Ds", "name", null,
						"name=" + name).getAsJsonObject().getAsJsonArray("items").get(0).getAsJsonObject().get("resourceObject").getAsString()));
				assertEquals(json("{name:'ds" + name + "',priority:60,ioType:'iops',max:1000,min:100,burst:4000,burstTime:60,"
						+ "qosEnabled:true,statusCode:0,statusMessage:'SUCCESS'}"), policy);
			}
			// Destroys the datastore so that the next round and the other tests start without it.
			destroy(name);
		}
	}

	/** Destroys a datastore of the host. */
	static void destroy(String name) throws Exception {
		// getDestroyDsList lists the host's datastores keyed by name, and the first object of that
		// name is destroyed along with its VMs.
		String host = vcId("HostSystem", HOST);
		JsonObject destroy = json("{dsName:'" + name + "',dsTypeText:'VMFS',vmPowerOption:true,vmMorValues:[]}");
		destroy.add("dsMorValue", json(post("/services/getDestroyDsList", "hostId", host)).getAsJsonObject("datastores")
				.getAsJsonArray(name).get(0));
		assertTrue(action("com.zendavel.vwcp.ds.actions.destroyDsForHost", host, destroy).get("result").getAsBoolean());
	}

	@Test
	void multipathPolicyIsAppliedOnlyToTheDatastoresOfTheNas() throws Exception {
		// A datastore on NAS 0 gets MRU. Then NAS 0 is unregistered, so enablePsp on NAS 1 must
		// leave that LUN alone.
		registerNas(0);
		assertTrue(action("com.zendavel.vwcp.ds.actions.createDsForHost", vcId("HostSystem", HOST), creation(0, "nasjobs-other"))
				.get("result").getAsBoolean());
		String naa = NfsFcDatastoreIT.onNas(0, "luns", "dsnasjobs-other").get("naa").getAsString();
		VCenter.lunPolicy(HOST, naa, "VMW_PSP_MRU");
		unregister(0); // the datastore's NAS is not registered now
		assertTrue(action(NAS + "enablePsp", registerNas(1), nasJson(1, "")).get("result").getAsBoolean());
		assertEquals("VMW_PSP_MRU", VCenter.lunPolicy(HOST, naa, null));
		// NAS 0 is registered again before the destroy and for the other tests.
		registerNas(0);
		destroy("nasjobs-other");
	}

	@Test
	void answersCapabilityQueries() throws Exception {
		for (int n = 0; n < 2; n++) {
			String server = server(n), id = registerNas(n);
			JsonObject lab = labNas(n), nas = nasState(n);
			JsonArray features = lab.getAsJsonArray("features");
			// isSupportFc and isCombineNfsSwitch answer the text "true" or "false". Only NAS 1
			// gives true for isCombineNfsSwitch.
			assertEquals(String.valueOf(features.contains(new JsonPrimitive("FC"))), post("/services/isSupportFc", "nasIp", server));
			assertEquals(String.valueOf(n == 1), post("/services/isCombineNfsSwitch", "nasIp", server)); // ALUA, firmware 2.2.0
			assertEquals(lab.get("volumeMaxSize"), json(post("/services/getModelLimit", "server", server)).get("maxVolumeSize"));
			JsonObject set = json(post("/services/getFeatureSet", "server", server));
			// For each listed feature, getFeatureSet must give 1 exactly when the lab's feature
			// list has it, and 0 otherwise.
			for (String feature : new String[] { "FILE_BASED_LUN", "ALUA", "DEDUPLICATION", "COMPRESSION", "QOS", "NFS4", "FC" })
				assertEquals(features.contains(new JsonPrimitive(feature)) ? 1 : 0, set.get(feature).getAsInt(), feature);
			assertEquals(lab.get("ssdCache"), json(post("/services/getCacheVolInfo", "server", server)).get("ssdCacheEnabled"));
			JsonArray pools = json(post("/services/getPoolList", "server", server)).getAsJsonArray("poolList");
			assertEquals(nas.getAsJsonArray("pools").size(), pools.size());
			// Pools are compared by position, so the plug-in must keep the order of the NAS's live
			// state.
			for (int p = 0; p < pools.size(); p++)
				for (String field : new String[] { "id", "name", "freeSize", "controller" })
					assertEquals(nas.getAsJsonArray("pools").get(p).getAsJsonObject().get(field), pools.get(p).getAsJsonObject().get(field));
			JsonObject volume = json(post("/services/getVolsInfo", "server", server)).getAsJsonArray("volumeList").get(0)
					.getAsJsonObject(), labVolume = nas.getAsJsonArray("volumes").get(0).getAsJsonObject();
			assertEquals(labVolume.get("name"), volume.get("name"));
			assertEquals(labVolume.get("path"), volume.get("volumePath"));
			assertEquals(id, post("/services/getNasId", "server", server).replace("\"", ""));
		}
	}

	@Test
	void listsNasInDataQueries() throws Exception {
		String id0 = registerNas(0), id1 = registerNas(1);
		JsonArray items = data("Qnap:Nas", "name", null, null).getAsJsonObject().getAsJsonArray("items");
		// Exactly two NAS objects are expected. refusesWhatTheJobsCheck removes the extra NAS it
		// may register.
		assertEquals(2, items.size());
		JsonObject nas = item(data("Qnap:Nas", "name,server,modelName,firmware,serialNumber,status,protocol,qosStatus", id1, null));
		assertEquals(json(String.format("{name:'LAB-ES1686DC',server:'%s',modelName:'ES1686dc',firmware:'2.2.0.1245',serialNumber:"
				+ "'Q20CD00202',status:'OK',protocol:'iSCSI, NFS 3, NFS 4.1, FC',qosStatus:1}", server(1))), nas);
		assertEquals(id0, data("Qnap:Nas", "name", null, "server=" + server(0)).getAsJsonObject().getAsJsonArray("items").get(0)
				.getAsJsonObject().get("resourceObject").getAsString());

		// With iSCSI, NFS and NFS 4.1 switched off, the protocol string is just "FC". The services
		// are then switched back on and probed again.
		for (String service : new String[] { "ISCSI", "NFS", "NFS4" })
			switchService(1, service, false);
		post("/services/getNasProtocol", "nasInfo", nasInfo(1).toString()); // the dialog reads the NAS
		assertEquals("FC", item(data("Qnap:Nas", "protocol", id1, null)).get("protocol").getAsString()); // FC alone is on
		for (String service : new String[] { "ISCSI", "NFS", "NFS4" })
			switchService(1, service, true);
		post("/services/getNasProtocol", "nasInfo", nasInfo(1).toString());
	}

	@Test
	void refusesWhatTheJobsCheck() throws Exception {
		// Adds two copies of NAS 0 without controllers. Firmware 4.1.3 must be refused. Firmware
		// 4.10.0 must be accepted because the minor version 10 is compared as a number and is
		// above 2, even though the text "4.10" sorts before "4.2".
		LabPlugin.restart(state -> { // a NAS whose firmware is too old for the plug-in
			JsonArray nas = state.getAsJsonArray("nas");
			JsonObject old = nas.get(0).deepCopy().getAsJsonObject();
			old.addProperty("address", "10.77.0.30");
			old.addProperty("serial", "Q15EF00303");
			old.addProperty("firmware", "4.1.3.0812");
			old.remove("controllers");
			nas.add(old);
			JsonObject newer = old.deepCopy(); // one whose firmware has a two-digit minor version, after 4.2
			newer.addProperty("address", "10.77.0.31");
			newer.addProperty("serial", "Q15EF00304");
			newer.addProperty("firmware", "4.10.0.1000");
			nas.add(newer);
			// NAS 1's LUN list gets, at its front, a LUN with an empty NAA.
			JsonArray luns = new JsonArray(); // and the other NAS lists first a LUN whose NAA is not set yet
			luns.add(json("{'index':900,'name':'nasjobs-nonaa','naa':'','controller':'SCA','poolId':'1','status':'READY','sizeGb':1}"));
			luns.addAll(nas.get(1).getAsJsonObject().getAsJsonArray("luns"));
			nas.get(1).getAsJsonObject().add("luns", luns);
		});
		JsonObject old = nasInfo(0);
		old.addProperty("server", "10.77.0.30");
		assertTrue(send("/services/createNas", "actionUid", NAS + "registerNas", "nasInfo", old.toString()).body()
				.contains("TS Firmware version 4.2.0 or above is required"));
		old.addProperty("server", "10.77.0.31");
		// For the newer firmware only the version message is ruled out, and the registration may
		// still fail for another reason.
		String body = send("/services/createNas", "actionUid", NAS + "registerNas", "nasInfo", old.toString()).body();
		assertFalse(body.contains("or above is required"), body);
		// If it did register, it is removed again so that data queries still list two NAS.
		if (send("/services/getNasId", "server", "10.77.0.31").statusCode() == 200)
			action(NAS + "removeNas", post("/services/getNasId", "server", "10.77.0.31").replace("\"", ""), null);

		unregister(1);
		JsonObject wrong = nasInfo(1);
		wrong.addProperty("password", "not-the-password");
		// A wrong password makes the probe answer 500 with ERROR_AUTHENTICATION_FAILED, and
		// registration reports the same error.
		HttpResponse<String> response = send("/services/getNasProtocol", "nasInfo", wrong.toString());
		assertTrue(response.statusCode() == 500 && response.body().contains("ERROR_AUTHENTICATION_FAILED"), response.body());
		assertTrue(send("/services/createNas", "actionUid", NAS + "registerNas", "nasInfo", wrong.toString()).body()
				.contains("ERROR_AUTHENTICATION_FAILED"));
		for (String query : new String[] { "/services/getQoSStatus", "/services/getNasId" }) // an unknown NAS
			assertEquals(500, send(query, "server", server(1)).statusCode());

		String id = registerNas(1); // twice, also under another of its addresses
		wrong = nasInfo(1);
		wrong.addProperty("server", "10.77.0.21");
		for (JsonObject again : new JsonObject[] { nasInfo(1), wrong })
			assertTrue(send("/services/createNas", "actionUid", NAS + "registerNas", "nasInfo", again.toString()).body()
					.contains("The NAS is already being registered"));
		// Splitting on the Server element gives one more piece than its count, for example one
		// occurrence gives two pieces, so exactly one entry is stored.
		assertEquals(1, db().split("<Server>" + server(1) + "</Server>").length - 1);

		action(NAS + "removeNas", id, null);
		// A second removal answers false with the message key removeNas.notFound.
		JsonObject result = action(NAS + "removeNas", id, null);
		assertFalse(result.get("result").getAsBoolean());
		assertEquals("removeNas.notFound", result.getAsJsonObject("errorMessage").get("key").getAsString());
		registerNas(1);

		// old still carries NAS 0's other fields. With an empty server, registration fails with
		// ERROR_CONNECTION_FAILED.
		old.addProperty("server", ""); // empty fields
		assertTrue(send("/services/createNas", "actionUid", NAS + "registerNas", "nasInfo", old.toString()).body()
				.contains("ERROR_CONNECTION_FAILED"));
		// an FC datastore destroyed while the NAS has a LUN with no NAA: only the datastore's LUN goes
		assertTrue(action("com.zendavel.vwcp.ds.actions.createDsForHost", vcId("HostSystem", HOST), json("{'server':'" + server(1)
				+ "','dsType':5,'dsName':'nasjobs-fc','lunType':0,'lunSize':10,'poolId':'2','poolOwner':'SCB','fcTargetWwpns':[{'WWPN':"
				+ "'21:00:00:24:ff:77:0b:01'}],'fcInitiatorWwpns':[{'hba':'10:00:00:90:fa:77:01:01','hs':'esx1.lab'}],'priority':100,"
				+ "'ioType':'iops','SIOCEnable':false}")).get("result").getAsBoolean());
		// After the destroy, only the datastore's LUN is gone and the LUN without an NAA remains.
		destroy("nasjobs-fc");
		assertNull(NfsFcDatastoreIT.onNas(1, "luns", "dsnasjobs-fc"));
		assertNotNull(NfsFcDatastoreIT.onNas(1, "luns", "nasjobs-nonaa"));
		// An action posted without a json field must answer "Missing json data" and no stack
		// trace.
		String failed = send("/actions.html", "actionUid", NAS + "enableQos", "targets", registerNas(0)).body();
		assertTrue(failed.contains("Missing json data") && !failed.contains("stackTrace"), failed); // no server internals
	}
}
