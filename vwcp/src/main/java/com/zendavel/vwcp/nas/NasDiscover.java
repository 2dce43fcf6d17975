package com.zendavel.vwcp.nas;

import com.zendavel.vwcp.exceptiontranslator.QnapPluginException;
import com.zendavel.vwcp.util.CommonUtil;
import com.zendavel.vwcp.util.ParserUtil;
import com.zendavel.vwcp.util.ThreadUtil;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The Class NasDiscover.
 * This Class is used to discover Qnap Nas Devices.
 */
public class NasDiscover {

    /** The store this instance. */
    protected static NasDiscover _this = null;
    
    /** The command for finding server. */
    public static final int FINDER_CMD_ACQUIRE_SERVER = 1;
    
    /** The qnap discover port number. */
    private static final int DEFAULT_PORT = 8097;
    
    /** The qnap discover default broadcast IP address. */
    private static final String DEFAULT_BROADCAST_IPADDR = System.getProperty("qnap.discover.broadcast", "255.255.255.255");
    
    /** The default socket receive timeout. */
    private static final int DEFAULT_TIMEOUT = 10 * 1000; // 10 sec
    
    /** The finder tag id for NAS Name. */
    private static final int FINDER_TAG_SERVER_NAME = 0x0001;
    
    /** The finder tag id for firmware version. */
    private static final int FINDER_TAG_VERSION = 0x0002;

    /** The finder tag id for workgroup name. */
    private static final int FINDER_TAG_WORKGROUP = 0x0009;
    
    /** The finder tag id for admin user name. */
    private static final int FINDER_TAG_ADMIN_NAME = 0x000B;
    
    /** The finder tag id for host id. */
    private static final int FINDER_TAG_HOST_ID = 0x000E;
    
    /** The finder tag id for is set admin password. */
    private static final int FINDER_TAG_IS_CONFIGURED = 0x0020;
    
    /** The finder tag id for model. */
    private static final int FINDER_TAG_MODEL_NAME = 0x0028;

    /** The finder tag id for internal model name. */
    private static final int FINDER_TAG_NAS_INTERNAL_MODEL_NAME = 0x0029;
    
    /** The finder tag id for build number. */
    private static final int FINDER_TAG_BUILD_NUMBER = 0x002D;
    
    /** The finder tag id for port number */
    private static final int FINDER_TAG_PORT_NUMBER = 0x0035;
    
    /** The finder tag id for model display name. */
    private static final int FINDER_TAG_NAS_DISPLAY_MODEL_NAME = 0x0049;
    
    /** The finder tag id for protocol version. */
    private static final int FINDER_TAG_PROTOCOL_VERSION = 0xC9;
    
    /** The finder tag id for extension tags. */
    private static final int FINDER_TAG_EXTENSION = 0xCA;
    
    private static final int FINDER_TAG_EXT_HOME_FEATURE_TYPE = 0x0231;

    private static final int FINDER_TAG_EXT_ALLOW_NON_ENCRYPTED_AUTHENTICATION = 0x0233;

    private static final int FINDER_TAG_EXT_STORAGE_VERSION = 0x0234;
    
    /** The data index list. */
    private Map<String, Integer> _dataIndexList = null;
    
    /** The available IP addresses. */
    private List<InterfaceAddress> _avaliableIpList = null;
    
    /** The NAS list. */
    private List<String> _nasList = null;
    
    /** The thread list. */
    private List<Thread> _threadList = null;
    
    /** The locker. */
    private Object _locker = new Object();
    
    /** The scan locker. */
    private Object _scanLocker = new Object();
    
    /** How long to keep receiving discover replies. */
    private int _timeout = DEFAULT_TIMEOUT;
    
    
    /**
     * Gets the single instance of NasDiscover.
     *
     * @return single instance of NasDiscover
     */
    public static NasDiscover GetInstance() {
    	
    	// _dataIndexList is created only here, so instances used for scanning must come from
    	// GetInstance.
    	if (_this == null) {
    		_this = new NasDiscover();
    		_this._dataIndexList = new ConcurrentHashMap<String, Integer>();
    	}
    	
    	return _this;
    }
    
