package com.zendavel.vwcp;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.net.Socket;

import org.junit.jupiter.api.Test;

/** The Web Client stand-in starts the bundle, and a NAS registered through the plug-in answers from the lab. */
class StartIT {

	@Test
	void startsTheBundleAndAnswersFromTheSimulatedNas() throws Exception {
		LabPlugin.host();
		// The Socket constructor throws if nothing listens on the port, which fails the test.
		new Socket("127.0.0.1", 11171).close(); // the QAPI server the Activator extracted and started
		JsonObject nas = LabPlugin.labNas(1);
		LabPlugin.registerNas(1);

		JsonObject features = JsonParser.parseString(LabPlugin.post("/services/getFeatureSet", "server",
				nas.get("address").getAsString())).getAsJsonObject();
		assertEquals(0, features.get("statusCode").getAsInt());
		// Each flag must be 1 exactly when the lab NAS lists the feature, and 0 otherwise.
		for (String feature : new String[] { "FILE_BASED_LUN", "ALUA", "DEDUPLICATION", "COMPRESSION", "QOS", "NFS4", "FC" })
			assertEquals(nas.getAsJsonArray("features").contains(new JsonPrimitive(feature)) ? 1 : 0,
					features.get(feature).getAsInt(), feature);
	}
}
