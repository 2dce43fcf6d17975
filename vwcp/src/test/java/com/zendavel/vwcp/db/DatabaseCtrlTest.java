/*
 * Round-trips the plug-in's XML database through the stores' own init and save paths. file builds
 * a database of a chosen version holding two datastores and one CHAP entry. start resets the
 * shared DatabaseCtrl singleton and builds fresh stores over the fixed file, so each call re-reads
 * whatever the previous step left on disk. records and profile flatten store contents into
 * strings, so whole snapshots compare with one assertEquals. The tests share the file and the
 * singleton, so every test writes the file before its first start.
 */
package com.zendavel.vwcp.db;

import static org.junit.jupiter.api.Assertions.*;

import com.vmware.vise.vim.data.VimObjectReferenceService;
import com.zendavel.vwcp.ds.ChapStore;
import com.zendavel.vwcp.ds.DsRecord;
import com.zendavel.vwcp.ds.DsStore;
import com.zendavel.vwcp.ds.FcDsRecord;
import com.zendavel.vwcp.ds.IscsiDsRecord;
import com.zendavel.vwcp.ds.NfsDsRecord;
import com.zendavel.vwcp.ds.QoSModel;
import com.zendavel.vwcp.ds.QoSStore;
import com.zendavel.vwcp.ds.VVolDsRecord;
import com.zendavel.vwcp.nas.NasStore;
import com.zendavel.vwcp.util.logging.Slf4jJdk14LogConfiguration;
import com.zendavel.vwcp.vasa.VasaModel;
import com.zendavel.vwcp.vasa.VasaStore;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.logging.Level;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The XML database as the stores' init methods read it: older files are upgraded to version 4, and what is saved comes back. */
class DatabaseCtrlTest {

	/**
	 * The path is relative, so it resolves against the working directory the tests run in.
	 */
	static final Path FILE = Paths.get("conf", "QnapNas.xml"); // where DatabaseCtrlV1 keeps it (no APPDATA)
	/**
	 * The stores are static because start replaces them and the helpers and tests read whichever
	 * set it built last.
	 */
	static VasaStore vasa;
	static DsStore ds;
	static ChapStore chap;
	static QoSStore qos;
	static NasStore nas;

	@BeforeAll
	static void logs() throws Exception { // as the Activator sets them up
		// Only warnings and above are logged, into a log folder under the lab environment
		// variable's directory, which is created if missing.
		Slf4jJdk14LogConfiguration.configure(Files.createDirectories(Paths.get(System.getenv("QNAP_LAB"), "log")).toString(), Level.WARNING, 0);
	}

	/** New stores started as the Spring context starts them (VasaStore, NasStore, ChapStore, QoSStore, DsStore), on a new JVM's DatabaseCtrl. */
	static void start() throws Exception {
		// Clearing the static instance makes the next getInstance build a new controller, so stale
		// state from an earlier start cannot survive.
		DatabaseCtrl.instance = null;
		// The proxy answers every reference-service call without a vSphere server: a
		// three-argument call returns its first two arguments joined by a colon
		// (getReference("Datastore", "ds-1", guid) gives "Datastore:ds-1"), and any other call
		// returns its first argument as a string.
		VimObjectReferenceService refs = (VimObjectReferenceService) Proxy.newProxyInstance(DatabaseCtrlTest.class.getClassLoader(),
				new Class<?>[] { VimObjectReferenceService.class }, (p, m, a) -> a.length == 3 ? a[0] + ":" + a[1] : a[0].toString());
		// Construction order follows the constructor arguments: NasStore needs VasaStore, and
		// DsStore needs the NAS, CHAP and QoS stores.
		vasa = new VasaStore(refs);
		nas = new NasStore(refs, vasa, null);
		chap = new ChapStore(refs);
		qos = new QoSStore(refs);
		ds = new DsStore(refs, null, nas, chap, qos);
		vasa.init();
		nas.init();
		chap.init();
		qos.init();
		ds.init();
	}