    /**
     * Get the Qnap NAS's list.
     *
     * @return the NAS list
     */
    public List<String> GetNasList() {
    	// Returns null before the first Scan. Each Scan replaces the list, and the list is filled
    	// while the scan runs.
    	return _nasList;
    }
    
    /**
     * Set Timeout value.
     *
     * @param value the new timeout
     */
    public void SetTimeout(int value) {
    	// The value is in milliseconds. It is used both as the socket receive timeout and as the
    	// listening window per interface.
    	_timeout = value;
    }
    
    /**
     * Scan all Qnap Nas Devices.
     *
     * @return true if the scan ran, false if no usable interface was found
     * @throws QnapPluginException if scanning on an interface failed
     */
    public boolean Scan() throws QnapPluginException  {

        // Scans are serialized, and each one starts with fresh lists.
        synchronized (_scanLocker) {
            _nasList = new ArrayList<>();
            _threadList = new ArrayList<>();

            _avaliableIpList = this._getAvaliableIp();
            // Null means no up, non-loopback interface has a dotted IPv4 address with a broadcast
            // address, or enumeration failed.
            if (_avaliableIpList == null) {
                return false;
            }
            
            ThreadUtil<InterfaceAddress, Object> threadUtil = new ThreadUtil<>();
            boolean rtn = threadUtil.WaitForProcesses(_avaliableIpList, new ThreadUtil.ProcessStartWithOneParams<InterfaceAddress>() {
                                        @Override
                                        public boolean run(InterfaceAddress ifaceAddr) {
                                            DatagramSocket socket = null;
                                            try {
                                                String interfaceIP = ifaceAddr.getAddress().getHostAddress();
                                                InetAddress broadcastIpAddr = InetAddress.getByName(DEFAULT_BROADCAST_IPADDR);
                                                
                                                // Create data index for port data
                                                NasDiscover.this._dataIndexList.put(ifaceAddr.getAddress().getHostAddress(), 16);
                                    
                                                // The socket is created unbound so that SO_REUSEADDR
                                                // can be set before bind; Java does not define the
                                                // effect of enabling it after binding. Binding to
                                                // the interface address lets each interface hold its
                                                // own socket on port 8097.
                                                socket = new DatagramSocket(null);
                                                InetSocketAddress address = new InetSocketAddress(interfaceIP, NasDiscover.DEFAULT_PORT);
                                                socket.setReuseAddress(true);
                                                socket.bind(address);
                                                
                                                if (NasDiscover.this._sendDiscoverMessage(socket, broadcastIpAddr)) {
                                                    NasDiscover.this._recvDiscoverMessage(socket, ifaceAddr.getAddress());                                
                                                }
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                                return false;
                                            } finally {
                                                // The send and receive helpers may already have
                                                // closed the socket, hence the isClosed check.
                                                if (socket != null && !socket.isClosed()) {
                                                    socket.close();
                                                }                                                
                                            }
                                            
                                            return true;
                                        }
                                    }
                                );
            // A false result from WaitForProcesses is reported as an exception rather than as a
            // false return.
            if (!rtn) {
            	throw new QnapPluginException("Scan NAS failed. Please make sure port 8097 is not in use.", QnapPluginException.ERROR_NAS_DISCOVER_FAILED);
            }
           
            return true;
        }
    }
    
    /**
     * Stop scanning NAS devices.
     */
    public void Stop() {
    }
    
	/**
	 * Device discover package.
	 *
	 * @param buff the buffer to fill
	 * @return 0 
	 */	
	private int _setPackage(byte[] buff)
	{	
	    // Fills exactly 16 bytes, so the buffer must be at least that long.
	    buff[0]  = '\0';            // Content Type
	    buff[1]  = '\0';            //
	    buff[2]  = '\0';            // Content Length
	    buff[3]  = '\0';            //
	    buff[4]  = '\0';            // Default Device Type
	    buff[5]  = '\0';            // Default Security Type
	    buff[6]  = 'C';             // Header
	    buff[7]  = 'l';             //
	    buff[8]  = '\0';            // SubType
	    buff[9]  = '\0';            // Default Sequence ID
	    buff[10] = '\1';            // Command Number
	    buff[11] = '\0';            //
	    buff[12] = '\0';            // AppID
	    buff[13] = '\0';            //
	    buff[14] = 0x25;              // Data Size
	    buff[15] = 0x04;            //
	    
	  return 0;
	}
	
