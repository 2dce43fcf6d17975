/*
 * Abstract base for versioned database controllers that keep NAS, datastore, CHAP, VASA and QoS
 * stores in the file at _dbFilePath. Subclasses supply the format-specific read, save and version
 * checks, and getTextValue reads values from DOM elements. getInstance keeps one static instance:
 * it picks the controller whose checkVersion matches, or creates and saves a new version-4 one. On
 * a later call it replaces an older cached instance with a DatabaseCtrlV4 built from it. The
 * static firstTimeCreateDb flag links getInstance, save and addThreeDefaultStorageProfile, and
 * Base64 plus XOR helpers encode stored secrets.
 */
package com.zendavel.vwcp.db;

import com.zendavel.vwcp.ds.ChapStore;
import com.zendavel.vwcp.ds.DsStore;
import com.zendavel.vwcp.ds.QoSStore;
import com.zendavel.vwcp.nas.NasStore;
import com.zendavel.vwcp.vasa.VasaModel;
import com.zendavel.vwcp.vasa.VasaStore;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.UUID;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import java.util.Base64;

public abstract class DatabaseCtrl
{
	protected NasStore _nasStore = null;
	protected DsStore _dsStore = null;
	protected ChapStore _chapStore = null;
	protected VasaStore _vasaStore = null;
	protected QoSStore _qosStore = null;
	/**
	 * Single shared controller, replaced by getInstance when an older version is wrapped in
	 * DatabaseCtrlV4.
	 */
	protected static DatabaseCtrl instance = null;
	protected String _version = null;
	protected String _language = null;
	protected boolean _sendRecord = false;
	protected boolean _qapProduction;
	protected String _pluginUUID = null;
	protected String _dbFilePath = null;
	/**
	 * Set when a database is created or upgraded. It lets save run when isDBRead is false and
	 * makes addThreeDefaultStorageProfile insert the templates. It is cleared only after they are
	 * saved.
	 */
	public static Boolean firstTimeCreateDb = false;
	public static String _appVersion = "";

	public static String _appLanguage = "";

	public void setNasStore(NasStore nasStore)
	{
		this._nasStore = nasStore;
	}

	public void setDsStore(DsStore dsStore)
	{
		this._dsStore = dsStore;
	}

	public void setChapStore(ChapStore chapStore)
	{
		this._chapStore = chapStore;
	}

	public void setVasaStore(VasaStore vasaStore)
	{
		this._vasaStore = vasaStore;
	}

	public void setQoSStore(QoSStore _qosStore)
	{
		this._qosStore = _qosStore;
	}

	public String getVersion()
	{
		return this._version;
	}

	public void setVersion(String version)
	{
		this._version = version;
	}

	public String getLanguage()
	{
		return this._language;
	}

	public void setLanguage(String language)
	{
		this._language = language;
	}
	
	public boolean getQapSendRecord()
	{
		return this._sendRecord;
	}
	
	public void setQapSendRecord(boolean sendRecord)
	{
		this._sendRecord = sendRecord;
	}

	public static String getAppVersion() {
		return _appVersion;
	}

	public static String getAppLanguage() {
		return _appLanguage;
	}
	
	public String getPluginUUID()
	{
		return this._pluginUUID;
	}
	
	public void setPluginUUID(String pluginUUID)
	{
		this._pluginUUID = pluginUUID;
	}
	
	public boolean getQapProduction()
	{
		return this._qapProduction;
	}
	
	public String getDbFilePath()
	{
		return this._dbFilePath;
	}

	public void setDbFilePath(String dbFilePath)
	{
		this._dbFilePath = dbFilePath;
	}

