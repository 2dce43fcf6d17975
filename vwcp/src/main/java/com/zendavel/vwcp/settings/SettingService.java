package com.zendavel.vwcp.settings;

/**
 * Reads and stores the user's qapSendRecord choice; both calls may throw.
 */
public interface SettingService {

	Boolean getQapSendRecord() throws Exception;

	Boolean updateSettings(SettingModel setting) throws Exception;
}
