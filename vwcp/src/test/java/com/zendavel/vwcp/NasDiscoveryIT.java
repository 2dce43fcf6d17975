package com.zendavel.vwcp;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * NAS discovery (getDiscoveredNas: NasDiscover.Scan) in a network namespace of the test's own: a veth pair with the lab
 * NAS addresses on the far end, where the QAPI server stand-in's finder answers. This JVM stays on loopback.
 */
class NasDiscoveryIT {

	@Test
	void discoversTheSupportedLabNas() throws Exception {
		LabPlugin.host(); // extracts the QAPI server stand-in beside the bundle
		// The scan works on its own copy of the lab. The shared nas.json, which the other tests
		// read, is left untouched.
		Path lab = Files.createTempDirectory("nas-discovery");
		JsonObject labJson = JsonParser.parseString(Files.readString(LabPlugin.LAB.resolve("nas.json"))).getAsJsonObject();
		JsonArray nasList = labJson.getAsJsonArray("nas");
		JsonObject old = nasList.get(0).deepCopy().getAsJsonObject(); // a NAS whose firmware the plug-in does not support
		old.addProperty("name", "LAB-OLD");
		old.addProperty("address", "10.77.0.30");
		old.addProperty("firmware", "4.1.3.0812");
		nasList.add(old);
		Files.writeString(lab.resolve("nas.json"), labJson.toString());

		// The new namespace starts with only lo, and lo is down.
		StringBuilder script = new StringBuilder("ip link set lo up && ip link add veth0 type veth peer name veth1"
				+ " && ip addr add 10.77.0.1/24 brd + dev veth0 && ip link set veth0 up && ip link set veth1 up");
		List<String> expected = new ArrayList<>();
		for (JsonElement e : nasList) {
			JsonObject nas = e.getAsJsonObject();
			String[] firmware = nas.get("firmware").getAsString().split("\\.");
			script.append(" && ip addr add ").append(nas.get("address").getAsString()).append("/24 dev veth1");
			// This is an identity check: the added copy is this very object, so it is the only one
			// left out. Each expected line is "name,displayModel,address,x.y.z". For example,
			// firmware "4.1.3.0812" becomes "4.1.3". Firmware with fewer than three parts would
			// throw.
			if (nas != old)
				expected.add(String.join(",", nas.get("name").getAsString(), nas.get("displayModel").getAsString(),
						nas.get("address").getAsString(), firmware[0] + "." + firmware[1] + "." + firmware[2]));
		}
		// exec replaces sh, so the exit status checked below is the Java main's own. The paths are
		// single-quoted, so a quote in them breaks the script.
		script.append(" && exec '").append(Paths.get(System.getProperty("java.home"), "bin", "java")).append("' -cp '")
				.append(System.getProperty("java.class.path")).append("' com.zendavel.vwcp.nas.DiscoveryMain '")
				.append(Paths.get(System.getProperty("bundle.jar")).resolveSibling("qapi-server.jar")).append("' '").append(lab)
				.append("'");
		Process scan = new ProcessBuilder("unshare", "-n", "sh", "-c", script.toString()).directory(lab.toFile())
				.redirectError(lab.resolve("scan.log").toFile()).start();
		// Output is read to its end before waitFor, so the child cannot stall on a full pipe.
		// Sorting makes the order of answers irrelevant.
		List<String> found = new String(scan.getInputStream().readAllBytes()).lines().sorted().toList();
		assertEquals(0, scan.waitFor(), Files.readString(lab.resolve("scan.log")));
		assertEquals(expected.stream().sorted().toList(), found);
	}
}
