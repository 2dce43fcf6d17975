/*
 * Checks the read-only look-up services that the datastore dialogs call, against the lab that
 * LabPlugin starts. These cover host lists, versions and initiators, NAS target ports and data
 * paths, Kerberos readiness, datastore properties, and the sorted, paged data query over the
 * plug-in's datastores. The @BeforeAll setup starts the plug-in and registers two lab NASes. It
 * also resolves the ids of two hosts, a cluster and a datacenter into static fields, which the
 * tests read. Tests that need datastores create them through the create actions, assert on the
 * look-ups, and destroy them at the end. Small helpers wrap the services endpoint and flatten
 * data-query items into plain name-to-value objects.
 */
package com.zendavel.vwcp;

import static com.zendavel.vwcp.LabPlugin.action;
import static com.zendavel.vwcp.LabPlugin.data;
import static com.zendavel.vwcp.LabPlugin.get;
import static com.zendavel.vwcp.LabPlugin.json;
import static com.zendavel.vwcp.LabPlugin.post;
import static com.zendavel.vwcp.LabPlugin.registerNas;
import static com.zendavel.vwcp.LabPlugin.vcId;
import static com.zendavel.vwcp.NfsFcDatastoreIT.DS;
import static com.zendavel.vwcp.NfsFcDatastoreIT.mounted;
import static com.zendavel.vwcp.NfsFcDatastoreIT.ok;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.zendavel.stubs.vcenter.VCenter;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The read-only look-ups of the datastore wizards and dialogs, the Qnap:Ds data query and the Datastore properties. */
class DsLookupIT {

	/**
	 * Set once by lab() and shared by the tests. These hold vcId forms, not raw MOR values;
	 * services that take a raw value such as "host-15" are given the literal instead.
	 */
	static String esx1, esx3, cluster, dc;

	@BeforeAll
	static void lab() throws Exception {
		// The plug-in host is started before the NASes are registered and the ids are resolved.
		LabPlugin.host();
		registerNas(0);
		registerNas(1);
		esx1 = vcId("HostSystem", "host-9");
		esx3 = vcId("HostSystem", "host-15");
		cluster = vcId("ClusterComputeResource", "domain-c7");
		dc = vcId("Datacenter", "datacenter-2");
	}

	/**
	 * Posts to /services/<name> and parses the reply as a JSON object. As the calls show, form
	 * holds alternating field names and values, e.g. "hostId", cluster.
	 */
	static JsonObject service(String name, String... form) throws Exception {
		return json(post("/services/" + name, form));
	}

	static String nfsOnEsx3(String name) throws Exception {
		ok(action(DS + "createDsForHost", esx3, json("{'server':'10.77.0.10','dsType':2,'dsName':'" + name + "',"
				+ "'bCreateFromPool':false,'volNo':1,'nasPorts':['0-eth1:10.77.0.11/invalid(3)'],'ioType':'iops','ioMax':" + name.length()
				+ ",'SIOCEnable':false}")));
		// Returns the first element that mounted() reports for the name on esx3, used as the
		// datastore's MOR value.
		return mounted(esx3, name).get(0).getAsString();
	}

	/**
	 * vms is the JSON array text itself, e.g. "['vm-1']" or "[]", and is spliced into the body
	 * unquoted. vmPowerOption and bDestroy are both set for a full destroy.
	 */
	static void destroy(String hostId, String mor, String name, String type, String vms) throws Exception {
		ok(action(DS + "destroyDsForHost", hostId, json("{'dsMorValue':'" + mor + "','dsName':'" + name + "','dsTypeText':'" + type
				+ "','vmMorValues':" + vms + ",'vmPowerOption':true,'bDestroy':true}")));
	}

