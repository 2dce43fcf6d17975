/*
 * Keeps the registry of NAS devices known to the plugin, keyed by the UID that the vSphere object
 * reference service gives each registered NAS. addNas builds a Qapi client from the submitted
 * settings, rejects unsupported or already registered devices, then creates the reference and
 * stores the model. Lookups find a model by UID, server, IP, data-port IP or LUN NAA. Most map
 * access synchronizes on the map itself, so nested calls such as getNasByServer inside
 * setNasCredentials re-enter the same lock, which Java monitors allow.
 */
package com.zendavel.vwcp.nas;

import com.zendavel.qapi.plugin.storage.proto.GetLunListResponse;
import com.zendavel.qapi.plugin.storage.proto.LunInfo;
import com.zendavel.vsclient.util.vsphere.VsRemoteFc;
import com.zendavel.vsclient.util.vsphere.VsRemoteNas;
import com.zendavel.vsclient.util.vsphere.VsTask;
import com.zendavel.vwcp.db.DatabaseCtrl;
import com.zendavel.vwcp.exceptiontranslator.QnapPluginException;
import com.zendavel.vwcp.qapi.Qapi;
import com.zendavel.vwcp.util.VSphereUtil;
import com.zendavel.vwcp.vasa.VasaStore;
import com.vmware.vise.vim.data.VimObjectReferenceService;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class NasStore {
    /**
     * Registered models keyed by reference UID; also the lock object for the synchronized blocks
     * in this class.
     */
    private final Map<String, NasModel> _nasMap = new HashMap<>();
    /**
     * Static counter, shared by every instance, that gives each created reference a distinct name:
     * QnapNas-0 first, then QnapNas-1.
     */
    private static int _index = 0;

    private static final String NAS_TYPE = "Qnap:Nas";
    private static final String NO_VALUE = "N/A";

    private final VimObjectReferenceService _vimObjRefService;
    private final VasaStore _vasaStore;
    private final VSphereUtil _vsUtil;

    private VsTask _task;

    public NasStore(VimObjectReferenceService vimObjReferenceService, VasaStore vasaStore, VSphereUtil vsUtil) {
        _vimObjRefService = vimObjReferenceService;
        _vasaStore = vasaStore;
        _vsUtil = vsUtil;
    }

    /**
     * Must be called after construction for DatabaseCtrl to hold this store.
     */
    public void init() throws Exception {
        DatabaseCtrl dbCtrl = DatabaseCtrl.getInstance();

        dbCtrl.setNasStore(this);
    }

    public void destroy() {

    }

    /**
     * Registration runs entirely under the map lock, so two concurrent adds of the same device
     * cannot both pass the duplicate check. Unsupported firmware, an unknown serial or a duplicate
     * throws QnapPluginException; nothing is stored then and the counter is not advanced.
     */
    public NasModel addNas(NasModel nas) throws Exception {
        synchronized (_nasMap) {
            // protocolType 1 selects HTTPS; any other value passes false.
            boolean https = nas.protocolType == 1;
            Qapi qapi = new Qapi();
            qapi.setup(nas.server, nas.port, nas.username, nas.password, https);
            // The client is attached before the support and duplicate checks, which read model
            // name, firmware and serial number from this model.
            nas.setQapi(qapi);

            if (!nas.isSupported()) {
                String msg = String.format("Failed. The NAS version is %s v%s. TS Firmware version 4.2.0 or above "
                                + "is required.", nas.getModelName(), nas.getFirmware());
                throw new QnapPluginException(msg, QnapPluginException.ERROR_NAS_MODEL_NOT_SUPPORT);
            }

            if (_isNasAlreadyRegistered(nas)) {
                throw new QnapPluginException("Failed. The NAS is already being registered.",
                        QnapPluginException.ERROR_NAS_DUPLICATED_REGISTER);
            }

            // Forcing security turns on all three protocol flags before the network setup below.
            if (nas.isForceToEnableSecurity()) {
                nas.setIscsiSecurityEnabled(true);
                nas.setNfsSecurityEnabled(true);
                nas.setFcSecurityEnabled(true);
            }

            // init Network status of this Nas after securities are set.
            nas.initNetworkConfig();

            // Post-increment: the name uses the current counter value, then the counter moves on.
            Object nasReference = _vimObjRefService.getReference(NAS_TYPE, "QnapNas-" + _index++, null);
            nas.setNasReference(nasReference);

            String uid = _vimObjRefService.getUid(nasReference);
            _nasMap.put(uid, nas);
        }

        return nas;
    }

    /**
     * Duplicates are detected by serial number only. An unknown serial (N/A) raises an error
     * instead of being compared, since two unreadable devices would otherwise match each other.
     */
    private boolean _isNasAlreadyRegistered(NasModel nas) throws QnapPluginException {
        String serialNumber = nas.getSerialNumber();

        if (serialNumber.equals(NO_VALUE)) {
            throw new QnapPluginException("Failed. Cannot check NAS duplicated, please to check your NAS status.",
                    QnapPluginException.ERROR_NAS_CHECK_DUPLICATED);
        }

        // Linear scan; the caller already holds the map lock.
        for (NasModel nasElm : _nasMap.values()) {
            if (nas.getSerialNumber().equals(nasElm.getSerialNumber())) {
                return true;
            }
        }

        return false;
    }

    /**
     * Returns null if no NAS has that UID.
     */
    public NasModel removeNas(String uid) {
        NasModel model;

        synchronized (_nasMap) {
            model = _nasMap.remove(uid);
        }

        return model;
    }

    /**
     * Returns a snapshot copy so callers can iterate without holding the lock; the NasModel
     * objects inside are the same shared instances.
     */
    public Map<String, NasModel> getNasMap() {
        HashMap<String, NasModel> map;

        synchronized (_nasMap) {
            map = new HashMap<>(_nasMap);
        }

        return map;
    }

    public NasModel getNas(String uid) {
        NasModel model;

        synchronized (_nasMap) {
            model = _nasMap.get(uid);
        }

        return model;
    }

    /**
     * Matches against each model's IP list and returns the first hit in HashMap order, which is
     * unspecified, or null.
     */
    public NasModel getNasByIp(String ip) {
        synchronized (_nasMap) {
            for (NasModel nas : _nasMap.values()) {
                if (nas.getIPs().contains(ip)) {
                    return nas;
                }
            }
        }

        return null;
    }

    public NasModel getNasByServer(String server) {
        synchronized (_nasMap) {
            for (NasModel nas : _nasMap.values()) {
                if (server.equals(nas.getServer())) {
                    return nas;
                }
            }
        }

        return null;
    }

    /**
     * Fibre Channel remotes are matched through the LUN NAA; every other remote is matched by its
     * remote host IP.
     */
    public NasModel getNasByRemoteNas(VsRemoteNas remoteNas) {
        NasModel nasModel = null;
        if (remoteNas instanceof VsRemoteFc) {
            nasModel = getNasByLunNaa(((VsRemoteFc) remoteNas).getLunNaa());
        } else {
            nasModel = getNasByIp(remoteNas.getRemoteHost());
        }
        return nasModel;
    }

    /**
     * Queries each registered NAS over Qapi for its LUN list, so this makes one network call per
     * NAS while holding the map lock. A NAS whose query throws is skipped. A LUN matches when its
     * NAA is a substring of the given naa; empty NAAs are skipped because every string contains
     * the empty string.
     */
    public NasModel getNasByLunNaa(String naa) {
        synchronized (_nasMap) {
            try {
                for (NasModel nas : _nasMap.values()) {
                    Qapi qapi = nas.getQapi();
                    GetLunListResponse response;

                    try {
                        response = qapi.getLunList();
                    } catch (Exception e) {
                        continue;
                    }

                    List<LunInfo> lunInfoList = response.getLunInfoList();

                    for (LunInfo lunInfo : lunInfoList) {
                        if (!lunInfo.getNaa().isEmpty() && naa.contains(lunInfo.getNaa())) {
                            return nas;
                        }
                    }
                }
            } catch (Exception e) {
                // Any other failure while reading the responses ends the search with null.
                return null;
            }
        }

        return null;
    }

    public int getNasNum() {
        return _nasMap.size();
    }

    /**
     * Replaces the login details of the registered NAS whose server matches, tearing down its old
     * client and installing a new one built from the submitted settings. Returns the existing
     * reference, or null when no NAS has that server.
     */
    public Object setNasCredentials(NasModel nas) throws Exception {
        synchronized (_nasMap) {
            boolean https = nas.protocolType == 1;
            Qapi qapi = new Qapi();
            qapi.setup(nas.server, nas.port, nas.username, nas.password, https);

            NasModel targetNas = getNasByServer(nas.server);
            if (targetNas == null) {
                return null;
            }

            targetNas.getQapi().teardown();
            String uid = _vimObjRefService.getUid(targetNas.getNasReference());
            targetNas.setUsername(nas.username);
            targetNas.setPassword(nas.password);
            targetNas.setPort(nas.port);
            targetNas.setProtocolType(nas.protocolType);
            targetNas.setQapi(qapi);
            // Re-puts the same object under its own UID, so the map entry is unchanged.
            _nasMap.put(uid, targetNas);

            return targetNas.getNasReference();
        }
    }

    /**
     * Only turns QoS on: when the request asks for 1 and the stored status is 0, the device is
     * told to enable QoS and the stored status follows; any other combination changes nothing. The
     * existing client is first set up again with the stored credentials.
     */
    public Object enableQoS(NasModel nas) throws Exception {
        synchronized (_nasMap) {
            NasModel targetNas = getNasByServer(nas.server);
            if (targetNas == null) {
                throw new Exception("NAS may not found.");
            }

            boolean https = targetNas.protocolType == 1;

            Qapi qapi = getQapi(targetNas.server);

            if (qapi == null) {
                throw new Exception("NAS may not found.");
            }

            qapi.setup(targetNas.server, targetNas.port, targetNas.username, targetNas.password, https);

            if (nas.qosStatus == 1 && targetNas.qosStatus == 0) {
                qapi.enableQos();
                targetNas.qosStatus = nas.qosStatus;
            }

            String uid = _vimObjRefService.getUid(targetNas.getNasReference());
            _nasMap.put(uid, targetNas);

            return targetNas.getNasReference();
        }
    }

    /**
     * Same flow as enableQoS but takes the requested status as a parameter; returns true on
     * completion and reports failures as exceptions.
     */
    public boolean enableQos(NasModel nas, int qosStatus) throws Exception {
        synchronized (_nasMap) {
            NasModel targetNas = getNasByServer(nas.server);
            if (targetNas == null) {
                throw new Exception("NAS may not found.");
            }

            boolean https = targetNas.protocolType == 1;

            Qapi qapi = getQapi(targetNas.server);

            if (qapi == null) {
                throw new Exception("NAS may not found.");
            }

            qapi.setup(targetNas.server, targetNas.port, targetNas.username, targetNas.password, https);

            if (qosStatus == 1 && targetNas.qosStatus == 0) {
                qapi.enableQos();
                targetNas.qosStatus = qosStatus;
            }

            String uid = _vimObjRefService.getUid(targetNas.getNasReference());
            _nasMap.put(uid, targetNas);

            return true;
        }
    }

    /**
     * Compares the argument with each NAS's IP list rather than its server field.
     */
    public boolean containsNas(String server) {
        synchronized (_nasMap) {
            for (NasModel nas : _nasMap.values()) {
                for (String ip : nas.getIPs()) {
                    if (server.equals(ip)) {
                        return true;
                    }
                }
            }
        }

        return false;
    }

    /**
     * Exact match on the server field; null if no NAS has it.
     */
    public Qapi getQapi(String server) {
        synchronized (_nasMap) {
            for (NasModel nas : _nasMap.values()) {
                if (server.equals(nas.server)) {
                    return nas.getQapi();
                }
            }
        }

        return null;
    }

    /**
     * Walks every controller's port list and compares each port's IPv4 address with the argument.
     */
    public NasModel getNasModelByDataPortIP(String server) {
        synchronized (_nasMap) {
            for (NasModel nas : _nasMap.values()) {
                for (NasController nasController : nas.getNasControllerList()) {
                    for (NasPort nasPort : nasController.getPortList()) {
                        if (nasPort.getIpv4().equals(server)) {
                            return nas;
                        }
                    }
                }
            }
        }
        return null;
    }

    /**
     * Drops all registrations; the reference counter is not reset, so new names keep counting up.
     */
    public void clearNasMap() {
        synchronized (_nasMap) {
            _nasMap.clear();
        }
    }
}
