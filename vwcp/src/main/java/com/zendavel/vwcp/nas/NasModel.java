/*
 * Models one NAS: connection settings filled from the UI, a Qapi session set by the caller, and
 * facts read back from the NAS. isOnline runs loadInfo, which reads system details and then
 * portal, feature, service, QoS, pool and volume data, and caches only the online outcome in
 * _online until clearCache. initNetworkConfig separately rebuilds the controllers, ports,
 * addresses and enabled data ports. getProperty answers Data Service queries from these fields,
 * and getStatus folds pool and volume states into the worst one. Without a Qapi set, the
 * null-pointer failures land in the catch blocks, so loadInfo reports offline and
 * initNetworkConfig keeps only the server address.
 */
package com.zendavel.vwcp.nas;

import com.zendavel.qapi.plugin.iscsi.proto.GetIscsiPortalInfoResponse;
import com.zendavel.qapi.plugin.network.proto.NetworkController;
import com.zendavel.qapi.plugin.network.proto.NetworkPort;
import com.zendavel.qapi.plugin.network.proto.ServiceBinding;
import com.zendavel.qapi.plugin.service.proto.NetworkServiceSetting;
import com.zendavel.qapi.plugin.storage.proto.PoolInfo;
import com.zendavel.qapi.plugin.storage.proto.VolumeInfo;
import com.zendavel.qapi.plugin.system.proto.Feature;
import com.zendavel.qapi.plugin.system.proto.GetSystemInfoResponse;
import com.zendavel.vwcp.qapi.Qapi;
import com.zendavel.vwcp.template.ObjectModel;
import com.zendavel.vwcp.util.UnitUtil;
import com.zendavel.vwcp.util.logging.Slf4jJdk14LogConfiguration;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A NAS: the connection settings the UI sends as JSON, its Qapi session, and what the plug-in learns from the NAS
 * through it (system, iSCSI portal, features, services, QoS, pools, volumes, controllers and ports).
 */
public class NasModel extends ObjectModel {

    // in order of severity
    public enum NAS_STATUS {
        /**
         * The order is relied on: getWorseStatus compares ordinals, so a later constant wins, and
         * Unknown ranks above OK but below Warning.
         */
        OK, Unknown, Warning, Error
    }

    private static final Logger LOG = LoggerFactory.getLogger(NasModel.class);
    /**
     * Shown in place of a missing or empty system detail.
     */
    private static final String NO_VALUE = "N/A";

    static {
        Slf4jJdk14LogConfiguration.addHandlers(LOG);
    }

    /*
     Set by the UI's JSON
     */
    public String server;                   // NAS IP address
    public int port;                        // NAS web port
    public String username;
    public String password;
    public int protocolType;                // 0: http, 1: https
    public int qosStatus;                   // 1: QoS enabled
    public boolean iscsiProtocolEnabled;
    public boolean nfsProtocolEnabled;
    public int nfs41ProtocolEnabled;        // -1: not supported, 0: off, 1: on
    private boolean forceToEnableSecurity;

    /**
     * Per-protocol security flags, changed only through their setters; loadInfo and
     * initNetworkConfig never touch them.
     */
    private boolean _iscsiSecurityEnabled = false;
    private boolean _nfsSecurityEnabled = false;
    private boolean _fcSecurityEnabled = false;
    /**
     * Filled only by callers through setTargetIqn; unlike the prefix and postfix, loadInfo never
     * sets it.
     */
    private String _targetIqn = null;

    /*
     Learnt from the NAS
     */
    private String _serialNumber = null;
    private String _name = null;
    private String _modelName = null;
    private String _firmware = null;
    private String _sharePathPrefix = null;
    private int _iscsiPort = 0;
    private String _targetIqnPrefix = null;
    private String _targetIqnPostfix = null;
    private List<Feature.Value> _features = new ArrayList<>();
    /**
     * The pool and volume lists are replaced whole, only after a complete read, so an exception
     * leaves the previous lists in place.
     */
    private List<Pool> _poolList = new ArrayList<>();
    private List<Volume> _volumeList = new ArrayList<>();
    private List<NasController> _nasControllerList = new ArrayList<>();
    private List<String> _ips = new ArrayList<>();
    private List<String> _enabledDataPorts = new ArrayList<>();
    private Boolean _online = null;         // null: not checked since the cache was cleared

