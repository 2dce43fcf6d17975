package com.zendavel.vwcp;

import static com.zendavel.vwcp.LabPlugin.*;
import static org.junit.jupiter.api.Assertions.*;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.zendavel.stubs.vcenter.VCenter;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * On an iSCSI datastore of the QoS NAS (lab NAS 1) with SIOC on, made through the plug-in: the VM event collector sets
 * the NAS QoS policy from the VMs' disks, and what the plug-in saved comes back after a restart.
 */
class VmEventsIT {

	/**
	 * On the NAS, the datastore's QoS policy is named "ds" + DS.
	 */
	static final String DS = "it-sioc", HOST = "host-15";
	static String dsMor;
	/**
	 * Every test adds the VMs it creates here, so the final destroy includes them.
	 */
	static final List<String> vms = new ArrayList<>();

	@BeforeAll
	static void createSiocDatastore() throws Exception {
		String host = vcId("HostSystem", HOST), server = labNas(1).get("address").getAsString();
		registerNas(1);
		// dsType 1 is iSCSI. limits and shares are the SIOC values given to VM disks. ioMax, ioMin
		// and ioBurst set the NAS policy.
		JsonObject ds = json("{dsType:1, lunSize:10, SIOCEnable:true, limits:500, shares:2000, priority:80, ioType:'IOPS',"
				+ "ioMax:3000, ioMin:100, ioBurst:6000, ioBurstTime:30, chapName:'', chapSecret:'', mutualChapName:'', mutualChapSecret:''}");
		JsonObject pool = json(post("/services/getPoolList", "server", server)).getAsJsonArray("poolList").get(0).getAsJsonObject();
		ds.addProperty("server", server);
		ds.addProperty("dsName", DS);
		ds.addProperty("poolId", pool.get("id").getAsString());
		// The pool text has the form "name (free size)".
		ds.addProperty("poolNameText", pool.get("name").getAsString() + " (" + pool.get("freeSize").getAsString() + ")");
		ds.addProperty("poolOwner", pool.get("controller").getAsString());
		JsonArray hosts = new JsonArray(), hbas = new JsonArray(), ports = new JsonArray();
		hosts.add(HOST);
		json(post("/services/getHbaList", "hostId", host)).getAsJsonObject("hbas").entrySet().forEach(e -> {
			hbas.add(json("{}"));
			hbas.get(0).getAsJsonObject().addProperty("hs", e.getKey());
			hbas.get(0).getAsJsonObject().add("hba", e.getValue().getAsJsonArray().get(0));
		});
		// Sent as a GET with the parameters in the query string.
		String paths = HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(host().baseUrl() + "/services/getNasPathList?server="
				+ server + "&selectPath=" + server)).GET().build(), HttpResponse.BodyHandlers.ofString()).body();
		for (JsonElement path : json(paths).getAsJsonArray("AllPath"))
			if (path.getAsJsonObject().get("DataPort").getAsString().endsWith("(3)")) // iSCSI ports of both controllers (ALUA)
				ports.add(path.getAsJsonObject().get("DataPort"));
		ds.add("hsMorValues", hosts);
		ds.add("hbaIscsiNames", hbas);
		ds.add("nasPorts", ports);
		assertTrue(action("com.zendavel.vwcp.ds.actions.createDsForHost", host, ds).get("result").getAsBoolean());
		// The first element of the datastore's array is its MoR value.
		dsMor = json(post("/services/getDestroyDsList", "hostId", host)).getAsJsonObject("datastores").getAsJsonArray(DS).get(0).getAsString();
	}

	@AfterAll
	static void destroyDatastore() throws Exception {
		// vmPowerOption and the list of test VMs let the destroy handle VMs that are still on the
		// datastore.
		JsonObject ds = json("{dsTypeText:'VMFS', vmPowerOption:true}");
		ds.addProperty("dsName", DS);
		ds.addProperty("dsMorValue", dsMor);
		ds.add("vmMorValues", new JsonArray());
		vms.forEach(ds.getAsJsonArray("vmMorValues")::add);
		assertTrue(action("com.zendavel.vwcp.ds.actions.destroyDsForHost", vcId("HostSystem", HOST), ds).get("result").getAsBoolean());
	}

	/** Waits until the datastore's QoS policy on the NAS has these max, min and burst. */
	static void awaitPolicy(int max, int min, int burst) throws Exception {
		String got = null;
		// Polls 60 times, 500 ms apart, for about 30 s in all. got keeps the last values seen for
		// the failure message and stays null if the policy never appears.
		for (int i = 0; i < 60; i++, Thread.sleep(500))
			for (JsonElement p : nasState().getAsJsonArray("nas").get(1).getAsJsonObject().getAsJsonArray("qosPolicies"))
				if (p.getAsJsonObject().get("name").getAsString().equals("ds" + DS)
						&& (got = p.getAsJsonObject().get("max") + "/" + p.getAsJsonObject().get("min") + "/" + p.getAsJsonObject().get("burst"))
								.equals(max + "/" + min + "/" + burst))
					return;
		fail("QoS policy max/min/burst " + got + ", expected " + max + "/" + min + "/" + burst);
	}

	@Test
	void vmEventsSetTheNasQosPolicy() throws Exception {
		// These are the ioMax, ioMin and ioBurst given at creation.
		awaitPolicy(3000, 100, 6000); // as created
		data("Datacenter", "VmEventCollectorTrigger", vcId("Datacenter", "datacenter-2"), null); // starts the collector
		String vm = VCenter.createVm("it-sioc-vm", HOST, dsMor);
		vms.add(vm);
		awaitPolicy(0, 0, 0); // created: its disk gets the datastore's limit and shares (reconfigured); no VM is on
		VCenter.powerOnVm(vm);
		awaitPolicy(500, 2000, 2000); // the powered-on VM's disk: limit 500, shares 2000, burst (int) max * 4
		VCenter.powerOffVm(vm);
		awaitPolicy(0, 0, 0);
	}

	/** The datastore's QoS dialog (dsModify) with SIOC on or off; it also sets the NAS policy to ioMax/ioMin/ioBurst. */
	static void sioc(boolean on) throws Exception {
		// Its answer is not checked; awaitPolicy below shows whether the policy was applied.
		action("com.zendavel.vwcp.ds.action.dsModify", vcId("HostSystem", HOST), json("{_qosName:'ds" + DS + "', _server:'"
				+ labNas(1).get("address").getAsString() + "', _SIOCEnable:" + on + ", _limits:500, _shares:2000, _weight:80,"
				+ "_ioType:'IOPS', _ioMax:3000, _ioMin:100, _ioBurst:6000, _ioBurstTime:30}"));
		awaitPolicy(3000, 100, 6000);
	}

	@Test
	void eventsWithSiocOffChangeNothing() throws Exception {
		data("HostSystem", "VmEventCollectorTrigger", vcId("HostSystem", HOST), null); // starts the collector
		sioc(false);
		String vm = VCenter.createVm("it-sioc-vm2", HOST, dsMor);
		vms.add(vm);
		VCenter.powerOnVm(vm);
		Thread.sleep(7000); // longer than the collector's pause between two waits for events
		awaitPolicy(3000, 100, 6000);
		sioc(true);
		VCenter.powerOffVm(vm);
		awaitPolicy(0, 0, 0);
		VCenter.powerOnVm(vm);
		// The burst is max × 4: -1 × 4 = -4.
		awaitPolicy(-1, 1000, -4); // its disk was not given the datastore's limit and shares: unlimited (-1), 1000 shares
		VCenter.powerOffVm(vm);
		awaitPolicy(0, 0, 0);
		// vmEventsSetTheNasQosPolicy expects the policy as created, so it is restored here.
		sioc(true); // the policy as created
	}

	/** Blocks of a saved list (NAS, datastore records, CHAP, QoS, storage profiles) and the VASA server and setting. */
	static List<String> saved() throws Exception {
		String db = db();
		List<String> blocks = new ArrayList<>();
		// DOTALL lets a block span lines, and the backreference ends each block at its own closing
		// tag.
		Matcher m = Pattern.compile("<(Nas|Datastore|Chap|QoS|StorageProfile|VasaServer|QapSendRecord)>.*?</\\1>", Pattern.DOTALL).matcher(db);
		while (m.find())
			blocks.add(m.group());
		// Sorting makes the comparison ignore the order in which the plug-in saves its lists.
		blocks.sort(null);
		return blocks;
	}

	@Test
	void savedStateComesBackAfterRestart() throws Exception {
		post("/actions.html", "actionUid", "com.zendavel.vwcp.vasa.action.addStorageProfile", "json", "{profileName:'it-kept', ssd:1}");
		// This read puts a VasaServer block into the next save.
		post("/services/getVasaProvider");
		String setting = post("/services/getQapSendRecord");
		post("/services/updateSettings", "sendRecord", "true");
		List<String> before = saved();
		String dsProps = "name,dsType,storageIoControl,ioMax,ioMin";
		JsonElement ds = data("Qnap:Ds", dsProps, null, "name=" + DS);
		assertEquals(1, ds.getAsJsonObject().getAsJsonArray("items").size());

		restart();
		assertEquals("true", post("/services/getQapSendRecord"));
		// Equal items include the resource id, so the datastore keeps its id across the restart.
		assertEquals(ds, data("Qnap:Ds", dsProps, null, "name=" + DS));
		String dsId = ds.getAsJsonObject().getAsJsonArray("items").get(0).getAsJsonObject().get("resourceObject").getAsString();
		assertEquals(json("{SIOCEnable:true, Limits:500, Shares:2000}"), json(post("/services/getSIOCInfo", "dsID", dsId)));
		JsonObject profile = data("Qnap:Vasa", "ssd", null, "name=it-kept").getAsJsonObject().getAsJsonArray("items").get(0).getAsJsonObject();
		assertEquals(1, profile.getAsJsonArray("properties").get(0).getAsJsonObject().get("value").getAsInt());
		post("/services/getNasId", "server", labNas(1).get("address").getAsString()); // 200: a registered NAS
		post("/services/updateSettings", "sendRecord", "true"); // saves what the restarted plug-in holds
		// The restarted plug-in must save the same sorted blocks it held before.
		assertEquals(before, saved());
		assertTrue(before.toString().contains("<DsName>" + DS + "</DsName>") && before.toString().contains("<QoSName>ds" + DS));
		// The setting and the added profile are put back so that other tests see the state from
		// before this test.
		post("/services/updateSettings", "sendRecord", setting);
		action("com.zendavel.vwcp.vasa.action.removeStorageProfile", profile.get("resourceObject").getAsString(), null);
	}
}