	/**
	 * Convert byte array of firmware to String.
	 * 
	 *@param value the firmware value.
	 *@return the firmware String.
	 */
	public String _convertFrimwareToString(int[] value) {
		// The first byte holds the major number in its high nibble and the minor number in its low
		// nibble. For example, {0x42, 3, 0x15} gives "4.2.35", and {0x50, 0xFE, 0x62} gives
		// "5.0.b". At least three values are needed; a shorter array throws, and the reply is
		// dropped.
		int majorNumber = value[0] >> 4;
		int minorNumber = value[0] & 0x0F;
		
		String buildNumber = "0";
		if (value[1] == 0xFE) {
			
			buildNumber = String.valueOf((char)value[2]);
		} else {
			buildNumber = String.valueOf(value[1]) + String.valueOf(value[2]&0x0F);
		}
		
		return majorNumber + "." + minorNumber + "." + buildNumber;
	}
    
    /**
     * Reads the next tag id.
     *
     * @param packageData the received package
     * @param ipAddr the interface address keying the read index
     * @return the tag id
     */
	private int _getFinderTagId(byte[] packageData, String ipAddr) {

		// Each interface address has its own cursor, so parallel scans on different interfaces do
		// not disturb each other. A missing key throws on unboxing.
		int currentIdxValue = this._dataIndexList.get(ipAddr);
		byte result = packageData[currentIdxValue]; // Tag ID
		this._dataIndexList.put(ipAddr, currentIdxValue + 1);
	    
	    return _signedByte2Int(result);		
	}
	
	private int _getFinderTagLen(byte[] packageData, String ipAddr) {

		int currentIdxValue = this._dataIndexList.get(ipAddr);
		byte result = packageData[currentIdxValue]; // Tag length
		this._dataIndexList.put(ipAddr, currentIdxValue + 1);
	    
	    return _signedByte2Int(result);		
	}

	/**
	 * The extension layout is tag, one length byte (read and ignored), a 4-byte little-endian
	 * extension id, then the extension's own length byte and data, which the caller reads.
	 */
	private int _getFinderExtTagId(byte[] packageData, String ipAddr) {

		//Get the tag data length.
		this._getFinderTagLen(packageData, ipAddr);
		
		int currentIdxValue = this._dataIndexList.get(ipAddr);
		int extTag = ToInt32(packageData, currentIdxValue); // Tag ID
		this._dataIndexList.put(ipAddr, currentIdxValue + 4);
	    
	    return extTag;		
	}
    
    /**
     * Gets the finder tag string.
     *
     * @param packageData the received package
     * @param ipAddr the interface address keying the read index
     * @return the finder tag string
     */
	private String _getFinderTagString(byte[] packageData, String ipAddr) {

		// Get string length
		int tagDataLen = this._getFinderTagLen(packageData, ipAddr);
		int currentIdxValue = this._dataIndexList.get(ipAddr);
		// The length byte includes one trailing byte that is not part of the string. For example,
		// length 6 gives 5 characters and moves the cursor 6. A length of 0 makes the count
		// negative and throws. The platform default charset is used.
		String tagData = new String(packageData, currentIdxValue, tagDataLen - 1);
		this._dataIndexList.put(ipAddr, currentIdxValue + tagDataLen);

	    return tagData;		
	}

