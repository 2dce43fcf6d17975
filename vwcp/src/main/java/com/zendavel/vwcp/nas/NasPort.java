/*
 * Holds the settings and state of one network interface of a NAS: its addresses, port number,
 * connection scheme, role and service flags and trunk status, kept in private fields behind plain
 * getters and setters. The nested enums tie each constant to a fixed integer code read through
 * getValue. getBindServiceCode is the only derived value; it folds the iSCSI and NFS flags into
 * one numeric code string.
 */
package com.zendavel.vwcp.nas;

public class NasPort {
    /**
     * Each constant stores the integer given in its declaration and returns it from getValue, so
     * reordering the constants does not change their codes.
     */
    public enum NasPortType {
        ManagedPort(0), ServicePort(1), DataPort(2);
        private final int value;
        private NasPortType(int value) { this.value = value; }
        public int getValue() { return value; }
    }
    
    public enum NasPortStatus {
        Offline(0), Online(1);
        private final int value;
        private NasPortStatus(int value) { this.value = value; }
        public int getValue() { return value; }
    }
    
    public enum NasPortConnectionType {
        Http(0), Https(1);
        private final int value;
        private NasPortConnectionType(int value) { this.value = value; }
        public int getValue() { return value; }
    }

    /**
     * The constructor does not set this or _interfaceName, so the ID starts at 0 and
     * getInterfaceName returns null until a setter runs, unlike the address strings, which start
     * empty.
     */
    private int _interfaceID;
    private int _interfaceSoltID;
    private String _interfaceName;
    private String _ipv4;
    private String _ipv6;
    private String _mac;
    /**
     * Stays 0 until setPort is called; the constructor gives it no other default.
     */
    private int _port;
    private NasPortConnectionType _connectionType;
    private NasPortType _portType;
    private NasPortStatus _status;
    private boolean _isMaster;
    private boolean _isFixedIpV4;
    private boolean _isFixedIpV6;
    private boolean _isTrunking;
    private boolean _isNfsPort;
    private boolean _isiSCSIPort;
    /**
     * Stored as a primitive int but exposed as Integer, so setTrunkPortStatus needs a non-null
     * argument, since unboxing null throws NullPointerException.
     */
    private int _trunkPortStatus;
    /**
     * Held as a String rather than a boolean and starts as "0".
     */
    private String _isManagePort;
    
    /**
     * Package-private, so only code in this package can create instances; a new port starts as an
     * offline HTTP service port with empty addresses and every flag false.
     */
    NasPort() {
        _portType = NasPortType.ServicePort;
        _status = NasPortStatus.Offline;
        _connectionType = NasPortConnectionType.Http;
        _ipv4 = "";
        _ipv6 = "";
        _mac = "";
        _isMaster = false;
        _isFixedIpV4 = false;
        _isFixedIpV6 = false;
        _isTrunking = false;
        _trunkPortStatus = 0;
        _isNfsPort = false;
        _isiSCSIPort = false;
        _isManagePort = "0";
        _interfaceSoltID = 0;
    }
    
    public int getInterfaceID() {
        return _interfaceID;
    }

    public void setInterfaceID(int value) {
        _interfaceID = value;
    }
    
    public int getInterfaceSoltID() {
        return _interfaceSoltID;
    }
    
    public void setInterfaceSoltID(int value) {
        _interfaceSoltID = value;
    }
    
    public String getInterfaceName() {
        return _interfaceName;
    }

    public void setInterfaceName(String value) {
        _interfaceName = value;
    }

    public String getIpv4() {
        return _ipv4;
    }

    public void setIpv4(String value) {
        _ipv4 = value;
    }

    public String getIpv6() {
        return _ipv6;
    }

    public void setIpv6(String value) {
        _ipv6 = value;
    }

    public String getMac() {
        return _mac;
    }

    public void setMac(String value) {
        _mac = value;
    }

    public int getPort() {
        return _port;
    }

    public void setPort(int value) {
        _port = value;
    }
    
    public NasPortConnectionType getConnectionType() {
        return _connectionType;
    }

    public void setConnectionType(NasPortConnectionType value) {
        _connectionType = value;
    }

    public NasPortType getPortType() {
        return _portType;
    }

    public void setPortType(NasPortType value) {
        _portType = value;
    }

    public NasPortStatus getStatus() {
        return _status;
    }

    public void setStatus(NasPortStatus value) {
        _status = value;
    }

    public boolean getIsMaster() {
        return _isMaster;
    }

    public void setIsMaster(boolean value) {
        _isMaster = value;
    }

    public boolean getIsFixedIpV4() {
        return _isFixedIpV4;
    }

    public void setIsFixedIpV4(boolean value) {
        _isFixedIpV4 = value;
    }

    public boolean getIsFixedIpV6() {
        return _isFixedIpV6;
    }

    public void setIsFixedIpV6(boolean value) {
        _isFixedIpV6 = value;
    }
    
    public boolean getIsTrunking() {
        return _isTrunking;
    }

    public void setIsTrunking(boolean value) {
        _isTrunking = value;
    }
    
    public Integer getTrunkPortStatus() {
        return _trunkPortStatus;
    }

    public void setTrunkPortStatus(Integer value) {
        _trunkPortStatus = value;
    }
    
    public String getIsManagePort() {
    	
    	return this._isManagePort; 
    }
    
    public void setIsManagePort(String value) {
    	
    	this._isManagePort = value;
    }   


    public boolean getIsNfsPort() {
        return _isNfsPort;
    }

    public void setIsNfsPort(boolean value) {
        _isNfsPort = value;
    }

    public boolean getIsISCSIPort() {
        return _isiSCSIPort;
    }

    public void setIsISCSIPort(boolean value) {
        _isiSCSIPort = value;
    }
    
    /**
     * Sums 1 for iSCSI and 2 for NFS, so each combination gets its own code: neither gives "0",
     * iSCSI only "1", NFS only "2", both "3".
     */
    public String getBindServiceCode() {
        int result = 0;
        if (_isiSCSIPort) {
            result++;
        }
        
        if (_isNfsPort) {
            result += 2;
        }
        
        return Integer.toString(result);
    }
}