	/**
	 * Version 1 files lack the QapSendRecord, AppVersion and PluginUUID elements, so the upgrade
	 * path starts from the sparsest layout. The CHAP secret is written through the same xorMessage
	 * and base64encode helpers the database uses, so a plain-text secret coming back proves it was
	 * decoded on read.
	 */
	static String file(int version) {
		return "<QDocRoot><GlobalInfo><Version>" + version + "</Version><Language>En</Language>"
				+ (version > 1 ? "<QapSendRecord>false</QapSendRecord><AppVersion/><PluginUUID>p-1</PluginUUID>" : "")
				+ "</GlobalInfo><NasList/><DatastoreList><Datastore><DatastoreUid>ds-1</DatastoreUid><VsDatastoreUid>vs-1</VsDatastoreUid>"
				+ "<DsName>nfs1</DsName><DsType>NFS</DsType><NasServer>10.77.0.10</NasServer><RemotePath>/dsnfs1</RemotePath></Datastore>"
				+ "<Datastore><DatastoreUid>ds-2</DatastoreUid><VsDatastoreUid>vs-2</VsDatastoreUid><DsName>blk1</DsName><DsType>iSCSI</DsType>"
				+ "<NasServer>10.77.0.10</NasServer><TargetIqn>iqn.2004-04.com.qnap:ts-873a:iscsi.dsblk1</TargetIqn><IscsiPort>3260</IscsiPort>"
				+ "</Datastore></DatastoreList><ChapList><Chap><DatastoreName>blk1</DatastoreName><ChapEnable>1</ChapEnable><ChapName>chapuser</ChapName>"
				+ "<ChapSecret>" + DatabaseCtrl.base64encode(DatabaseCtrl.xorMessage("chapsecret12", "<secret-key>")) + "</ChapSecret>"
				+ "<MutualChapEnable>0</MutualChapEnable><MutualChapName/><MutualChapSecret/></Chap></ChapList></QDocRoot>";
	}

	/** Datastore records as "name type server detail". */
	static Map<String, String> records() {
		// A TreeMap keyed by datastore UID gives a stable order and lets one map equals compare a
		// whole snapshot.
		Map<String, String> records = new TreeMap<>();
		// The type chain picks the detail field: remote path plus mounted hosts for NFS, target
		// IQN for iSCSI, target WWPN for FC, and container ID for any other record, which is cast
		// to VVolDsRecord. An NFS record with no mounted hosts ends in "[]".
		for (DsRecord r : ds.getDsRecordMap().values())
			records.put(r.getDsUid(), r.getDsName() + " " + r.getDsType() + " " + r.getNasServer() + " " + (r instanceof NfsDsRecord
					? ((NfsDsRecord) r).getRemotePath() + ((NfsDsRecord) r).getMountedHostList() : r instanceof IscsiDsRecord
							? ((IscsiDsRecord) r).getTargetIqn() : r instanceof FcDsRecord ? ((FcDsRecord) r).getTargetWwpn()
									: ((VVolDsRecord) r).getContainerId()));
		return records;
	}

	static String profile(String name) {
		VasaModel p = vasa.getVasaByName(name);
		// Returns null for an unknown profile name. Otherwise it appends the SSD, disk-type and
		// dedup fields, so one string checks all three flags.
		return p == null ? null : p.profileDescription + " ssd" + p.ssd + " disk" + p.diskType + " dedup" + p.dedup;
	}

	@Test
	void versionOneTwoAndThreeFilesAreUpgradedWithTheDefaultProfiles() throws Exception {
		// Each pass overwrites the file with an older version before start, so every pass tests an
		// upgrade from scratch.
		for (int version = 1; version <= 3; version++) {
			Files.createDirectories(FILE.getParent());
			Files.writeString(FILE, file(version));
			start();
			// The upgrade is checked both in memory and on disk, proving the upgraded database was
			// written back.
			assertEquals("4", DatabaseCtrl.getInstance().getVersion());
			assertTrue(Files.readString(FILE).contains("<Version>4</Version>"));
			assertEquals(Map.of("ds-1", "nfs1 NFS 10.77.0.10 /dsnfs1[]", "ds-2", "blk1 iSCSI 10.77.0.10 iqn.2004-04.com.qnap:ts-873a:iscsi.dsblk1"),
					records());
			assertEquals("chapuser/chapsecret12", chap.getChapByDsName("blk1").getChapName() + "/" + chap.getChapByDsName("blk1").getChapSecret());
			// Older files contain no profiles, so exactly three means the upgrade added the Gold,
			// Silver and Bronze defaults.
			assertEquals(3, vasa.getVasaMap().size());
			assertEquals("Gold storage profile ssd1 disk0 dedup1", profile("Gold-Template"));
			assertEquals("Silver storage profile ssd1 disk1 dedup1", profile("Silver-Template"));
			assertEquals("Bronze storage profile ssd0 disk1 dedup1", profile("Bronze-Template"));

			start(); // the upgraded file: read as it is, no second set of profiles
			// The count staying at three proves the defaults are added only while upgrading, not
			// on every load of a version 4 file.
			assertEquals(3, vasa.getVasaMap().size());
			assertEquals(2, records().size());
		}
	}

