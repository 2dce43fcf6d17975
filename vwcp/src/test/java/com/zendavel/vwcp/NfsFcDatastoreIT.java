/*
 * Integration tests that drive NFS 3, NFS 4.1 and FC datastores through the plug-in's action and
 * service endpoints against two simulated NAS units and a stub vCenter. After each step they check
 * three views of the outcome: what the plug-in lists as mounted on a host, the NAS's simulated
 * objects (shares, volumes, LUNs, FC groups, QoS policies), and the datastore's XML record in the
 * plug-in database. Setup runs once for the class, so every test shares the same host and
 * registered NAS units. Each test ends by destroying the datastores it created and asserting that
 * their NAS objects and database record are gone.
 */
package com.zendavel.vwcp;

import static com.zendavel.vwcp.LabPlugin.action;
import static com.zendavel.vwcp.LabPlugin.db;
import static com.zendavel.vwcp.LabPlugin.json;
import static com.zendavel.vwcp.LabPlugin.nasState;
import static com.zendavel.vwcp.LabPlugin.post;
import static com.zendavel.vwcp.LabPlugin.registerNas;
import static com.zendavel.vwcp.LabPlugin.send;
import static com.zendavel.vwcp.LabPlugin.vcId;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.zendavel.stubs.vcenter.VCenter;


import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** NFS 3, NFS 4.1 and FC datastores created, modified, disconnected, connected and destroyed through the plug-in. */
class NfsFcDatastoreIT {

	/**
	 * Prefix of the datastore action UIDs; each call appends the action name, such as
	 * createDsForHost.
	 */
	static final String DS = "com.zendavel.vwcp.ds.actions.";

	@BeforeAll
	static void nas() throws Exception {
		// The host is set up before the NAS units are registered; the tests then address NAS 0 and
		// NAS 1 by these indexes through onNas.
		LabPlugin.host();
		registerNas(0);
		registerNas(1);
	}

	/** The datastore (its MoR value) and type that the plug-in lists as mounted on a host, or null. */
	static JsonArray mounted(String hostId, String name) throws Exception {
		// The service answers a "datastores" object keyed by datastore name. Each value is an
		// array whose element 0 is the MoR value and element 1 the type (the NFS 4.1 test reads
		// "NFS41" there). A missing name gives null, which lets tests assertNull after an unmount.
		JsonElement ds = JsonParser.parseString(post("/services/getDisconnectableDatastoreListByRef", "hostId", hostId))
				.getAsJsonObject().getAsJsonObject("datastores").get(name);
		return ds == null ? null : ds.getAsJsonArray();
	}

	/** A NAS object (share, LUN, FC group, QoS policy...) by name from the simulated NAS n, or null. */
	static JsonObject onNas(int n, String list, String name) throws Exception {
		// Linear scan of the named list in the NAS state; the first entry whose name matches
		// exactly is returned.
		for (JsonElement e : nasState(n).getAsJsonArray(list))
			if (e.getAsJsonObject().get("name").getAsString().equals(name))
				return e.getAsJsonObject();
		return null;
	}

	/** The plug-in database's record of a datastore (its XML), or null. */
	static String record(String name) throws Exception {
		String db = db();
		// The record runs from the nearest <Datastore> before the name tag to the next
		// </Datastore> after it, excluding the closing tag. For example,
		// "<Datastore><DsName>a</DsName></Datastore>" gives "<Datastore><DsName>a</DsName>" for
		// "a". Because the closing </DsName> is part of the search, "h10fc" does not match
		// "h10fc1".
		int at = db.indexOf("<DsName>" + name + "</DsName>");
		return at < 0 ? null : db.substring(db.lastIndexOf("<Datastore>", at), db.indexOf("</Datastore>", at));
	}

	static void ok(JsonObject result) {
		// The whole result JSON is the failure message, so any error text the plug-in returned
		// shows in the report.
		assertTrue(result.get("result").getAsBoolean(), result.toString());
	}

	/**
	 * One payload serves disconnect and destroy: bDestroy true, no VMs and no power option. It is
	 * written as single-quoted JSON like the other payloads here.
	 */
	static String destroyInfo(String mor, String name, String type) {
		return "{'dsMorValue':'" + mor + "','dsName':'" + name + "','dsTypeText':'" + type
				+ "','vmMorValues':[],'vmPowerOption':false,'bDestroy':true}";
	}