	@Test
	void hostsVersionsAndConnection() throws Exception {
		// The scope decides the hosts: the cluster yields esx1 and esx2, while the datacenter
		// yields all three hosts.
		assertEquals(json("{'hss':{'esx1.lab':'host-9','esx2.lab':'host-12'}}"), service("getHsList", "hostId", cluster));
		assertEquals(json("{'hsVersion':{'esx1.lab':'6.7.0','esx2.lab':'6.7.0','esx3.lab':'6.7.0'}}"),
				service("getHsVersion", "hostId", dc));
		assertEquals(json("{'hostsystem':{'esx1.lab':'host-9','esx2.lab':'host-12','esx3.lab':'host-15'}}"),
				service("getHostSystemListByRef", "hostId", dc));
		assertEquals(json("{'esx1.lab':true,'esx2.lab':true}"), service("checkVVolSupport", "hostId", cluster));
		assertEquals(json("{'hs':'esx3.lab'}"), service("getHsName", "hostId", esx3));
		assertEquals(json("{'hsName':'esx3.lab','hsMorValue':'host-15'}"), service("getHostSystemByRef", "hostId", esx3));
		// isHsConnected answers with bare text, not an object, and getUiResourceRef answers with
		// the id as a JSON string, hence the added quotes.
		assertEquals("true", post("/services/isHsConnected", "hostId", esx3));
		assertEquals("\"" + esx3 + "\"", post("/services/getUiResourceRef", "hostId", esx3));
	}

	@Test
	void initiatorsAndNasTargets() throws Exception {
		JsonObject esx1Iqn = json("{'esx1.lab':['iqn.1998-01.com.vmware:esx1-4f8a2c11']}");
		assertEquals(json("{'hbas':{'esx1.lab':['iqn.1998-01.com.vmware:esx1-4f8a2c11'],'esx2.lab':"
				+ "['iqn.1998-01.com.vmware:esx2-7b3d9e02']}}"), service("getHbaList", "hostId", cluster));
		// Given a host id and an empty dsConnectionInfo, only that host's IQN comes back.
		assertEquals(esx1Iqn, service("getHbaListByRef", "hostId", esx1, "dsConnectionInfo", "{}").getAsJsonObject("hbas"));
		// Here the datacenter is narrowed to the host whose raw MOR value is given in
		// hostMorValues.
		assertEquals(json("{'esx3.lab':['iqn.1998-01.com.vmware:esx3-1a6c5f73']}"), service("getHbaListByHsMorValue", "hostId",
				dc, "dsConnectionInfo", "{\"hostMorValues\":\"host-15\"}").getAsJsonObject("hbas"));
		// esx3 has no FC HBA and appears with an empty array, not left out.
		assertEquals(json("{'esx1.lab':['10:00:00:90:fa:77:01:01'],'esx2.lab':['10:00:00:90:fa:77:02:01'],'esx3.lab':[]}"),
				service("getFcHbaList", "targetRef", dc));
		// Each initiator and controller pair resolves to the target WWPN it can reach on that
		// controller: esx2 on SCA gets 0a:01, and esx1 on SCB gets 0b:01.
		assertEquals("[\"21:00:00:24:ff:77:0a:01\"]", post("/services/getTargetWwpnsByNas", "initiatorWwpn",
				"10:00:00:90:fa:77:02:01", "controller", "SCA", "server", "10.77.0.20"));
		assertEquals("[\"21:00:00:24:ff:77:0b:01\"]", post("/services/getTargetWwpnsByNas", "initiatorWwpn",
				"10:00:00:90:fa:77:01:01", "controller", "SCB", "server", "10.77.0.20"));
		// An initiator the NAS does not know gets an empty list, not an error.
		assertEquals("[]", post("/services/getTargetWwpnsByNas", "initiatorWwpn", "10:00:00:90:fa:77:09:09", "controller", "SCA",
				"server", "10.77.0.20"));
	}

