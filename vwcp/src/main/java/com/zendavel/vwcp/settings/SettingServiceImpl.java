/*
 * Implements the settings service on the DatabaseCtrl singleton: the read goes straight through,
 * and the update sets the flag and then saves the database.
 */
package com.zendavel.vwcp.settings;

import com.zendavel.vwcp.db.DatabaseCtrl;
import com.zendavel.vwcp.util.logging.Slf4jJdk14LogConfiguration;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SettingServiceImpl implements SettingService {

	private static final Logger LOG = LoggerFactory.getLogger(SettingServiceImpl.class);

	static {
		Slf4jJdk14LogConfiguration.addHandlers(LOG);
	}

	@Override
	public Boolean getQapSendRecord() throws Exception {
		return DatabaseCtrl.getInstance().getQapSendRecord();
	}

	@Override
	public Boolean updateSettings(SettingModel setting) throws Exception {
		// A failure in getting the instance, setting the flag or saving is logged and reported as
		// false instead of thrown; otherwise the result is whatever save returns.
		try {
			DatabaseCtrl dbCtrl = DatabaseCtrl.getInstance();
			dbCtrl.setQapSendRecord(setting.qapSendRecord);
			return dbCtrl.save();
		} catch (Exception e) {
			LOG.error("{}", e);
			return false;
		}
	}
}
