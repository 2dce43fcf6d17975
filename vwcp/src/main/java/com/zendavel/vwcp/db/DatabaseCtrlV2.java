/*
 * Serializes NAS, datastore and CHAP configuration to an XML document and loads it back, as the
 * version "2" format of the database controller it extends. save builds a DOM under a QDocRoot
 * element with GlobalInfo, NasList, DatastoreList and ChapList sections, passes passwords and CHAP
 * secrets through encryptSecret(true, ...), and writes the result as indented UTF-8 XML to the
 * caller's stream. read parses the same layout and fills the inherited _version, _language,
 * _sendRecord and _pluginUUID fields. It also clears and refills the three stores, passing the
 * same secret fields through encryptSecret(false, ...). Both methods use the inherited
 * _sendRecord, _appVersion and _pluginUUID state, so values loaded by read are the ones a later
 * save writes out.
 */
package com.zendavel.vwcp.db;

import com.zendavel.vwcp.ds.ChapModel;
import com.zendavel.vwcp.ds.ChapStore;
import com.zendavel.vwcp.ds.DsRecord;
import com.zendavel.vwcp.ds.DsStore;
import com.zendavel.vwcp.ds.IscsiDsRecord;
import com.zendavel.vwcp.ds.NfsDsRecord;
import com.zendavel.vwcp.nas.NasController;
import com.zendavel.vwcp.nas.NasModel;
import com.zendavel.vwcp.nas.NasPort;
import com.zendavel.vwcp.nas.NasStore;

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

public class DatabaseCtrlV2 extends DatabaseCtrlV1
{	   
	/**
	 * save writes this as the text of GlobalInfo/Version; read stores whatever Version the file
	 * holds in _version and does not compare it to this constant.
	 */
	public static final String VERSION = "2";
    
	// C-TOR
    public DatabaseCtrlV2()
    {     	
    	
    }
    
    /**
     * Hands the given controller to the DatabaseCtrlV1 constructor, which decides what is taken
     * from it.
     */
    public DatabaseCtrlV2(DatabaseCtrl dbCtrl) {
    	super(dbCtrl);
    }
    
