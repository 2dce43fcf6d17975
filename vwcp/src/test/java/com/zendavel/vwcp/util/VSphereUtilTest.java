package com.zendavel.vwcp.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.vmware.vim25.ManagedObjectReference;
import com.vmware.vise.usersession.ServerInfo;
import com.vmware.vise.usersession.UserSession;
import com.vmware.vise.vim.data.VimObjectReferenceService;
import com.zendavel.vsclient.util.vsphere.VsDatastore;
import com.zendavel.vsclient.util.vsphere.VsHostSystem;
import com.zendavel.vsclient.util.vsphere.VsRemoteIscsi;
import com.zendavel.vwcp.util.logging.Slf4jJdk14LogConfiguration;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.logging.Level;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The plug-in's VSphereUtil against the vCenter stand-in of the sample lab (stubs/lab/vcenter.json). */
class VSphereUtilTest {
	/**
	 * GUID is both the session's service GUID and the one the reference service reports, so every
	 * reference resolves to the single server.
	 */
	private static final String GUID = "6c1f0a52-8d3e-4b7a-9f21-5e0b7d4c2a10", NAS_IP = "10.77.0.11",
			TARGET = "iqn.2004-04.com.qnap:ts-873a:iscsi.utds.a1b2c3", NAA = "6e843b6a1b2c3d4e5f60718293a4b5c6";

	private static final Object CLUSTER = mor("ClusterComputeResource", "domain-c7");

	@TempDir
	static Path lab;

	private static VSphereUtil vSphereUtil;

	@BeforeAll
	static void connect() throws Exception {
		// a lab whose NAS exports one iSCSI target with one LUN to any initiator
		Files.createDirectories(lab.resolve("state"));
		Files.createDirectories(lab.resolve("log"));
		Slf4jJdk14LogConfiguration.configure(lab.resolve("log").toString(), Level.INFO, 0); // as the Activator does
		Files.copy(Paths.get("../stubs/lab/vcenter.json"), lab.resolve("vcenter.json"));
		Files.writeString(lab.resolve("state/exports.json"), "{\"iscsi\": [{\"address\": \"" + NAS_IP + "\", \"port\": 3260, "
				+ "\"targetIqn\": \"" + TARGET + "\", \"initiators\": [], \"luns\": [{\"lunId\": 0, \"naa\": \"" + NAA
				+ "\", \"sizeBytes\": 10737418240, \"name\": \"utds\"}]}]}");
		// The lab is handed over as a system property, unlike the launcher test, whose child
		// process needs the environment variable.
		System.setProperty("qnap.lab", lab.toString());

		ServerInfo server = new ServerInfo();
		server.serviceGuid = GUID;
		server.serviceUrl = "https://vcenter.lab/sdk";
		server.sessionCookie = "52b0e3c1-0d7f-4a8e-9c61-7f3e2a1b4c5d";
		UserSession session = new UserSession();
		session.serversInfo = new ServerInfo[] { server };
		vSphereUtil = new VSphereUtil(() -> session, new VimObjectReferenceService() {
			public String getResourceObjectType(Object ref) {
				return ((ManagedObjectReference) ref).getType();
			}

			public String getValue(Object ref) {
				return ((ManagedObjectReference) ref).getValue();
			}

			public String getServerGuid(Object ref) {
				return GUID;
			}

			public Object getReference(String type, String value, String serverGuid) {
				return mor(type, value);
			}

			public String getUid(Object ref) {
				// UIDs take the form urn:vmomi:type:value:guid, which getReference(String) below
				// splits back apart.
				return "urn:vmomi:" + getResourceObjectType(ref) + ":" + getValue(ref) + ":" + GUID;
			}

			public Object getReference(String uid) {
				String[] parts = uid.split(":");
				// With the colon split, index 2 is the type and index 3 the value;
				// urn:vmomi:Datastore:datastore-1:guid gives Datastore and datastore-1.
				return mor(parts[2], parts[3]);
			}
		});
	}

	private static ManagedObjectReference mor(String type, String value) {
		ManagedObjectReference mor = new ManagedObjectReference();
		mor.setType(type);
		mor.setValue(value);
		return mor;
	}

	@Test
	void listsTheIscsiHbasOfTheClusterHosts() {
		// The expected map lists each cluster host with its single software iSCSI initiator name
		// from vcenter.json.
		assertEquals(Map.of("esx1.lab", List.of("iqn.1998-01.com.vmware:esx1-4f8a2c11"),
				"esx2.lab", List.of("iqn.1998-01.com.vmware:esx2-7b3d9e02")), vSphereUtil.getHbaList(CLUSTER));
	}

	@Test
	void turnsAnIscsiLunIntoADatastoreOfBothClusterHosts() {
		VsHostSystem esx1 = vSphereUtil.getHostSystemByHsMorValue(CLUSTER, "host-9");
		VsHostSystem esx2 = vSphereUtil.getHostSystemByHsMorValue(CLUSTER, "host-12");
		for (VsHostSystem hs : List.of(esx1, esx2))
			hs.addInternetScsiStaticTargets(NAS_IP, 3260, TARGET, hs.getFirstIscsiHba().getIScsiName());
		// The datastore is only created after esx1 reports an active path to the target.
		assertTrue(vSphereUtil.rescanHbaUntilPathActive(esx1, NAS_IP, TARGET, esx1.getFirstIscsiHba().getIScsiName()));

		ManagedObjectReference dsMor = esx1.createIscsiDatastore("utds", TARGET);
		assertNotNull(dsMor);
		esx2.rescanAllHba(); // esx2 finds the LUN and the VMFS volume on it

		VsDatastore ds = vSphereUtil.getDatastoreByRef(dsMor);
		// The disk name is the LUN's NAA ID with the "naa." prefix, showing the datastore sits on
		// the exported LUN.
		assertEquals(List.of("naa." + NAA), ds.getScsiDiskNames());
		Set<String> mountedOn = new TreeSet<>();
		for (VsHostSystem hs : ds.getMountedHostList())
			mountedOn.add(hs.getName());
		assertEquals(Set.of("esx1.lab", "esx2.lab"), mountedOn);
		// The remote iSCSI details are looked up by the datastore's reference value within the
		// cluster.
		VsRemoteIscsi remote = vSphereUtil.getFirstRemoteIscsiByDsMorValue(CLUSTER, dsMor.getValue());
		assertEquals(NAS_IP, remote.getRemoteHost());
		assertEquals(TARGET, remote.getTargetIQN());
	}
}