    /**
     * transient keeps the session and reference out of Java serialization, so a deserialized model
     * has no session until setQapi is called again.
     */
    private transient Qapi _qapi = null;
    private transient Object _nasReference = null;

    /**
     * Forgets only the online outcome; details read earlier stay until the next loadInfo
     * overwrites them.
     */
    public synchronized void clearCache() {
        _online = null;
    }

    /**
     * The cache was just cleared, so isOnline(true) here still contacts the NAS; the network
     * config is rebuilt even when the NAS turns out offline.
     */
    public void reload() {
        clearCache();
        isOnline(true);
        initNetworkConfig();
    }

    public boolean isOnline() {
        return isOnline(false);
    }

    // With useCache, the result of the last check, if any, since the cache was cleared
    public synchronized boolean isOnline(boolean useCache) {
        // Without useCache, every call re-reads everything from the NAS and so refreshes all
        // learnt fields, not just the online flag.
        if (!useCache || _online == null) {
            _online = loadInfo();
        }
        return _online;
    }

    // Reads what the NAS reports about itself; false if it cannot be reached.
    private boolean loadInfo() {
        // The system read alone decides online status: if it throws, the NAS counts as offline and
        // nothing else is read.
        try {
            GetSystemInfoResponse system = _qapi.getSystemInfo();
            _serialNumber = system.getSerialNumber();
            _name = system.getServerName();
            _modelName = system.getModelName();
            _firmware = system.getFirmwareVersion();
            _sharePathPrefix = system.getSharePathPrefix();
        } catch (Exception e) {
            LOG.error("NAS {} is offline: {}", server, e.getMessage());
            return false;
        }
        // Failures from here on are only logged and the NAS still counts as online; fields read
        // before the failure keep their new values, and later ones keep their old values.
        try {
            GetIscsiPortalInfoResponse portal = _qapi.getIscsiPortalInfo();
            _iscsiPort = portal.getPort();
            _targetIqnPrefix = portal.getTargetIqnPrefix();
            _targetIqnPostfix = portal.getTargetIqnPostfix();
            _features = new ArrayList<>(_qapi.getFeatures().getFeatureList());
            // The UI's qosStatus is overwritten by what the NAS reports.
            qosStatus = _qapi.getQosInfo().getQosInfo().getQosEnabled() ? 1 : 0;

            // Starts at 0 (off) when the NFS4 feature exists and at -1 (not supported) otherwise;
            // an enabled NFS4 setting then raises it to 1, and a disabled one leaves it unchanged.
            nfs41ProtocolEnabled = _features.contains(Feature.Value.NFS4) ? 0 : -1;
            // A service missing from the settings list leaves its iSCSI or NFS flag at its earlier
            // value.
            for (NetworkServiceSetting setting : _qapi.getSettings().getSettingList()) {
                switch (setting.getService()) {
                    case ISCSI:
                        iscsiProtocolEnabled = setting.getEnabled();
                        break;
                    case NFS:
                        nfsProtocolEnabled = setting.getEnabled();
                        break;
                    case NFS4:
                        nfs41ProtocolEnabled = setting.getEnabled() ? 1 : nfs41ProtocolEnabled;
                        break;
                    default:
                        break;
                }
            }

            List<Pool> pools = new ArrayList<>();
            for (PoolInfo poolInfo : _qapi.getPoolList().getPoolInfoList()) {
                Pool pool = new Pool();
                pool.setId(poolInfo.getId());
                pool.setTotalCapacity(poolInfo.getTotalSize());
                pool.setFreeCapacity(poolInfo.getFreeSize());
                pool.setStatus(poolInfo.getStatus());
                pools.add(pool);
            }
            _poolList = pools;

            List<Volume> volumes = new ArrayList<>();
            for (VolumeInfo volumeInfo : _qapi.getVolumeList().getVolumeInfoList()) {
                Volume volume = new Volume();
                volume.setLabel(volumeInfo.getName());
                volume.setPath(volumeInfo.getPath());
                volume.setTotalCapacity(volumeInfo.getTotalSize());
                volume.setFreeCapacity(volumeInfo.getFreeSize());
                volume.setBEncryptFs(volumeInfo.getIsEncrypted());
                volume.setStatus(volumeInfo.getStatus(), volumeInfo.getIsEncrypted());
                volumes.add(volume);
            }
            _volumeList = volumes;
        } catch (Exception e) {
            LOG.error("{}", e);
        }
        return true;
    }

