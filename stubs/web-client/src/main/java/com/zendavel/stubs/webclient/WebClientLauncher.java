// Stands in for the vSphere Web Client host: it starts the plug-in bundle (Bundle-Activator, Spring context from
// META-INF/spring/bundle-context.xml on top of the host's services) and serves its controllers and the Data Service.
package com.zendavel.stubs.webclient;

import com.google.gson.Gson;
import com.google.gson.JsonParser;
import com.vmware.vise.data.Constraint;
import com.vmware.vise.data.PropertySpec;
import com.vmware.vise.data.ResourceSpec;
import com.vmware.vise.data.query.Comparator;
import com.vmware.vise.data.query.DataProviderAdapter;
import com.vmware.vise.data.query.DataServiceExtensionRegistry;
import com.vmware.vise.data.query.ObjectIdentityConstraint;
import com.vmware.vise.data.query.OrderingCriteria;
import com.vmware.vise.data.query.OrderingPropertySpec;
import com.vmware.vise.data.query.PropertyConstraint;
import com.vmware.vise.data.query.PropertyProviderAdapter;
import com.vmware.vise.data.query.PropertyRequestSpec;
import com.vmware.vise.data.query.QuerySpec;
import com.vmware.vise.data.query.RequestSpec;
import com.vmware.vise.data.query.ResultSet;
import com.vmware.vise.data.query.ResultSpec;
import com.vmware.vise.data.query.SortType;
import com.vmware.vise.data.query.TypeInfo;
import com.vmware.vise.data.query.type;
import com.vmware.vise.usersession.ServerInfo;
import com.vmware.vise.usersession.UserSession;
import com.vmware.vise.usersession.UserSessionService;
import com.vmware.vise.vim.data.VimObjectReferenceService;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.lang.reflect.Proxy;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.jar.JarFile;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.springframework.context.support.GenericApplicationContext;
import org.springframework.web.context.support.XmlWebApplicationContext;
import org.springframework.web.servlet.DispatcherServlet;

public class WebClientLauncher implements AutoCloseable {

	public static final String BASE_PATH = "/vsphere-client/qnap";
	public static final String SERVICE_URL = "https://vcenter.lab/sdk";

	private final File jarPath;
	private final JarFile jar;
	private final Object bundle;
	private final BundleActivator activator;
	private final Refs refs = new Refs();
	private final Map<String, PropertyProviderAdapter> providers = new ConcurrentHashMap<>();
	private final Map<String, DataProviderAdapter> adapters = new ConcurrentHashMap<>();
	private final GenericApplicationContext hostContext = new GenericApplicationContext();
	private final XmlWebApplicationContext bundleContext = new XmlWebApplicationContext();
	private final Server server;

	public static void main(String[] args) throws Exception {
		WebClientLauncher launcher = start(args[0], args.length > 1 ? Integer.parseInt(args[1]) : 9090);
		Runtime.getRuntime().addShutdownHook(new Thread(launcher::close));
		System.out.println("Web Client stand-in serving " + launcher.baseUrl());
		launcher.server.join();
	}

	public static WebClientLauncher start(String bundleJar, int port) throws Exception {
		return new WebClientLauncher(new File(bundleJar).getAbsoluteFile(), port);
	}

	private WebClientLauncher(File jarPath, int port) throws Exception {
		this.jarPath = jarPath;
		jar = new JarFile(jarPath);
		bundle = Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { Bundle.class, BundleContext.class },
				(proxy, m, a) -> osgi(proxy, m.getName(), a));
		activator = (BundleActivator) Class.forName(jar.getManifest().getMainAttributes().getValue("Bundle-Activator"))
				.getDeclaredConstructor().newInstance();

		// the host's services, named as the bundle's OSGi references name them
		UserSession session = new UserSession();
		session.serversInfo = new ServerInfo[] { serverInfo() };
		UserSessionService userSessionService = () -> session;
		DataServiceExtensionRegistry registry = (adapter, types) -> {
			for (TypeInfo t : types)
				providers.put(t.type, adapter);
		};
		hostContext.getBeanFactory().registerSingleton("userSessionService", userSessionService);
		hostContext.getBeanFactory().registerSingleton("vimObjectReferenceService", refs);
		hostContext.getBeanFactory().registerSingleton("objectReferenceService", refs);
		hostContext.getBeanFactory().registerSingleton("dataServiceExtensionRegistry", registry);
		hostContext.refresh();
		activator.start((BundleContext) bundle);

