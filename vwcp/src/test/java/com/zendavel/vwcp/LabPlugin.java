package com.zendavel.vwcp;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.zendavel.stubs.webclient.WebClientLauncher;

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
import java.util.function.Consumer;
import java.util.stream.Stream;

/**
 * The plug-in as the Web Client host runs it (stubs/web-client), on a fresh copy of stubs/lab in $QNAP_LAB, started
 * once for all integration tests of the run (the QAPI server's port is fixed), with the calls a user makes.
 */
public final class LabPlugin {

	/**
	 * Read once when the class loads, so QNAP_LAB must be set before any test touches this class.
	 * Without it, Paths.get gets null and the class fails to initialize.
	 */
	public static final Path LAB = Paths.get(System.getenv("QNAP_LAB"));
	private static WebClientLauncher host;

	private LabPlugin() {
	}

	/**
	 * Synchronized so that concurrent callers start one host only. Only the first call wipes and
	 * reseeds the lab.
	 */
	public static synchronized WebClientLauncher host() throws Exception {
		if (host == null) {
			if (Files.exists(LAB))
				try (Stream<Path> old = Files.walk(LAB)) {
					// Reverse order deletes every file before its directory, because a directory
					// must be empty to delete.
					old.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
				}
			Files.createDirectories(LAB);
			// The seed files are found relative to the bundle jar's directory. For example, with
			// the jar in a/b/c the lab is read from a/b/c/../../stubs/lab.
			for (String file : new String[] { "vcenter.json", "nas.json" })
				Files.copy(Paths.get(System.getProperty("bundle.jar")).getParent().resolve("../../stubs/lab").resolve(file),
						LAB.resolve(file));
			// Removing the database file (relative to the working directory) makes each run start
			// with no NAS registered.
			Files.deleteIfExists(Paths.get("conf", "QnapNas.xml"));
			host = WebClientLauncher.start(System.getProperty("bundle.jar"), 0);
			// The hook reads the static field when the JVM exits. It therefore closes the host
			// that restart() started last, not the first one.
			Runtime.getRuntime().addShutdownHook(new Thread(() -> host.close()));
		}
		return host;
	}

	/** Stops the bundle and starts it again on the same lab, vCenter and database file. */
	public static synchronized void restart() throws Exception {
		// Goes through host() so that a restart before any test still builds the lab first.
		host().close();
		host = WebClientLauncher.start(System.getProperty("bundle.jar"), 0);
	}

	/** Stops the bundle and its QAPI server, changes the simulated NAS state (nas-state.json), and starts them again. */
	public static synchronized void restart(Consumer<JsonObject> nasStateChange) throws Exception {
		// The state file is only rewritten between close and start, so the next host starts on the
		// changed state.
		host().close();
		JsonObject state = nasState();
		nasStateChange.accept(state);
		Files.writeString(LAB.resolve("state/nas-state.json"), state.toString());
		host = WebClientLauncher.start(System.getProperty("bundle.jar"), 0);
	}

	/** The n-th NAS of the lab's nas.json. */
	public static JsonObject labNas(int n) throws Exception {
		return JsonParser.parseString(Files.readString(LAB.resolve("nas.json"))).getAsJsonObject().getAsJsonArray("nas")
				.get(n).getAsJsonObject();
	}

	/** The UI's NasModel JSON for the n-th lab NAS. */
	public static JsonObject nasInfo(int n) throws Exception {
		JsonObject nas = labNas(n), info = new JsonObject();
		info.addProperty("server", nas.get("address").getAsString());
		info.addProperty("port", nas.get("webPort").getAsInt());
		info.addProperty("username", nas.get("username").getAsString());
		info.addProperty("password", nas.get("password").getAsString());
		info.addProperty("protocolType", nas.get("https").getAsBoolean() ? 1 : 0);
		return info;
	}

	/** Registers the n-th lab NAS (once) as the UI does, and returns its object id. */
	public static String registerNas(int n) throws Exception {
		String server = labNas(n).get("address").getAsString();
		// Registers only when the lookup fails, so repeated calls return the same id.
		if (send("/services/getNasId", "server", server).statusCode() != 200) // an unknown NAS fails there
			post("/services/createNas", "actionUid", "com.zendavel.vwcp.nas.action.registerNas", "nasInfo", nasInfo(n).toString());
		// getNasId answers a JSON string, so its quotes are stripped. post fails the test if the
		// NAS is still unknown.
		return post("/services/getNasId", "server", server).replace("\"", "");
	}