    /**
     * Gets the finder tag byte.
     *
     * @param packageData the received package
     * @param ipAddr the interface address keying the read index
     * @return the finder tag byte
     */    
	private int _getFinderTagByte(byte[] packageData, String ipAddr) {
		// Get tag data length
		int tagDataLen = this._getFinderTagLen(packageData, ipAddr);
		int currentIdxValue = this._dataIndexList.get(ipAddr);
		// Only the first data byte is read, but the whole tag length is skipped. The byte is not
		// masked, so values of 0x80 and above come back negative.
		byte tagData = packageData[currentIdxValue];
		this._dataIndexList.put(ipAddr, currentIdxValue + tagDataLen);

	    return tagData;		
	}
	
	private int _getFinderTagInteger(byte[] packageData, String ipAddr) {
		// Get tag data length
		int tagDataLen = this._getFinderTagLen(packageData, ipAddr);
		int currentIdxValue = this._dataIndexList.get(ipAddr);
		// Always reads 4 bytes, whatever the tag length, but advances by the tag length.
		int tagData = ToInt32(packageData, currentIdxValue);
		this._dataIndexList.put(ipAddr, currentIdxValue + tagDataLen);

	    return tagData;		
	}

    /**
     * Gets the finder tag bytes.
     *
     * @param packageData the received package
     * @param ipAddr the interface address keying the read index
     * @return the finder tag bytes
     */
	private int[] _getFinderTagBytes(byte[] packageData, String ipAddr) {
		// Get tag data length
		int tagDataLen = this._getFinderTagLen(packageData, ipAddr);		
		
		int currentIdxValue = this._dataIndexList.get(ipAddr);
		int[] result = _signedBytes2Ints(packageData, currentIdxValue, tagDataLen);
		this._dataIndexList.put(ipAddr, currentIdxValue + tagDataLen);

	    return result;
	}
	
    /**
     * Skip finder tag data.
     *
     * @param packageData the received package
     * @param ipAddr the interface address keying the read index
     */
    private void _skipFinderTagData(byte[] packageData, String ipAddr) {
    	int tagDataLen = this._getFinderTagLen(packageData, ipAddr);    	
    	int currentIdxValue = this._dataIndexList.get(ipAddr);
    	this._dataIndexList.put(ipAddr, currentIdxValue + tagDataLen);
    }
    
    /**
     * _signed byte2 int.
     *
     * @param value the value
     * @return the int
     */
    private int _signedByte2Int(byte value)
    {
    	// Maps a signed byte to 0..255.
    	return value & 0xff;
    }
    
    /**
     * Signed bytes array to unsigned ints array.
     *
     * @param values the bytes
     * @param offset the start offset
     * @param length the number of bytes
     * @return the int[]
     */
    private int[] _signedBytes2Ints(byte[] values, int offset, int length)
    {
		int[] results = new int[length];
    	for (int i = 0; i < length; i++) {
    		results[i] = values[offset + i] & 0xff;
    	}
    	
    	return results;
    }
    
    private static int ToInt32(byte[] packageData, int currentIdx) {
    	// Little-endian. For example, bytes 34 02 00 00 give 0x0234. currentIdx+3 must lie inside
    	// the array.
    	return (packageData[currentIdx + 3] & 0xff) << 24 | (packageData[currentIdx + 2] & 0xff) << 16 | (packageData[currentIdx + 1] & 0xff) << 8 | (packageData[currentIdx] & 0xff);
    }
    
    /**
     * Gets the avaliable ip.
     *
     * @return the avaliable ip
     */
    private List<InterfaceAddress> _getAvaliableIp() {

        try {
            List<InterfaceAddress> avaliableIps = new ArrayList<>();
            for (Enumeration<NetworkInterface> interfaces = NetworkInterface
                    .getNetworkInterfaces(); interfaces.hasMoreElements();) {
                NetworkInterface networkInterface = interfaces.nextElement();
                if (networkInterface.isLoopback() || !networkInterface.isUp()) {
                    continue;
                }
                
                for (InterfaceAddress interfaceAddress : networkInterface.getInterfaceAddresses()) {
                    // The regex admits only dotted IPv4 addresses, so IPv6 addresses are skipped.
                    // Interfaces without a broadcast address are also skipped.
                    if(!_isValidIP(interfaceAddress.getAddress().getHostAddress()))
                        continue;

                    InetAddress broadcast = interfaceAddress.getBroadcast();
                    if (broadcast == null) {
                        continue;
                    }
                    
                    avaliableIps.add(interfaceAddress);
                }
            }
            
            if (avaliableIps.size() == 0) {
                return null;
            }
            return avaliableIps;
        } catch (SocketException e) {
            e.printStackTrace();
        }
    
        return null;
    }

