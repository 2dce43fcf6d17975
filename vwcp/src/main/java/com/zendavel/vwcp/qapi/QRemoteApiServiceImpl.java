/*
 * Turns QAPI responses from a NAS into plain string-keyed maps, with one public lookup for each
 * kind of data. Each public method resolves the Qapi client for the given IP through the shared
 * NasStore and passes it to a private converter. The converter makes one remote call and copies
 * the RPC status code, in some cases the code's name, and the payload fields into a new HashMap.
 * Every method catches any exception, prints its stack trace and returns null, so callers get
 * either a full map or null and never an exception.
 */
package com.zendavel.vwcp.qapi;

import com.zendavel.qapi.plugin.qos.proto.GetQosInfoResponse;
import com.zendavel.qapi.plugin.qos.proto.QosPolicyInfo;
import com.zendavel.qapi.plugin.storage.proto.GetLimitationResponse;
import com.zendavel.qapi.plugin.storage.proto.GetPoolListResponse;
import com.zendavel.qapi.plugin.storage.proto.GetSsdCacheStatusResponse;
import com.zendavel.qapi.plugin.storage.proto.GetVolumeListResponse;
import com.zendavel.qapi.plugin.storage.proto.PoolInfo;
import com.zendavel.qapi.plugin.storage.proto.VolumeInfo;
import com.zendavel.qapi.plugin.system.proto.Feature;
import com.zendavel.qapi.plugin.system.proto.GetFeaturesResponse;
import com.zendavel.vwcp.nas.NasModel;
import com.zendavel.vwcp.nas.NasStore;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class QRemoteApiServiceImpl implements QRemoteApiService
{
    /**
     * Source of per-NAS Qapi clients; set once in the constructor and read by every public lookup.
     */
    private NasStore _nasStore;
    public QRemoteApiServiceImpl(NasStore nasStore)
    {
        _nasStore = nasStore;
    }

    /**
     * Result keys are statusCode, the numeric RPC code, and poolList, which holds one map per pool
     * with id, name, freeSize, poolStatus as the status enum number, and controller. No
     * statusMessage key is set here. An empty pool list gives an empty poolList, not null.
     */
    private Map<String, Object> getPoolListResponse(final Qapi qapi){
        try{
            Map<String, Object> result = new HashMap<String, Object>();
            GetPoolListResponse response =qapi.getPoolList();
            int statusCode = response.getRpcStatus().getCode().getNumber();
            result.put("statusCode", statusCode);

            List<Map<String, Object>> poolList = new ArrayList<Map<String, Object>>();
            List<PoolInfo> poolInfoList = response.getPoolInfoList();
            for(PoolInfo poolInfo : poolInfoList) {
                Map<String, Object> pool = new HashMap<String, Object>();
                pool.put("id", poolInfo.getId());
                pool.put("name", poolInfo.getName());
                pool.put("freeSize", poolInfo.getFreeSize());
                pool.put("poolStatus", poolInfo.getStatus().getNumber());
                pool.put("controller", poolInfo.getController());
                poolList.add(pool);
            }
            result.put("poolList", poolList);
            return result;
        }catch(Exception e){
            e.printStackTrace();
        }
        return null;
    }
    @Override
    public Map<String, Object> getPoolList(final String ip){
        // A failure to find the client lands here and yields null; getPoolListResponse also
        // returns null on its own failures, so both cases look the same to the caller.
        try{
            final Qapi qapi = _nasStore.getQapi(ip);
            return getPoolListResponse(qapi);
        }catch(Exception e){
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Result holds statusCode, statusMessage as the name of the RPC code enum, and maxVolumeSize
     * taken from the limitation's volume max size.
     */
    private Map<String, Object> getLimitationResponse(final Qapi qapi){
        try{
            Map<String, Object> result = new HashMap<String, Object>();
            GetLimitationResponse response = qapi.getLimitation();
            int statusCode = response.getRpcStatus().getCode().getNumber();
            result.put("statusCode", statusCode);
            String statusMessage = response.getRpcStatus().getCode().toString();
            result.put("statusMessage", statusMessage);

//          get LimitationInfo
            long maxVolumeSize = response.getLimitation().getVolumeMaxSize();
            result.put("maxVolumeSize", maxVolumeSize);
            return result;
        }catch(Exception e){
            e.printStackTrace();
        }
        return null;
    }
    @Override
    public Map<String, Object> getModelLimit(final String ip){
        try{
            final Qapi qapi = _nasStore.getQapi(ip);
            return getLimitationResponse(qapi);
        }catch(Exception e){
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Result holds statusCode, statusMessage and ssdCacheEnabled; only the enabled flag of the
     * cache status is copied.
     */
    private Map<String, Object> getSsdCacheStatusResponse(final Qapi qapi){
        try{
            Map<String, Object> result = new HashMap<String, Object>();
            GetSsdCacheStatusResponse response = qapi.getSsdCacheStatus();
            int statusCode = response.getRpcStatus().getCode().getNumber();
            result.put("statusCode", statusCode);
            String statusMessage = response.getRpcStatus().getCode().toString();
            result.put("statusMessage", statusMessage);

//          get ssdCacheEnabled
            boolean ssdCacheEnabled = response.getSsdCacheEnabled();
            result.put("ssdCacheEnabled", ssdCacheEnabled);
            return result;
        }catch(Exception e){
            e.printStackTrace();
        }
        return null;
    }
    @Override
    public Map<String, Object> getCacheVolInfo(final String ip){
        try{
            final Qapi qapi = _nasStore.getQapi(ip);
            return getSsdCacheStatusResponse(qapi);
        }catch(Exception e){
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Builds one flat map in which the status keys sit beside one key per feature name.
     */
    private Map<String, Object> getFeaturesResponse(final Qapi qapi){
        try{
            Map<String, Object> result = new HashMap<String, Object>();
            GetFeaturesResponse response = qapi.getFeatures();
            /* The 'FeatureList' returned by response lists only the supported features.
             * Here we convert it into a map that marks every known feature as
             * supported (1) or unsupported (0).
             */
            int statusCode = response.getRpcStatus().getCode().getNumber();
            result.put("statusCode", statusCode);
            String statusMessage = response.getRpcStatus().getCode().toString();
            result.put("statusMessage", statusMessage);
//          Initialize the feature set to unsupported.
            final String[] allFeatureValues = { "FILE_BASED_LUN", "ALUA", "DEDUPLICATION",
                    "COMPRESSION", "QOS", "NFS4", "FC"};
            // Seeding the seven known names with 0 first makes absent features show as 0 instead
            // of being missing. A feature reported by the server but not in this array still
            // appears, with 1. Example: a response listing QOS and NFS4 yields QOS=1, NFS4=1 and
            // the other five at 0.
            for (String featureValue : allFeatureValues) {
                result.put(featureValue, 0);
            }
//          Set supported features.
            List<Feature.Value> featureList = response.getFeatureList();
            for (Feature.Value feature : featureList) {
                // The key is the enum constant's text, so it must match a seed name exactly to
                // overwrite that name's 0.
                result.put(feature.toString(), 1);
            }
            return result;
        }catch(Exception e){
            e.printStackTrace();
        }
        return null;
    }
    @Override
    public Map<String, Object> getFeatureSet(final String ip){
        try{
            final Qapi qapi = _nasStore.getQapi(ip);
            return getFeaturesResponse(qapi);
        }catch(Exception e){
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Result holds statusCode and volumeList, with one map per volume holding id, name,
     * volumePath, volumeStatus as the enum number, freeSize and isEncrypted; no statusMessage key
     * is set.
     */
    private Map<String, Object> getVolumeListResponse(final Qapi qapi){
        try{
            Map<String, Object> result = new HashMap<String, Object>();
            GetVolumeListResponse response = qapi.getVolumeList();
            int statusCode = response.getRpcStatus().getCode().getNumber();
            result.put("statusCode", statusCode);

//          get volumeList
            List<Map<String, Object>> volumeList = new ArrayList<Map<String, Object>>();
            List<VolumeInfo> volumeInfoList = response.getVolumeInfoList();
            for(VolumeInfo volumeInfo : volumeInfoList) {
                Map<String, Object> volume = new HashMap<String, Object>();
                volume.put("id", volumeInfo.getId());
                volume.put("name", volumeInfo.getName());
                volume.put("volumePath", volumeInfo.getPath());
                volume.put("volumeStatus", volumeInfo.getStatus().getNumber());
                volume.put("freeSize", volumeInfo.getFreeSize());
                volume.put("isEncrypted", volumeInfo.getIsEncrypted());
                volumeList.add(volume);
            }
            result.put("volumeList", volumeList);
            return result;
        }catch(Exception e){
            e.printStackTrace();
        }
        return null;
    }
    @Override
    public Map<String, Object> getVolsInfo(final String ip){
        try{
            final Qapi qapi = _nasStore.getQapi(ip);
            return getVolumeListResponse(qapi);
        }catch(Exception e){
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Result holds statusCode, statusMessage, qosEnabled and policyList; the policy list is stored
     * as the QosPolicyInfo message objects themselves, not converted to maps like pools and
     * volumes.
     */
    private Map<String, Object> getQosInfoResponse(final Qapi qapi){
        try{
            Map<String, Object> result = new HashMap<String, Object>();
            GetQosInfoResponse response = qapi.getQosInfo();
            int statusCode = response.getRpcStatus().getCode().getNumber();
            result.put("statusCode", statusCode);
            String statusMessage = response.getRpcStatus().getCode().toString();
            result.put("statusMessage", statusMessage);

//          get QosInfo
            result.put("qosEnabled", response.getQosInfo().getQosEnabled());
            List<QosPolicyInfo> policyList = response.getQosInfo().getPolicyList();
            result.put("policyList", policyList);

            return result;
        }catch(Exception e){
            e.printStackTrace();
        }
        return null;
    }
    @Override
    public Map<String, Object> getQoSPolicyInfo(final String ip){
        try{
            // This lookup finds the NasModel first, trying the IP as the NAS address and then as a
            // data-port IP, so an address of either kind works.
            NasModel nas = _nasStore.getNasByIp(ip);
            if (nas==null)
                nas = _nasStore.getNasModelByDataPortIP(ip);
            // If neither lookup matched, nas is null here, so this call throws and the catch
            // returns null.
            final Qapi qapi = nas.getQapi();
            return getQosInfoResponse(qapi);
        }catch(Exception e){
            e.printStackTrace();
        }
        return null;
    }
}