	@Test
	void nfs3FromPoolOnHostIsDisconnectedEverywhereThenConnectedFromTheDatabaseAndDestroyed() throws Exception {
		String esx1 = vcId("HostSystem", "host-9"), esx3 = vcId("HostSystem", "host-15");
		ok(action(DS + "createDsForHost", esx1, json("{'server':'10.77.0.10','dsType':2,'dsName':'h10pool','poolId':'1',"
				+ "'poolNameText':'Storage Pool 1 (6 TB)','bCreateFromPool':true,'volCapacity':'100','volAllocatedType':1,"
				+ "'fileBasedSupport':1,'nasPorts':['0-eth0:10.77.0.10/invalid(3)'],'priority':100,'ioType':'iops','SIOCEnable':false}")));
		// The NAS share and volume take the datastore name prefixed with "ds". The share's NFS
		// host list holds only host-9's address, 10.77.1.11.
		JsonObject share = onNas(0, "shares", "dsh10pool");
		assertEquals("[\"10.77.1.11\"]", share.get("nfsHosts").toString());
		// volCapacity '100' is in GiB: 100 << 30 = 107374182400 bytes.
		assertEquals(100L << 30, onNas(0, "volumes", "dsh10pool").get("totalSize").getAsLong());
		String mor = mounted(esx1, "h10pool").get(0).getAsString();
		assertTrue(record("h10pool").contains("<DsType>NFS</DsType>") && record("h10pool").contains("<NasServer>10.77.0.10<"));

		// Disconnecting unmounts the datastore and drops the host from the share's NFS host list,
		// but the share itself stays.
		ok(action(DS + "disconnectDsForHost", esx1, json(destroyInfo(mor, "h10pool", "NFS"))));
		assertNull(mounted(esx1, "h10pool"));
		assertEquals(0, onNas(0, "shares", "dsh10pool").getAsJsonArray("nfsHosts").size());
		// Element 0 is JSON null because no host mounts the datastore, so it has no MoR. The
		// plug-in still lists it from its database.
		assertTrue(json(post("/services/getExistingDatastoreListByRef", "hostId", esx3)).getAsJsonObject("datastores")
				.get("h10pool").getAsJsonArray().get(0).isJsonNull()); // known only in the database now

		// dsMorValues is [null] because no MoR exists, so the datastore is mounted on host-15 from
		// the database record alone.
		ok(action(DS + "connectDsForHost", esx3, json("{'hostName':'esx3.lab','hostMorValues':'host-15','dsList':['h10pool'],"
				+ "'dsType':['NFS'],'dsMorValues':[null],'changeChap':false,'changeUsePath':false}")));
		// Re-read because the new mount is looked up again, and destroy needs the current MoR.
		mor = mounted(esx3, "h10pool").get(0).getAsString();
		assertEquals("[\"10.77.1.13\"]", onNas(0, "shares", "dsh10pool").get("nfsHosts").toString());

		ok(action(DS + "destroyDsForHost", esx3, json(destroyInfo(mor, "h10pool", "NFS"))));
		assertNull(mounted(esx3, "h10pool"));
		assertNull(onNas(0, "shares", "dsh10pool"));
		assertNull(onNas(0, "volumes", "dsh10pool"));
		assertNull(record("h10pool"));
	}