	@Test
	void nasDataPathsAndKerberos() throws Exception {
		JsonObject ts = json(get("/services/getNasPathList?server=10.77.0.10&selectPath="));
		assertEquals("10.77.0.10", ts.get("Server").getAsString());
		assertEquals(json("{'DataPort':'0-eth1:10.77.0.11/invalid(3)','Eth':'eth1','Ip':'10.77.0.11','Controller':''}"),
				ts.getAsJsonArray("AllPath").get(1));
		JsonObject es = json(get("/services/getNasPathList?server=10.77.0.20&selectPath=10.77.0.23"));
		assertEquals("10.77.0.23", es.get("Server").getAsString()); // ALUA: the chosen path
		assertEquals(json("{'DataPort':'1-eth1:10.77.0.23/invalid(3)','Eth':'eth1','Ip':'10.77.0.23','Controller':'(SCB)'}"),
				es.getAsJsonArray("AllPath").get(3));
		// Kerberos needs a NAS in a domain (ES1686dc) and a host with NFS Kerberos credentials (esx3)
		assertEquals("true", get("/services/isKerberosEnable?server=10.77.0.20&hostMorValue=host-15"));
		// esx1 (host-9) fails the host condition even on the domain NAS.
		assertEquals("false", get("/services/isKerberosEnable?server=10.77.0.20&hostMorValue=host-9"));
		assertEquals("false", get("/services/isKerberosEnable?server=10.77.0.10&hostMorValue=host-15"));
	}

	@Test
	void datastoreListsProtocolsAndVms() throws Exception {
		String nfs = nfsOnEsx3("h10look");
		// The FC datastore on esx1 uses the target WWPN that getTargetWwpnsByNas gives esx1's
		// initiator on SCB.
		ok(action(DS + "createDsForHost", esx1, json("{'server':'10.77.0.20','dsType':5,'dsName':'h10lookfc','lunType':0,'lunSize':8,"
				+ "'poolId':'2','poolOwner':'SCB','fcTargetWwpns':[{'WWPN':'21:00:00:24:ff:77:0b:01'}],'fcInitiatorWwpns':[{'hba':"
				+ "'10:00:00:90:fa:77:01:01','hs':'esx1.lab'}],'ioType':'iops','SIOCEnable':false}")));
		// The VM sits on the NFS datastore and is never powered on, which is why its list entry
		// below reads 'Power Off'.
		String fc = mounted(esx1, "h10lookfc").get(0).getAsString(), vm = VCenter.createVm("h10vm", "host-15", nfs);

		// The protocol code differs by kind: "2" for the NFS datastore, "1" for the FC one.
		assertEquals("2", post("/services/getDatastoreProtocolType", "focusObjectId", esx3, "datastoreMoid", nfs));
		assertEquals("1", post("/services/getDatastoreProtocolType", "focusObjectId", esx1, "datastoreMoid", fc));
		// These property look-ups take the datastore's vcId as hostId. The FC datastore reports
		// its type text as VMFS.
		assertEquals(json("{'dsName':'h10look','dsTypeText':'NFS','dsMorValue':'" + nfs + "'}"),
				service("getDatastoreByRef", "hostId", vcId("Datastore", nfs)));
		assertEquals(json("{'dsName':'h10lookfc','dsTypeText':'VMFS','dsMorValue':'" + fc + "'}"),
				service("getDatastoreProps", "hostId", vcId("Datastore", fc), "dsDestroyInfo", "{}"));
		assertEquals(json("{'h10vm':{'hostName':'esx3.lab','vmMorValue':'" + vm + "','powerState':'Power Off'}}"), service(
				"getVmListByDsMorValue", "hostId", esx3, "dsDestroyInfo", "{\"dsMorValue\":\"" + nfs + "\"}").getAsJsonObject("vms"));
		// esx3, which already mounts the NFS datastore, is absent from the hosts that could
		// connect it.
		assertEquals(json("{'esx1.lab':'host-9','esx2.lab':'host-12'}"), service("getConnectableHostSystemListByRef", "hostId",
				vcId("Datastore", nfs)).getAsJsonObject("hostsystem"));
		// Scoped to the FC datastore, esx1, which mounts it, drops out, while esx3 stays with no
		// HBAs.
		assertEquals(json("{'esx2.lab':['10:00:00:90:fa:77:02:01'],'esx3.lab':[]}"), service("getFcHbaList", "targetRef",
				vcId("Datastore", fc)));
		// esx2's initiator gets the same target WWPN that the datastore was created with.
		assertEquals("[\"21:00:00:24:ff:77:0b:01\"]", post("/services/getTargetWwpnsByDatastore", "initiatorWwpn",
				"10:00:00:90:fa:77:02:01", "moid", fc, "hostId", vcId("HostSystem", "host-12")));
		assertEquals("true", post("/services/hasMountedHost", "hostId", esx1, "dsConnectionInfo", "{\"dsMorValues\":[\"" + fc + "\"]}"));
		JsonObject all = service("getDestroyDsList", "hostId", dc).getAsJsonObject("datastores");
		// Each entry is a [MOR value, type] array. Joining both toString forms lets one assertion
		// check both datastores.
		assertEquals("[\"" + nfs + "\",\"NFS\"]/[\"" + fc + "\",\"VMFS\"]", all.get("h10look") + "/" + all.get("h10lookfc"));
		assertTrue(service("getConnectableDatastoreListByHsMorValue", "hsMorValue", "host-12", "hostId", dc)
				.getAsJsonObject("datastores").has("h10look"));

		// The VM is passed in so the destroy deals with it together with the datastore.
		destroy(esx3, nfs, "h10look", "NFS", "['" + vm + "']");
		destroy(esx1, fc, "h10lookfc", "VMFS", "[]");
		// After both destroys, no datastore name with the test prefix is left anywhere in the
		// datacenter.
		assertTrue(service("getDestroyDsList", "hostId", dc).getAsJsonObject("datastores").keySet().stream()
				.noneMatch(n -> n.startsWith("h10look")));
	}

