/*
 * Serializes the plugin's configuration to an XML document with Version "4" and rebuilds the
 * stores from such a document. save builds a DOM in a fixed order (GlobalInfo, VasaProviderServer,
 * NasList, DatastoreList, ChapList, StorageProfileList, QoSList) from the stores passed in, and
 * writes it with an indenting UTF-8 Transformer. read parses the same layout, clears each store
 * just before filling it, and repopulates the NAS, datastore, storage-profile, CHAP and QoS stores
 * in that order. Secrets go through encryptSecret with true on save and false on read.
 * clearDbCache empties the five stores this controller holds in its fields.
 */
package com.zendavel.vwcp.db;

import com.zendavel.vwcp.ds.ChapModel;
import com.zendavel.vwcp.ds.ChapStore;
import com.zendavel.vwcp.ds.DsRecord;
import com.zendavel.vwcp.ds.DsStore;
import com.zendavel.vwcp.ds.FcDsRecord;
import com.zendavel.vwcp.ds.IscsiDsRecord;
import com.zendavel.vwcp.ds.NfsDsRecord;
import com.zendavel.vwcp.ds.QoSModel;
import com.zendavel.vwcp.ds.QoSStore;
import com.zendavel.vwcp.ds.VVolDsRecord;
import com.zendavel.vwcp.nas.NasController;
import com.zendavel.vwcp.nas.NasModel;
import com.zendavel.vwcp.nas.NasPort;
import com.zendavel.vwcp.nas.NasStore;
import com.zendavel.vwcp.vasa.VasaModel;
import com.zendavel.vwcp.vasa.VasaStore;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.TransformerFactoryConfigurationError;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Format-4 controller built on DatabaseCtrlV1; it overrides save, read and clearDbCache, and
 * reuses inherited fields and helpers such as _sendRecord, _appVersion, _pluginUUID, getTextValue
 * and encryptSecret.
 */
public class DatabaseCtrlV4 extends DatabaseCtrlV1 {

	/**
	 * Written as the text of GlobalInfo/Version on every save, including the early save taken when
	 * no NAS store is given.
	 */
	public static final String VERSION = "4";

	public DatabaseCtrlV4() {
		super();
	}

	/**
	 * Besides whatever super(dbCtrl) carries over, this takes dbCtrl's VASA and QoS store
	 * references, so both controllers then share the same store objects rather than copies.
	 */
	public DatabaseCtrlV4(DatabaseCtrl dbCtrl) {
		super(dbCtrl);
		_vasaStore = dbCtrl._vasaStore;
		_qosStore = dbCtrl._qosStore;
	}