	public static DatabaseCtrl getInstance() throws Exception
	{
		if(instance != null)
		{
			// A cached older-version instance is replaced by a V4 wrapper built from it, with the
			// version forced to "4". firstTimeCreateDb is set so the default profiles get added
			// afterwards.
			if(!instance.getVersion().equals("4")){
				firstTimeCreateDb = true;
				instance = new DatabaseCtrlV4(instance);
				instance._version = "4";
			}
			return instance;
		}
		
		boolean instanceSet = false;
		// Versions are probed in the order 4, 3, 2, 1, and each match overwrites instance. When
		// more than one matches, the lowest version is kept.
		DatabaseCtrlV4 dbv4 = new DatabaseCtrlV4();
		if(dbv4.checkVersion("4")){
			instance = dbv4;
			instanceSet = true;
		}
		
		DatabaseCtrlV3 dbv3 = new DatabaseCtrlV3();
		if(dbv3.checkVersion("3")){
			instance = dbv3;
			instanceSet = true;
		}		
		
		DatabaseCtrlV2 dbv2 = new DatabaseCtrlV2();
		if(dbv2.checkVersion("2")){
			instance = dbv2;
			instanceSet = true;
		}

		DatabaseCtrlV1 dbv1= new DatabaseCtrlV1();
		if(dbv1.checkVersion("1")){
			instance = dbv1;
			instanceSet = true;
		}
		
		// No version matched, so a fresh V4 instance gets a random plugin UUID and is saved, then
		// checkVersion("4") runs on it.
		if(!instanceSet){
			instance = dbv4;
			
			instance.setQapSendRecord(dbv4.readQapSendRecord());
			
			UUID uuid = UUID.randomUUID();
			String pluginUUID = uuid.toString();
			instance.setPluginUUID(pluginUUID);
			
			try
			{
				// isDBRead starts true, so this save is not skipped even though firstTimeCreateDb
				// is still false.
				instance.save();
			}
			catch (Exception e)
			{
				throw new Exception("Get Database Instance failed: " + e.toString());
			}
			
			instance.checkVersion("4");
			return instance;
		}
		
		
		// an older database version needs the default storage profiles and a new plugin UUID
		if(!instance.getVersion().equals("4"))
		{
			firstTimeCreateDb = true;
			// The send-record setting is read through the V4 controller, not through the older
			// controller that matched.
			instance.setQapSendRecord(dbv4.readQapSendRecord());
					
			UUID uuid = UUID.randomUUID();
			String pluginUUID = uuid.toString();
			instance.setPluginUUID(pluginUUID);
		}

		return instance;
	}
	
	public void addThreeDefaultStorageProfile()
	{
		//Add 3 default storage profiles to the database
		if(firstTimeCreateDb)
		{
			VasaModel gold = new VasaModel();
			{
				// Arguments map in order to ha, ssd, diskType, dedup, compression, thinProvision
				// and minRaidParity. Gold has ssd 1 and diskType 0, Silver has ssd 1 and diskType
				// 1, and Bronze has ssd 0 and diskType 1. All three have dedup 1 and -1 for the
				// rest.
				gold = createDefaultStorageProfile(gold, "Gold-Template", "Gold storage profile", -1, 1, 0, 1, -1, -1, -1);
				
			}
			
			VasaModel silver = new VasaModel();
			{
				silver = createDefaultStorageProfile(silver, "Silver-Template", "Silver storage profile", -1, 1, 1, 1, -1, -1, -1);
				
			}
	
			VasaModel bronze = new VasaModel();
			{
				bronze = createDefaultStorageProfile(bronze, "Bronze-Template", "Bronze storage profile", -1, 0, 1, 1, -1, -1, -1);
			}
			
			try 
			{
				// Each template is added only when its name is absent, so repeated runs do not
				// duplicate them.
				if (this._vasaStore.getVasaByName(gold.profileName) == null) 
				{
					this._vasaStore.addProfile(gold);						
				}
				
				if (this._vasaStore.getVasaByName(silver.profileName) == null) 
				{
					this._vasaStore.addProfile(silver);						
				}
				
				if (this._vasaStore.getVasaByName(bronze.profileName) == null) 
				{
					this._vasaStore.addProfile(bronze);						
				}
				
				this.save();
				
				// default profiles are in place; do not add them again
				firstTimeCreateDb = false;
			} 
			catch (Exception e)
			{
				// On any failure firstTimeCreateDb stays true, so a later call tries again.
				e.printStackTrace();
			}	
		}
	}
	
	public VasaModel createDefaultStorageProfile(VasaModel vasaModel,
			String profileName, String description, int ha, int ssd,
			int diskType, int dedup, int compression, int thinProvision, int minRaidParity)
	{
	
		vasaModel.profileName = profileName;
		vasaModel.profileDescription = description;
		vasaModel.ha = ha;
		vasaModel.ssd = ssd;
		vasaModel.diskType = diskType;
		vasaModel.dedup = dedup;
		vasaModel.compression = compression;
		vasaModel.thinProvisioning = thinProvision;
		vasaModel.minRaidParity = minRaidParity;
		
		return vasaModel;
		
		
	}
	

	public boolean save() throws Exception
	{
		return save(false);
	}