	/** The dsName values of a Qnap:Ds list query's items. */
	static List<String> names(JsonElement result) {
		// Walks each item's properties array and keeps the dsName values in item order. An item
		// without dsName adds nothing, and the result must contain an items array.
		List<String> names = new ArrayList<>();
		for (JsonElement item : result.getAsJsonObject().getAsJsonArray("items"))
			for (JsonElement p : item.getAsJsonObject().getAsJsonArray("properties"))
				if (p.getAsJsonObject().get("propertyName").getAsString().equals("dsName"))
					names.add(p.getAsJsonObject().get("value").getAsString());
		return names;
	}

	@Test
	void qnapDsQueryAndDatastoreProperties() throws Exception {
		// The names have 5, 6 and 7 characters, so each datastore gets a distinct ioMax.
		String a = nfsOnEsx3("h10qa"), b = nfsOnEsx3("h10qbb"), c = nfsOnEsx3("h10qccc");
		// Disconnecting c gives the query one entry whose connectedStatus is Disconnected.
		ok(action(DS + "disconnectDsForHost", esx3, json("{'dsMorValue':'" + c + "','dsName':'h10qccc','dsTypeText':'NFS',"
				+ "'vmMorValues':[],'vmPowerOption':false}")));
		// The sort key is appended to order; a leading '-' reverses it.
		String page = "/data?type=Qnap:Ds&properties=dsName,connectedStatus&order=";
		// Splitting by status and checking each half for sorting keeps the test valid whatever
		// other datastores the lab holds.
		List<String> on = new ArrayList<>(), off = new ArrayList<>(); // connected ones first, then the others, each in order
		for (JsonElement item : json(get(page + "dsName")).getAsJsonArray("items")) {
			JsonObject ds = values(item);
			(ds.get("connectedStatus").getAsString().equals("Disconnected") ? off : on).add(ds.get("dsName").getAsString());
		}
		assertTrue(on.containsAll(List.of("h10qa", "h10qbb")) && off.contains("h10qccc"), on + " " + off);
		assertEquals(on.stream().sorted().toList(), on);
		assertEquals(off.stream().sorted().toList(), off);
		// With '-dsName', connected datastores still come first, now in reverse order, so the
		// first on.size() names must match on reversed.
		assertEquals(on.stream().sorted(Comparator.reverseOrder()).toList(), names(json(get(page + "-dsName"))).subList(0, on.size()));
		List<String> all = new ArrayList<>(on); // one page of the whole list, and the count of all
		all.addAll(off);
		// The page straddles the boundary between the halves. With two connected datastores,
		// offset 1 and max 2 return all[1] and all[2]: the last connected name and the first
		// disconnected one.
		JsonObject paged = json(get(page + "dsName&offset=" + (on.size() - 1) + "&max=2"));
		assertEquals(all.subList(on.size() - 1, on.size() + 1), names(paged));
		// The count covers every match, not just the two items on the page.
		assertEquals(all.size(), paged.get("totalMatchedObjectCount").getAsInt());

		// The filter returns exactly one item. Its resourceObject is then used as the object id
		// with no filter, and must return the same items.
		JsonArray one = data("Qnap:Ds", "dsName,dsType,server,connectedHostCnt,capacity,ioMax", null, "dsName=h10qbb")
				.getAsJsonObject().getAsJsonArray("items");
		assertEquals(1, one.size());
		String id = one.get(0).getAsJsonObject().get("resourceObject").getAsString();
		JsonObject byId = data("Qnap:Ds", "dsName,dsType,server,connectedHostCnt,capacity,ioMax", id, null).getAsJsonObject();
		assertEquals(one, byId.getAsJsonArray("items"));
		assertEquals(json("{'dsName':'h10qbb','dsType':'NFS','server':'10.77.0.11','connectedHostCnt':'1','capacity':'2.000 TB',"
				+ "'ioMax':'6'}"), values(byId.getAsJsonArray("items").get(0)));

		// The Datastore type's properties answer for any datastore: this one is a plug-in NFS
		// datastore.
		assertEquals(json("{'isQnapDatastore':true,'status':true,'isISCSI':false}"), values(data("Datastore",
				"isQnapDatastore,status,isISCSI", vcId("Datastore", a), null).getAsJsonObject().getAsJsonArray("items").get(0)));
		assertEquals(json("{'isQnapDatastore':false,'status':true,'isISCSI':true}"), values(data("Datastore",
				"isQnapDatastore,status,isISCSI", vcId("Datastore", "datastore-16"), null).getAsJsonObject().getAsJsonArray("items")
				.get(0))); // the local disk of esx3

		destroy(esx3, a, "h10qa", "NFS", "[]");
		destroy(esx3, b, "h10qbb", "NFS", "[]");
		// c is connected again before it is destroyed. dsMorValues is [null], and its MOR value is
		// read back from mounted() rather than reusing c.
		ok(action(DS + "connectDsForHost", esx3, json("{'hostName':'esx3.lab','hostMorValues':'host-15','dsList':['h10qccc'],"
				+ "'dsType':['NFS'],'dsMorValues':[null],'changeChap':false,'changeUsePath':false}")));
		destroy(esx3, mounted(esx3, "h10qccc").get(0).getAsString(), "h10qccc", "NFS", "[]");
	}

	/** The properties of a data query's result item as one object. */
	static JsonObject values(JsonElement item) {
		// Maps each propertyName to its value. If a name repeats, JsonObject.add keeps the last
		// value.
		JsonObject values = new JsonObject();
		for (JsonElement p : item.getAsJsonObject().getAsJsonArray("properties"))
			values.add(p.getAsJsonObject().get("propertyName").getAsString(), p.getAsJsonObject().get("value"));
		return values;
	}
}