	@Test
	void nfs3OnVolumeForClusterWithQosIsModifiedReconnectedOnOneHostAndDestroyed() throws Exception {
		String cluster = vcId("ClusterComputeResource", "domain-c7"), esx2 = vcId("HostSystem", "host-12");
		// bCreateFromPool false with volNo 1 puts the share on an existing volume, which the
		// volumeId assertion confirms.
		ok(action(DS + "createDsForCl", cluster, json("{'server':'10.77.0.20','dsType':2,'dsName':'h10vol','poolNameText':"
				+ "'Storage Pool 1 (16 TB)','bCreateFromPool':false,'volNo':1,'hsMorValues':['host-9','host-12'],'nasPorts':"
				+ "['0-eth1:10.77.0.21/invalid(3)'],'priority':80,'ioType':'iops','ioMax':5000,'ioMin':100,'SIOCEnable':true,'shares':1000}")));
		assertEquals("[\"10.77.1.11\",\"10.77.1.12\"]", onNas(1, "shares", "dsh10vol").get("nfsHosts").toString());
		assertEquals(1, onNas(1, "shares", "dsh10vol").get("volumeId").getAsInt());
		// The QoS policy and group carry the share's name. Priority 80 was stored as HIGH.
		JsonObject policy = onNas(1, "qosPolicies", "dsh10vol");
		assertEquals("HIGH", policy.get("priority").getAsString());
		assertEquals(5000, policy.get("max").getAsInt());
		assertEquals("[\"dsh10vol\"]", onNas(1, "qosGroups", "dsh10vol").get("members").toString());
		String mor = mounted(vcId("HostSystem", "host-9"), "h10vol").get(0).getAsString();
		// Both cluster hosts report the same MoR value.
		assertEquals(mor, mounted(esx2, "h10vol").get(0).getAsString()); // one datastore on both hosts

		// The Qnap:Ds item's resourceObject is the id that the dsModify action and the SIOC and
		// QoS services take.
		String qnapDs = LabPlugin.data("Qnap:Ds", "dsName", null, "dsName=h10vol").getAsJsonObject().getAsJsonArray("items")
				.get(0).getAsJsonObject().get("resourceObject").getAsString();
		assertEquals(json("{'SIOCEnable':true,'Limits':0,'Shares':1000}"), json(post("/services/getSIOCInfo", "dsID", qnapDs)));
		// The action's result is not asserted; its effect is checked on the NAS policy and the
		// services below.
		action("com.zendavel.vwcp.ds.action.dsModify", qnapDs, json("{'_qosName':'dsh10vol','_server':'10.77.0.21',"
				+ "'_SIOCEnable':false,'_shares':500,'_weight':40,'_ioType':'throughput','_ioMax':300,'_ioMin':10}"));
		policy = onNas(1, "qosPolicies", "dsh10vol");
		// Weight 40 gave LOW, and the lowercase 'throughput' is stored uppercase, with max 300 and
		// min 10.
		assertEquals("LOW/THROUGHPUT/300/10", policy.get("priority").getAsString() + "/" + policy.get("ioType").getAsString()
				+ "/" + policy.get("max") + "/" + policy.get("min"));
		assertEquals(json("{'SIOCEnable':false,'Limits':0,'Shares':500}"), json(post("/services/getSIOCInfo", "dsID", qnapDs)));
		JsonObject qos = json(post("/services/getQoSPolicyInfo", "dsID", qnapDs, "server", "10.77.0.20"));
		assertEquals("dsh10vol/40/throughput/300/true", qos.get("name").getAsString() + "/" + qos.get("priority") + "/"
				+ qos.get("ioType").getAsString() + "/" + qos.get("max") + "/" + qos.get("qosEnabled"));
		// The check relies on the database layout: Weight comes right after QoSName, on a new line
		// indented by twelve spaces.
		assertTrue(db().contains("<QoSName>dsh10vol</QoSName>\n            <Weight>40<"));

		ok(action(DS + "disconnectDsForHost", esx2, json(destroyInfo(mor, "h10vol", "NFS"))));
		assertNull(mounted(esx2, "h10vol"));
		assertEquals("[\"10.77.1.11\"]", onNas(1, "shares", "dsh10vol").get("nfsHosts").toString());
		// The existing MoR is passed here because the datastore is still mounted on host-9, and
		// host-12 gets that same MoR back.
		ok(action(DS + "connectDsForHost", esx2, json("{'hostName':'esx2.lab','hostMorValues':'host-12','dsList':['h10vol'],"
				+ "'dsType':['NFS'],'dsMorValues':['" + mor + "'],'changeChap':false,'changeUsePath':false}")));
		assertEquals(mor, mounted(esx2, "h10vol").get(0).getAsString());

		// The cluster destroy unmounts from every host and removes the share, policy and record.
		ok(action(DS + "destroyDsForCl", cluster, json(destroyInfo(mor, "h10vol", "NFS"))));
		assertNull(mounted(esx2, "h10vol"));
		assertNull(onNas(1, "shares", "dsh10vol"));
		assertNull(onNas(1, "qosPolicies", "dsh10vol"));
		assertNull(record("h10vol"));
	}