    private static boolean _isValidIP(String strIP) {
        // find() with ^ and $ anchors requires the whole string to match.
        String strPattern = "^((25[0-5]|2[0-4][0-9]|[01]?[0-9][0-9]?)\\.){3}(25[0-5]|2[0-4][0-9]|[01]?[0-9][0-9]?)$";
        Pattern pattern = Pattern.compile(strPattern);
        Matcher matcher = pattern.matcher(strIP);
        return matcher.find();
    }

    private static boolean _isValidPortNumber(String portNumber) {
        // Accepts 0 to 65535. Up to four digits may carry leading zeros, as in "0080".
        String pattern = "^([0-9]{1,4}|[1-5][0-9]{4}|6[0-4][0-9]{3}|65[0-4][0-9]{2}|655[0-2][0-9]|6553[0-5])$";
        Pattern r = Pattern.compile(pattern);
        Matcher matcher = r.matcher(portNumber);
        return matcher.find();
    }
 
    private boolean _sendDiscoverMessage(DatagramSocket socket, InetAddress broadcastIpAddr) {
        byte[] buff = new byte[16];
        this._setPackage(buff);

        try {
            DatagramPacket packet = new DatagramPacket(buff, buff.length, broadcastIpAddr, DEFAULT_PORT);
            
            // UDP gives no delivery guarantee, so the request is sent three times. Duplicate
            // replies are merged by the contains check before adding to _nasList.
            socket.send(packet);
            socket.send(packet);
            socket.send(packet);
        } catch (IOException e) {
            e.printStackTrace();
            // The socket is closed on failure and false is returned, so the caller skips
            // receiving.
            socket.close();
            return false;
        }
        
        return true;
    }
    