    // Builds the controllers and their ports, the NAS's addresses and the enabled data ports.
    public synchronized void initNetworkConfig() {
        // The lists are built locally and assigned even after a failed read, so after an error
        // they hold whatever was gathered so far. The address list always begins with the
        // configured server.
        List<NasController> controllers = new ArrayList<>();
        List<String> ips = new ArrayList<>();
        List<String> dataPorts = new ArrayList<>();
        ips.add(server);
        try {
            // The bindings are read once and matched to each port by controller name and port
            // name.
            List<ServiceBinding> bindings = _qapi.getServiceBindingInfo().getBindingList();
            for (NetworkController networkController : _qapi.getNetworkInfo().getControllerList()) {
                NasController controller = new NasController();
                controller.setName(networkController.getName());
                controller.setSerialNumber(networkController.getSerialNumber());
                for (NetworkPort networkPort : networkController.getPortList()) {
                    NasPort port = new NasPort();
                    port.setInterfaceID(networkPort.getId());
                    port.setInterfaceSoltID(networkPort.getSlotId());
                    port.setInterfaceName(networkPort.getName());
                    port.setIpv4(networkPort.getIpv4());
                    port.setIpv6(networkPort.getIpv6());
                    port.setMac(networkPort.getMac());
                    port.setStatus(networkPort.getConnected() ? NasPort.NasPortStatus.Online : NasPort.NasPortStatus.Offline);
                    port.setIsFixedIpV4(networkPort.getFixedIpv4());
                    port.setIsFixedIpV6(networkPort.getFixedIpv6());
                    port.setIsTrunking(networkPort.getTrunking());
                    port.setIsManagePort(networkPort.getManagement() ? "1" : "0");
                    for (ServiceBinding binding : bindings) {
                        // If several bindings match, the last one's iSCSI and NFS flags win; with
                        // no match, the port keeps NasPort's defaults.
                        if (binding.getControllerName().equals(controller.getName())
                                && binding.getPortName().equals(port.getInterfaceName())) {
                            port.setIsISCSIPort(binding.getIscsi());
                            port.setIsNfsPort(binding.getNfs());
                        }
                    }
                    // A bind service code other than "0" makes a data port; otherwise the
                    // management flag chooses between a managed port and a service port.
                    boolean isDataPort = !port.getBindServiceCode().equals("0");
                    port.setPortType(isDataPort ? NasPort.NasPortType.DataPort
                            : networkPort.getManagement() ? NasPort.NasPortType.ManagedPort : NasPort.NasPortType.ServicePort);
                    controller.getPortList().add(port);

                    // Empty addresses are skipped and duplicates kept out, so a port that holds
                    // the server's own address adds nothing.
                    for (String ip : new String[] { port.getIpv4(), port.getIpv6() }) {
                        if (!ip.isEmpty() && !ips.contains(ip)) {
                            ips.add(ip);
                        }
                    }
                    // "<slot>-<interface>:<ipv4>/<ipv6>(<bound services>)", as VSphereUtil.matchEnabledDataPorts reads it
                    if (isDataPort && networkPort.getConnected()) {
                        dataPorts.add(String.format("%d-%s:%s/%s(%s)", port.getInterfaceSoltID(), port.getInterfaceName(),
                                convertEmptyValue(port.getIpv4()), convertEmptyValue(port.getIpv6()), port.getBindServiceCode()));
                    }
                }
                controllers.add(controller);
            }
        } catch (Exception e) {
            LOG.error("{}", e);
        }
        _nasControllerList = controllers;
        _ips = ips;
        _enabledDataPorts = dataPorts;
    }

    public boolean isSupported() {
        // Uses the cached online result, so a model already known to be offline is unsupported
        // without contacting the NAS again. The raw model and firmware are checked, not their N/A
        // forms.
        return isOnline(true) && NasDiscover.GetInstance()._isSupportedNas(_modelName, _firmware);
    }

    /**
     * An offline NAS gives Error outright. Otherwise the result is the worst of OK and every pool
     * and volume status; for example, a Warning pool and an Error volume give Error.
     */
    private NAS_STATUS getStatus() {
        if (!isOnline(true)) {
            return NAS_STATUS.Error;
        }
        NAS_STATUS status = NAS_STATUS.OK;
        for (Pool pool : _poolList) {
            status = getWorseStatus(status, pool.getStatus());
        }
        for (Volume volume : _volumeList) {
            status = getWorseStatus(status, volume.getStatus());
        }
        return status;
    }

