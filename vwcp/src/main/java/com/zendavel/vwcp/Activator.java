/*
 * Starts and stops a bundle that runs a separate QAPI server process. A static block first sets up
 * JDK logging through Slf4jJdk14LogConfiguration in a directory chosen by operating system. start
 * then kills any obsolete server and copies the server jar, its plugin jar and its library jars
 * out of the bundle into the directory holding the bundle. It passes that path and port 11171 to
 * the shared QapiServerLauncher and starts it. stop shuts the server down and then closes the log
 * handlers.
 */
package com.zendavel.vwcp;

import com.zendavel.vwcp.qapi.QapiServerLauncher;
import com.zendavel.vwcp.util.logging.Slf4jJdk14LogConfiguration;

import java.io.InputStream;
import java.net.URI;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.Enumeration;
import java.util.logging.Level;
import java.util.logging.LogManager;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Activator implements BundleActivator {
	
	private final static Logger LOG = LoggerFactory.getLogger(Activator.class);
	
	/**
	 * Shared launcher from getInstance, so start and stop act on the same server state.
	 */
	private QapiServerLauncher qapiServerLauncher = QapiServerLauncher.getInstance();
	
	static {
		
		String logDir = "";
		// On Windows the log directory is the AllUsersProfile directory itself, because Paths.get
		// skips the empty extra segments. Elsewhere it is a relative path, resolved against the
		// process working directory.
		if (System.getProperty("os.name").toLowerCase().contains("windows")) {
			logDir = Paths.get(System.getenv("AllUsersProfile"), "", "").toString();
		} else {
			logDir = "log/qnap/vcplugin";
		}
		
		// A failure here is only logged, and logging is still configured with a directory that may
		// not exist.
		try {
			if (!Files.exists(Paths.get(logDir))) {
				Files.createDirectories(Paths.get(logDir));
			}
		} catch (Exception e) {
			LOG.error("Failed to create parent directory of log file.", e);
		}
		
		Level rootLevel = Slf4jJdk14LogConfiguration.getRootLevel();
		// The number of handlers already on the JDK logger of the same name is read before
		// configure, so it can be passed along and logged.
		int handlerSize = LogManager.getLogManager().getLogger(LOG.getName()).getHandlers().length;
		Slf4jJdk14LogConfiguration.configure(logDir, rootLevel, handlerSize);
		Slf4jJdk14LogConfiguration.addHandlers(LOG);
		
		LOG.debug("{}'s handler size = {}", LOG.getName(), handlerSize);
		LOG.info("Log directory='{}'; level='{}'", logDir, rootLevel);
		
	}

	public void start(BundleContext context) {
		// The start sequence is fixed: kill the obsolete server, extract the jars, initialize,
		// then start.
		qapiServerLauncher.killObsoleteServer();
		
		LOG.trace("Starting bundle '{}' ...", context.getBundle());
		//extract files, qapi-server.jar
		Path serverPath = extractQapiServer(context.getBundle());
		
		//start qapi-server
		qapiServerLauncher.initialize(serverPath, 11171);
		// initialize must come first. If extraction fails it throws RuntimeException before either
		// call is reached, so the bundle start fails.
		qapiServerLauncher.start();
		LOG.info("The bundle '{}' has been started successfully.", context.getBundle());
	}

	public void stop(BundleContext context) {
		qapiServerLauncher.stop();
		LOG.info("The bundle '{}' has been stopped.", context.getBundle());
		// Handlers are closed last, so the stop message above is still written.
		Slf4jJdk14LogConfiguration.closeHandlers();
	}

	private Path extractQapiServer(Bundle bundle) {
		try {
			//create qapi-server dir
			URI location = getClass().getProtectionDomain().getCodeSource().getLocation().toURI();
			// Parent of the bundle's code-source location; for example, a bundle at
			// /opt/x/vwcp.jar gives /opt/x. qapiDir is that same directory.
			Path root = Paths.get(location).getParent();
			LOG.debug("Bundle directory: {}", root);
			Path qapiDir = Paths.get(root.toString(), "");
			Files.createDirectories(qapiDir);
			
			//extract jar/qapi-server.jar
			URL url = bundle.getResource("/META-INF/lib/qapi-server.jar");
			String filePath="";
			boolean osEqualsWindows = System.getProperty("os.name").toLowerCase().contains("windows");
			// On Windows a leading '/' is dropped before Paths.get. For example,
			// '/META-INF/lib/qapi-server.jar' becomes 'META-INF/lib/qapi-server.jar'. Only the
			// file name is kept either way.
			if (osEqualsWindows && url.getFile().startsWith("/")) {
				filePath = url.getFile().substring(1);
			}else{
				filePath = url.getFile();
			}
			String fileName = Paths.get(filePath).getFileName().toString();
			
			//set replace property
			try (InputStream stream = url.openStream()) {
				// REPLACE_EXISTING makes each start overwrite jars copied by a previous run.
				Files.copy(stream, Paths.get(qapiDir.toString(), fileName),StandardCopyOption.REPLACE_EXISTING);
			}
			
			//extract plugins/qapi-plugin-commons.jar
			Path pluginsDir = Paths.get(qapiDir.toString(), "plugins");
			Files.createDirectories(pluginsDir);
			
			url = bundle.getResource("/META-INF/lib/plugins/qapi-plugin-commons.jar");
			if (osEqualsWindows && url.getFile().startsWith("/")) {
				filePath = url.getFile().substring(1);
			}else{
				filePath = url.getFile();
			}
			fileName = Paths.get(filePath).getFileName().toString();
			
			try (InputStream stream = url.openStream()) {
				Files.copy(stream, Paths.get(pluginsDir.toString(), fileName), StandardCopyOption.REPLACE_EXISTING);
			}
			
			//extract libs/*.jar
			Path libsDir = Paths.get(qapiDir.toString(), "libs");
			Files.createDirectories(libsDir);
			
			// Non-recursive, so only jars directly under META-INF/lib/libs are copied.
			Enumeration<URL> entries = bundle.findEntries("/META-INF/lib/libs", "*.jar", false);
			while (entries.hasMoreElements()) {
				url = entries.nextElement();
				if (osEqualsWindows && url.getFile().startsWith("/")) {
					filePath = url.getFile().substring(1);
				}else{
					filePath = url.getFile();
				}
				fileName = Paths.get(filePath).getFileName().toString();
				
				//set replace property
				try (InputStream stream = url.openStream()) {
					Files.copy(stream, Paths.get(libsDir.toString(), fileName), StandardCopyOption.REPLACE_EXISTING);
				}
			}
			
			// The returned path uses the fixed name qapi-server.jar, not fileName, so the bundle
			// entry must carry that name.
			return Paths.get(qapiDir.toString(), "qapi-server.jar");
			
		} catch (Exception e) {
			String message = "Failed to extract QAPI server.";
			LOG.error(message, e);
			// The cause is logged here but not chained, so callers get only the message.
			throw new RuntimeException(message);
		}
	}

}
