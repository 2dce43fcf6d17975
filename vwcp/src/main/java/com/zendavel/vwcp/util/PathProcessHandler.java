package com.zendavel.vwcp.util;

import com.zendavel.qapi.plugin.storage.proto.LunInfo;
import com.zendavel.vsclient.util.vsphere.VsHostSystem;
import com.zendavel.vsclient.util.vsphere.VsRemoteFc;
import com.zendavel.vsclient.util.vsphere.VsRemoteIscsi;
import com.zendavel.vsclient.util.vsphere.VsRemoteNas;
import com.zendavel.vwcp.ds.DsRecord;
import com.zendavel.vwcp.ds.DsStore;
import com.zendavel.vwcp.ds.FcDsRecord;
import com.zendavel.vwcp.ds.IscsiDsRecord;
import com.zendavel.vwcp.qapi.Qapi;
import com.zendavel.vwcp.util.logging.Slf4jJdk14LogConfiguration;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * For one host and the remote paths (iSCSI or FC) of a datastore's LUN, finds the LUN id and the preferred path
 * that VSphereUtil.applyOptimalMultipathPolicy sets the policy with.
 */
public class PathProcessHandler {

	private static final Logger LOG = LoggerFactory.getLogger(PathProcessHandler.class);

	static {
		Slf4jJdk14LogConfiguration.addHandlers(LOG);
	}

	private final VsHostSystem _host;
	private final boolean _isAluaEnable;
	private String _lunId = null;
	private String _pathName = null;
	private boolean _amend = false;

	// The preferred path is the first of the remote paths.
	public PathProcessHandler(VsHostSystem host, boolean isAluaEnable, List<? extends VsRemoteNas> remotePaths) {
		_host = host;
		_isAluaEnable = isAluaEnable;
		// An empty list leaves lunId and pathName null, so isSuccess() returns false.
		if (!remotePaths.isEmpty()) {
			findPath(remotePaths.get(0));
		}
	}

	/*
	 * The preferred path of an existing datastore: with ALUA, the target of the controller owning the LUN (iSCSI) or
	 * the recorded target port (FC). A datastore record not amended yet gets that target IQN and NAS address.
	 */
	public PathProcessHandler(VsHostSystem host, boolean isAluaEnable, List<VsRemoteNas> remotePaths, DsStore dsStore,
			String vsDsUid, Qapi qapi) {
		_host = host;
		_isAluaEnable = isAluaEnable;
		// With no paths nothing is looked up or amended, and isSuccess() returns false.
		if (remotePaths.isEmpty()) {
			return;
		}
		VsRemoteNas preferred = remotePaths.get(0);
		DsRecord record = dsStore.getDsRecordByVsDsUid(vsDsUid);
		if (preferred instanceof VsRemoteIscsi) {
			// Without ALUA every path counts as the owner path. The first path stays preferred,
			// and a record not yet amended is still amended.
			String ownerSuffix = isAluaEnable ? getOwnerSuffix(qapi, ((VsRemoteIscsi) preferred).getNaa()) : null;
			boolean isOwnerPath = !isAluaEnable;
			// Every path is cast to VsRemoteIscsi once the first one is iSCSI.
			for (VsRemoteNas path : remotePaths) {
				// A null suffix (lookup failed or NAA not found) keeps the first path. With ALUA,
				// isOwnerPath then stays false and the record is not amended.
				if (ownerSuffix != null && ((VsRemoteIscsi) path).getTargetIQN().endsWith(ownerSuffix)) {
					preferred = path;
					isOwnerPath = true;
					break;
				}
			}
			// The record is amended only once; isAmend() tells the caller the record was changed
			// here.
			if (isOwnerPath && record instanceof IscsiDsRecord && !((IscsiDsRecord) record).isAmend()) {
				IscsiDsRecord iscsiRecord = (IscsiDsRecord) record;
				iscsiRecord.setTargetIqn(((VsRemoteIscsi) preferred).getTargetIQN());
				iscsiRecord.setNasServer(preferred.getRemoteHost());
				iscsiRecord.setAmend(true);
				_amend = true;
			}
		} else if (record instanceof FcDsRecord) {
			// A path whose target WWPN equals the recorded one replaces the first path. With no
			// match, or a record that is not an FcDsRecord, the first path is kept.
			for (VsRemoteNas path : remotePaths) {
				if (((VsRemoteFc) path).getTargetWwpn() == ((FcDsRecord) record).getTargetWwpn()) {
					preferred = path;
					break;
				}
			}
		}
		findPath(preferred);
	}

	// ".0" or ".1": the suffix of the target IQN of the controller owning the LUN with this NAA
	private static String getOwnerSuffix(Qapi qapi, String naa) {
		try {
			for (LunInfo lunInfo : qapi.getLunList().getLunInfoList()) {
				// An empty NAA is contained in every string, so it would match any LUN; the
				// isEmpty check skips such entries. Controller "SCB" maps to ".1" and any other
				// controller to ".0".
				if (!lunInfo.getNaa().isEmpty() && naa.contains(lunInfo.getNaa())) {
					return lunInfo.getController().equals("SCB") ? ".1" : ".0";
				}
			}
		} catch (Exception e) {
			LOG.error("{}", e);
		}
		return null;
	}

	/**
	 * An exception is logged, and fields set before it keep their values. If GetLunId succeeds but
	 * the path-name call throws, isSuccess() is still false. A path of neither type leaves both
	 * fields null.
	 */
	private void findPath(VsRemoteNas path) {
		try {
			if (path instanceof VsRemoteIscsi) {
				VsRemoteIscsi iscsi = (VsRemoteIscsi) path;
				_lunId = _host.GetLunId(iscsi.getRemoteHost(), iscsi.getTargetIQN());
				_pathName = _host.GetIscsiPathName(iscsi.getRemoteHost(), iscsi.getTargetIQN());
			} else if (path instanceof VsRemoteFc) {
				VsRemoteFc fc = (VsRemoteFc) path;
				_lunId = fc.getLunUuid();
				_pathName = _host.GetFcPathName(_lunId, String.valueOf(fc.getTargetWwpn()));
			}
		} catch (Exception e) {
			LOG.error("{}", e);
		}
	}

	/**
	 * True only when findPath obtained both the LUN id and the path name.
	 */
	public boolean isSuccess() {
		return _lunId != null && _pathName != null;
	}

	public boolean isAmend() {
		return _amend;
	}

	public VsHostSystem getHost() {
		return _host;
	}

	public boolean getIsAluaEnable() {
		return _isAluaEnable;
	}

	public String getLunId() {
		return _lunId;
	}

	public String getPathName() {
		return _pathName;
	}

	@Override
	public String toString() {
		return String.format("PathProcessHandler{host=%s, alua=%b, lunId=%s, pathName=%s}", _host.getName(),
				_isAluaEnable, _lunId, _pathName);
	}
}