    /**
     * read uses this as the default for _sendRecord, so under this class a stored QapSendRecord
     * survives only when the file's AppVersion matches _appVersion; in every other case the flag
     * becomes false.
     */
    @Override
    public boolean readQapSendRecord() {
    	return false;
    }
    
    
    // Public methods
    public boolean save(OutputStream out, NasStore nasStore, DsStore dsStore, ChapStore chapStore)
	{
    	// Returns true only after the whole document has been transformed into out; every failure
    	// is printed and reported as false rather than thrown, so callers must check the result.
    	DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();

		try 
		{
	        DocumentBuilder db = dbf.newDocumentBuilder(); 
	    
	        //create the root element and add it to the document
	        //<QDocRoot>
	        Document dom = db.newDocument();       
	        // read does not check this root name; it searches for Nas, Datastore and Chap elements
	        // at any depth below whatever the document element is.
	        Element eQDocRoot = dom.createElement("QDocRoot");    
	        dom.appendChild(eQDocRoot);  	 
	        
	        //<GlobalInfo>
	        Element eGlobalInfo = dom.createElement("GlobalInfo");	        
	        
	        Element eVersion = dom.createElement("Version");	        
	        eVersion.appendChild(
        			dom.createTextNode(VERSION));
	        
	        Element eLanguage = dom.createElement("Language");	        
	        eLanguage.appendChild(
        			dom.createTextNode("En"));
	        
	        Element eQapSendRecord = dom.createElement("QapSendRecord");
	        // _sendRecord is written as the text "true" or "false" via String.valueOf; read turns
	        // it back with Boolean.valueOf.
	        eQapSendRecord.appendChild(dom.createTextNode(String.valueOf(_sendRecord)));
	        
	        Element eAppVersion = dom.createElement("AppVersion");
	        // read compares this stored AppVersion with its own _appVersion to decide whether the
	        // stored QapSendRecord is kept.
	        eAppVersion.appendChild(dom.createTextNode(_appVersion));
	        
	        Element ePluginUUID = dom.createElement("PluginUUID");
	        ePluginUUID.appendChild(dom.createTextNode(_pluginUUID));
	        
	        // The order of children inside GlobalInfo only affects layout, because read looks each
	        // value up by element name.
	        eGlobalInfo.appendChild(eVersion);
	        eGlobalInfo.appendChild(eLanguage);
	        eGlobalInfo.appendChild(eQapSendRecord);
	        eGlobalInfo.appendChild(eAppVersion);
	        eGlobalInfo.appendChild(ePluginUUID);
	        
	        eQDocRoot.appendChild(eGlobalInfo);
	        
	        //Handle Nas List
	        //<NasList>
	    	Element eNasList = dom.createElement("NasList");
	    	// NasList is attached before the null check, so even the early-return document
	    	// contains an empty NasList element.
	    	eQDocRoot.appendChild(eNasList);	
	    	// With no NAS store the method writes only GlobalInfo and the empty NasList and
	    	// returns here; the DatastoreList and ChapList sections are not produced at all in
	    	// that case, even if dsStore and chapStore hold data.
	    	if(null == nasStore)
	    	{
	    		try 
	    		{
	    			// Same settings as the final write below: indented XML in UTF-8, with the
	    			// Apache indent-amount key setting the indentation width to four spaces.
	    			Transformer tr = TransformerFactory.newInstance().newTransformer();
	    			tr.setOutputProperty(OutputKeys.INDENT, "yes");
	    			tr.setOutputProperty(OutputKeys.METHOD, "xml");
	    			tr.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
	    			tr.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "4");    	
	    	        
	    			// Create xml for Nas
	    			tr.transform(new DOMSource(dom), new StreamResult(out));
	    			return true;
	    		} 
	    		catch (TransformerConfigurationException e) {
	    			// Every failure in this early write is printed as a stack trace and reported
	    			// as false.
	    			e.printStackTrace();
	    			return false;
	    		} 
	    		catch (TransformerFactoryConfigurationError e) 
	    		{
	    			e.printStackTrace();
	    			return false;
	    		} 
	    		catch (TransformerException e) 
	    		{
	    			e.printStackTrace();
	    			return false;
	    		}
	    	}
	    	else // Nas create
	    	{
	    		// NAS entries appear in the iteration order of the map returned by getNasMap.
	    		for( NasModel nas : nasStore.getNasMap().values())
	        	{
	        		  //<Nas>
	        		  Element eNas = dom.createElement("Nas");		      
	        		  
	                  Element eSerialNumber = dom.createElement("SerialNumber");
	                  eSerialNumber.appendChild(
	          			dom.createTextNode(nas.getSerialNumber()));
	                  eNas.appendChild(eSerialNumber);	       
	                  
	                  Element eServer = dom.createElement("Server");
	                  eServer.appendChild(
	          			dom.createTextNode(nas.getServer()));
	                  eNas.appendChild(eServer);
	                  
	                  Element ePort = dom.createElement("Port");
	                  ePort.appendChild(
	          			dom.createTextNode(String.valueOf(nas.getPort())));
	                  eNas.appendChild(ePort);
				      
	                  Element eProtocolType = dom.createElement("ProtocolType");
	                  eProtocolType.appendChild(
	          			dom.createTextNode(Integer.toString(nas.getProtocolType())));
	                  eNas.appendChild(eProtocolType);
	                  
				      Element eUsername = dom.createElement("Username");
				      eUsername.appendChild(
						dom.createTextNode(nas.getUsername()));
				      eNas.appendChild(eUsername);	
				      
				      
				      Element ePassword = dom.createElement("Password");
				      // The password is stored as whatever encryptSecret(true, ...) returns, and
				      // read hands the stored text to encryptSecret(false, ...), so both sides
				      // must keep the same flag convention for files to round-trip.
				      final String nasPassword = encryptSecret(true, nas.getPassword());
				      ePassword.appendChild(
						dom.createTextNode(nasPassword));
				      eNas.appendChild(ePassword);
				      
				      Element eIscsiSecurityEnabled = dom.createElement("IscsiSecurityEnabled");
				      eIscsiSecurityEnabled.appendChild(
						dom.createTextNode(String.valueOf(nas.isIscsiSecurityEnabled())));
				      eNas.appendChild(eIscsiSecurityEnabled);
				      
				      Element eNfsSecurityEnabled = dom.createElement("NfsSecurityEnabled");
				      eNfsSecurityEnabled.appendChild(
						dom.createTextNode(String.valueOf(nas.isNfsSecurityEnabled())));
				      eNas.appendChild(eNfsSecurityEnabled);
				      
				      //<ControllerList>
				      Element eNasControllerList = dom.createElement("ControllerList");
				      
				      // Controllers and their ports are nested under each Nas element; read
				      // restores only the flat NAS fields and does not parse this ControllerList.
				      for(NasController nasController : nas.getNasControllerList())
				      {
				    	  //<Controller>
					      Element eNasController = dom.createElement("Controller");
					      
					      Element eControllerName = dom.createElement("Name");
					      eControllerName.appendChild(
							dom.createTextNode(nasController.getName()));
					      eNasController.appendChild(eControllerName);
					      
					      Element eControllerSerialNumber = dom.createElement("SerialNumber");
					      eControllerSerialNumber.appendChild(
							dom.createTextNode(nasController.getSerialNumber()));
					      eNasController.appendChild(eControllerSerialNumber);
					      
					      //<PortList>
					      Element eControllerPortList = dom.createElement("PortList");
					      
					      for(NasPort nasPort : nasController.getPortList())
					      {
					    	  //<NasPort>
						      Element eNasPort = dom.createElement("NasPort");
					    	  
					    	  Element eNasPortInterfaceID = dom.createElement("InterfaceID");
					    	  eNasPortInterfaceID.appendChild(
					    			  dom.createTextNode(Integer.toString(nasPort.getInterfaceID())));
					    	  eNasPort.appendChild(eNasPortInterfaceID);
					    	  
					    	  Element eNasPortIPv4 = dom.createElement("IPv4");
					    	  eNasPortIPv4.appendChild(
					    			  dom.createTextNode(nasPort.getIpv4()));
					    	  eNasPort.appendChild(eNasPortIPv4);
					    	  
					    	  Element eNasPortIPv6 = dom.createElement("IPv6");
					    	  eNasPortIPv6.appendChild(
					    			  dom.createTextNode(nasPort.getIpv6()));
					    	  eNasPort.appendChild(eNasPortIPv6);
					    	  
					    	  Element eNasPortMAC = dom.createElement("MAC");
					    	  eNasPortMAC.appendChild(
					    			  dom.createTextNode(nasPort.getMac()));
					    	  eNasPort.appendChild(eNasPortMAC);
					    	  
					    	  Element eNasPortPort = dom.createElement("Port");
					    	  eNasPortPort.appendChild(
					    			  dom.createTextNode(Integer.toString(nasPort.getPort())));
					    	  eNasPort.appendChild(eNasPortPort);
					    	  
					    	  Element eNasPortConnectionType = dom.createElement("ConnectionType");
					    	  
					    	  NasPort.NasPortConnectionType cType = nasPort.getConnectionType();
					    	  // Starts at "0", so a connection type the switch does not list is
					    	  // written with Http's code; example: Https writes "1".
					    	  String nasPortConnectionTypeValue = "0";
					    	  switch(cType)
					    	  {
					    	  	case Http:
					    	  		nasPortConnectionTypeValue = "0";
					    	  		break;
					    	  		
					    	  	case Https:
					    	  		nasPortConnectionTypeValue = "1";
					    	  		break;
					    	  }
					    	  eNasPortConnectionType.appendChild(
					    			  dom.createTextNode(nasPortConnectionTypeValue));
					    	  eNasPort.appendChild(eNasPortConnectionType);
					    	  
					    	  Element eNasPortPortType = dom.createElement("PortType");
					    	  NasPort.NasPortType pType = nasPort.getPortType();
					    	  // The codes are fixed as 0, 1 and 2 for ManagedPort, ServicePort and
					    	  // DataPort; any other port type keeps the default "0".
					    	  String nasPortPortTypeValue = "0";
					    	  switch(pType)
					    	  {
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
					    	  eNasPortPortType.appendChild(
					    			  dom.createTextNode(nasPortPortTypeValue));
					    	  eNasPort.appendChild(eNasPortPortType);
					    	  
					    	  Element eNasPortIsMaster = dom.createElement("IsMaster");
					    	  // Written as the literal "true" or "false", the same text
					    	  // String.valueOf would produce for the boolean.
					    	  String isMasterValue = "false";
					    	  if(nasPort.getIsMaster())
					    	  {
					    		  isMasterValue = "true";
					    	  }
					    	  eNasPortIsMaster.appendChild(
					    			  dom.createTextNode(isMasterValue));
					    	  eNasPort.appendChild(eNasPortIsMaster);
					    	  
					    	  Element eNasPortIsFixedIpV4 = dom.createElement("IsFixedIpV4");
					    	  String isFixedIpV4Value = "false";
					    	  if(nasPort.getIsFixedIpV4())
					    	  {
					    		  isFixedIpV4Value = "true";
					    	  }
					    	  eNasPortIsFixedIpV4.appendChild(
					    			  dom.createTextNode(isFixedIpV4Value));
					    	  eNasPort.appendChild(eNasPortIsFixedIpV4);
					    	  
					    	  Element eNasPortIsFixedIpV6 = dom.createElement("IsFixedIpV6");
					    	  String isFixedIpV6Value = "false";
					    	  if(nasPort.getIsFixedIpV6())
					    	  {
					    		  isFixedIpV6Value = "true";
					    	  }
					    	  eNasPortIsFixedIpV6.appendChild(
					    			  dom.createTextNode(isFixedIpV6Value));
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
	    	
	    	//Handle Datastore
	        //<DatastoreList>	        
	    	Element eDsList = dom.createElement("DatastoreList");
	    	// Unlike nasStore, dsStore has no null check here, so any call that reaches this point
	    	// must pass a store.
	    	eQDocRoot.appendChild(eDsList);
	    	
	    	for( DsRecord ds : dsStore.getDsRecordMap().values())
	    	{
	    		  //<Datastore>
	    		  Element eDs = dom.createElement("Datastore");
	    		  
	    		  Element eDsUid = dom.createElement("DatastoreUid");
	    		  eDsUid.appendChild(
	          			dom.createTextNode(ds.getDsUid()));
	    		  eDs.appendChild(eDsUid);
	    		  
	    		  Element eVsDsUid = dom.createElement("VsDatastoreUid");
	    		  eVsDsUid.appendChild(
	          			dom.createTextNode(ds.getVsDsUid()));
	    		  eDs.appendChild(eVsDsUid);
	    		  
	            Element eDsName = dom.createElement("DsName");
	            eDsName.appendChild(
	    			dom.createTextNode(ds.getDsName()));
	            eDs.appendChild(eDsName);
	            
	            Element eDsType = dom.createElement("DsType");
	            eDsType.appendChild(
	    			dom.createTextNode(ds.getDsType()));
	            eDs.appendChild(eDsType);
	            
	            Element eNasServer = dom.createElement("NasServer");
	            eNasServer.appendChild(
	    			dom.createTextNode(ds.getNasServer()));
	            eDs.appendChild(eNasServer);
	            
	            // Only NFS DS has this property
	            if(ds instanceof NfsDsRecord)
	            {
	            	// RemotePath is written only for NfsDsRecord; a record of any other subclass
	            	// gets just the five common elements.
	            	NfsDsRecord nfsDs = (NfsDsRecord)ds;
	            	Element eRemotePath = dom.createElement("RemotePath");
	            	eRemotePath.appendChild(dom.createTextNode(nfsDs.getRemotePath()));
	        		eDs.appendChild(eRemotePath);		
	            }
	            else if(ds instanceof IscsiDsRecord)
	            {
	            	// iSCSI records add TargetIqn, IscsiPort and Amend; getPort is appended
	            	// directly as a text node, so the port is already held as a string.
	            	IscsiDsRecord iscsiDs = (IscsiDsRecord)ds;
	            	Element eTargetIqn = dom.createElement("TargetIqn");
	        		eTargetIqn.appendChild(
							dom.createTextNode(iscsiDs.getTargetIqn()));
	        		eDs.appendChild(eTargetIqn);
	        		
	        		Element eIscsiPort = dom.createElement("IscsiPort");
	        		eIscsiPort.appendChild(
							dom.createTextNode(iscsiDs.getPort()));
	        		eDs.appendChild(eIscsiPort);	        		
	        		Element eAmend = dom.createElement("Amend");
	        		// Amend goes out as "true" or "false"; read restores it with
	        		// Boolean.parseBoolean.
	        		eAmend.appendChild(dom.createTextNode(String.valueOf(iscsiDs.isAmend())));
	        		eDs.appendChild(eAmend);
	            }	            		
	    		eDsList.appendChild(eDs);
	    	}
	    	
	    	//Handle Chap
	        //<ChapList>           
	        Element eChapList = dom.createElement("ChapList");
	        eQDocRoot.appendChild(eChapList);
	        	  
        	// chapStore, like dsStore, is used without a null check; each Chap element carries the
        	// seven values read needs to rebuild a ChapModel.
        	for( ChapModel chap : chapStore.getChapMap().values())
        	{
        		//<Chap>
        		Element eChap = dom.createElement("Chap");
        		
            	Element eChapDsName = dom.createElement("DatastoreName");
            	eChapDsName.appendChild(dom.createTextNode(chap.getDsName()));
            	eChap.appendChild(eChapDsName);
            	
            	Element eChapEnable = dom.createElement("ChapEnable");
            	// getChap is written with String.valueOf and read parses it back with
            	// Integer.parseInt, where 0 means disabled; example: "0" makes read ignore
            	// ChapName and ChapSecret and set both to empty strings.
            	eChapEnable.appendChild(dom.createTextNode(String.valueOf(chap.getChap())));
            	eChap.appendChild(eChapEnable);
            	
            	Element eChapName = dom.createElement("ChapName");
            	eChapName.appendChild(dom.createTextNode(chap.getChapName()));
            	eChap.appendChild(eChapName);
            	
            	Element eChapSecret = dom.createElement("ChapSecret");
            	// Both CHAP secrets go through encryptSecret(true, ...) like the NAS password, and
            	// this happens whether or not CHAP is enabled.
            	final String chapSecret = encryptSecret(true, chap.getChapSecret());
            	eChapSecret.appendChild(dom.createTextNode(chapSecret));
            	eChap.appendChild(eChapSecret);
            	
            	Element eMutualChapEnable = dom.createElement("MutualChapEnable");
            	eMutualChapEnable.appendChild(dom.createTextNode(String.valueOf(chap.getMutualChap())));
            	eChap.appendChild(eMutualChapEnable);
            	
            	Element eMutualChapName = dom.createElement("MutualChapName");
            	eMutualChapName.appendChild(dom.createTextNode(chap.getMutualChapName()));
            	eChap.appendChild(eMutualChapName);
            	
            	Element eMutualChapSecret = dom.createElement("MutualChapSecret");
            	final String mChapSecret = encryptSecret(true, chap.getMutualChapSecret());
            	eMutualChapSecret.appendChild(dom.createTextNode(mChapSecret));
            	eChap.appendChild(eMutualChapSecret);        
            	       	
            	eChapList.appendChild(eChap);
	    	}	     
	        
	        try 
	        {
				// Final write with the same output settings as the early-return branch; it is the
				// only point where anything reaches out for a non-null nasStore.
				Transformer tr = TransformerFactory.newInstance().newTransformer();
				tr.setOutputProperty(OutputKeys.INDENT, "yes");
				tr.setOutputProperty(OutputKeys.METHOD, "xml");
				tr.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
				tr.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "4");    	
				 
				// send DOM to the output stream
				tr.transform(new DOMSource(dom), new StreamResult(out) );
				return true;
			} 			
			catch (TransformerException te) 
			{
				// Errors here print only the message to standard output and return false rather
				// than propagating.
				System.out.println(te.getMessage());
				return false;
			} 
			catch (Exception ioe)
			{ 
				System.out.println(ioe.getMessage());
				return false;
			}
		} 
		catch (ParserConfigurationException pce) 
		{
			// Only newDocumentBuilder at the top can raise this, before anything has been written
			// to out.
			System.out.println("UsersXML: Error trying to instantiate DocumentBuilder " + pce);
			return false;
		}		
	}
    
    public boolean read(InputStream in, NasStore nasStore, DsStore dsStore, ChapStore chapStore)
	{
    	// Returns true only after all three sections are loaded; any uncaught failure along the
    	// way, such as a non-numeric Port or ChapEnable, lands in the catch blocks at the end and
    	// returns false.
    	DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		
		try 
		{
			// Reject DOCTYPE declarations to block external entity resolution
			dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			// With that feature set, a file containing a DOCTYPE makes parse throw, which the
			// final catch prints before returning false.
			DocumentBuilder db = dbf.newDocumentBuilder();
			Document dom = db.parse(in);
			Element doc = dom.getDocumentElement();
			
			// Get GlobalInfo
			// <GlobalInfo>
			_version = getTextValue(doc,"Version");
			_language = getTextValue(doc,"Language");
			final String appVersion = getTextValue(doc,"AppVersion");
						
			// The stored flag is parsed first but used only when the AppVersion check passes;
			// example: an AppVersion equal to _appVersion with QapSendRecord "true" gives true,
			// while a different AppVersion gives readQapSendRecord(), which is false in this
			// class.
			final Boolean sendRecode = Boolean.valueOf(getTextValue(doc,"QapSendRecord"));
			_sendRecord = readQapSendRecord();
			if (appVersion.equals(_appVersion))
				_sendRecord = sendRecode;			
			
			// PluginUUID has its own try, so if getTextValue throws here the stack trace is
			// printed and loading goes on with _pluginUUID unchanged.
			try {	
				_pluginUUID = getTextValue(doc,"PluginUUID");
	        } catch (Exception e) {
	        	e.printStackTrace();
	        }
			
			// Clear the old nas map
			nasStore.clearNasMap();
			
			// Get NasList
			NodeList nNasList = doc.getElementsByTagName("Nas");
			// Each store is cleared just before its own section is parsed. A failure partway
			// through the NAS loop therefore leaves nasStore holding only the entries added so
			// far, while dsStore and chapStore keep their old contents.
			for(int i=0; i<nNasList.getLength(); ++i)
			{
				// getElementsByTagName matches Nas elements at any depth, in document order.
				Element nNas = (Element)nNasList.item(i);
				NasModel nas = new NasModel();
												
				// Only these flat NAS fields are restored; controller and port data written under
				// ControllerList are not read back into the model.
				nas.setSerialNumber(getTextValue(nNas, "SerialNumber"));
				nas.setServer(getTextValue(nNas, "Server"));
				nas.setPort(Integer.parseInt(getTextValue(nNas, "Port")));
				nas.setProtocolType(Integer.parseInt(getTextValue(nNas, "ProtocolType")));
				nas.setUsername(getTextValue(nNas, "Username"));
				
				// The false flag is the counterpart of the true that save passes for the same
				// Password field.
				final String nasPassword = encryptSecret(false, getTextValue(nNas, "Password"));
				nas.setPassword(nasPassword);
				
				final String iscsiSecurityEnalbedStr = getTextValue(nNas, "IscsiSecurityEnabled");
				final String nfsSecurityEnabledStr = getTextValue(nNas, "NfsSecurityEnabled");
				
				// Boolean.parseBoolean gives false for anything other than a case-insensitive
				// "true", including null.
				final boolean iscsiSecurityEnabled = Boolean.parseBoolean(iscsiSecurityEnalbedStr);
				final boolean nfsSecurityEnabled = Boolean.parseBoolean(nfsSecurityEnabledStr);
				
				nas.setIscsiSecurityEnabled(iscsiSecurityEnabled);
				nas.setNfsSecurityEnabled(nfsSecurityEnabled);	
				
				try
				{
					// If addNas throws, that entry is skipped silently; the continue is the last
					// statement in the loop, so it only makes the skip explicit.
					nasStore.addNas(nas);
				}
				catch(Exception e)
				{
					continue;
				}
			} 
				
			dsStore.clearDsRecordMap();
			// Get DatastoreList
			NodeList nDsList = doc.getElementsByTagName("Datastore");
			for(int i=0; i<nDsList.getLength(); ++i)
			{
				DsRecord dsRecord = null;				
								
				Element nDs = (Element)nDsList.item(i);
				
				final String dsUid = getTextValue(nDs, "DatastoreUid");
				final String vsDsUid = getTextValue(nDs, "VsDatastoreUid");
				final String dsName = getTextValue(nDs, "DsName");
				String dsType = getTextValue(nDs, "DsType");
				final String nasServer = getTextValue(nDs, "NasServer");
				
				// The type match is a case-sensitive substring check with NFS tested first. A type
				// containing both words becomes an NFS record, and one containing neither leaves
				// dsRecord null for the add below.
				if( dsType.contains("NFS") )
				{
					final String remotePath = getTextValue(nDs, "RemotePath");
					dsRecord = new NfsDsRecord(dsUid, vsDsUid, dsName, dsType, nasServer, remotePath);
				}
				else if(dsType.contains("iSCSI"))
				{
					// IscsiPort is optional, default value is "3260".
					String iscsiPort;
					// Only a thrown exception falls back to "3260"; whatever getTextValue returns
					// without throwing is used as the port.
					try {
						iscsiPort = getTextValue(nDs, "IscsiPort");
					} catch (Exception e) {
						iscsiPort = "3260";
					}
					final String targetIqn = getTextValue(nDs, "TargetIqn");
					final String amendStr = getTextValue(nDs, "Amend");
					final boolean amend = Boolean.parseBoolean(amendStr);					
					dsRecord = new IscsiDsRecord(dsUid, vsDsUid, dsName, dsType, nasServer, iscsiPort, targetIqn, amend);
				}
				
				// Every Datastore element reaches this call, whatever branch it took above.
				dsStore.addDsRecordMap(dsRecord);					
			} 
			
			chapStore.clearChapMap();
			// Get ChapList
			NodeList nChapList = doc.getElementsByTagName("Chap");
			for(int i=0; i<nChapList.getLength(); ++i)
			{
				Element nChap = (Element)nChapList.item(i);
				ChapModel chap = new ChapModel();
				
				chap.setDsName(getTextValue(nChap, "DatastoreName"));
				// ChapEnable must parse as an integer; a non-numeric value throws and ends the
				// whole read with false after chapStore has already been cleared.
				int chapEnable = Integer.parseInt(getTextValue(nChap, "ChapEnable"));
				chap.setChap(chapEnable);
				// When disabled, the stored name and secret are not read. Both are set to empty
				// strings, so a later save writes them empty, with the secret passed through
				// encryptSecret(true, "").
				if(chapEnable==0)
				{
					chap.setChapName("");
					chap.setChapSecret("");
				}
				else
				{
					chap.setChapName(getTextValue(nChap, "ChapName"));
					final String chapSecret = encryptSecret(false, getTextValue(nChap, "ChapSecret"));
					chap.setChapSecret(chapSecret);
				}
				
				int mChapEnable = Integer.parseInt(getTextValue(nChap, "MutualChapEnable"));
				chap.setMutualChap(mChapEnable);
				// Mutual CHAP follows the same rule: 0 blanks the name and secret, and any other
				// integer reads both, passing the secret through encryptSecret(false, ...).
				if(mChapEnable==0)
				{
					chap.setMutualChapName("");
					chap.setMutualChapSecret("");
				}
				else
				{
					chap.setMutualChapName(getTextValue(nChap, "MutualChapName"));
					final String mChapSecret = encryptSecret(false, getTextValue(nChap, "MutualChapSecret"));
					chap.setMutualChapSecret(mChapSecret);
				}
				
				try
				{
					// If addChap throws, that CHAP entry is skipped and the loop goes on with the
					// next one.
					chapStore.addChap(chap);
				}
				catch(Exception e)
				{
					continue;
				}			
			}  

			return true;
		}
		catch (ParserConfigurationException pce) 
		{
			// Configuration problems go to standard output, I/O problems to standard error, and
			// parse or data errors are printed as a stack trace; every path then reaches return
			// false.
			System.out.println(pce.getMessage());
		}
		catch (IOException ioe) 
		{
			System.err.println(ioe.getMessage());
		}
		catch (Exception saxe) 
		{
			saxe.printStackTrace();
		}
		
		return false;
	}

}
