package com.zendavel.vwcp;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.zendavel.stubs.webclient.WebClientLauncher;

import java.net.Socket;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Comparator;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;

/** The Web Client stand-in starts the bundle, and a NAS registered through the plug-in answers from the lab. */
class StartIT {

	@Test
	void startsTheBundleAndAnswersFromTheSimulatedNas() throws Exception {
		Path jar = Paths.get(System.getProperty("bundle.jar")), lab = Paths.get(System.getenv("QNAP_LAB"));
		if (Files.exists(lab))
			try (Stream<Path> old = Files.walk(lab)) {
				old.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
			}
		Files.createDirectories(lab);
		for (String file : new String[] { "vcenter.json", "nas.json" })
			Files.copy(jar.getParent().resolve("../../stubs/lab").resolve(file), lab.resolve(file));
		Files.deleteIfExists(Paths.get("conf", "QnapNas.xml"));
		JsonObject nas = JsonParser.parseString(Files.readString(lab.resolve("nas.json"))).getAsJsonObject()
				.getAsJsonArray("nas").get(0).getAsJsonObject();

		try (WebClientLauncher host = WebClientLauncher.start(jar.toString(), 0)) {
			new Socket("127.0.0.1", 11171).close(); // the QAPI server the Activator extracted and started

			JsonObject nasInfo = new JsonObject();
			nasInfo.addProperty("server", nas.get("address").getAsString());
			nasInfo.addProperty("port", nas.get("webPort").getAsInt());
			nasInfo.addProperty("username", nas.get("username").getAsString());
			nasInfo.addProperty("password", nas.get("password").getAsString());
			nasInfo.addProperty("protocolType", nas.get("https").getAsBoolean() ? 1 : 0);
			post(host, "/services/createNas", "actionUid=com.zendavel.vwcp.nas.action.registerNas&nasInfo=" + encode(nasInfo));

			JsonObject features = JsonParser.parseString(post(host, "/services/getFeatureSet", "server="
					+ nas.get("address").getAsString())).getAsJsonObject();
			assertEquals(0, features.get("statusCode").getAsInt());
			for (String feature : new String[] { "FILE_BASED_LUN", "ALUA", "DEDUPLICATION", "COMPRESSION", "QOS", "NFS4", "FC" })
				assertEquals(nas.getAsJsonArray("features").contains(new JsonPrimitive(feature)) ? 1 : 0,
						features.get(feature).getAsInt(), feature);
		}
	}

	private static String encode(Object value) {
		return URLEncoder.encode(value.toString(), StandardCharsets.UTF_8);
	}

	private static String post(WebClientLauncher host, String path, String form) throws Exception {
		HttpResponse<String> response = HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(host.baseUrl() + path))
				.header("Content-Type", "application/x-www-form-urlencoded").POST(HttpRequest.BodyPublishers.ofString(form)).build(),
				HttpResponse.BodyHandlers.ofString());
		assertEquals(200, response.statusCode(), response.body());
		return response.body();
	}
}
