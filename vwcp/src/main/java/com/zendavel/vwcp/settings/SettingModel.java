package com.zendavel.vwcp.settings;

/**
 * Null when left unset; updateSettings passes it to the database as is.
 */
public class SettingModel {
	// whether the user agreed to keep usage records
	public Boolean qapSendRecord;
}