	@Test
	void nfs41WithChosenPathsAndKerberosForDatacenter() throws Exception {
		String dc = vcId("Datacenter", "datacenter-2"), esx3 = vcId("HostSystem", "host-15");
		// dsType 3 is listed back as NFS41, and securityType 1 yields the KRB5 security mode on
		// the share.
		ok(action(DS + "createDsForDc", dc, json("{'server':'10.77.0.20','dsType':3,'dsName':'h10v41','poolId':'2','poolNameText':"
				+ "'Storage Pool 2 (16 TB)','bCreateFromPool':true,'volCapacity':'200','volAllocatedType':2,'dedup':1,'compress':1,"
				+ "'hsMorValues':['host-15'],'usePathList':['0-eth1:10.77.0.21/invalid(3)','1-eth1:10.77.0.23/invalid(3)'],"
				+ "'securityType':1,'hostIp':'10.77.1.13','priority':60,'ioType':'iops','SIOCEnable':false}")));
		JsonObject share = onNas(1, "shares", "dsh10v41"), volume = onNas(1, "volumes", "dsh10v41");
		assertEquals("[\"10.77.1.13\"]/[\"KRB5\"]", share.get("nfsHosts") + "/" + share.get("securityModes"));
		assertTrue(volume.get("dedup").getAsBoolean() && volume.get("compression").getAsBoolean());
		// volAllocatedType 2 reserves the full capacity: 200 << 30 = 214748364800 bytes.
		assertEquals(200L << 30, volume.get("reserved").getAsLong()); // thick
		String mor = mounted(esx3, "h10v41").get(0).getAsString();
		assertEquals("NFS41", mounted(esx3, "h10v41").get(1).getAsString());
		// Whitespace is stripped so indentation does not matter; HostIp must be followed directly
		// by the two chosen paths in order.
		assertTrue(record("h10v41").replaceAll("\\s", "").contains("<HostIp>10.77.1.13</HostIp><UsePathList><IPv4>10.77.0.21"
				+ "</IPv4><IPv4>10.77.0.23</IPv4>"));
		// Record holds the paths chosen for this host, and AllPath holds the four paths offered.
		JsonObject paths = json(LabPlugin.get("/services/getNasPathRecord?dsName=h10v41&hostIp=10.77.1.13"));
		assertEquals("[\"10.77.0.21\",\"10.77.0.23\"]", paths.get("Record").toString());
		assertEquals(4, paths.getAsJsonArray("AllPath").size());

		// This disconnect targets the Datastore object itself instead of a host.
		ok(action(DS + "disconnectDsForDs", vcId("Datastore", mor), json(destroyInfo(mor, "h10v41", "NFS41"))));
		assertNull(mounted(esx3, "h10v41"));
		ok(action(DS + "connectDsForHost", esx3, json("{'hostName':'esx3.lab','hostMorValues':'host-15','dsList':['h10v41'],"
				+ "'dsType':['NFS41'],'dsMorValues':[null],'usePathList':['0-eth1:10.77.0.21/invalid(3)'],'securityType':1,"
				+ "'hostIp':'10.77.1.13','changeChap':false,'changeUsePath':true}")));
		mor = mounted(esx3, "h10v41").get(0).getAsString();
		assertEquals("[\"10.77.0.21\"]", json(LabPlugin.get("/services/getNasPathRecord?dsName=h10v41&hostIp=10.77.1.13"))
				.get("Record").toString());

		ok(action(DS + "destroyDsForDs", vcId("Datastore", mor), json(destroyInfo(mor, "h10v41", "NFS41"))));
		assertNull(mounted(esx3, "h10v41"));
		assertNull(onNas(1, "volumes", "dsh10v41"));
		assertNull(record("h10v41"));
	}

