/*
 * Reads and writes the version-1 XML settings database: NAS connection records with their
 * controllers and ports, datastore records and CHAP settings, under a QDocRoot element that starts
 * with a GlobalInfo header. The constructors work out where the database file lives from the
 * APPDATA environment variable and create its folder, and checkVersion then tests that file's
 * recorded Version against a wanted one. save walks the given stores and builds a DOM tree, which
 * a Transformer writes out as indented UTF-8. read parses such a stream, empties each store and
 * refills it from the matching elements. The overloads taking a QoSStore hand off to these, so QoS
 * data is neither written nor read in this format.
 */
package com.zendavel.vwcp.db;

import com.zendavel.vwcp.ds.ChapModel;
import com.zendavel.vwcp.ds.ChapStore;
import com.zendavel.vwcp.ds.DsRecord;
import com.zendavel.vwcp.ds.DsStore;
import com.zendavel.vwcp.ds.IscsiDsRecord;
import com.zendavel.vwcp.ds.NfsDsRecord;
import com.zendavel.vwcp.ds.QoSStore;
import com.zendavel.vwcp.nas.NasController;
import com.zendavel.vwcp.nas.NasModel;
import com.zendavel.vwcp.nas.NasPort;
import com.zendavel.vwcp.nas.NasStore;
import com.zendavel.vwcp.vasa.VasaStore;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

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
 * Version-1 implementation of the database controller; fields such as _dbFilePath, _version,
 * _language and the stores are inherited, not declared here.
 */
public class DatabaseCtrlV1 extends DatabaseCtrl {

	/**
	 * Written into GlobalInfo/Version by both output paths of save; _version, by contrast, holds
	 * whatever a read found in a file.
	 */
	public final static String VERSION = "1";
	
	
	/**
	 * Sets only _dbFilePath and prepares its folder; no store fields are assigned in this
	 * constructor.
	 */
	public DatabaseCtrlV1() {
		super();
		
		// APPDATA is normally present only on Windows; without it the file goes under a relative
		// conf folder, resolved against the process working directory.
		String userConfPath = System.getenv("APPDATA");
		if(userConfPath == null) {
			userConfPath = "conf";
			_dbFilePath = userConfPath + "/QnapNas.xml";
		}
		else {
			// Backslash separators are used in this branch to match the Windows-style path that
			// APPDATA supplies.
			userConfPath = userConfPath + "\\QNAP\\VSWCP";
			_dbFilePath = userConfPath + "\\QnapNas.xml";
		}
		
		// mkdirs creates the whole missing folder chain; when it fails, _dbFilePath is cleared so
		// callers get no database location.
		File file = new File(userConfPath);
		if(!file.exists()){
			if(!file.mkdirs()) {
				_dbFilePath = "";
			}
		}	
		
	}
	
	/**
	 * Builds a version-1 controller over another controller's state: the NAS, datastore and CHAP
	 * stores are shared by reference, not copied, so changes made through either object reach the
	 * same stores.
	 */
	public DatabaseCtrlV1(DatabaseCtrl dbCtrl) {
		super();
		
		_nasStore = dbCtrl._nasStore;
		_dsStore = dbCtrl._dsStore;
		_chapStore = dbCtrl._chapStore;
		_language = dbCtrl._language;
		_version = dbCtrl._version;
		_pluginUUID = dbCtrl._pluginUUID;
		
		// readQapSendRecord returns false in this class, so the send-record flag is set to false
		// here.
		boolean sendRecord = readQapSendRecord();
		setQapSendRecord(sendRecord);
		
		
		
		// Repeats the path choice and folder creation of the no-argument constructor; the path is
		// worked out again rather than copied from dbCtrl.
		String userConfPath = System.getenv("APPDATA");
		if(userConfPath == null) {
			userConfPath = "conf";
			_dbFilePath = userConfPath + "/QnapNas.xml";
		}
		else {
			userConfPath = userConfPath + "\\QNAP\\VSWCP";
			_dbFilePath = userConfPath + "\\QnapNas.xml";
		}
		
		File file = new File(userConfPath);
		if(!file.exists()){
			if(!file.mkdirs()) {
				_dbFilePath = "";
			}
		}	
	}