	/**
	 * Returns true once the document has been transformed to out, and false on parser, transformer
	 * or other transform-time exceptions; it does not close out. A null nasStore ends the method
	 * early, writing only GlobalInfo, the VASA server and an empty NasList.
	 */
	@Override
	public boolean save(final OutputStream out, final NasStore nasStore, final DsStore dsStore, final ChapStore chapStore, final VasaStore vasaStore, final QoSStore qosStore) {
		// 建立 DOM 樹
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		// The outer try only covers DocumentBuilder creation; transformer failures are caught by
		// the inner try blocks further down.
		try {
			DocumentBuilder db = dbf.newDocumentBuilder();
			Document dom = db.newDocument();

			// QDocRoot is the single document element; read takes it via getDocumentElement and
			// then searches it by tag name, so the element names here must match those read looks
			// up.
			Element eQDocRoot = dom.createElement("QDocRoot");
			dom.appendChild(eQDocRoot);

			Element eGlobalInfo = dom.createElement("GlobalInfo");
			Element eVersion = dom.createElement("Version");
			eVersion.appendChild(dom.createTextNode(VERSION));
			Element eLanguage = dom.createElement("Language");
			eLanguage.appendChild(dom.createTextNode("En"));
			Element eQapSendRecord = dom.createElement("QapSendRecord");
			// The flag is written as "true" or "false" from String.valueOf; read applies it only
			// when the saved AppVersion equals the running one.
			eQapSendRecord.appendChild(dom.createTextNode(String.valueOf(_sendRecord)));
			Element eAppVersion = dom.createElement("AppVersion");
			eAppVersion.appendChild(dom.createTextNode(_appVersion));
			Element ePluginUUID = dom.createElement("PluginUUID");
			ePluginUUID.appendChild(dom.createTextNode(_pluginUUID));

			eGlobalInfo.appendChild(eVersion);
			eGlobalInfo.appendChild(eLanguage);
			eGlobalInfo.appendChild(eQapSendRecord);
			eGlobalInfo.appendChild(eAppVersion);
			eGlobalInfo.appendChild(ePluginUUID);
			eQDocRoot.appendChild(eGlobalInfo);

			// With a null vasaStore the text is "N/A"; otherwise the server comes from the static
			// VasaStore.getVasaServer, so the instance passed in only acts as a presence check.
			Element eVasaProviderServer = dom.createElement("VasaProviderServer");
			eQDocRoot.appendChild(eVasaProviderServer);
			Element vasaServer = dom.createElement("VasaServer");
			if(vasaStore == null) {
				vasaServer.appendChild(dom.createTextNode("N/A"));
			} else {
				vasaServer.appendChild(dom.createTextNode(VasaStore.getVasaServer()));
			}
			eVasaProviderServer.appendChild(vasaServer);

			Element eNasList = dom.createElement("NasList");
			eQDocRoot.appendChild(eNasList);
			// Without a NAS store the document is written as it stands and the method returns, so
			// datastores, CHAP, profiles and QoS are not saved even if those stores are non-null.
			if(nasStore == null) {
				try {
					// 利用 DOM 樹寫到 XML 檔
					Transformer tr = TransformerFactory.newInstance()
							.newTransformer();
					// Same output settings as the final write: indented XML in UTF-8, with the
					// indent-amount property of the JDK's Xalan-based transformer setting four
					// spaces per level.
					tr.setOutputProperty(OutputKeys.INDENT, "yes");
					tr.setOutputProperty(OutputKeys.METHOD, "xml");
					tr.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
					tr.setOutputProperty(
							"{http://xml.apache.org/xslt}indent-amount", "4");

					// 轉成檔案
					tr.transform(new DOMSource(dom), new StreamResult(out));
					return true;
				} catch (TransformerConfigurationException e) {
					e.printStackTrace();
					return false;
				} catch (TransformerFactoryConfigurationError e) {
					e.printStackTrace();
					return false;
				} catch (TransformerException e) {
					e.printStackTrace();
					return false;
				}
			}
			// Each NasModel becomes one Nas element in the NAS map's iteration order, with scalar
			// fields first and a ControllerList of controllers and their ports last.
			for(NasModel nas : nasStore.getNasMap().values()) { 
				// NAS Node
				Element eNas = dom.createElement("Nas");
				// NasSerialNumber Node
				Element eSerialNumber = dom.createElement("SerialNumber");
				eSerialNumber.appendChild(dom.createTextNode(nas.getSerialNumber()));
				eNas.appendChild(eSerialNumber);
				// NasServer Node
				Element eServer = dom.createElement("Server");
				eServer.appendChild(dom.createTextNode(nas.getServer()));
				eNas.appendChild(eServer);
				// NasPort Node
				Element ePort = dom.createElement("Port");
				ePort.appendChild(dom.createTextNode(String.valueOf(nas.getPort())));
				eNas.appendChild(ePort);
				// ProtocolType
				Element eProtocolType = dom.createElement("ProtocolType");
				eProtocolType.appendChild(dom.createTextNode(Integer.toString(nas.getProtocolType())));
				eNas.appendChild(eProtocolType);
				// NasUsername Node
				Element eUsername = dom.createElement("Username");
				eUsername.appendChild(dom.createTextNode(nas.getUsername()));
				eNas.appendChild(eUsername);
				// NasPassword Node
				Element ePassword = dom.createElement("Password");
				// The password is stored as whatever encryptSecret(true, …) returns; read passes
				// the saved text back through encryptSecret(false, …).
				String nasPassword = encryptSecret(true, nas.getPassword());
				ePassword.appendChild(dom.createTextNode(nasPassword));
				eNas.appendChild(ePassword);
				
				// iSCSI Security
				Element eIscsiSecurityEnabled = dom.createElement("IscsiSecurityEnabled");
				// Each of the three security flags is written as "true" or "false"; read restores
				// them with Boolean.parseBoolean, where anything other than a case-insensitive
				// "true" becomes false.
				eIscsiSecurityEnabled.appendChild(dom.createTextNode(String.valueOf(nas.isIscsiSecurityEnabled())));
				eNas.appendChild(eIscsiSecurityEnabled);
				
				// NFS Security
				Element eNfsSecurityEnabled = dom.createElement("NfsSecurityEnabled");
				eNfsSecurityEnabled.appendChild(dom.createTextNode(String.valueOf(nas.isNfsSecurityEnabled())));
				eNas.appendChild(eNfsSecurityEnabled);
				
				// FC Security
				Element eFcSecurityEnabled = dom.createElement("FcSecurityEnabled");
				eFcSecurityEnabled.appendChild(dom.createTextNode(String.valueOf(nas.isFcSecurityEnabled())));
				eNas.appendChild(eFcSecurityEnabled);

				// NasControllerList Node
				Element eNasControllerList = dom.createElement("ControllerList");
				// Controllers and their ports are written in list order, one Controller element
				// holding one PortList; read does not rebuild these lists from the file.
				for (NasController nasController : nas.getNasControllerList()) {
					//NasController Node
					Element eNasController = dom.createElement("Controller");
					//NasControllerPortList Node
					Element eControllerPortList = dom.createElement("PortList");
					for (NasPort nasPort : nasController.getPortList()) {
						// NasPort Node
						Element eNasPort = dom.createElement("NasPort");
						// NasPort.InterfaceID Node
						Element eNasPortInterfaceID = dom.createElement("InterfaceID");
						eNasPortInterfaceID.appendChild(dom.createTextNode(Integer.toString(nasPort.getInterfaceID())));
						eNasPort.appendChild(eNasPortInterfaceID);
						// NasPort.IPv4 Node
						Element eNasPortIPv4 = dom.createElement("IPv4");
						eNasPortIPv4.appendChild(dom.createTextNode(nasPort.getIpv4()));
						eNasPort.appendChild(eNasPortIPv4);
						// NasPort.IPv6 Node
						Element eNasPortIPv6 = dom.createElement("IPv6");
						eNasPortIPv6.appendChild(dom.createTextNode(nasPort.getIpv6()));
						eNasPort.appendChild(eNasPortIPv6);
						// NasPort.MAC Node
						Element eNasPortMAC = dom.createElement("MAC");
						eNasPortMAC.appendChild(dom.createTextNode(nasPort.getMac()));
						eNasPort.appendChild(eNasPortMAC);
						// NasPort.Port Node
						Element eNasPortPort = dom.createElement("Port");
						eNasPortPort.appendChild(dom.createTextNode(Integer.toString(nasPort.getPort())));
						eNasPort.appendChild(eNasPortPort);
						// NasPort.ConnectionType Node
						Element eNasPortConnectionType = dom.createElement("ConnectionType");
						// Connection type is stored as a digit: Http gives "0", Https gives "1";
						// after Https the switch reaches the default branch, which only breaks, so
						// the value stays "1". Any other constant keeps the initial "0".
						NasPort.NasPortConnectionType cType = nasPort.getConnectionType();
						String nasPortConnectionTypeValue = "0";
						switch (cType) {
							case Http:
								nasPortConnectionTypeValue = "0";
								break;
							case Https:
								nasPortConnectionTypeValue = "1";
							default:
								break;
						}
						eNasPortConnectionType.appendChild(dom.createTextNode(nasPortConnectionTypeValue));
						eNasPort.appendChild(eNasPortConnectionType);
						// NasPort.PortType Node
						Element eNasPortPortType = dom.createElement("PortType");
						// Port type is stored as a digit: ManagedPort "0", ServicePort "1",
						// DataPort "2". DataPort passes on to the empty default, so "2" is kept;
						// unmatched constants stay "0".
						NasPort.NasPortType pType = nasPort.getPortType();
						String nasPortPortTypeValue = "0";
						switch (pType) {
							case ManagedPort:
								nasPortPortTypeValue = "0";
								break;
							case ServicePort:
								nasPortPortTypeValue = "1";
								break;
							case DataPort:
								nasPortPortTypeValue = "2";
							default:
								break;
						}
						eNasPortPortType.appendChild(dom.createTextNode(nasPortPortTypeValue));
						eNasPort.appendChild(eNasPortPortType);
						// NasPort.IsMaster Node
						Element eNasPortIsMaster = dom.createElement("IsMaster");
						String isMasterValue = "false";
						if(nasPort.getIsMaster())
							isMasterValue = "true";
						eNasPortIsMaster.appendChild(dom.createTextNode(isMasterValue));
						eNasPort.appendChild(eNasPortIsMaster);
						// NasPort.IsFixedIpV4 Node
						Element eNasPortIsFixedIpV4 = dom.createElement("IsFixedIpV4");
						String isFixedIpV4Value = "false";
						if(nasPort.getIsFixedIpV4())
							isFixedIpV4Value = "true";
						eNasPortIsFixedIpV4.appendChild(dom.createTextNode(isFixedIpV4Value));
						eNasPort.appendChild(eNasPortIsFixedIpV4);
						// NasPort.IsFixedIpV6 Node
						Element eNasPortIsFixedIpV6 = dom.createElement("IsFixedIpV6");
						String isFixedIpV6Value = "false";
						if(nasPort.getIsFixedIpV6())
							isFixedIpV6Value = "true";
						eNasPortIsFixedIpV6.appendChild(dom.createTextNode(isFixedIpV6Value));
						eNasPort.appendChild(eNasPortIsFixedIpV6);
										
						// 加到eControllerPortList下
						eControllerPortList.appendChild(eNasPort);
					}
					// 加到eNasControllerList下
					eNasController.appendChild(eControllerPortList);
					eNasControllerList.appendChild(eNasController);
				}
				eNas.appendChild(eNasControllerList);
				eNasList.appendChild(eNas);
			}

			// Every datastore gets the five common fields; extra children depend on the record's
			// runtime class, tested in order NFS, iSCSI, VVol, FC, so a record that is none of
			// these is saved with only the common fields.
			Element eDsList = dom.createElement("DatastoreList");
			eQDocRoot.appendChild(eDsList);
			for(DsRecord ds : dsStore.getDsRecordMap().values()) {
				Element eDs = dom.createElement("Datastore");

				Element eDsUid = dom.createElement("DatastoreUid");
				eDsUid.appendChild(dom.createTextNode(ds.getDsUid()));
				eDs.appendChild(eDsUid);
				Element eVsDsUid = dom.createElement("VsDatastoreUid");
				eVsDsUid.appendChild(dom.createTextNode(ds.getVsDsUid()));
				eDs.appendChild(eVsDsUid);
				Element eDsName = dom.createElement("DsName");
				eDsName.appendChild(dom.createTextNode(ds.getDsName()));
				eDs.appendChild(eDsName);
				Element eDsType = dom.createElement("DsType");
				eDsType.appendChild(dom.createTextNode(ds.getDsType()));
				eDs.appendChild(eDsType);
				Element eNasServer = dom.createElement("NasServer");
				eNasServer.appendChild(dom.createTextNode(ds.getNasServer()));
				eDs.appendChild(eNasServer);

				if (ds instanceof NfsDsRecord) {
					NfsDsRecord nfsDs = (NfsDsRecord) ds;
					String dsType = nfsDs.getDsType();
					Element eRemotePath = dom.createElement("RemotePath");
					eRemotePath.appendChild(dom.createTextNode(nfsDs.getRemotePath()));
					eDs.appendChild(eRemotePath);
					// Only an NFS datastore whose type is exactly "NFS41" gets a MountedHostList;
					// other NFS types save just RemotePath, and read then gives them an empty host
					// list.
					if (dsType.equals("NFS41")) {
						Element eMountedHostList = dom.createElement("MountedHostList");
						List<Map<String, Object>> mountedHostList = nfsDs.getMountedHostList();
						for(int i = 0 ; i < mountedHostList.size(); ++i ) {
							Element eHost = dom.createElement("Host");
							Element eHostIp = dom.createElement("HostIp");
							Map<String, Object> hostInfo = mountedHostList.get(i);
							eHostIp.appendChild(dom.createTextNode(hostInfo.get("HostIp").toString()));
							Element eUsePathList = dom.createElement("UsePathList");
							// Each host map is expected to carry a "HostIp" value and a
							// "UsePathList" of strings; each path string becomes one IPv4 child,
							// the same shape read rebuilds.
							@SuppressWarnings("unchecked")
							List<String> path = (List<String>)hostInfo.get("UsePathList");
							for(int j = 0; j < path.size(); ++j) {
								Element eIPv4 = dom.createElement("IPv4");
								eIPv4.appendChild(dom.createTextNode(path.get(j)));
								eUsePathList.appendChild(eIPv4);
							}
							eHost.appendChild(eHostIp);
							eHost.appendChild(eUsePathList);
							eMountedHostList.appendChild(eHost);
						}
						eDs.appendChild(eMountedHostList);
					} 
				} else if (ds instanceof IscsiDsRecord) {
					// The iSCSI record saves TargetIqn and Amend but no IscsiPort element, so on
					// read the port comes from the fallback applied when that lookup throws.
					IscsiDsRecord iscsiDs = (IscsiDsRecord) ds;
					Element eTargetIqn = dom.createElement("TargetIqn");
					eTargetIqn.appendChild(dom.createTextNode(iscsiDs.getTargetIqn()));
					eDs.appendChild(eTargetIqn);
					Element eAmend = dom.createElement("Amend");
					eAmend.appendChild(dom.createTextNode(String.valueOf(iscsiDs.isAmend())));
					eDs.appendChild(eAmend);
				} else if (ds instanceof VVolDsRecord) {
					VVolDsRecord vvolDs = (VVolDsRecord) ds;
					Element eTargetIqn = dom.createElement("TargetIqn");
					eTargetIqn.appendChild(dom.createTextNode(vvolDs.getTargetIqn()));
					eDs.appendChild(eTargetIqn);
					Element eContainerId = dom.createElement("ContainerId");
					eContainerId.appendChild(dom.createTextNode(vvolDs.getContainerId()));
					eDs.appendChild(eContainerId);
					Element eProtocolEndpointNaa = dom.createElement("ProtocolEndpointNaa");
					eProtocolEndpointNaa.appendChild(dom.createTextNode(vvolDs.getprotocolEndpointNaa()));
					eDs.appendChild(eProtocolEndpointNaa);
				} else if (ds instanceof FcDsRecord) {
					FcDsRecord fcDs = (FcDsRecord)ds;
					Element eLunaNaa = dom.createElement("LunNaa");
					eLunaNaa.appendChild(dom.createTextNode(fcDs.getLunNaa()));
					eDs.appendChild(eLunaNaa);
					Element eTargetWwpn = dom.createElement("TargetWwpn");
					// The numeric WWPN is written in decimal via String.valueOf; read parses it
					// back with Long.parseLong and maps empty text to 0.
					eTargetWwpn.appendChild(dom.createTextNode(String.valueOf(fcDs.getTargetWwpn())));
					eDs.appendChild(eTargetWwpn);
				}
				eDsList.appendChild(eDs);
			}

			Element eChapList = dom.createElement("ChapList");
			eQDocRoot.appendChild(eChapList);
			// One Chap element per ChapModel; the enable flags are written with String.valueOf and
			// read back with Integer.parseInt, so they must stay integers.
			for(ChapModel chap : chapStore.getChapMap().values()) {
				Element eChap = dom.createElement("Chap");

				Element eChapDsName = dom.createElement("DatastoreName");
				eChapDsName.appendChild(dom.createTextNode(chap.getDsName()));
				eChap.appendChild(eChapDsName);
				Element eChapEnable = dom.createElement("ChapEnable");
				eChapEnable.appendChild(dom.createTextNode(String.valueOf(chap.getChap())));
				eChap.appendChild(eChapEnable);
				Element eChapName = dom.createElement("ChapName");
				eChapName.appendChild(dom.createTextNode(chap.getChapName()));
				eChap.appendChild(eChapName);
				Element eChapSecret = dom.createElement("ChapSecret");
				// Both the CHAP and mutual CHAP secrets pass through encryptSecret(true, …); on
				// read a secret is decoded only when its matching enable value is not 0.
				String chapSecret = encryptSecret(true, chap.getChapSecret());
				eChapSecret.appendChild(dom.createTextNode(chapSecret));
				eChap.appendChild(eChapSecret);
				Element eMutualChapEnable = dom.createElement("MutualChapEnable");
				eMutualChapEnable.appendChild(dom.createTextNode(String.valueOf(chap.getMutualChap())));
				eChap.appendChild(eMutualChapEnable);
				Element eMutualChapName = dom.createElement("MutualChapName");
				eMutualChapName.appendChild(dom.createTextNode(chap.getMutualChapName()));
				eChap.appendChild(eMutualChapName);
				Element eMutualChapSecret = dom.createElement("MutualChapSecret");
				String mChapSecret = encryptSecret(true, chap.getMutualChapSecret());
				eMutualChapSecret.appendChild(dom.createTextNode(mChapSecret));
				eChap.appendChild(eMutualChapSecret);
				eChapList.appendChild(eChap);
			}
			
			Element eStorageProfileList = dom.createElement("StorageProfileList");
			eQDocRoot.appendChild(eStorageProfileList);
			// With a null vasaStore the StorageProfileList element is still written, just empty,
			// and the loop is skipped.
			if(vasaStore != null)
			for(VasaModel storageProfile : vasaStore.getVasaMap().values()) {
				Element eStorageProfile = dom.createElement("StorageProfile");
				
				Element eName = dom.createElement("Name");
				eName.appendChild(dom.createTextNode(storageProfile.profileName));
				eStorageProfile.appendChild(eName);
				Element eDescription = dom.createElement("Description");
				eDescription.appendChild(dom.createTextNode(storageProfile.profileDescription));
				eStorageProfile.appendChild(eDescription);
				Element eVasaCapabilityList = dom.createElement("CapabilityList");
				Element eHA = dom.createElement("HA");
				// Every capability is written with String.valueOf and read back with
				// Integer.valueOf, so each must hold an integer; for example an ha of 2 is saved
				// as "2" and restored as 2.
				eHA.appendChild(dom.createTextNode(String.valueOf(storageProfile.ha)));
				eVasaCapabilityList.appendChild(eHA);
				Element eReplication = dom.createElement("Replication");
				eReplication.appendChild(dom.createTextNode(String.valueOf(storageProfile.replication)));
				eVasaCapabilityList.appendChild(eReplication);
				Element eSSD = dom.createElement("SSD");
				eSSD.appendChild(dom.createTextNode(String.valueOf(storageProfile.ssd)));
				eVasaCapabilityList.appendChild(eSSD);
				Element eDiskType = dom.createElement("DiskType");
				eDiskType.appendChild(dom.createTextNode(String.valueOf(storageProfile.diskType)));
				eVasaCapabilityList.appendChild(eDiskType);
				Element eProtocol = dom.createElement("Protocol");
				eProtocol.appendChild(dom.createTextNode(String.valueOf(storageProfile.protocol)));
				eVasaCapabilityList.appendChild(eProtocol);
				Element eDedup = dom.createElement("Dedup");
				eDedup.appendChild(dom.createTextNode(String.valueOf(storageProfile.dedup)));
				eVasaCapabilityList.appendChild(eDedup);				
				Element eCompression = dom.createElement("Compression");
				eCompression.appendChild(dom.createTextNode(String.valueOf(storageProfile.compression)));
				eVasaCapabilityList.appendChild(eCompression);
				Element eAutogrow = dom.createElement("Autogrow");
				eAutogrow.appendChild(dom.createTextNode(String.valueOf(storageProfile.autogrow)));
				eVasaCapabilityList.appendChild(eAutogrow);
				Element eThin = dom.createElement("Thin");
				eThin.appendChild(dom.createTextNode(String.valueOf(storageProfile.thinProvisioning)));
				eVasaCapabilityList.appendChild(eThin);
				Element eEncryption = dom.createElement("Encryption");
				eEncryption.appendChild(dom.createTextNode(String.valueOf(storageProfile.encryption)));
				eVasaCapabilityList.appendChild(eEncryption);
				Element eMinRaidParity = dom.createElement("MinRaidParity");
				eMinRaidParity.appendChild(dom.createTextNode(String.valueOf(storageProfile.minRaidParity)));
				eVasaCapabilityList.appendChild(eMinRaidParity);
				eStorageProfile.appendChild(eVasaCapabilityList);

				eStorageProfileList.appendChild(eStorageProfile);
			}

			Element eQoSList = dom.createElement("QoSList");
			eQDocRoot.appendChild(eQoSList);
			// Each QoS entry is keyed by VsDatastoreUid; the SIOC flag is written as "true" or
			// "false" and every numeric field as its decimal string, matching the parseInt calls
			// in read.
			for(QoSModel qos : qosStore.getQoSMap().values()) {
				Element eQoS = dom.createElement("QoS");
				Element eQoSDsUid = dom.createElement("VsDatastoreUid");
				eQoSDsUid.appendChild(dom.createTextNode(qos.getDsUid()));
				eQoS.appendChild(eQoSDsUid);

				Element eQoSSIOCEnable = dom.createElement("QoSSIOCEnable");
				String isQoSSIOCEnable = "false";
				if(qos.getQoSSIOCEnable()) 
					isQoSSIOCEnable = "true";
				eQoSSIOCEnable.appendChild(dom.createTextNode(isQoSSIOCEnable));
				eQoS.appendChild(eQoSSIOCEnable);
				Element eSIOCShares = dom.createElement("Shares");
				eSIOCShares.appendChild(dom.createTextNode(String.valueOf(qos.getshares())));
				eQoS.appendChild(eSIOCShares);
				Element eSIOCLimits = dom.createElement("Limits");
				eSIOCLimits.appendChild(dom.createTextNode(String.valueOf(qos.getLimits())));
				eQoS.appendChild(eSIOCLimits);

				Element eQoSName = dom.createElement("QoSName");
				eQoSName.appendChild(dom.createTextNode(qos.getQoSName()));
				eQoS.appendChild(eQoSName);
				Element eQoSWeight = dom.createElement("Weight");
				eQoSWeight.appendChild(dom.createTextNode(String.valueOf(qos.getWeight())));
				eQoS.appendChild(eQoSWeight);
				Element eQoSIOType = dom.createElement("IOType");
				eQoSIOType.appendChild(dom.createTextNode(qos.getIOType()));
				eQoS.appendChild(eQoSIOType);
				Element eQoSIOMax = dom.createElement("IOMax");
				eQoSIOMax.appendChild(dom.createTextNode(String.valueOf(qos.getIOMax())));
				eQoS.appendChild(eQoSIOMax);
				Element eQoSIOMin = dom.createElement("IOMin");
				eQoSIOMin.appendChild(dom.createTextNode(String.valueOf(qos.getIOMin())));
				eQoS.appendChild(eQoSIOMin);
				Element eQoSIOBurst = dom.createElement("IOBurst");
				eQoSIOBurst.appendChild(dom.createTextNode(String.valueOf(qos.getIOBurst())));
				eQoS.appendChild(eQoSIOBurst);
				Element eQoSIOBurstTime = dom.createElement("IOBurstTime");
				eQoSIOBurstTime.appendChild(dom.createTextNode(String.valueOf(qos.getIOBurstTime())));
				eQoS.appendChild(eQoSIOBurstTime);
				
				eQoSList.appendChild(eQoS);
			}

			// The full document is written here; TransformerException and any other exception
			// print only the message and make save return false.
			try {
				// 利用 DOM 樹寫到 XML 檔
				Transformer tr = TransformerFactory.newInstance().newTransformer();
				tr.setOutputProperty(OutputKeys.INDENT, "yes");
				tr.setOutputProperty(OutputKeys.METHOD, "xml");
				tr.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
				tr.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "4");

				// 轉成檔案
				tr.transform(new DOMSource(dom), new StreamResult(out));
			} catch (TransformerException te) {
				System.out.println(te.getMessage());
				return false;
			} catch (Exception ioe) {
				System.out.println(ioe.getMessage());
				return false;
			}
		} catch (ParserConfigurationException pce) {
			System.out.println("UsersXML: Error trying to instantiate DocumentBuilder "
							+ pce);
			return false;
		}
		// Reached only after the final transform succeeded.
		return true;
	}

	/**
	 * Returns true after all five stores are repopulated and false after printing any exception.
	 * Each store is cleared only right before its own section is parsed, so an exception midway
	 * leaves earlier stores rebuilt, the current one partly filled and later ones untouched.
	 */
	@Override
	public boolean read(final InputStream in, final NasStore nasStore, final DsStore dsStore, final ChapStore chapStore, final VasaStore vasaStore, final QoSStore qosStore) {
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		try {
			// The saved file never carries a DOCTYPE, so refuse one to keep external entities out
			dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			DocumentBuilder db = dbf.newDocumentBuilder();
			// The whole stream is parsed into memory before any store is changed, so malformed XML
			// fails here with no store cleared.
			Document dom = db.parse(in);

			Element doc = dom.getDocumentElement();
			// The file's Version and Language are stored as read, without comparison against
			// VERSION or the "En" that save writes.
			_version = getTextValue(doc, "Version");
			_language = getTextValue(doc, "Language");
			String appVersion = getTextValue(doc, "AppVersion");
			Boolean sendRecode = Boolean.valueOf(getTextValue(doc, "QapSendRecord"));
			// The send-record flag starts from readQapSendRecord and takes the file's value only
			// when the saved AppVersion matches the running one; for example, a file saved as
			// "1.0" with QapSendRecord "true" read by "1.1" keeps the readQapSendRecord result.
			_sendRecord = readQapSendRecord();
			if(appVersion.equals(_appVersion)) { 
				_sendRecord = sendRecode;
			}

			// A failure reading PluginUUID is printed and ignored, leaving _pluginUUID as it was;
			// unlike most lookups here, it does not abort the read.
			try {
				_pluginUUID = getTextValue(doc, "PluginUUID");
			} catch(Exception e) {
				e.printStackTrace();
			}
			String vasaServer = getTextValue(doc, "VasaServer");
			// A file saved without a VASA store carries "N/A" here, and that text is passed to
			// setVasaServer as is.
			vasaStore.setVasaServer(vasaServer);

			nasStore.clearNasMap();
			// getElementsByTagName matches exact names among all descendants in document order, so
			// "Nas" finds the Nas entries and not NasList.
			NodeList nNasList = doc.getElementsByTagName("Nas");
			for(int i = 0 ; i < nNasList.getLength(); ++i ) {
				Element nNas = (Element)nNasList.item(i);
				NasModel nas = new NasModel();
				nas.setSerialNumber(getTextValue(nNas, "SerialNumber"));
				nas.setServer(getTextValue(nNas, "Server"));
				nas.setPort(Integer.parseInt(getTextValue(nNas, "Port")));
				nas.setProtocolType(Integer.parseInt(getTextValue(nNas, "ProtocolType")));
				nas.setUsername(getTextValue(nNas, "Username"));
				// Reverses the save-side encryptSecret(true, …) on the stored password text.
				String nasPassword = encryptSecret(false, getTextValue(nNas, "Password"));
				nas.setPassword(nasPassword);
				
				String iscsiSecurityEnalbedStr = getTextValue(nNas, "IscsiSecurityEnabled");
				String nfsSecurityEnabledStr = getTextValue(nNas, "NfsSecurityEnabled");
				String fcSecurityEnabledStr = getTextValue(nNas, "FcSecurityEnabled");
				
				boolean iscsiSecurityEnabled = Boolean.parseBoolean(iscsiSecurityEnalbedStr);
				boolean nfsSecurityEnabled = Boolean.parseBoolean(nfsSecurityEnabledStr);
				boolean fcSecurityEnabled = Boolean.parseBoolean(fcSecurityEnabledStr);
				
				nas.setIscsiSecurityEnabled(iscsiSecurityEnabled);
				nas.setNfsSecurityEnabled(nfsSecurityEnabled);
				nas.setFcSecurityEnabled(fcSecurityEnabled);
				
				// An addNas that throws is swallowed, so that NAS is skipped and the loop goes on.
				try {
					nasStore.addNas(nas);
				} catch(Exception e) {
				}
			}
			
			dsStore.clearDsRecordMap();
			NodeList nDsList = doc.getElementsByTagName("Datastore");
			for(int i = 0 ; i < nDsList.getLength(); ++i ) {
				DsRecord dsRecord = null;
				Element nDs = (Element)nDsList.item(i);
				String dsUid = getTextValue(nDs, "DatastoreUid");
				String vsDsUid = getTextValue(nDs, "VsDatastoreUid");
				String dsName = getTextValue(nDs, "DsName");
				String dsType = getTextValue(nDs, "DsType");
				String nasServer = getTextValue(nDs, "NasServer");

				// Type strings are matched by substring in the order NFS, iSCSI, VVOL, FC, so a
				// type containing "NFS" is always read as NFS; a type matching none leaves
				// dsRecord null, and that null is what is added.
				if(dsType.contains("NFS"))	{
					String remotePath = getTextValue(nDs, "RemotePath");
					List<Map<String, Object>> mountedHostList = new ArrayList<Map<String, Object>>();
					// Only "NFS41" reads a MountedHostList, taking the first one found; with none
					// present the list stays empty, and both branches build the same NfsDsRecord.
					if(dsType.equals("NFS41")) {
						NodeList nMountedHostList = nDs.getElementsByTagName("MountedHostList");
						if(nMountedHostList.getLength() != 0) {
							Element eMountedHostList = (Element)nMountedHostList.item(0);
							NodeList hostList = eMountedHostList.getElementsByTagName("Host");
							for(int j = 0 ; j < hostList.getLength(); ++j ) {
								Element host = (Element)hostList.item(j);
								String hostIp = getTextValue(host, "HostIp");
								Map<String, Object> hostInfo = new HashMap<String, Object>();
								hostInfo.put("HostIp", hostIp);
								// Assumes each Host has a UsePathList; each IPv4 child's text
								// becomes one entry, giving the same map shape ("HostIp",
								// "UsePathList") that save walks.
								Element eUsePathList = (Element)host.getElementsByTagName("UsePathList").item(0);
								NodeList usePathList = eUsePathList.getElementsByTagName("IPv4");
								List<String> pathList = new ArrayList<String>();
								for(int k = 0 ; k < usePathList.getLength(); ++k ) {
									Element path = (Element)usePathList.item(k);
									String ipv4 = path.getTextContent();
									pathList.add(ipv4);
								}
								hostInfo.put("UsePathList", pathList);
								mountedHostList.add(hostInfo);
							}
						}
						dsRecord = new NfsDsRecord(dsUid, vsDsUid, dsName, dsType, nasServer, remotePath, mountedHostList);
					} else {
						dsRecord = new NfsDsRecord(dsUid, vsDsUid, dsName, dsType, nasServer, remotePath, mountedHostList);
					}
				} else if(dsType.contains("iSCSI")) {
					// If reading IscsiPort throws, the port falls back to "3260", which is what
					// files written by save get, since save writes no IscsiPort.
					String iscsiPort;
                    try {
                        iscsiPort = getTextValue(nDs, "IscsiPort");
                    } catch (Exception e) {
                        iscsiPort = "3260";
                    }
					String targetIqn = getTextValue(nDs, "TargetIqn");
					String amendStr = getTextValue(nDs, "Amend");
					boolean amend = Boolean.parseBoolean(amendStr);
					dsRecord = new IscsiDsRecord(dsUid, vsDsUid, dsName, dsType, nasServer, iscsiPort, targetIqn, amend);
				} else if(dsType.contains("VVOL")){
					String targetIqn = getTextValue(nDs, "TargetIqn");
					String containerId = getTextValue(nDs, "ContainerId");
					String protocolEndpointNaa = getTextValue(nDs, "ProtocolEndpointNaa");
					dsRecord = new VVolDsRecord(dsUid, vsDsUid, dsName, dsType, nasServer, targetIqn, containerId, protocolEndpointNaa);
				} else if(dsType.contains("FC")) {
					String lunNaa = getTextValue(nDs, "LunNaa");
					String targetWwpn = getTextValue(nDs, "TargetWwpn");
					// Empty TargetWwpn text gives 0; otherwise the decimal value is parsed, and
					// text that is not a valid long throws, which aborts the whole read.
					long wwpn = targetWwpn.isEmpty() ? 0 : Long.parseLong(targetWwpn);
					// FC records are rebuilt with the fixed port string "3260", since save writes
					// no port for them.
					dsRecord = new FcDsRecord(dsUid, vsDsUid, dsName, dsType, nasServer, "3260", lunNaa, wwpn);
				}
				// Records go into the store in document order; duplicate handling is left to
				// addDsRecordMap.
				dsStore.addDsRecordMap(dsRecord);
			}
			vasaStore.clearVasaMap();
			NodeList nStorageProfileList = doc.getElementsByTagName("StorageProfile");
			for(int i = 0 ; i < nStorageProfileList.getLength(); ++i ) {
				Element nStorageProfile = (Element)nStorageProfileList.item(i);
				VasaModel profile = new VasaModel();
				profile.profileName = getTextValue(nStorageProfile, "Name");
				profile.profileDescription = getTextValue(nStorageProfile, "Description");

				// The first CapabilityList under the profile supplies all eleven integers; a
				// missing or non-numeric value throws and aborts the read after datastores are
				// rebuilt.
				Element nCapabilityList = (Element)nStorageProfile.getElementsByTagName("CapabilityList").item(0);
				profile.ha = Integer.valueOf(getTextValue(nCapabilityList, "HA"));
				profile.replication = Integer.valueOf(getTextValue(nCapabilityList, "Replication"));
				profile.ssd = Integer.valueOf(getTextValue(nCapabilityList, "SSD"));
				profile.diskType = Integer.valueOf(getTextValue(nCapabilityList, "DiskType"));
				profile.protocol = Integer.valueOf(getTextValue(nCapabilityList, "Protocol"));
				profile.dedup = Integer.valueOf(getTextValue(nCapabilityList, "Dedup"));
				profile.compression = Integer.valueOf(getTextValue(nCapabilityList, "Compression"));
				profile.autogrow = Integer.valueOf(getTextValue(nCapabilityList, "Autogrow"));
				profile.thinProvisioning = Integer.valueOf(getTextValue(nCapabilityList, "Thin"));
				profile.encryption = Integer.valueOf(getTextValue(nCapabilityList, "Encryption"));
				profile.minRaidParity = Integer.valueOf(getTextValue(nCapabilityList, "MinRaidParity"));
				//Set into VasaStore
				try {
					// A profile that addProfile rejects by throwing is dropped silently.
					vasaStore.addProfile(profile);
				} catch(Exception e) {
				}
			}
			
			// CHAP entries are restored after storage profiles, although save writes ChapList
			// before StorageProfileList; lookups are by tag name, so element order in the file
			// does not matter.
			chapStore.clearChapMap();
			NodeList nChapList = doc.getElementsByTagName("Chap");
			for(int i = 0 ; i < nChapList.getLength(); ++i ) {
				Element nChap = (Element)nChapList.item(i);
				ChapModel chap = new ChapModel();
				chap.setDsName(getTextValue(nChap, "DatastoreName"));
				int chapEnable = Integer.parseInt(getTextValue(nChap, "ChapEnable"));
				chap.setChap(chapEnable);
				// A disabled CHAP (enable 0) gets an empty name and secret whatever the file
				// holds; any other value, for example 1, reads the name and decodes the secret.
				if(chapEnable == 0) {
					chap.setChapName("");
					chap.setChapSecret("");
				} else {
					chap.setChapName(getTextValue(nChap, "ChapName"));
					String chapSecret = encryptSecret(false, getTextValue(nChap, "ChapSecret"));
					chap.setChapSecret(chapSecret);
				}
				int mChapEnable = Integer.parseInt(getTextValue(nChap, "MutualChapEnable"));
				chap.setMutualChap(mChapEnable);
				// Mutual CHAP follows the same rule: 0 blanks the name and secret, any other value
				// reads and decodes them.
				if(mChapEnable == 0) {
					chap.setMutualChapName("");
					chap.setMutualChapSecret("");
				} else {
					chap.setMutualChapName(getTextValue(nChap, "MutualChapName"));
					String mChapSecret = encryptSecret(false, getTextValue(nChap, "MutualChapSecret"));
					chap.setMutualChapSecret(mChapSecret);
				}
				try {
					chapStore.addChap(chap);
				} catch(Exception e) {
				}
			}
			
			// QoS is restored last; a bad number here throws after the other four stores are
			// already rebuilt, leaving this store partly filled.
			qosStore.clearQoSMap();
			NodeList nQoSList = doc.getElementsByTagName("QoS");
			for(int i = 0 ; i < nQoSList.getLength(); ++i ) {
				Element nQoS = (Element)nQoSList.item(i);
				QoSModel qos = new QoSModel();
				qos.setDsUid(getTextValue(nQoS, "VsDatastoreUid"));
				
				boolean isQoSSIOCEnable = false;
				String qosSIOCEnable = getTextValue(nQoS, "QoSSIOCEnable");
				// Only the exact lowercase text "true" enables SIOC; "True" or an empty value
				// gives false.
				if(qosSIOCEnable.equals("true"))
					isQoSSIOCEnable = true;
				qos.setQoSSIOCEnable(isQoSSIOCEnable);
				int limits = Integer.parseInt(getTextValue(nQoS, "Limits"));
				qos.setLimits(limits);
				int shares = Integer.parseInt(getTextValue(nQoS, "Shares")); 
				qos.setshares(shares);
				qos.setQoSName(getTextValue(nQoS, "QoSName"));
				int weight = Integer.parseInt(getTextValue(nQoS, "Weight"));
				qos.setWeight(weight);
				qos.setIOType(getTextValue(nQoS, "IOType"));
				int ioMax = Integer.parseInt(getTextValue(nQoS, "IOMax"));
				qos.setIOMax(ioMax);
				int ioMin = Integer.parseInt(getTextValue(nQoS, "IOMin"));
				qos.setIOMin(ioMin);
				int ioBurst =Integer.parseInt(getTextValue(nQoS, "IOBurst"));
				qos.setIOBurst(ioBurst);
				int ioBurstTime = Integer.parseInt(getTextValue(nQoS, "IOBurstTime"));
				qos.setIOBurstTime(ioBurstTime);				
				try {
					qosStore.addQoS(qos);
				} catch(Exception e) {
				}				
			}
			// Success means parsing finished; records dropped by swallowed add exceptions do not
			// change this result.
			return true;
		} catch (ParserConfigurationException pce) {
			// Parser configuration and I/O failures print their message; any other exception,
			// including SAX parse errors and NumberFormatException, prints a stack trace, and all
			// three end in false.
			System.out.println(pce.getMessage());
		} catch (IOException ioe) {
			System.err.println(ioe.getMessage());
		} catch (Exception saxe) {
			saxe.printStackTrace();
		}
		return false;
	}

	/**
	 * Clears the stores held in this controller's fields, not those passed to save or read, in the
	 * order NAS, datastores, VASA profiles, CHAP, QoS.
	 */
	@Override
	public void clearDbCache() {
		_nasStore.clearNasMap();
		_dsStore.clearDsRecordMap();
		_vasaStore.clearVasaMap();
		_chapStore.clearChapMap();
		_qosStore.clearQoSMap();
	}
}
