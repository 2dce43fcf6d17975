/*
 * Holds one storage profile: its name and description, integer capability settings, the connection
 * details of its NAS, and the reference under which VasaStore registers it. getProperty is the
 * lookup the data adapter uses, mapping a property name string to a field value. Int fields come
 * back boxed as Integer, and names it does not know return null, which the adapter then omits. The
 * credential getters substitute "N/A" for a null or empty value, while the public fields keep the
 * raw values.
 */
package com.zendavel.vwcp.vasa;

import com.zendavel.vwcp.template.ObjectModel;

public class VasaModel extends ObjectModel {
	
	public String profileName = "";
	public String profileDescription = "";
	
	public int ha = 0;
	public int replication = 0;
	public int ssd = 0;
	public int diskType = 0;
	public int protocol = 0;
	
	public int dedup = 0;
	public int compression = 0;
	public int autogrow = 0;
	public int thinProvisioning = 0;
	public int encryption = 0;
	public int minRaidParity = 0;
	
	/**
	 * Reference supplied with an edited profile; VasaStore.updateProfile keys the profile by this
	 * reference's uid and adopts it as the profile reference.
	 */
	public Object uiResourceRef;
	
	/*
	 Authentication
	 */
	public String username;         // Credential for NAS
	public String password;         // Credential for NAS
	public String server;           // NAS IP address
	
	/**
	 * Set by VasaStore when the profile is added or updated. The data adapter uses it as the
	 * resourceObject of results, and getProperty returns it for "vasaRef".
	 */
	private Object _profileReference = null;
	
	private static final String FIELD_NAME = "name";
	private static final String FIELD_DESCRIPTION = "description";
	
	private static final String FIELD_PROFILE_NAME = "profileName";
	private static final String FIELD_PROFILE_DESCRIPTION = "profileDescription";
	
	private static final String FIELD_HA = "ha";
	private static final String FIELD_REPLICATION = "replication";
	private static final String FIELD_SSD = "ssd";
	private static final String FIELD_DISK_TYPE = "diskType";
	private static final String FIELD_PROTOCOL = "protocol";
	
	private static final String FIELD_DEDUP = "dedup";
	private static final String FIELD_COMPRESSION = "compression";
	private static final String FIELD_AUTO_GROW = "autogrow";
	private static final String FIELD_THIN = "thin";
	private static final String FIELD_ENCRYPTION = "encryption";
	private static final String FIELD_MIN_RAID_PARITY = "minRaidParity";
	
	private static final String FIELD_VASA_REFERENCE = "vasaRef";
	
	private static final String FIELD_USERNAME = "username";
	private static final String FIELD_PASSWORD = "password";
	private static final String FIELD_SERVER = "server";
	
	private static final String FIELD_OBJECT_NAME = "name";
	private static final String FIELD_OBJECT_PRIMARY_ICON_ID = "primaryIconId";
	private static final String FIELD_OBJECT_LABEL_IDS = "labelIds";
	
	/**
	 * Placeholder returned by the credential getters for missing values; VasaStore keeps its own
	 * equal literal.
	 */
	private static final String NO_VALUE = "N/A";
	
	public synchronized void clearCache() {
	}
	
	/**
	 * Delegates to clearCache; both methods synchronize on this model.
	 */
	public synchronized void reload() {
		clearCache();
	}
	
	public void setUsername(String username){
		this.username = username;
	}
	
	public void setPassword(String password){
		this.password = password;
	}
	
	public void setServer(String server){
		this.server = server;
	}
	
	public void setProfileReference(Object profileReference) {
		_profileReference = profileReference;
	}
	
	public Object getProfileReference() {
		return _profileReference;
	}
	
	public String getUsername(){
		return convertNullValue(this.username);
	}
	
	public String getPassword(){
		return convertNullValue(this.password);
	}
	
	public String getServer(){
		return convertNullValue(this.server);
	}
	
	/**
	 * Both "name" and "profileName" return profileName, and both "description" and
	 * "profileDescription" return profileDescription, while "thin" maps to thinProvisioning. For
	 * example, getProperty("ha") with ha set to 2 returns Integer 2.
	 */
	@Override
	public Object getProperty(String property) {
		if (FIELD_NAME.equals(property)) {
			return profileName;
		}
		else if (FIELD_DESCRIPTION.equals(property)) {
			return profileDescription;
		}
		else if (FIELD_PROFILE_NAME.equals(property)) {
			return profileName;
		}
		else if (FIELD_PROFILE_DESCRIPTION.equals(property)) {
			return profileDescription;
		}
		else if (FIELD_HA.equals(property)) {
			return ha;
		}
		else if (FIELD_REPLICATION.equals(property)) {
			return replication;
		}
		else if (FIELD_SSD.equals(property)) {
			return ssd;
		}
		else if (FIELD_DISK_TYPE.equals(property)) {
			return diskType;
		}
		else if (FIELD_PROTOCOL.equals(property)) {
			return protocol;
		}
		else if (FIELD_DEDUP.equals(property)) {
			return dedup;
		}
		else if (FIELD_COMPRESSION.equals(property)) {
			return compression;
		}
		else if (FIELD_AUTO_GROW.equals(property)) {
			return autogrow;
		}
		else if (FIELD_THIN.equals(property)) {
			return thinProvisioning;
		}
		else if (FIELD_ENCRYPTION.equals(property)) {
			return encryption;
		}
		else if (FIELD_MIN_RAID_PARITY.equals(property)) {
			return minRaidParity;
		}
		else if (FIELD_OBJECT_LABEL_IDS.equals(property)) {
			return null;
		}
		else if (FIELD_VASA_REFERENCE.equals(property)){
			return _profileReference;
		}
		else {
			return null;
		}
	}
	
	/**
	 * Returns NO_VALUE for null or empty input and the value itself otherwise.
	 */
	private String convertNullValue(String strValue){
		if(strValue != null && !strValue.isEmpty()){
			return strValue;
		}else{
			return NO_VALUE;
		}
	}
}