	/**
	 * Version 1 stores no send-record setting, so this answers false.
	 */
	@Override
	public boolean readQapSendRecord() {
		return false;
	}

	/**
	 * Returns true only when the database file exists, readVersion() succeeds and the version it
	 * leaves behind equals the argument; any exception, such as a null argument reaching equals,
	 * gives false.
	 */
	@Override
	public boolean checkVersion(String version) {
		try {
			File dbFile = new File(_dbFilePath);
			if(!dbFile.exists())
				return false;
			
			// The comparison below uses whatever _version holds after this inherited call returns,
			// so that call is expected to load it from the file.
			boolean result = readVersion();
			if(!result)
				return false;
		
			return version.equals(_version);
		} catch(Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * Writes the stores to out as one XML document and returns true on success, false on a parser
	 * or transformer failure. vasaStore is not written. dsStore and chapStore are used without
	 * null checks, so unlike nasStore they must be non-null.
	 */
	public boolean save(
			OutputStream out, 
			NasStore nasStore, 
			DsStore dsStore,
			ChapStore chapStore,
			VasaStore vasaStore)
	{
        /////////////////////////////////
        // Create a new XML Document root
        /////////////////////////////////
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		try {
            DocumentBuilder db = dbf.newDocumentBuilder();
            Document dom = db.newDocument();
            
            Element eQDocRoot = dom.createElement("QDocRoot");
            dom.appendChild(eQDocRoot);
            
			// GlobalInfo carries the constant VERSION and the fixed language En in both branches,
			// whatever _language holds.
			Element eGlobalInfo = dom.createElement("GlobalInfo");
			Element eVersion = dom.createElement("Version");
			eVersion.appendChild(dom.createTextNode(VERSION));
			Element eLanguage = dom.createElement("Language");
			eLanguage.appendChild(dom.createTextNode("En"));
			
			eGlobalInfo.appendChild(eVersion);
			eGlobalInfo.appendChild(eLanguage);
			
			eQDocRoot.appendChild(eGlobalInfo);
			
	        //////////////////////
	        //Add Nas Model into XML
	        /////////////////
	        Element eNasList =dom.createElement("NasList");
            eQDocRoot.appendChild(eNasList);
            
            // With no NAS store the document is written at once with an empty NasList and no
            // DatastoreList or ChapList, and the method returns, so datastores and CHAP entries
            // are skipped in this case.
            if(nasStore == null) {   
		        try {
		            Transformer tr = TransformerFactory.newInstance().newTransformer();
		            tr.setOutputProperty(OutputKeys.INDENT, "yes");
		            tr.setOutputProperty(OutputKeys.METHOD, "xml");
		            tr.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
		            // The namespaced indent-amount property sets four-space indentation on
		            // transformers that recognize it; the INDENT property alone does not fix the
		            // width.
		            tr.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "4");
		
		            // send DOM to the output stream
		            tr.transform(new DOMSource(dom), 
		                                 new StreamResult(out)); 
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
            else {
		        // Emits one Nas element per map value, in the map's iteration order; each holds
		        // the connection fields, two security flags written as true/false text, and a
		        // nested ControllerList.
		        for(NasModel nas : nasStore.getNasMap().values()) {
		        	Element eNas = dom.createElement("Nas");
		        	
					Element eSerialNumber = dom.createElement("SerialNumber");
					eSerialNumber.appendChild(dom.createTextNode(nas.getSerialNumber()));
					eNas.appendChild(eSerialNumber);
					
					Element eServer = dom.createElement("Server");
					eServer.appendChild(dom.createTextNode(nas.getServer()));
					eNas.appendChild(eServer);
					
					Element ePort = dom.createElement("Port");
					// Port and ProtocolType are ints written as decimal text, which is what read
					// expects when it parses them with Integer.parseInt.
					ePort.appendChild(dom.createTextNode(String.valueOf(nas.getPort())));
					eNas.appendChild(ePort);
					
					Element eProtocolType = dom.createElement("ProtocolType");
					eProtocolType.appendChild(dom.createTextNode(Integer.toString(nas.getProtocolType())));
					eNas.appendChild(eProtocolType);
					
					Element eUsername = dom.createElement("Username");
					eUsername.appendChild(dom.createTextNode(nas.getUsername()));
					eNas.appendChild(eUsername);
					
					Element ePassword = dom.createElement("Password");
					ePassword.appendChild(dom.createTextNode(nas.getPassword()));
					eNas.appendChild(ePassword);
					
					Element eIscsiSecurityEnabled = dom.createElement("IscsiSecurityEnabled");
					eIscsiSecurityEnabled.appendChild(dom.createTextNode(String.valueOf(nas.isIscsiSecurityEnabled())));
					eNas.appendChild(eIscsiSecurityEnabled);
					
					Element eNfsSecurityEnabled = dom.createElement("NfsSecurityEnabled");
					eNfsSecurityEnabled.appendChild(dom.createTextNode(String.valueOf(nas.isNfsSecurityEnabled())));
					eNas.appendChild(eNfsSecurityEnabled);
			    
					
			        ////////////////////
					//Add Nas Controller
					/////////////////////////
					Element eNasControllerList = dom.createElement("ControllerList");
					// Controllers nest a PortList of NasPort entries; read rebuilds only the
					// Nas-level fields, not this controller and port hierarchy.
					for (NasController nasController : nas.getNasControllerList()) {
	
			        	Element eNasController = dom.createElement("Controller");
			        	
						Element eControllerName =dom.createElement("Name");
						eControllerName.appendChild(dom.createTextNode(nasController.getName()));
						eNasController.appendChild(eControllerName);
						
						Element eControllerSerialNumber = dom.createElement("SerialNumber");
						eControllerSerialNumber.appendChild(dom.createTextNode(nasController.getSerialNumber()));
						eNasController.appendChild(eControllerSerialNumber);
					
				
				        ////////////////
						//Add Nas Port
						/////////////
						Element eControllerPortList = dom.createElement("PortList");
						for(NasPort nasPort: nasController.getPortList()) {
				        	Element eNasPort = dom.createElement("NasPort");
				        	
				        	Element eNasPortInterfaceID = dom.createElement("InterfaceID");
					        eNasPortInterfaceID.appendChild(dom.createTextNode(Integer.toString(nasPort.getInterfaceID())));
					        eNasPort.appendChild(eNasPortInterfaceID);
					        
					        Element eNasPortIPv4 = dom.createElement("IPv4");
					        eNasPortIPv4.appendChild(dom.createTextNode(nasPort.getIpv4()));
					        eNasPort.appendChild(eNasPortIPv4);
					        
					        Element eNasPortIPv6 = dom.createElement("IPv6");
					        eNasPortIPv6.appendChild(dom.createTextNode(nasPort.getIpv6()));
					        eNasPort.appendChild(eNasPortIPv6);
					        
					        Element eNasPortMAC = dom.createElement("MAC");
					        eNasPortMAC.appendChild(dom.createTextNode(nasPort.getMac()));
					        eNasPort.appendChild(eNasPortMAC);
					        
					        Element eNasPortPort = dom.createElement("Port");
					        eNasPortPort.appendChild(dom.createTextNode(Integer.toString(nasPort.getPort())));
					        eNasPort.appendChild(eNasPortPort);
					        
					        // Connection type is stored as a digit: Http becomes 0 and Https 1.
					        // The value starts at 0, so a constant not listed in the switch also
					        // writes 0.
					        Element eNasPortConnectionType = dom.createElement("ConnectionType");
					        NasPort.NasPortConnectionType cType = nasPort.getConnectionType();
					        String nasPortConnectionTypeValue = "0";
					        switch(cType) {
					        	case Http:
					        		nasPortConnectionTypeValue = "0";
					        		break;
					        	case Https:
					        		nasPortConnectionTypeValue = "1";
					        		break;
					        }
					        eNasPortConnectionType.appendChild(dom.createTextNode(nasPortConnectionTypeValue));
					        eNasPort.appendChild(eNasPortConnectionType);
					        
					        // Port type mapping, traced: ManagedPort gives 0, ServicePort 1,
					        // DataPort 2; the starting 0 covers any constant not listed.
					        Element eNasPortPortType = dom.createElement("PortType");
					        NasPort.NasPortType pType = nasPort.getPortType();
					        String nasPortPortTypeValue = "0";
					        switch(pType) {
					        	case ManagedPort:
					        		nasPortPortTypeValue = "0";
					        		break;
					        	case ServicePort:
					        		nasPortPortTypeValue = "1";
					        		break;
					        	case DataPort:
					        		nasPortPortTypeValue = "2";
					        		break;
					        }
					        eNasPortPortType.appendChild(dom.createTextNode(nasPortPortTypeValue));
					        eNasPort.appendChild(eNasPortPortType);
					        
					        // The three port flags are written as the literal text true or false,
					        // the same form String.valueOf gives for the Nas-level flags.
					        Element eNasPortIsMaster = dom.createElement("IsMaster");
					        String isMasterValue = "false";
					        if(nasPort.getIsMaster())
					        	isMasterValue = "true";
					        eNasPortIsMaster.appendChild(dom.createTextNode(isMasterValue));
					        eNasPort.appendChild(eNasPortIsMaster);
					        
					        Element eNasPortIsFixedIpV4 = dom.createElement("IsFixedIpV4");
					        String isFixedIpV4Value = "false";
					        if(nasPort.getIsFixedIpV4())
					        	isFixedIpV4Value = "true";
					        eNasPortIsFixedIpV4.appendChild(dom.createTextNode(isFixedIpV4Value));
					        eNasPort.appendChild(eNasPortIsFixedIpV4);
					        
					        Element eNasPortIsFixedIpV6 = dom.createElement("IsFixedIpV6");
					        String isFixedIpV6Value = "false";
					        if(nasPort.getIsFixedIpV6())
					        	isFixedIpV6Value = "true";
					        eNasPortIsFixedIpV6.appendChild(dom.createTextNode(isFixedIpV6Value));
					        eNasPort.appendChild(eNasPortIsFixedIpV6);
					        
							eControllerPortList.appendChild(eNasPort);
						}
						eNasController.appendChild(eControllerPortList);
						
						eNasControllerList.appendChild(eNasController);
					}
					eNas.appendChild(eNasControllerList);
					
					eNasList.appendChild(eNas);
	        	}
	        }
            
	        //////////////////////
	        //Add DatastoreList
	        ////////////////////
	        Element eDsList = dom.createElement("DatastoreList");
            eQDocRoot.appendChild(eDsList);
            
	        // Each datastore gets five common fields, and its subtype then decides the extra ones:
	        // RemotePath for NfsDsRecord; TargetIqn, IscsiPort and Amend for IscsiDsRecord;
	        // nothing more for any other type.
	        for(DsRecord ds: dsStore.getDsRecordMap().values()) {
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
	        	
	        	// The subtype is tested with instanceof here, but read chooses it from the DsType
	        	// text, so DsType has to contain NFS or iSCSI for a record to come back as the
	        	// same kind.
	        	if(ds instanceof NfsDsRecord) {
	        		
	        		NfsDsRecord nfsDs = (NfsDsRecord)ds;

	        		Element eRemotePath = dom.createElement("RemotePath");
	        		eRemotePath.appendChild(dom.createTextNode(nfsDs.getRemotePath()));
		        	
		        	eDs.appendChild(eRemotePath);
	        	}
	        	else if(ds instanceof IscsiDsRecord){
	        		
	        		IscsiDsRecord iscsiDs = (IscsiDsRecord)ds;
	        		
	        		Element eTargetIqn = dom.createElement("TargetIqn");
	        		eTargetIqn.appendChild(dom.createTextNode(iscsiDs.getTargetIqn()));
		        	
		        	eDs.appendChild(eTargetIqn);
		        	
		        	Element eIscsiPort = dom.createElement("IscsiPort"); 
		        	eIscsiPort.appendChild(dom.createTextNode(iscsiDs.getPort()));
		        	eDs.appendChild(eIscsiPort);
		        	Element eAmend = dom.createElement("Amend");
		        	eAmend.appendChild(dom.createTextNode(String.valueOf(iscsiDs.isAmend())));
		        	eDs.appendChild(eAmend);
	        	}
	        	
	        	eDsList.appendChild(eDs);
	        }
	        
	        //////////////////////
	        //Add ChapList
	        /////////////////////
	        Element eChapList = dom.createElement("ChapList");
	        eQDocRoot.appendChild(eChapList);
	        
	        // Each entry writes both plain and mutual CHAP settings. The enable flags go out
	        // through String.valueOf, and read parses them back with Integer.parseInt.
	        for(ChapModel chap: chapStore.getChapMap().values()) {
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
	        	
	        	Element eChapSecret= dom.createElement("ChapSecret");
	        	// Secrets go through encryptSecret with true before being stored, and read passes
	        	// the stored text to the same helper with false.
	        	String chapSecret = this.encryptSecret(true, chap.getChapSecret());
	        	eChapSecret.appendChild(dom.createTextNode(chapSecret));
	        	eChap.appendChild(eChapSecret);
	        	
	        	Element eMutualChapEnable = dom.createElement("MutualChapEnable");
	        	eMutualChapEnable.appendChild(dom.createTextNode(String.valueOf(chap.getMutualChap())));
	        	eChap.appendChild(eMutualChapEnable);
	        	
	        	Element eMutualChapName = dom.createElement("MutualChapName");
	        	eMutualChapName.appendChild(dom.createTextNode(chap.getMutualChapName()));
	        	eChap.appendChild(eMutualChapName);
	        	
	        	Element eMutualChapSecret= dom.createElement("MutualChapSecret");
	        	String mChapSecret = this.encryptSecret(true, chap.getMutualChapSecret());
	        	eMutualChapSecret.appendChild(dom.createTextNode(mChapSecret));
	        	eChap.appendChild(eMutualChapSecret);
	        	
	        	eChapList.appendChild(eChap);
	        }
	        
	        //////////////////////
	        // Output
	        //////////////////////
 			
            //transform the Document into the output stream
		            
            try {
                // Uses the same output settings as the early-return path, so both branches produce
                // files formatted alike.
                Transformer tr = TransformerFactory.newInstance().newTransformer();
                tr.setOutputProperty(OutputKeys.INDENT, "yes");
                tr.setOutputProperty(OutputKeys.METHOD, "xml");
                tr.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
                tr.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "4");
			
                // send DOM to the output stream
                tr.transform(new DOMSource(dom), 
								                 new StreamResult(out)); 
				return true;
				
			} catch (TransformerException te) {
                // Transform failures print only the message to standard output and report false;
                // the Exception catch also covers runtime errors raised inside this inner try.
                System.out.println(te.getMessage());
				return false;
				
			} catch (Exception ioe) {
                System.out.println(ioe.getMessage());
				return false;
			}
			
        } catch (ParserConfigurationException pce) {
            // Reached when no DocumentBuilder can be made; nothing has been written to out by
            // then.
            System.out.println("UsersXML: Error trying to instantiate DocumentBuilder " + pce);
			return false;
        }
	}
	
	/**
	 * Parses in and replaces the contents of the NAS, datastore and CHAP stores, returning true
	 * only if every step completes; vasaStore is not used. Each store is cleared just before its
	 * own section is read, so a failure part-way through, such as a non-numeric Port, returns
	 * false with earlier sections loaded and later stores either untouched or partly filled.
	 */
	public boolean read(
			InputStream in,
			NasStore nasStore,
			DsStore dsStore,
			ChapStore chapStore,
			VasaStore vasaStore
			) {
		
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        try {
            // This parser feature makes any document with a DOCTYPE declaration fail to parse, and
            // read then returns false; a parser that does not support the feature throws here and
            // also leads to false.
            dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            DocumentBuilder db = dbf.newDocumentBuilder();
			Document dom = db.parse(in);
			
			Element doc = dom.getDocumentElement();
			
			// Version and Language are taken from the root element and kept on this object, as
			// readVersion does.
			_version = getTextValue(doc, "Version");
			_language = getTextValue(doc, "Language");
			
			/////////////////////
			// Nas model
			////////////////////
			nasStore.clearNasMap();
            // getElementsByTagName matches descendants at any depth but only by exact name, so
            // NasList, NasPort and Controller elements are not picked up.
            NodeList nNasList = doc.getElementsByTagName("Nas");
            for(int i = 0 ; i < nNasList.getLength();i++) {

                Element nNas = (Element)nNasList.item(i);
                
                NasModel nas = new NasModel();
                nas.setSerialNumber(getTextValue(nNas, "SerialNumber"));
                nas.setServer(getTextValue(nNas, "Server"));
                // Integer.parseInt throws NumberFormatException on non-numeric text, which ends
                // the whole read through the outer catch.
                nas.setPort(Integer.parseInt(getTextValue(nNas, "Port")));
                nas.setProtocolType(Integer.parseInt(getTextValue(nNas, "ProtocolType")));
                nas.setUsername(getTextValue(nNas, "Username"));
                nas.setPassword(getTextValue(nNas, "Password"));
                
                String iscsiSecurityEnalbedStr = getTextValue(nNas, "IscsiSecurityEnabled");
			    String nfsSecurityEnabledStr = getTextValue(nNas, "NfsSecurityEnabled");
			    // Boolean.parseBoolean gives true only for the text true in any letter case;
			    // anything else, including null, gives false.
			    boolean iscsiSecurityEnabled = Boolean.parseBoolean(iscsiSecurityEnalbedStr);
			    boolean nfsSecurityEnabled = Boolean.parseBoolean(nfsSecurityEnabledStr);
			    nas.setIscsiSecurityEnabled(iscsiSecurityEnabled);
			    nas.setNfsSecurityEnabled(nfsSecurityEnabled);
                
                // A NAS that addNas rejects with an exception is skipped without any message, and
                // the loop moves on to the next element.
                try{
                	nasStore.addNas(nas);
                }catch(Exception e){
                }
            }
		    
            ///////////////////
            // DsRecord
            ///////////////////
            dsStore.clearDsRecordMap();
            NodeList nDsList = doc.getElementsByTagName("Datastore");
            for (int i = 0 ; i < nDsList.getLength();i++) {
            		DsRecord dsRecord = null;
            	
                    Element nDs = (Element)nDsList.item(i);
                    
                    String dsUid = getTextValue(nDs, "DatastoreUid");
    			    String vsDsUid = getTextValue(nDs, "VsDatastoreUid");
                    String dsName = getTextValue(nDs, "DsName");
    			    String dsType = getTextValue(nDs, "DsType");
    			    String nasServer = getTextValue(nDs, "NasServer");
    			    
    			    // The subtype is chosen by case-sensitive substring: a DsType containing NFS
    			    // builds an NfsDsRecord, one containing iSCSI an IscsiDsRecord. The NFS test
    			    // runs first, so a type naming both is read as NFS.
    			    if(dsType.contains("NFS")) {
    			    	String remotePath = getTextValue(nDs,"RemotePath");
    			    	dsRecord = new NfsDsRecord(dsUid, vsDsUid, dsName, dsType, nasServer, remotePath);
    			    }
    			    else if(dsType.contains("iSCSI")){
    			    	String iscsiPort = "";
    			    	try {
    			    		iscsiPort =  getTextValue(nDs, "IscsiPort");
    			    	} catch (Exception e){
    			    		// fall back to the default iSCSI port
    			    		iscsiPort = "3260";
    			    	}
    			    	String targetIqn = getTextValue(nDs,"TargetIqn");
    			    	// Amend comes back false unless the stored text is true.
    			    	String amendStr = getTextValue(nDs, "Amend");
    			    	boolean amend = Boolean.parseBoolean(amendStr);
    			    	dsRecord = new IscsiDsRecord(dsUid, vsDsUid, dsName, dsType, nasServer, iscsiPort, targetIqn, amend);
    			    }
    			    
    			    dsStore.addDsRecordMap(dsRecord);
            }
            
            ////////////////////
            //Chap model
            ///////////////////
            chapStore.clearChapMap();
            NodeList nChapList = doc.getElementsByTagName("Chap");
            for(int i = 0 ; i < nChapList.getLength();i++) {

                Element nChap = (Element)nChapList.item(i);
                
                ChapModel chap = new ChapModel();
                chap.setDsName(getTextValue(nChap, "DatastoreName"));
                
                // ChapEnable must be integer text. For 0, the name and secret are set to empty
                // strings without reading their elements; for 1, both are read and the secret goes
                // through encryptSecret with false.
                int chapEnable = Integer.parseInt(getTextValue(nChap, "ChapEnable"));
                chap.setChap(chapEnable);
                
                if(chapEnable == 0) {
                	chap.setChapName("");
                	chap.setChapSecret("");
                }
                else {
                	chap.setChapName(getTextValue(nChap, "ChapName"));
                	
                	String chapSecret = this.encryptSecret(false, getTextValue(nChap, "ChapSecret"));
                	chap.setChapSecret(chapSecret);
                }
                
                // Mutual CHAP follows the same rule on its own, so an entry may have plain CHAP
                // off and mutual CHAP on.
                int mChapEnable = Integer.parseInt(getTextValue(nChap, "MutualChapEnable"));
                chap.setMutualChap(mChapEnable);

                if(mChapEnable == 0) {
                	chap.setMutualChapName("");
                	chap.setMutualChapSecret("");
                }
                else {
                	chap.setMutualChapName(getTextValue(nChap, "MutualChapName"));
                	
                	String mChapSecret = this.encryptSecret(false, getTextValue(nChap, "MutualChapSecret"));
                	chap.setMutualChapSecret(mChapSecret);
                }
                
                // As with NAS entries, a CHAP entry that addChap rejects is dropped without a
                // message.
                try{
                	chapStore.addChap(chap);
                }catch(Exception e){
                	
                }
            }
			
			return true;
			
        } catch (ParserConfigurationException pce) {
            // Each failure is reported on the console and ends in false; the final catch also
            // takes SAXException from malformed XML and runtime errors such as
            // NumberFormatException.
            System.out.println(pce.getMessage());
        } catch (IOException ioe) {
            System.err.println(ioe.getMessage());
        } catch (Exception saxe) {
            saxe.printStackTrace();
        }
		return false;
	}
	
	/**
	 * Parses the whole stream only to load Version and Language into _version and _language,
	 * leaving the stores untouched. Returns false on any parse failure, including a document that
	 * declares a DOCTYPE.
	 */
	@Override
	public boolean readVersion(InputStream in) {
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        try {
            dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            DocumentBuilder db = dbf.newDocumentBuilder();
			Document dom = db.parse(in);
			
			Element doc = dom.getDocumentElement();
			
			_version = getTextValue(doc, "Version");
			_language = getTextValue(doc, "Language");
			
			return true;
			
        } catch (ParserConfigurationException pce) {
            System.out.println(pce.getMessage());
        } catch (IOException ioe) {
            System.err.println(ioe.getMessage());
        } catch (Exception saxe) {
            saxe.printStackTrace();
        }
		return false;
	}

	/**
	 * Drops the QoS store and lets the five-argument save do the work, so QoS settings are not
	 * kept in a version-1 file.
	 */
	@Override
	public boolean save(
			OutputStream out, 
			NasStore nasStore, 
			DsStore dsStore,
			ChapStore chapStore, 
			VasaStore vasaStore, 
			QoSStore qosStore) {

		return save(out, nasStore, dsStore, chapStore, vasaStore);
	}

	/**
	 * Hands off in the same way; qosStore is neither cleared nor filled.
	 */
	@Override
	public boolean read(
			InputStream in,
			NasStore nasStore,
			DsStore dsStore,
			ChapStore chapStore,
			VasaStore vasaStore, 
			QoSStore qosStore) {

		return read(in, nasStore, dsStore, chapStore, vasaStore);
	}
	
	/**
	 * Empties all five stores held by this object, including _vasaStore and _qosStore, so those
	 * fields must be set before this is called.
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
