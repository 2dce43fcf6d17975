package com.zendavel.vwcp.ds;

import java.util.List;
import java.util.Map;

public interface DsActionService {

   Boolean createDs(DsCreationInfo dsWizInfo) throws Exception;

   Map<String, Object> getHsList(DsCreationInfo dsWizInfo) throws Exception;

   Map<String, Object> getHbaList(DsCreationInfo dsWizInfo) throws Exception;

   Map<String, Object> getFcHbaList(Object hostSys) throws Exception;

   List<String> getTargetWwpns(String hostIp, String username, String password)
         throws Exception;

   List<String> getTargetWwpns(String poolId, String hostIp, Object host) throws Exception;

   Map<String, Object> getHbaListByRef(Object dsRef) throws Exception;

   Map<String, Object> getHbaListByHsMorValue(DsConnectionInfo deviceInfo) throws Exception;

   Map<String, Object> getCurrentUsingHbaList(DsConnectionInfo deviceInfo) throws Exception;

   Map<String, Object> checkVVolSupport(DsCreationInfo dsWizInfo) throws Exception;

   Boolean destroyDs(DsDestroyInfo deviceInfo) throws Exception;

   Map<String, Object> getDsList(DsDestroyInfo dsDsic) throws Exception;

   Map<String, Object> getDestroyDsList(DsDestroyInfo dsDsic) throws Exception;
   
   Map<String, Object> getVmListByDsMorValue(DsDestroyInfo dsDsic) throws Exception;

   Map<String, String> getDatastoreProps(DsDestroyInfo deviceInfo) throws Exception;

   Map<String, String> getHsName(DsCreationInfo deviceInfo) throws Exception;

   Map<String, Object> getHsVersion(DsCreationInfo dsWizInfo) throws Exception;

   Boolean isHsConnected(Object dsRef) throws Exception;

   Map<String, Object> getChapPropertyByDsList(List<String> dsRefList)
         throws Exception;

   Boolean hasMountedHost(Object hsRef, List<String> mountedDsName)
         throws Exception;

   Boolean connectDs(DsConnectionInfo dsWizInfo) throws Exception;

   Boolean disconnectDs(DsDestroyInfo dsInfo) throws Exception;

   Map<String, Object> getConnectableHostSystemListByRef(Object dsRef)
         throws Exception;

   Map<String, Object> getExistingDatastoreListByRef(Object hsRef)
         throws Exception;

   Map<String, Object> getConnectableDatastoreListByHsMorValue(
         String morValue, Object isConnected) throws Exception;

   Map<String, Object> getDisconnectableDatastoreListByRef(Object hsRef)
         throws Exception;

   Map<String, Object> getHostSystemListByRef(Object dsRef) throws Exception;

   Map<String, String> getHostSystemByRef(Object ref) throws Exception;

   Map<String, String> getDatastoreByRef(Object ref) throws Exception;

   Boolean removeEntry(Object key) throws Exception;

   int getDatastoreProtocolType(Object dsRef, String type);
   
   Map<String, Object> getQoSPolicyByRef(Map<String, Object> l, String t, String s) throws Exception;

   Map<String, Object> getSIOCInfo(String id) throws Exception;

   Boolean ModifyQoS(QoSModel q) throws Exception;
   
   Map<String, Object> getNasPathList(String nasName, String fsName) throws Exception;

   Map<String, Object> getNasPathRecord(String nasName, String fsPath) throws Exception;
   
   Boolean isKerberosEnable(String nasName, String fsPath) throws Exception;
}