	/** The Web Client's object id of a vSphere object of the lab vCenter. */
	public static String vcId(String type, String value) throws Exception {
		// For example, vcId("HostSystem", "host-9") gives "urn:vmomi:HostSystem:host-9:" followed
		// by the vCenter's instanceUuid.
		return "urn:vmomi:" + type + ":" + value + ":" + JsonParser.parseString(Files.readString(LAB.resolve("vcenter.json")))
				.getAsJsonObject().getAsJsonObject("vcenter").get("instanceUuid").getAsString();
	}

	/** The address of the n-th lab NAS. */
	public static String server(int n) throws Exception {
		return labNas(n).get("address").getAsString();
	}

	/** The n-th simulated NAS as its live state keeps it. */
	public static JsonObject nasState(int n) throws Exception {
		return nasState().getAsJsonArray("nas").get(n).getAsJsonObject();
	}

	/** The plug-in's database file. */
	public static String db() throws Exception {
		return Files.readString(Paths.get("conf", "QnapNas.xml"));
	}

	/** JSON a test writes (the parser also takes single quotes). */
	public static JsonObject json(String text) {
		return JsonParser.parseString(text).getAsJsonObject();
	}

	/** The simulated NAS devices' live state. */
	public static JsonObject nasState() throws Exception {
		return JsonParser.parseString(Files.readString(LAB.resolve("state/nas-state.json"))).getAsJsonObject();
	}

	/** POST of form fields (name, value, ...) to a path under the plug-in's base URL: the response, whatever its status. */
	public static HttpResponse<String> send(String path, String... form) throws Exception {
		StringBuilder body = new StringBuilder();
		// form holds name, value pairs, and an odd count throws. Only values are URL-encoded. For
		// example, ("server", "a b") gives "server=a+b".
		for (int i = 0; i < form.length; i += 2)
			body.append(i == 0 ? "" : "&").append(form[i]).append('=').append(URLEncoder.encode(form[i + 1], StandardCharsets.UTF_8));
		// Going through host() means any call starts the lab if it is not running yet.
		return HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(host().baseUrl() + path))
				.header("Content-Type", "application/x-www-form-urlencoded").POST(HttpRequest.BodyPublishers.ofString(body.toString()))
				.build(), HttpResponse.BodyHandlers.ofString());
	}

	/** POST that must answer 200: its body. */
	public static String post(String path, String... form) throws Exception {
		HttpResponse<String> response = send(path, form);
		// The response body becomes the failure message.
		assertEquals(200, response.statusCode(), response.body());
		return response.body();
	}

	/** GET of a path with its query under the plug-in's base URL, that must answer 200: its body. */
	public static String get(String pathAndQuery) throws Exception {
		HttpResponse<String> response = HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(host().baseUrl()
				+ pathAndQuery)).GET().build(), HttpResponse.BodyHandlers.ofString());
		assertEquals(200, response.statusCode(), response.body());
		return response.body();
	}

	/** An action of the UI on one target object: the ActionResult as JSON. */
	public static JsonObject action(String actionUid, String target, Object json) throws Exception {
		// A null json is sent as an empty field.
		return JsonParser.parseString(post("/actions.html", "actionUid", actionUid, "targets", target, "json",
				json == null ? "" : json.toString())).getAsJsonObject();
	}

	/** A Data Service query: type, comma-separated properties, and optionally an object id and a "property=value" filter. */
	public static JsonElement data(String type, String properties, String id, String filter) throws Exception {
		// For example, data("Qnap:Nas", "name", null, "server=x") queries
		// "?type=Qnap%3ANas&properties=name&filter=server%3Dx". Null id or filter leaves that
		// parameter out.
		StringBuilder query = new StringBuilder("?type=").append(URLEncoder.encode(type, StandardCharsets.UTF_8))
				.append("&properties=").append(URLEncoder.encode(properties, StandardCharsets.UTF_8));
		if (id != null)
			query.append("&id=").append(URLEncoder.encode(id, StandardCharsets.UTF_8));
		if (filter != null)
			query.append("&filter=").append(URLEncoder.encode(filter, StandardCharsets.UTF_8));
		HttpResponse<String> response = HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(host().baseUrl()
				+ "/data" + query)).GET().build(), HttpResponse.BodyHandlers.ofString());
		assertEquals(200, response.statusCode(), response.body());
		return JsonParser.parseString(response.body());
	}
}