	@Test
	void savedRecordsOfEachTypeComeBack() throws Exception {
		Files.createDirectories(FILE.getParent());
		Files.writeString(FILE, file(2));
		start();
		// Three new records join the two from the file, covering every record subtype, which is
		// why five come back.
		ds.addDsRecordMap(new NfsDsRecord("ds-3", "vs-3", "nfs41", "NFS41", "10.77.0.20", "/dsnfs41",
				List.of(new HashMap<>(Map.of("HostIp", "10.77.1.11", "UsePathList", List.of("10.77.0.20", "10.77.0.21"))))));
		// The last argument is the target WWPN as a long, which records reports for FC datastores.
		ds.addDsRecordMap(new FcDsRecord("ds-4", "vs-4", "fc1", "FC", "10.77.0.20", "3260", "naa.6e843b6", 0x2100002400770a01L));
		ds.addDsRecordMap(new VVolDsRecord("ds-5", "vs-5", "vvol1", "VVOL", "10.77.0.20", "iqn.x", "container-1", "naa.pe"));
		qos.addQoS(new QoSModel("vs-2", "10.77.0.10", true, 500, 2000, "dsblk1", 80, "IOPS", 3000, 100, 6000, 30));
		vasa.setVasaServer("10.77.0.10");
		DatabaseCtrl.getInstance().setQapSendRecord(true);
		// The snapshot is taken after a successful save, so the reload below is compared with what
		// was written.
		assertTrue(DatabaseCtrl.getInstance().save());
		Map<String, String> saved = records();

		// getVasaServer is static and outlives start, so it is overwritten first; reading the
		// saved server afterwards proves the value came from the file.
		vasa.setVasaServer("N/A");
		start();
		assertEquals(saved, records());
		assertEquals(5, saved.size());
		QoSModel q = qos.getQoSByDsUid("vs-2");
		// The fields are joined into one string so that name, SIOC flag, limits, shares and IO
		// maximum are checked in a single assertion.
		assertEquals("dsblk1 true 500 2000 3000", q.getQoSName() + " " + q.getQoSSIOCEnable() + " " + q.getLimits() + " " + q.getshares() + " " + q.getIOMax());
		assertEquals("10.77.0.10", VasaStore.getVasaServer());
		assertTrue(DatabaseCtrl.getInstance().getQapSendRecord());
		// Saving and reloading must not duplicate the default profiles either.
		assertEquals(3, vasa.getVasaMap().size());
	}

	@Test
	void versionTwoKeepsTheIscsiAmendFlagAndVersionFourSavesWithoutAProfileStore() throws Exception {
		Files.createDirectories(FILE.getParent());
		Files.writeString(FILE, file(2));
		start();
		DatabaseCtrlV2 v2 = new DatabaseCtrlV2();
		// A version 2 controller reads the file into the same stores that start filled.
		assertTrue(v2.read(Files.newInputStream(FILE), nas, ds, chap));
		((IscsiDsRecord) ds.getDsRecordByDsUid("ds-2")).setAmend(true);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		assertTrue(v2.save(out, nas, ds, chap));
		((IscsiDsRecord) ds.getDsRecordByDsUid("ds-2")).setAmend(false);
		assertTrue(v2.read(new ByteArrayInputStream(out.toByteArray()), nas, ds, chap));
		assertTrue(((IscsiDsRecord) ds.getDsRecordByDsUid("ds-2")).isAmend());

		out.reset();
		// start left a version 4 controller, which must also save with no profile store passed in.
		assertTrue(DatabaseCtrl.getInstance().save(out, nas, ds, chap, null, qos)); // version 4 after start
		assertTrue(out.toString().contains("<DsName>blk1</DsName>") && out.toString().contains("<ChapName>chapuser</ChapName>"));
	}

	@AfterAll
	static void removeFile() throws Exception {
		Files.deleteIfExists(FILE);
		// File.delete on a directory only succeeds when the directory is empty, so anything else
		// kept in it stays.
		FILE.getParent().toFile().delete(); // if empty
		// Resetting the singleton keeps this class's controller from leaking into later tests.
		DatabaseCtrl.instance = null;
	}
}