    private boolean _recvDiscoverMessage(DatagramSocket sock, InetAddress iep) {
        byte[] data = new byte[2048];
        byte[] comparePreamble = { 0, 0, 0, 0, 0, 0 };
        byte[] mac = new byte[6];
        
        try {
            DatagramPacket packet = new DatagramPacket(data, data.length, iep, DEFAULT_PORT);
            
            // Each receive blocks at most _timeout, and the loop stops once _timeout has elapsed.
            // A receive that starts just before the deadline can therefore stretch total listening
            // to nearly twice _timeout.
            sock.setSoTimeout(_timeout);
            
            String iepAddr = iep.getHostAddress();
            
            long nowTime = System.currentTimeMillis();
            while ((System.currentTimeMillis() - nowTime) < _timeout) {
                int recvSize = 0;
                
                try {
                    sock.receive(packet);
                    recvSize = packet.getLength();
                    // Replies shorter than 100 bytes are ignored.
                    if (recvSize < 100) {
                        continue;
                    }
                }
                catch (Exception ex) {
                }
                
                byte[] pData = packet.getData();
                mac = Arrays.copyOf(pData, 6);
                
                // Replies whose first six bytes are all zero are skipped. The buffer starts
                // zeroed, so this also skips the case where the first receive timed out and no
                // reply has been copied in yet.
                if (Arrays.equals(comparePreamble, mac)) {
                    continue;
                }
                
                String sConfigName = "", sConfigFrimware = "", sConfigModelName = "";                               
                int sConfigStorageVersion = 0x00;                
                int extTag = 0x00;
                
                // Create data index for port data
                this._dataIndexList.put(iepAddr, 16);
                
                try {
                    do {
                        int tagId = this._getFinderTagId(pData, iepAddr);
                                                
                        switch (tagId) {
                            case FINDER_TAG_SERVER_NAME:
                                sConfigName = this._getFinderTagString(pData, iepAddr);
                            break;
                            
                            case FINDER_TAG_VERSION:
                                sConfigFrimware = this._convertFrimwareToString(this._getFinderTagBytes(pData, iepAddr));
                            break;
                            
                            case FINDER_TAG_NAS_DISPLAY_MODEL_NAME:
                                sConfigModelName = this._getFinderTagString(pData, iepAddr);
                            break;

                            case FINDER_TAG_EXTENSION:
                                extTag = this._getFinderExtTagId(pData, iepAddr);

                                switch (extTag)
                                {                                 
                                    case FINDER_TAG_EXT_STORAGE_VERSION:
                                        sConfigStorageVersion = this._getFinderTagByte(pData, iepAddr);
                                        break;
                                    default:
                                        this._skipFinderTagData(pData, iepAddr);
                                    break;
                                }
                            break;

                            case FINDER_TAG_HOST_ID: // For zero configuration
                                this._skipFinderTagData(pData, iepAddr);
                            break;
                            
                            
                            default:
                                this._skipFinderTagData(pData, iepAddr);
                            break;
                        }
                    } while (this._dataIndexList.get(iepAddr) < recvSize); // Not yet read the total package size
                } catch (Exception e) {
                    e.printStackTrace();
                    continue;
                }

                if (!this._isSupportedNas(sConfigModelName, sConfigFrimware)) {
                     continue;
                }

                // Entries have the form "name,model,ip,firmware". packet.getAddress() holds the
                // sender of the last reply, not iep.
                String nasString = String.format("%s,%s,%s,%s", sConfigName, sConfigModelName, packet.getAddress().getHostAddress(), sConfigFrimware);
                // Interface scans may add entries concurrently, so the check-and-add on the plain
                // ArrayList is done under _locker. The same NAS seen on several interfaces is
                // stored once.
                synchronized (_locker) {
                    if (!this._nasList.contains(nasString)) {
                        this._nasList.add(nasString);
                    }
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
            sock.close();
            return false;
        } finally {
            // The socket is always closed here, including after a successful receive loop.
            sock.close();
        }
        
        return true;
    }
    
   /**
    * Checks if is supported nas by firmware version and model type.
    *
    * @param modelName the model name
    * @param fwVersion the fw version
    * @return true, if is supported nas
    */
   boolean _isSupportedNas(String modelName, String fwVersion) {
        String modelType = this._getModelType(modelName);
        String firmware = CommonUtil.parseFirmware(fwVersion);
           
        switch (modelType) {
            case "TS":
            case "SS":
            case "IS":
            case "TVS":
            case "TBS":
            case "TAS":
                // Both bounds are inclusive. Model types not listed here are always rejected.
                if (ParserUtil.compareVersion(firmware, "4.2.0") >= 0 && ParserUtil.compareVersion(firmware, "5.0.9999") <= 0) {
                    return true;
                }
                break;
                
            case "ES":
                if (ParserUtil.compareVersion(firmware, "1.1.1") >= 0 && ParserUtil.compareVersion(firmware, "2.2.9999") <= 0) {
                    return true;
                }
                break;
                
            case "TES":
            case "TDS":
                // TES and TDS are accepted in either firmware range.
                if ((ParserUtil.compareVersion(firmware, "1.1.1") >= 0 && ParserUtil.compareVersion(firmware, "2.2.9999") <= 0) ||
                        (ParserUtil.compareVersion(firmware, "4.2.0") >= 0 && ParserUtil.compareVersion(firmware, "5.0.9999") <= 0)) {
                    return true;
                }
                break;

            default:
                break;
        }

        return false;
    }

   /**
    * Gets the model type.
    *
    * @param modelName the model name
    * @return the model type
    */
    private String _getModelType(String modelName) {
        // Takes the leading capital letters, which must be followed by a non-capital and at least
        // one more character. For example, "TS-453D" gives "TS", while "TS-", an empty name or a
        // lowercase start gives "", which is unsupported.
        Pattern pattern = Pattern.compile("^([A-Z]+)[^A-Z].+$");
        Matcher matcher = pattern.matcher(modelName);
        if (matcher.find()) {
            return matcher.group(1);
        }
        
        return "";
    }
}