	public boolean save(Boolean bReload) throws Exception
	{
		// Returns false without writing only when no read has happened and no first-time creation
		// is pending.
		if(!isDBRead && !firstTimeCreateDb)
			return false;
		OutputStream fOut = null;
		try
		{
			// FileOutputStream truncates the existing file before the subclass writes the stores.
			fOut = new FileOutputStream(_dbFilePath);	
			if(bReload)
			{
				// With bReload, the datastore map is refreshed through getDsMap(false) before
				// writing.
				this._dsStore.getDsMap(false);		
			}
			return save(fOut, _nasStore, _dsStore, _chapStore, _vasaStore, _qosStore);
		}
		catch (FileNotFoundException e)
		{
			throw new Exception("Save to Database failed: FileNotFoundException: " + e.toString());
		} catch (Exception e) 
		{
			// Every failure becomes a plain Exception carrying the cause's text; the original
			// exception is not chained.
			throw new Exception("Save to Database failed: " + e.toString());
		} finally {
			if (fOut != null) {
				try {
					fOut.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

	}

	public abstract boolean save(OutputStream fOut, NasStore _nasStore, DsStore _dsStore, ChapStore _chapStore, VasaStore _vasaStore, QoSStore _qosStore);

	public boolean read()
	{
		InputStream fIn = null;
		try {
			// isDBRead is set before the file is opened, so it is true even when the file is
			// missing and false is returned.
			isDBRead = true;
			fIn = new FileInputStream(_dbFilePath);	
			return read(fIn, _nasStore, _dsStore, _chapStore, _vasaStore, _qosStore);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			return false;
		}finally {
			if (fIn != null) {
				try {
					fIn.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}
	/**
	 * Same open and close pattern as read, but it leaves isDBRead untouched and delegates to the
	 * subclass's readVersion.
	 */
	public boolean readVersion()
	{
		InputStream fIn = null;
		try {
			fIn = new FileInputStream(_dbFilePath);	
			return readVersion(fIn);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			return false;
		}finally {
			if (fIn != null) {
				try {
					fIn.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		
	}

	public abstract boolean checkVersion(String versionStr);
	
	public abstract boolean readVersion(InputStream fIn);

	public abstract boolean read(InputStream fIn, NasStore _nasStore, DsStore _dsStore, ChapStore _chapStore, VasaStore _vasaStore, QoSStore _qosStore);
	
	public abstract void clearDbCache();
	
	public abstract boolean readQapSendRecord();
	
	public Boolean isDBRead = true;

	protected final String getTextValue(Element doc, String tag) {

		NodeList nList = doc.getElementsByTagName(tag);
		try {
			// Returns the value of the first matching element's first child. A missing element or
			// an element with no child, such as <a/>, throws and falls into the catch, which
			// returns "".
			return nList.item(0).getFirstChild().getNodeValue();
		} catch (Exception e) {
			return "";
		}
	}
	static Base64.Encoder enc = Base64.getEncoder();
	/**
	 * The MIME decoder ignores line breaks and other characters outside the Base64 alphabet, so
	 * wrapped text also decodes.
	 */
	static Base64.Decoder dec = Base64.getMimeDecoder();
	public static final String DEFAULT_ENCODING = "UTF-8";

	public static String base64encode(String text) {
		try {
			return enc.encodeToString( text.getBytes(DEFAULT_ENCODING) );
		} catch (UnsupportedEncodingException e) {

			// Java requires every runtime to support UTF-8, so this null branch is not reached.
			return null;
		}
	}

	public static String base64decode(String text) {
		try {
			// Malformed Base64 throws IllegalArgumentException, which is not an IOException and so
			// passes out of this method.
			return new String(dec.decode(text), DEFAULT_ENCODING);
		} catch (IOException e) {

			return null;
		}
	}

	public static String xorMessage(String message, String key) {
		try {
			if (message == null || key == null)
				return null;
			char[] keys = key.toCharArray();
			char[] mesg = message.toCharArray();
			int ml = mesg.length;
			int kl = keys.length;
			char[] newmsg = new char[ml];
			for (int i = 0; i < ml; i++) {
				// The key repeats cyclically; with a 3-character key, message index 4 uses
				// keys[1]. An empty key makes kl zero, the modulo throws ArithmeticException, and
				// the catch leads to the null return.
				newmsg[i] = (char)(mesg[i] ^ keys[i % kl]);
			}

			return new String(newmsg);
		} catch (Exception e) {

		}
		return null;
	}
	
	/**
	 * When encode is true the text is XORed with the key and then Base64-encoded. When it is false
	 * the text is Base64-decoded and then XORed with the same key. XOR undoes itself: 0x61 ^ 0x05
	 * = 0x64, and 0x64 ^ 0x05 = 0x61.
	 */
	public String encryptSecret(Boolean encode, String text) {
		String key = "<secret-key>";
		String result = null;
		if (encode) {
			String encodeTxt = xorMessage(text, key);
			result = base64encode(encodeTxt);
		} else {
			String decodeTxt = base64decode(text);
			result = xorMessage(decodeTxt, key);
		}
		return result;
	}
}