		bundleContext.setParent(hostContext);
		bundleContext.setConfigLocation(entry("META-INF/spring/bundle-context.xml").toString());
		server = new Server(new InetSocketAddress("127.0.0.1", port));
		ServletContextHandler handler = new ServletContextHandler();
		handler.setContextPath(BASE_PATH);
		ServletHolder mvc = new ServletHolder(new DispatcherServlet(bundleContext));
		mvc.setInitOrder(1);
		handler.addServlet(mvc, "/");
		handler.addServlet(new ServletHolder(new DataServlet()), "/data");
		server.setHandler(handler);
		try {
			server.start();
			if (!bundleContext.isActive())
				throw new IllegalStateException("the bundle's Spring context did not start");
			for (DataProviderAdapter adapter : bundleContext.getBeansOfType(DataProviderAdapter.class).values())
				adapters.put(adapter.getClass().getAnnotation(type.class).value(), adapter);
		} catch (Exception e) {
			close();
			throw e;
		}
	}

	public String baseUrl() {
		return "http://127.0.0.1:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort() + BASE_PATH;
	}

	// the logged-in session with the vCenter stand-in of $QNAP_LAB/vcenter.json
	private static ServerInfo serverInfo() throws IOException {
		ServerInfo info = new ServerInfo();
		try (Reader in = Files.newBufferedReader(Paths.get(System.getenv("QNAP_LAB"), "vcenter.json"))) {
			info.serviceGuid = JsonParser.parseReader(in).getAsJsonObject().getAsJsonObject("vcenter").get("instanceUuid").getAsString();
		}
		info.serviceUrl = SERVICE_URL;
		info.sessionCookie = UUID.randomUUID().toString();
		return info;
	}

	@Override
	public void close() {
		try {
			server.stop();
		} catch (Exception e) {
			e.printStackTrace();
		}
		bundleContext.close();
		hostContext.close();
		try {
			activator.stop((BundleContext) bundle);
			jar.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// Bundle and BundleContext: only what the Activator calls
	private Object osgi(Object proxy, String method, Object[] a) throws IOException {
		// Only getBundle, getResource, findEntries and the three Object methods get an answer
		// here; any other Bundle or BundleContext call throws UnsupportedOperationException,
		// unlike an OSGi framework, which implements both interfaces in full.
		switch (method) {
		case "getBundle":
			return proxy;
		// getResource here looks only at the jar's own entries, unlike an OSGi Bundle, whose
		// getResource searches through the bundle's class loader and so can also find resources of
		// imported packages.
		case "getResource":
			return jar.getEntry(((String) a[0]).substring(1)) == null ? null : entry(((String) a[0]).substring(1));
		case "findEntries":
			String dir = ((String) a[0]).substring(1) + "/", glob = ((String) a[1]).replace(".", "\\.").replace("*", ".*");
			List<URL> urls = jar.stream().map(e -> e.getName()).filter(n -> n.startsWith(dir)
					&& ((Boolean) a[2] || n.indexOf('/', dir.length()) < 0) && n.substring(n.lastIndexOf('/') + 1).matches(glob))
					.map(this::entry).collect(Collectors.toList());
			return urls.isEmpty() ? null : Collections.enumeration(urls);
		case "hashCode":
			return System.identityHashCode(proxy);
		case "equals":
			return proxy == a[0];
		case "toString":
			return jar.getManifest().getMainAttributes().getValue("Bundle-SymbolicName") + " [" + jarPath + "]";
		default:
			throw new UnsupportedOperationException(method);
		}
	}

	private URL entry(String name) {
		try {
			return new URL("jar:" + jarPath.toURI() + "!/" + name);
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	// The Data Service: GET <base>/data?type=T&properties=a,b[&id=objectId][&filter=prop=value]
	private final class DataServlet extends HttpServlet {
		@Override
		protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
			String type = req.getParameter("type"), id = req.getParameter("id"), filter = req.getParameter("filter");
			PropertySpec properties = new PropertySpec();
			properties.propertyNames = req.getParameter("properties") == null ? new String[0] : req.getParameter("properties").split(",");
			ResultSet result;
			try {
				if (providers.containsKey(type)) {
					PropertyRequestSpec spec = new PropertyRequestSpec();
					spec.objects = new Object[] { refs.getReference(id) };
					spec.properties = new PropertySpec[] { properties };
					result = providers.get(type).getProperties(spec);
				} else if (adapters.containsKey(type)) {
					Constraint constraint = new Constraint();
					if (id != null) {
						constraint = new ObjectIdentityConstraint();
						((ObjectIdentityConstraint) constraint).target = refs.getReference(id);
					} else if (filter != null) {
						PropertyConstraint pc = new PropertyConstraint();
						pc.propertyName = filter.substring(0, filter.indexOf('='));
						pc.comparableValue = filter.substring(filter.indexOf('=') + 1);
						pc.comparator = Comparator.EQUALS;
						constraint = pc;
					}
					constraint.targetType = type;
					QuerySpec query = new QuerySpec();
					query.name = type;
					query.resourceSpec = new ResourceSpec();
					query.resourceSpec.constraint = constraint;
					query.resourceSpec.propertySpecs = new PropertySpec[] { properties };
					query.resultSpec = new ResultSpec();
					if (req.getParameter("offset") != null) // paging and ordering ("order=name", "order=-name" descending)
						query.resultSpec.offset = Integer.valueOf(req.getParameter("offset"));
					if (req.getParameter("max") != null)
						query.resultSpec.maxResultCount = Integer.valueOf(req.getParameter("max"));
					String order = req.getParameter("order");
					if (order != null) {
						OrderingPropertySpec by = new OrderingPropertySpec();
						by.propertyNames = new String[] { order.replaceFirst("^-", "") };
						by.orderingType = order.startsWith("-") ? SortType.DESCENDING : SortType.ASCENDING;
						query.resultSpec.order = new OrderingCriteria();
						query.resultSpec.order.orderingProperties = new OrderingPropertySpec[] { by };
					}
					RequestSpec request = new RequestSpec();
					request.querySpec = new QuerySpec[] { query };
					result = adapters.get(type).getData(request).resultSet[0];
				} else {
					resp.sendError(HttpServletResponse.SC_NOT_FOUND, "no data adapter or property provider for type " + type);
					return;
				}
			} catch (Exception e) {
				e.printStackTrace();
				resp.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, e.toString());
				return;
			}
			resp.setContentType("application/json");
			resp.getWriter().write(new Gson().toJson(result));
		}
	}

	// Object references: java.net.URI "urn:vmomi:<Type>:<value>:<serverGuid>", its text is the Web Client's object id
	// (a Qnap:* type has two parts; the plug-in's own objects have no serverGuid)
	static final class Refs implements VimObjectReferenceService {
		private static final String URN = "urn:vmomi:";

		private static String[] parts(Object reference) {
			String rest = reference.toString().substring(URN.length());
			int typeEnd = rest.indexOf(':', rest.startsWith("Qnap:") ? 5 : 0), guidStart = rest.lastIndexOf(':');
			return new String[] { rest.substring(0, typeEnd), rest.substring(typeEnd + 1, guidStart), rest.substring(guidStart + 1) };
		}

		@Override
		public Object getReference(String uid) {
			try {
				parts(uid);
				return uid.startsWith(URN) ? URI.create(uid) : null;
			} catch (RuntimeException e) {
				return null;
			}
		}

		@Override
		public String getUid(Object reference) {
			return reference == null ? null : reference.toString();
		}

		@Override
		public String getResourceObjectType(Object reference) {
			return parts(reference)[0];
		}

		@Override
		public String getValue(Object reference) {
			return parts(reference)[1];
		}

		@Override
		public String getServerGuid(Object reference) {
			return parts(reference)[2].isEmpty() ? null : parts(reference)[2];
		}

		@Override
		public Object getReference(String type, String value, String serverGuid) {
			return URI.create(URN + type + ":" + value + ":" + (serverGuid == null ? "" : serverGuid));
		}
	}
}
