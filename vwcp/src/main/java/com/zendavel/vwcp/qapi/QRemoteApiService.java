/*
 * Declares six lookups that each take a NAS IP and return its storage, feature or QoS data as a
 * string-keyed map.
 */
package com.zendavel.vwcp.qapi;

import java.util.Map;

/**
 * Query QNAP QAPI service interface.
 *
 */
public interface QRemoteApiService {

    Map<String, Object> getPoolList(String ip);

    Map<String, Object> getModelLimit(String ip);

    Map<String, Object> getFeatureSet(String ip);

    Map<String, Object> getCacheVolInfo(String ip);


    Map<String, Object> getVolsInfo(String ip);

    Map<String, Object> getQoSPolicyInfo(String ip);
}