	@Test
	void fcForClusterHostsIsDisconnectedFromOneHostConnectedAgainAndDestroyed() throws Exception {
		String cluster = vcId("ClusterComputeResource", "domain-c7"), esx2 = vcId("HostSystem", "host-12");
		// dsType 5 is FC and is listed back as VMFS. lunSize 20 is in GB, and poolOwner SCA
		// becomes the LUN's controller.
		ok(action(DS + "createDsForCl", cluster, json("{'server':'10.77.0.20','dsType':5,'dsName':'h10fc','lunType':0,'lunSize':20,"
				+ "'lunAllocate':1,'poolId':'1','poolNameText':'Storage Pool 1 (16 TB)','poolOwner':'SCA','hsMorValues':['host-9',"
				+ "'host-12'],'fcTargetWwpns':[{'WWPN':'21:00:00:24:ff:77:0a:01'}],'fcInitiatorWwpns':[{'hba':"
				+ "'10:00:00:90:fa:77:01:01','hs':'esx1.lab'},{'hba':'10:00:00:90:fa:77:02:01','hs':'esx2.lab'}],"
				+ "'priority':100,'ioType':'iops','SIOCEnable':false}")));
		JsonObject lun = onNas(1, "luns", "dsh10fc"), group = onNas(1, "fcGroups", "dsh10fc");
		assertEquals("SCA/20/READY", lun.get("controller").getAsString() + "/" + lun.get("sizeGb") + "/" + lun.get("status").getAsString());
		assertEquals("[\"21:00:00:24:ff:77:0a:01\"]", group.get("ports").toString());
		// The FC group enables exactly the new LUN's index.
		assertEquals("[" + lun.get("index") + "]", group.get("enabledLuns").toString());
		String mor = mounted(esx2, "h10fc").get(0).getAsString();
		assertEquals(mor, mounted(vcId("HostSystem", "host-9"), "h10fc").get(0).getAsString());
		// The hex long concatenates as a decimal number, so the record stores the target WWPN as
		// the decimal value of its colon-free hex digits. The LUN NAA is stored with a "naa."
		// prefix.
		assertTrue(record("h10fc").contains("<DsType>FC</DsType>") && record("h10fc").contains("<LunNaa>naa."
				+ lun.get("naa").getAsString() + "</LunNaa>") && record("h10fc").contains("<TargetWwpn>" + 0x21000024ff770a01L + "<"));

		ok(action(DS + "disconnectDsForHost", esx2, json(destroyInfo(mor, "h10fc", "VMFS"))));
		assertNull(mounted(esx2, "h10fc"));
		// A second NFS datastore is created and left mounted so that it fails in the combined
		// connect below.
		ok(action(DS + "createDsForHost", esx2, json("{'server':'10.77.0.20','dsType':2,'dsName':'h10fcnfs','bCreateFromPool':false,"
				+ "'volNo':1,'nasPorts':['0-eth1:10.77.0.21/invalid(3)'],'ioType':'iops','SIOCEnable':false}")));
		String nfs = mounted(esx2, "h10fcnfs").get(0).getAsString();
		// with an NFS datastore before it that cannot connect (it is mounted): the FC one connects, the job fails
		assertFalse(action(DS + "connectDsForHost", esx2, json("{'hostName':'esx2.lab','hostMorValues':'host-12','dsList':["
				+ "'h10fcnfs','h10fc'],'dsType':['NFS','VMFS'],'dsMorValues':['" + nfs + "','" + mor + "'],'fcInitiatorWwpn':"
				+ "'10:00:00:90:fa:77:02:01','fcTargetWwpn':'21:00:00:24:ff:77:0a:01','changeChap':false,'changeUsePath':false}"))
				.get("result").getAsBoolean());
		// The FC datastore connected despite the failed job, and it keeps its former MoR.
		assertEquals(mor, mounted(esx2, "h10fc").get(0).getAsString());
		// Removes the helper NFS datastore before the FC one is destroyed.
		ok(action(DS + "destroyDsForHost", esx2, json(destroyInfo(nfs, "h10fcnfs", "NFS"))));

		ok(action(DS + "destroyDsForCl", cluster, json(destroyInfo(mor, "h10fc", "VMFS"))));
		assertNull(mounted(esx2, "h10fc"));
		assertNull(onNas(1, "luns", "dsh10fc"));
		assertNull(onNas(1, "fcGroups", "dsh10fc"));
		assertNull(record("h10fc"));
	}

