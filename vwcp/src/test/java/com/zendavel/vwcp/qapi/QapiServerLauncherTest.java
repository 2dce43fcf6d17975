/*
 * Runs the real launcher against the built server jar in a freshly wiped lab folder. It logs in
 * through Qapi with the first NAS in the copied nas.json, creates a target and checks both the
 * returned IQN and the server's state file. It then proves a wrong password is refused, and stops
 * the server in a finally block. A second test packs a one-class jar whose server prints an error
 * and lingers, and checks that start reports failure twice in a row.
 */
package com.zendavel.vwcp.qapi;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.zendavel.qapi.plugin.iscsi.proto.GetIscsiPortalInfoResponse;
import com.zendavel.vwcp.util.logging.Slf4jJdk14LogConfiguration;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Comparator;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;
import java.util.logging.Level;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The launcher starts the QAPI server stand-in from its dist layout; the plug-in's Qapi logs in to a lab NAS through it. */
class QapiServerLauncherTest {

	@Test
	void startsTheServerAndLogsInToALabNas() throws Exception {
		String labEnv = System.getenv("QNAP_LAB"); // the server is a child process: it reads the lab from there
		assertNotNull(labEnv, "QNAP_LAB must name the test's lab folder");
		Path lab = Paths.get(labEnv);
		// Paths are deleted deepest first because File.delete cannot remove a directory that still
		// has entries.
		if (Files.exists(lab))
			try (Stream<Path> old = Files.walk(lab)) {
				old.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
			}
		Files.createDirectories(lab.resolve("log"));
		Files.copy(Paths.get("../stubs/lab/nas.json").toAbsolutePath(), lab.resolve("nas.json"));
		// Address, credentials, port, scheme, serial and controller all come from the first entry
		// of the nas array, so the test follows whatever the sample lab holds.
		JsonObject nas = JsonParser.parseString(Files.readString(lab.resolve("nas.json"))).getAsJsonObject()
				.getAsJsonArray("nas").get(0).getAsJsonObject();
		String address = nas.get("address").getAsString(), user = nas.get("username").getAsString();
		int port = nas.get("webPort").getAsInt();
		boolean https = nas.get("https").getAsBoolean();
		Slf4jJdk14LogConfiguration.configure(lab.resolve("log").toString(), Level.INFO, 0);

		QapiServerLauncher launcher = QapiServerLauncher.getInstance();
		launcher.initialize(Paths.get("../stubs/qapi-server/target/dist/qapi-server.jar").toAbsolutePath(), 11171);
		assertTrue(launcher.start());
		try {
			Qapi qapi = new Qapi();
			qapi.setup(address, port, user, nas.get("password").getAsString(), https);
			assertEquals(nas.get("serial").getAsString(), qapi.getSystemInfo().getSerialNumber());
			String controller = nas.getAsJsonArray("controllers").get(0).getAsJsonObject().get("name").getAsString();
			// The target name is fixed, and its IQN is built from the portal's prefix and postfix.
			String iqn = qapi.createTarget("launchertest", controller).getTarget().getMainIqn();
			GetIscsiPortalInfoResponse portal = qapi.getIscsiPortalInfo();
			// startsWith rather than equals allows for text the server appends after the postfix.
			assertTrue(iqn.startsWith(portal.getTargetIqnPrefix() + "launchertest" + portal.getTargetIqnPostfix()), iqn);
			// The created target must also reach the server's exports state file.
			assertTrue(Files.readString(lab.resolve("state/exports.json")).contains(iqn));
			// Tear down before the failed login so only the second session is open when it is
			// refused.
			qapi.teardown();

			Exception refused = assertThrows(Exception.class, () -> new Qapi().setup(address, port, user, "wrong", https));
			assertTrue(refused.getMessage().contains("ERROR_AUTHENTICATION_FAILED"), refused.getMessage());
		} finally {
			// Stopping in finally keeps a failed assertion from leaving the child server running.
			launcher.stop();
		}
	}

	/** A server that reports an error on start and keeps running. */
	public static class ErrorServer {
		public static void main(String[] args) throws Exception {
			// The line contains "ERROR" where a real server would announce readiness, and the
			// second argument fills in the port number.
			System.out.println("ERROR: cannot listen on port " + args[1]);
			// Sleeping keeps the process alive, so the launcher has to kill it rather than just
			// see it exit.
			Thread.sleep(60_000);
		}
	}

	@Test
	void aServerThatReportsAnErrorIsStoppedSoThatItCanBeStartedAgain(@TempDir Path dir) throws Exception {
		Slf4jJdk14LogConfiguration.configure(dir.toString(), Level.INFO, 0);
		Path jar = dir.resolve("qapi-server.jar");
		Manifest manifest = new Manifest();
		manifest.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
		manifest.getMainAttributes().put(Attributes.Name.MAIN_CLASS, ErrorServer.class.getName());
		// getName of a nested class contains '$', so the entry is the class's own binary file
		// path, for example .../QapiServerLauncherTest$ErrorServer.class.
		String entry = ErrorServer.class.getName().replace('.', '/') + ".class";
		try (JarOutputStream out = new JarOutputStream(Files.newOutputStream(jar), manifest)) {
			out.putNextEntry(new JarEntry(entry));
			// ErrorServer uses only JDK classes, so its own class file is enough for the jar to
			// run.
			out.write(ErrorServer.class.getClassLoader().getResourceAsStream(entry).readAllBytes());
		}
		// A new instance rather than getInstance keeps this test from touching the shared
		// launcher.
		QapiServerLauncher launcher = new QapiServerLauncher();
		launcher.initialize(jar, 11172);
		assertFalse(launcher.start());
		Thread.sleep(1000); // the server ends once it is killed
		assertFalse(launcher.start()); // and is not found running
	}
}
