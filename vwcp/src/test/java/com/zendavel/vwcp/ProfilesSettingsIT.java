package com.zendavel.vwcp;

import static com.zendavel.vwcp.LabPlugin.*;
import static org.junit.jupiter.api.Assertions.*;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

/** Storage profiles, the VASA provider, the usage-record setting, the Qnap:Vvol query and the vSphere property providers. */
class ProfilesSettingsIT {

	static final String SP = "com.zendavel.vwcp.vasa.action.";

	static JsonObject profile(String name, int ssd, int dedup) {
		JsonObject p = new JsonObject();
		p.addProperty("profileName", name);
		p.addProperty("profileDescription", name + " tier");
		p.addProperty("ssd", ssd);
		p.addProperty("dedup", dedup);
		return p;
	}

	/** One object's properties from the Data Service (null if no such object). */
	static Map<String, String> props(String type, String properties, String id) throws Exception {
		Map<String, String> values = new HashMap<>();
		for (JsonElement item : data(type, properties, id, null).getAsJsonObject().getAsJsonArray("items"))
			for (JsonElement pv : item.getAsJsonObject().getAsJsonArray("properties"))
				values.put(pv.getAsJsonObject().get("propertyName").getAsString(), pv.getAsJsonObject().get("value").getAsString());
		return values.isEmpty() ? null : values;
	}

	@Test
	void storageProfilesAreAddedReadEditedAndRemoved() throws Exception {
		JsonObject added = json(post("/actions.html", "actionUid", SP + "addStorageProfile", "json", profile("it-gold", 1, 0).toString()));
		assertEquals("add", added.get("operationType").getAsString());
		String id = added.get("result").getAsString();
		assertEquals(Map.of("name", "it-gold", "description", "it-gold tier", "ssd", "1", "dedup", "0"),
				props("Qnap:Vasa", "name,description,ssd,dedup", id));
		assertEquals(id, data("Qnap:Vasa", "name", null, "name=it-gold").getAsJsonObject().getAsJsonArray("items").get(0)
				.getAsJsonObject().get("resourceObject").getAsString());
		assertEquals("it-gold tier", json(post("/services/getStorageProfile", "spId", id)).getAsJsonObject("storageProfile")
				.get("profileDescription").getAsString());
		assertTrue(db().contains("<Name>it-gold</Name>"));

		assertEquals(id, action(SP + "editStorageProfile", id, profile("it-silver", 0, 1)).get("result").getAsString());
		assertEquals(Map.of("name", "it-silver", "ssd", "0", "dedup", "1"), props("Qnap:Vasa", "name,ssd,dedup", id));
		assertTrue(db().contains("<Name>it-silver</Name>") && !db().contains("<Name>it-gold</Name>"));

		JsonObject removed = action(SP + "removeStorageProfile", id, null);
		assertEquals("delete", removed.get("operationType").getAsString());
		assertTrue(removed.get("result").getAsBoolean());
		assertNull(props("Qnap:Vasa", "name", id));
		assertFalse(db().contains("<Name>it-silver</Name>"));
	}

	@Test
	void vasaProviderIsReportedAndKept() throws Exception {
		JsonObject lab = JsonParser.parseString(Files.readString(LAB.resolve("vcenter.json"))).getAsJsonObject()
				.getAsJsonArray("vasaProviders").get(0).getAsJsonObject();
		JsonObject provider = json(post("/services/getVasaProvider"));
		assertEquals(lab.get("name").getAsString(), provider.get("Name").getAsString());
		assertEquals(lab.get("url").getAsString(), provider.get("Url").getAsString());
		assertEquals("10.77.0.10", provider.get("Server").getAsString()); // the host of the provider's URL
		post("/services/updateSettings", "sendRecord", post("/services/getQapSendRecord")); // a save
		assertTrue(db().contains("<VasaServer>10.77.0.10</VasaServer>"));
	}

	@Test
	void usageRecordsAreLoggedOnlyWhenTheSettingIsOn() throws Exception {
		registerNas(0);
		String before = post("/services/getQapSendRecord");
		String[] logs = new String[2];
		for (String on : new String[] { "true", "false" }) {
			assertEquals("true", post("/services/updateSettings", "sendRecord", on));
			assertEquals(on, post("/services/getQapSendRecord"));
			assertTrue(db().contains("<QapSendRecord>" + on + "</QapSendRecord>"));
			int size = log().length();
			post("/services/setCredentials", "actionUid", "com.zendavel.vwcp.nas.action.setCredentials", "nasInfo", nasInfo(0).toString());
			logs[on.equals("true") ? 0 : 1] = log().substring(size);
		}
		assertTrue(logs[0].contains("operation \"Set Nas Credentials\", started"), logs[0]);
		assertTrue(logs[0].contains("NAS model " + labNas(0).get("model").getAsString()), logs[0]);
		assertFalse(logs[1].contains("Usage record"), logs[1]);
		post("/services/updateSettings", "sendRecord", before);
	}

	static String log() throws Exception {
		return Files.readString(Paths.get("log/qnap/vcplugin/QVCP.log.0"));
	}

	@Test
	void echoAndDotNetStatusAnswer() throws Exception {
		assertEquals("{}", post("/services/echo", "message", "hello"));
		assertEquals("true", post("/services/getDotNetStatus"));
	}

	@Test
	void vvolQueryAnswersNoVirtualVolumes() throws Exception { // VvolStore is never filled
		registerNas(1);
		assertEquals(0, data("Qnap:Vvol", "vvolName,name", null, null).getAsJsonObject().getAsJsonArray("items").size());
		assertNull(props("Qnap:Vvol", "name", "urn:vmomi:Qnap:Vvol:QnapVvol-0:"));
	}

	@Test
	void propertyProvidersAnswerAndStartTheEventCollector() throws Exception {
		assertEquals(Map.of("VmEventCollectorTrigger", "true", "other", "false"),
				props("HostSystem", "VmEventCollectorTrigger,other", vcId("HostSystem", "host-9")));
		assertEquals(Map.of("VmEventCollectorTrigger", "true"), props("Datacenter", "VmEventCollectorTrigger", vcId("Datacenter", "datacenter-2")));
		assertEquals(Map.of("VmEventCollectorTrigger", "false"),
				props("ClusterComputeResource", "VmEventCollectorTrigger", vcId("ClusterComputeResource", "domain-c7")));
		assertTrue(log().contains("VmEventInfo has been started."));
	}

	@Test
	void profileAndServiceErrors() throws Exception {
		JsonObject removed = action(SP + "removeStorageProfile", "urn:vmomi:Qnap:Vasa:QnapVasa-999:", null);
		assertFalse(removed.get("result").getAsBoolean());
		assertEquals("removeStorageProfile.notFound", removed.getAsJsonObject("errorMessage").get("key").getAsString());
		assertEquals("{}", post("/services/getStorageProfile", "spId", "urn:vmomi:Qnap:Vasa:QnapVasa-999:"));
		assertTrue(send("/actions.html", "actionUid", SP + "editStorageProfile", "targets", "no-such-object", "json", "{}").body()
				.contains("object not found with id: no-such-object"));
		for (String service : new String[] { "updateSettings:sendRecord", "echo:message" }) // required parameters
			assertTrue(send("/services/" + service.split(":")[0]).body().contains("parameter \\u0027" + service.split(":")[1]), service);
	}
}
