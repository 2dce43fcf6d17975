/*
 * Declares the operations callers use on NAS entries: create, remove, set credentials or protocol,
 * switch QoS and PSP, and look up entries by reference or IP as string-keyed maps.
 */
package com.zendavel.vwcp.nas;

import java.util.Map;

public interface NasService {
    public Object createNas(NasModel nas) throws Exception;
    public boolean removeNas(Object nasRef) throws Exception;
    public Object setNasCredentials(NasModel nas) throws Exception;
    public Object setNasProtocol(NasModel nas) throws Exception;
    public Object enableQoS(NasModel nas) throws Exception;
    /**
     * Unlike enableQoS, this overload takes the QoS status as an explicit integer and returns a
     * boolean instead of an Object.
     */
    public boolean enableQos(NasModel nas, int qosStatus) throws Exception;
    public boolean enablePsp(NasModel nas) throws Exception;
    public Map<String, Object> getNasByRef(Object nasRef, boolean cacheUsed) throws Exception;
    public Map<String, Object> getNasByIp(String ipAddr) throws Exception;
    public Map<String, Object> getNasProtocol(NasModel nas) throws Exception;
    public Map<String, Object> getDiscoveredNas() throws Exception;
    public boolean getNasOnline(Object ref) throws Exception;
    public boolean isSupportFc(String nasIp);
    public boolean isCombineNfsSwitch(String nasIp) throws Exception;
}