    private static NAS_STATUS getWorseStatus(NAS_STATUS status, NAS_STATUS other) {
        // A null status from a pool or volume is ignored.
        return other != null && other.compareTo(status) > 0 ? other : status;
    }

    @Override
    public Object getProperty(String property) {
        // Any property name not listed gives null.
        switch (property) {
            case "name":
                return convertNullValue(_name);
            case "server":
                return server;
            case "modelName":
                return getModelName();
            case "firmware":
                return getFirmware();
            case "serialNumber":
                return getSerialNumber();
            case "status":
                // Can contact the NAS when no online result is cached yet.
                return getStatus().toString();
            case "protocol":
                return UnitUtil.convertToProtocolEnabledString(iscsiProtocolEnabled, nfsProtocolEnabled,
                        nfs41ProtocolEnabled, _features.contains(Feature.Value.FC));
            case "qosStatus":
                return qosStatus;
            case "capacity":
                // Capacity and free size sum the pools, not the volumes; with no pools loaded the
                // sum is 0.
                return UnitUtil.convertToCapacityString(_poolList.stream().mapToDouble(Pool::getTotalCapacity).sum());
            case "freeSize":
                return UnitUtil.convertToCapacityString(_poolList.stream().mapToDouble(Pool::getFreeCapacity).sum());
            default:
                return null;
        }
    }

    private static String convertNullValue(String strValue) {
        // Null and empty both become N/A.
        return strValue == null || strValue.isEmpty() ? NO_VALUE : strValue;
    }

    private static String convertEmptyValue(String ip) {
        // An empty address becomes the word invalid, so the data-port string keeps both parts
        // around its slash.
        return ip.isEmpty() ? "invalid" : ip;
    }

    public String getSerialNumber() {
        return convertNullValue(_serialNumber);
    }

    public void setSerialNumber(String serialNumber) {
        _serialNumber = serialNumber;
    }

    public String getServer() {
        return server;
    }

    public void setServer(String server) {
        this.server = server;
    }

    public int getPort() {
        return port;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public int getProtocolType() {
        return protocolType;
    }

    public void setProtocolType(int protocolType) {
        this.protocolType = protocolType;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public boolean isIscsiSecurityEnabled() {
        return _iscsiSecurityEnabled;
    }

    public void setIscsiSecurityEnabled(boolean enabled) {
        _iscsiSecurityEnabled = enabled;
    }

    public boolean isNfsSecurityEnabled() {
        return _nfsSecurityEnabled;
    }

    public void setNfsSecurityEnabled(boolean enabled) {
        _nfsSecurityEnabled = enabled;
    }

    public boolean isFcSecurityEnabled() {
        return _fcSecurityEnabled;
    }

    public void setFcSecurityEnabled(boolean enabled) {
        _fcSecurityEnabled = enabled;
    }

    public boolean isForceToEnableSecurity() {
        return forceToEnableSecurity;
    }

    public Qapi getQapi() {
        return _qapi;
    }

    public void setQapi(Qapi qapi) {
        _qapi = qapi;
    }

    public Object getNasReference() {
        return _nasReference;
    }

    public void setNasReference(Object nasReference) {
        _nasReference = nasReference;
    }

    public String getModelName() {
        return convertNullValue(_modelName);
    }

    public String getFirmware() {
        return convertNullValue(_firmware);
    }

    public List<String> getIPs() {
        // These three lists are returned as they are, so callers hold the same list objects until
        // the next initNetworkConfig replaces them.
        return _ips;
    }

    public List<NasController> getNasControllerList() {
        return _nasControllerList;
    }

    public List<String> getEnabledDataPorts() {
        return _enabledDataPorts;
    }

    public int getIscsiPort() {
        // 0 until loadInfo has read the portal.
        return _iscsiPort;
    }

    public String getSharePathPrefix() {
        return _sharePathPrefix;
    }

    public String getTargetIqnPrefix() {
        return _targetIqnPrefix;
    }

    public String getTargetIqnPostfix() {
        return _targetIqnPostfix;
    }

    public String getTargetIqn() {
        return _targetIqn;
    }

    public void setTargetIqn(String targetIqn) {
        _targetIqn = targetIqn;
    }

    public int getQosStatus() {
        return qosStatus;
    }

    public boolean getVVolSupport() {
        // False until a load has read the features, since the list starts empty.
        return _features.contains(Feature.Value.VVOL);
    }
}
