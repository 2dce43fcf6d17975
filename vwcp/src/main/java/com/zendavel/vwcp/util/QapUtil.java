/*
 * Collects the timing, result and subject of one operation and writes them as info lines to this
 * class's logger. The caller sets the times and the result fields, then calls addOperationRecord,
 * which also stores the operation name. The NAS and datastore lines repeat that name, so
 * addOperationRecord must come first for them to name the operation; before it they show an empty
 * name.
 */
package com.zendavel.vwcp.util;

import com.zendavel.vwcp.db.DatabaseCtrl;
import com.zendavel.vwcp.ds.DsModel;
import com.zendavel.vwcp.ds.DsRecord;
import com.zendavel.vwcp.ds.DsStore;
import com.zendavel.vwcp.nas.NasModel;
import com.zendavel.vwcp.nas.NasStore;
import com.zendavel.vwcp.util.logging.Slf4jJdk14LogConfiguration;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The usage record of one operation: its times, name, result and the NAS and datastore it worked on. It is kept
 * only when the user opted in, and only in the plug-in's log; nothing is sent anywhere.
 */
public class QapUtil {

	private static final Logger LOG = LoggerFactory.getLogger(QapUtil.class);

	static {
		Slf4jJdk14LogConfiguration.addHandlers(LOG);
	}

	/**
	 * Defaults to result code "0" and an empty message unless the caller sets them before
	 * addOperationRecord.
	 */
	public String resultCode = "0";
	public String resultMessage = "";

	private long _startTime;
	private long _endTime;
	private long _recordTime;
	private String _operation = "";

	public long getCurrentTime() {
		return System.currentTimeMillis();
	}

	public void setStartTime(long time) {
		_startTime = time;
	}

	public void setEndTime(long time) {
		_endTime = time;
	}

	public void setRecordTime(long time) {
		_recordTime = time;
	}

	/**
	 * Any failure while reading the setting counts as not opted in.
	 */
	public boolean getQapSendRecord() {
		try {
			return DatabaseCtrl.getInstance().getQapSendRecord();
		} catch (Exception e) {
			LOG.error("{}", e);
			return false;
		}
	}

	public void addOperationRecord(String operation) throws Exception {
		_operation = operation;
		DatabaseCtrl dbCtrl = DatabaseCtrl.getInstance();
		// The duration is end minus start, and both times default to 0; for example, start 1000
		// and end 1450 log 450 ms, and setting only a start logs a negative value.
		LOG.info("Usage record: plugin {} v{} ({}), operation \"{}\", started {}, took {} ms, recorded {}, result {} {}",
				dbCtrl.getPluginUUID(), DatabaseCtrl.getAppVersion(), DatabaseCtrl.getAppLanguage(), operation,
				_startTime, _endTime - _startTime, _recordTime, resultCode, resultMessage);
	}

	public void addNasRecord(NasModel nas) {
		// A null NAS logs nothing.
		if (nas != null) {
			LOG.info("Usage record: operation \"{}\", NAS model {}, firmware {}", _operation, nas.getModelName(),
					nas.getFirmware());
		}
	}

	public void addNasRecord(NasStore nasStore, String serverIp) {
		addNasRecord(nasStore.getNasByIp(serverIp));
	}

	public void addDatastoreRecord(DsStore dsStore, String dsName) throws Exception {
		DsModel ds = dsStore.getDsByName(dsName);
		// When no datastore has that name, the record lookup is skipped and nothing is logged.
		addDatastoreRecord(ds, ds == null ? null : dsStore.getDsRecordByVsDsUid(ds.getVsDsUid()));
	}

	public void addDatastoreRecord(DsModel ds, DsRecord dsRecord) {
		// A live datastore model gives the fuller line; the stored record is used only when the
		// model is missing.
		if (ds != null) {
			LOG.info("Usage record: operation \"{}\", datastore type {}, capacity {}, hosts {}, VMs {}", _operation,
					ds.getDsType(), ds.getCapacity(), ds.getConnectedHostCnt(), ds.getTotalVmCnt());
		} else if (dsRecord != null) {
			LOG.info("Usage record: operation \"{}\", datastore type {}", _operation, dsRecord.getDsType());
		}
	}
}