	@Test
	void fcForOneHost() throws Exception {
		String esx1 = vcId("HostSystem", "host-9");
		// poolOwner SCB becomes the LUN's controller. Only host-9 is given, so host-12 does not
		// mount it.
		ok(action(DS + "createDsForHost", esx1, json("{'server':'10.77.0.20','dsType':5,'dsName':'h10fc1','lunType':0,'lunSize':10,"
				+ "'poolId':'2','poolOwner':'SCB','fcTargetWwpns':[{'WWPN':'21:00:00:24:ff:77:0b:01'}],'fcInitiatorWwpns':[{'hba':"
				+ "'10:00:00:90:fa:77:01:01','hs':'esx1.lab'}],'priority':100,'ioType':'iops','SIOCEnable':false}")));
		assertEquals("SCB", onNas(1, "luns", "dsh10fc1").get("controller").getAsString());
		String mor = mounted(esx1, "h10fc1").get(0).getAsString();
		assertNull(mounted(vcId("HostSystem", "host-12"), "h10fc1"));
		ok(action(DS + "destroyDsForHost", esx1, json(destroyInfo(mor, "h10fc1", "VMFS"))));
		assertNull(onNas(1, "luns", "dsh10fc1"));
		assertNull(record("h10fc1"));
	}

	@Test
	void refusesTakenNamesAndEmptyFields() throws Exception {
		String esx1 = vcId("HostSystem", "host-9"), esx3 = vcId("HostSystem", "host-15");
		// Payload prefix left open at dsName; each case appends a quoted name and the closing
		// brace.
		String nfs = "{'server':'10.77.0.10','dsType':2,'bCreateFromPool':false,'volNo':1,'nasPorts':['0-eth0:10.77.0.10/invalid(3)'],"
				+ "'ioType':'iops','SIOCEnable':false,'dsName':";
		// a datastore name the host already has
		assertEquals(500, send("/actions.html", "actionUid", DS + "createDsForHost", "targets", esx1, "json",
				nfs + "'datastore1'}").statusCode());
		// The failed create is recorded as an ERROR CreateDatastore task in the stub vCenter, and
		// no share is left on the NAS.
		assertEquals("ERROR", VCenter.taskState("host-9", "CreateDatastore"));
		assertNull(onNas(0, "shares", "dsdatastore1"));
		// a share name taken on the NAS (by a datastore of another host)
		ok(action(DS + "createDsForHost", esx1, json(nfs + "'h10dup'}")));
		assertEquals("SUCCESS", VCenter.taskState("host-9", "CreateDatastore"));
		// The share from host-9's datastore already exists on NAS 0, so the same name from host-15
		// is refused with this message in the body.
		String body = send("/actions.html", "actionUid", DS + "createDsForHost", "targets", esx3, "json", nfs + "'h10dup'}").body();
		assertTrue(body.contains("the share name is duplicated"), body);
		assertNull(mounted(esx3, "h10dup"));
		// an empty capacity for a new volume
		assertEquals(500, send("/actions.html", "actionUid", DS + "createDsForHost", "targets", esx3, "json", nfs.replace(
				"'bCreateFromPool':false", "'bCreateFromPool':true,'poolId':'1','volCapacity':''") + "'h10empty'}").statusCode());
		assertNull(onNas(0, "shares", "dsh10empty"));
		ok(action(DS + "destroyDsForHost", esx1, json(destroyInfo(mounted(esx1, "h10dup").get(0).getAsString(), "h10dup", "NFS"))));
		assertNull(onNas(0, "shares", "dsh10dup"));
		// refresh only asks the UI to reload; an unknown action is refused
		assertEquals(json("{'result':true,'operationType':'change','actionUid':'com.zendavel.vwcp.ds.action.refresh'}"),
				json(post("/actions.html", "actionUid", "com.zendavel.vwcp.ds.action.refresh")));
		// An action UID the plug-in does not handle returns this error message instead of a
		// result.
		assertTrue(post("/actions.html", "actionUid", DS + "nothing").contains("\"errorMessage\":\"Action not implemented yet!"));
	}
}
