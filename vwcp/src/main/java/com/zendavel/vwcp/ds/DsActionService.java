/*
 * Declares the datastore operations a client layer can call: creating, destroying, connecting and
 * disconnecting datastores from request objects, plus lookups of hosts, HBAs, Fibre Channel WWPNs,
 * CHAP settings, QoS, NAS paths and Kerberos state. Most queries return maps keyed by strings, and
 * platform object references are passed as plain Object values.
 */
package com.zendavel.vwcp.ds;

import java.util.List;
import java.util.Map;

public interface DsActionService {

   /**
    * The same DsCreationInfo type also drives the host, HBA, VVol and host-version lookups below,
    * so callers fill it in before those calls as well.
    */
   Boolean createDs(DsCreationInfo dsWizInfo) throws Exception;

   Map<String, Object> getHsList(DsCreationInfo dsWizInfo) throws Exception;

   Map<String, Object> getHbaList(DsCreationInfo dsWizInfo) throws Exception;

   Map<String, Object> getFcHbaList(Object targetRef) throws Exception;

   /**
    * The two overloads differ only in the third parameter's type. A call whose third argument is a
    * String, or a literal null, binds to this controller/server form, because it is the more
    * specific one; only a non-String object reaches the uiResourceRef form.
    */
   List<String> getTargetWwpns(String initiatorWwpn, String controller, String server)
         throws Exception;

   List<String> getTargetWwpns(String initiatorWwpn, String moid, Object uiResourceRef) throws Exception;

   Map<String, Object> getHbaListByRef(Object dsRef) throws Exception;

   Map<String, Object> getHbaListByHsMorValue(DsConnectionInfo ds) throws Exception;

   Map<String, Object> getCurrentUsingHbaList(DsConnectionInfo ds) throws Exception;

   Map<String, Object> checkVVolSupport(DsCreationInfo dsWizInfo) throws Exception;

   Boolean destroyDs(DsDestroyInfo ds) throws Exception;

   Map<String, Object> getDsList(DsDestroyInfo ds) throws Exception;

   Map<String, Object> getDestroyDsList(DsDestroyInfo ds) throws Exception;
   
   Map<String, Object> getVmListByDsMorValue(DsDestroyInfo ds) throws Exception;

   Map<String, String> getDatastoreProps(DsDestroyInfo ds) throws Exception;

   Map<String, String> getHsName(DsCreationInfo ds) throws Exception;

   Map<String, Object> getHsVersion(DsCreationInfo dsWizInfo) throws Exception;

   Boolean isHsConnected(Object uiResourceRef) throws Exception;

   Map<String, Object> getChapPropertyByDsList(List<String> dsNameList)
         throws Exception;

   Boolean hasMountedHost(Object hsRef, List<String> dsMorList)
         throws Exception;

   Boolean connectDs(DsConnectionInfo dsWizInfo) throws Exception;

   Boolean disconnectDs(DsDestroyInfo dsInfo) throws Exception;

   Map<String, Object> getConnectableHostSystemListByRef(Object dsRef)
         throws Exception;

   Map<String, Object> getExistingDatastoreListByRef(Object hsRef)
         throws Exception;

   Map<String, Object> getConnectableDatastoreListByHsMorValue(
         String hsMorValue, Object ref) throws Exception;

   Map<String, Object> getDisconnectableDatastoreListByRef(Object hsRef)
         throws Exception;

   Map<String, Object> getHostSystemListByRef(Object dsRef) throws Exception;

   Map<String, String> getHostSystemByRef(Object ref) throws Exception;

   Map<String, String> getDatastoreByRef(Object ref) throws Exception;

   Boolean removeEntry(Object dsRef) throws Exception;

   /**
    * This is the one method that declares no checked exception and returns a primitive, so an
    * implementation must report failure through the returned int or an unchecked exception.
    */
   int getDatastoreProtocolType(Object uiResourceRef, String datastoreMoid);
   
   Map<String, Object> getQoSPolicyByRef(Map<String, Object> getQosInfoResult, String dsUid, String server) throws Exception;

   Map<String, Object> getSIOCInfo(String dsUid) throws Exception;

   Boolean ModifyQoS(QoSModel qosModel) throws Exception;
   
   Map<String, Object> getNasPathList(String server, String selectPath) throws Exception;

   Map<String, Object> getNasPathRecord(String dsName, String hostIp) throws Exception;
   
   Boolean isKerberosEnable(String server, String hostMorValue) throws Exception;
}
