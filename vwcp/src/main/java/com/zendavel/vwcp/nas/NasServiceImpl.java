/*
 * Service layer between the controller and the NAS store: it registers, removes and looks up NAS
 * entries, reads and enables their iSCSI/NFS protocols, toggles QoS and pushes multipath policies
 * to vSphere hosts. The operations that change state or run discovery share one pattern: a fresh
 * QapUtil record gets a start time, the work is delegated to NasStore or the device's Qapi,
 * DatabaseCtrl is saved when the store changed, and the finally block stamps the end time and adds
 * an operation record when QapUtil says records are sent. The read-only queries skip this
 * recording.
 */
package com.zendavel.vwcp.nas;

import com.zendavel.qapi.plugin.proto.Status;
import com.zendavel.qapi.plugin.proto.StatusCode;
import com.zendavel.qapi.plugin.service.proto.GetSettingsResponse;
import com.zendavel.qapi.plugin.service.proto.NetworkServiceSetting;
import com.zendavel.qapi.plugin.system.proto.Feature;
import com.zendavel.qapi.plugin.system.proto.GetFeaturesResponse;
import com.zendavel.vsclient.util.vsphere.VsDatastore;
import com.zendavel.vsclient.util.vsphere.VsHostSystem;
import com.zendavel.vsclient.util.vsphere.VsRemoteNas;
import com.zendavel.vwcp.db.DatabaseCtrl;
import com.zendavel.vwcp.ds.DsStore;
import com.zendavel.vwcp.qapi.Qapi;
import com.zendavel.vwcp.util.CommonUtil;
import com.zendavel.vwcp.util.PathProcessHandler;
import com.zendavel.vwcp.util.ParserUtil;
import com.zendavel.vwcp.util.QapUtil;
import com.zendavel.vwcp.util.VSphereUtil;
import com.zendavel.vwcp.util.logging.Slf4jJdk14LogConfiguration;
import com.vmware.vise.vim.data.VimObjectReferenceService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NasServiceImpl implements NasService {

   private final static Logger LOG = LoggerFactory.getLogger(NasServiceImpl.class);
   private final VimObjectReferenceService _vimObjectRefService;
   private final NasStore _nasStore;
   private final DsStore _dsStore;
   private final VSphereUtil _vsUtil;
   /**
    * Tri-state used for nfs41ProtocolEnabled: -1 means the device lacks the NFS4 feature, 0 means
    * it has the feature but the service is off, 1 means the service is on; getNasProtocol derives
    * it and setNasProtocol compares against it.
    */
   private final static int NFS4_NOT_SUPPORT = -1;
   private final static int NFS4_SUPPORT_STATUS_OFF = 0;
   private final static int NFS4_SUPPORT_STATUS_ON = 1;

   static {
      // Runs once at class load, so handlers are attached before any instance writes to LOG.
      Slf4jJdk14LogConfiguration.addHandlers(LOG);
   }

   /**
    * Stores the collaborators as given; nothing is validated, so each must be non-null before the
    * first call that uses it.
    */
   public NasServiceImpl(VimObjectReferenceService vimObjectRefService, NasStore nasStore, DsStore dsStore, VSphereUtil vsUtil) {
      _vimObjectRefService = vimObjectRefService;
      _nasStore = nasStore;
      _dsStore = dsStore;
      _vsUtil = vsUtil;
   }

   // *******************************
   // Methods for the controller
   // *******************************

   @Override
   public Object createNas(NasModel nas) throws Exception {
      // One record per call; the start time is taken before any work, so the recorded span also
      // covers calls that fail.
      QapUtil QVPlog = new QapUtil();
      QVPlog.setStartTime(QVPlog.getCurrentTime());
      try {
         // Update DatabaseCtrl
         nas = _nasStore.addNas(nas);
         // addNas returns the stored model or null; reassigning nas means the finally block
         // records what the store returned (null on refusal), and nothing is saved in that case.
         if (nas != null) {
            final DatabaseCtrl dbCtrl = DatabaseCtrl.getInstance();
            // Persists the store only after a successful add, so a refused add leaves the saved
            // data untouched.
            dbCtrl.save(true);
         } else {
            return null;
         }
         return nas.getNasReference();
      } catch (Exception e) {
         // Marks the record as failed with the exception text, then rethrows the same exception so
         // the caller still sees it.
         QVPlog.resultCode = "-1";
         QVPlog.resultMessage = e.getMessage();
         e.printStackTrace();
         throw e;
      } finally {
         // The nested try keeps an error while recording from replacing the method's return value
         // or the exception being propagated.
         try {
            QVPlog.setEndTime(QVPlog.getCurrentTime());
            if (QVPlog.getQapSendRecord()) {
               QVPlog.setRecordTime(QVPlog.getCurrentTime());
               QVPlog.addOperationRecord("Add Nas");
               QVPlog.addNasRecord(nas);
            }
         }catch (Exception e) {
            e.printStackTrace();
         }
      }
   }

   /**
    * Resolves the object reference to the UID key that NasStore uses; nas is declared outside the
    * try so the finally block can record the removed model, or null when nothing matched and false
    * is returned.
    */
   @Override
   public boolean removeNas(Object nasRef) throws Exception {
      QapUtil QVPlog = new QapUtil();
      QVPlog.setStartTime(QVPlog.getCurrentTime());
      NasModel nas = null;
      try {
         final String nasUid = _vimObjectRefService.getUid(nasRef);
         nas = _nasStore.removeNas(nasUid);
         if (nas != null) {
            final DatabaseCtrl dbCtrl = DatabaseCtrl.getInstance();
            dbCtrl.save(true);
            return true;
         } else {
            return false;
         }
      } catch (Exception e) {
         QVPlog.resultCode = "-1";
         QVPlog.resultMessage = e.getMessage();
         e.printStackTrace();
         throw e;
      } finally {
         try {
            QVPlog.setEndTime(QVPlog.getCurrentTime());
            if (QVPlog.getQapSendRecord()) {
               QVPlog.setRecordTime(QVPlog.getCurrentTime());
               QVPlog.addOperationRecord("Remove Nas");
               QVPlog.addNasRecord(nas);
            }
         }catch (Exception e) {
            e.printStackTrace();
         }
      }
   }

   /**
    * With cacheUsed false the entry is reloaded before returning; an unknown reference still
    * yields a map whose "nas" value is null, not a null map.
    */
   @Override
   public Map<String, Object> getNasByRef(Object nasRef, boolean cacheUsed) throws Exception {
      final String nasUid = _vimObjectRefService.getUid(nasRef);
      final NasModel nas = _nasStore.getNas(nasUid);
      if ( !cacheUsed && nas != null ) {
         nas.reload();
      }

      final Map<String, Object> result = new HashMap<String, Object>();
      result.put("nas", nas);
      return result;
   }

   /**
    * A server already in the store is answered from its stored state after a reload; an unknown
    * server is queried live with the credentials carried by the request model.
    */
   @Override
   public Map<String, Object> getNasProtocol(NasModel nas) throws Exception {
      NasModel retrivedNas = _nasStore.getNasByIp(nas.server);

      if ( retrivedNas == null ) {
         try
         {
            // protocolType 1 selects HTTPS; every other value falls back to HTTP.
            final boolean https = (nas.protocolType == 1) ?  true : false;
            final Qapi qapi = new Qapi();
            qapi.setup(nas.server, nas.port, nas.username, nas.password, https);

            // Attaching the connection to the request model lets the caller reuse this Qapi after
            // the query.
            nas.setQapi(qapi);

            final GetSettingsResponse response = qapi.getSettings();

            final List<NetworkServiceSetting> settingList = response.getSettingList();
            // Fields are written only for services present in the list; a service missing from the
            // response leaves the request model's incoming value in place.
            for ( final NetworkServiceSetting setting : settingList ) {

               switch ( setting.getService() ) {
                  case ISCSI: {
                     nas.iscsiProtocolEnabled = setting.getEnabled();
                  } break;
                  case NFS: {
                     nas.nfsProtocolEnabled = setting.getEnabled();
                  } break;
                  case NFS4: {
                     nas.nfs41ProtocolEnabled = setting.getEnabled()
                        ? NFS4_SUPPORT_STATUS_ON : NFS4_SUPPORT_STATUS_OFF;
                  } break;
                  default:
                     break;
               }
            }
            // Example: NFS4 service reported disabled gives 0 here; if the feature list then
            // contains NFS4 it stays 0 (can be turned on), otherwise it becomes -1 (not
            // supported).
            if (nas.nfs41ProtocolEnabled == NFS4_SUPPORT_STATUS_OFF)
            {
               // use the NFS4 support status instead of the service status.
               final GetFeaturesResponse featuresResponse = qapi.getFeatures();

               final List<Feature.Value> featureList = featuresResponse.getFeatureList();
               nas.nfs41ProtocolEnabled = featureList.contains(Feature.Value.NFS4)
                     ? NFS4_SUPPORT_STATUS_OFF : NFS4_NOT_SUPPORT;
            }
         } catch (Exception e) {
            // On failure the request model may already hold the Qapi and some protocol fields, but
            // no result map is returned.
            e.printStackTrace();

            throw e;
         }
      } else {
         // Reload runs before the three protocol flags are copied, and the request model gets no
         // Qapi on this branch.
         retrivedNas.reload();
         nas.iscsiProtocolEnabled = retrivedNas.iscsiProtocolEnabled;
         nas.nfsProtocolEnabled = retrivedNas.nfsProtocolEnabled;
         nas.nfs41ProtocolEnabled = retrivedNas.nfs41ProtocolEnabled;
      }

      final Map<String, Object> result = new HashMap<String, Object>();
      result.put("nas", nas);
      return result;
   }

   /**
    * Unlike getNasByRef, an unknown IP returns null instead of a map, so callers must check the
    * whole result.
    */
   @Override
   public Map<String, Object> getNasByIp(String ip) throws Exception {
      NasModel nas = null;
      final Map<String, Object> result = new HashMap<String, Object>();
      try {
         nas = _nasStore.getNasByIp(ip);

         if (nas == null) {
            return null;
         } else {
            nas.reload();
         }
      } catch (Exception e) {
         e.printStackTrace();
         throw e;
      }

      result.put("nas", nas);
      return result;
   }

   //This API is used to discover and get a list of nas servers automatically.
   @Override
   public Map<String, Object> getDiscoveredNas() throws Exception {
      QapUtil QVPlog = new QapUtil();
      QVPlog.setStartTime(QVPlog.getCurrentTime());
      Map<String, Object> result = null;
      try {
         result = new HashMap<String, Object>();
         // When Scan reports false the returned map is empty, with no "nasList" key, rather than
         // holding an empty list.
         final NasDiscover nasDiscover = NasDiscover.GetInstance();
         if(nasDiscover.Scan()){
            final List<String> nasList = nasDiscover.GetNasList();
            result.put("nasList", nasList);
         }
         return result;
      } catch (Exception e) {
         QVPlog.resultCode = "-1";
         QVPlog.resultMessage = e.getMessage();
         e.printStackTrace();
         throw e;
      } finally {
         try {
            QVPlog.setEndTime(QVPlog.getCurrentTime());
            if (QVPlog.getQapSendRecord()) {
               QVPlog.setRecordTime(QVPlog.getCurrentTime());
               QVPlog.addOperationRecord("Discover Nas");
            }
         }catch (Exception e) {
            e.printStackTrace();
         }
      }
   }

   /**
    * A null reference from the store means nothing was updated, so the save is skipped and null is
    * returned.
    */
   @Override
   public Object setNasCredentials(NasModel nas) throws Exception {
      QapUtil QVPlog = new QapUtil();
      QVPlog.setStartTime(QVPlog.getCurrentTime());
      try {
         final Object nasRef = _nasStore.setNasCredentials(nas);
         _nasStore.getNasByIp(nas.server);

         if (nasRef != null) {
            final DatabaseCtrl dbCtrl = DatabaseCtrl.getInstance();
            dbCtrl.save(true);
            return nasRef;
         } else {
            return null;
         }
      } catch (Exception e) {
         QVPlog.resultCode = "-1";
         QVPlog.resultMessage = e.getMessage();
         e.printStackTrace();
         throw e;
      } finally {
         try {
            // The finally block reads the stored model back by server so the record reflects
            // stored state rather than the caller's input; it runs on failure too.
            nas = _nasStore.getNasByServer(nas.server);
            QVPlog.setEndTime(QVPlog.getCurrentTime());
            if (QVPlog.getQapSendRecord()) {
               QVPlog.setRecordTime(QVPlog.getCurrentTime());
               QVPlog.addOperationRecord("Set Nas Credentials");
               QVPlog.addNasRecord(nas);
            }
         }catch (Exception e) {
            e.printStackTrace();
         }
      }
   }

   /*
     Enable specific NAS protocol services,
      must execute sequentially.
   */
   @Override
   public synchronized Object setNasProtocol(NasModel nas) throws Exception {
      QapUtil QVPlog = new QapUtil();
      QVPlog.setStartTime(QVPlog.getCurrentTime());
      boolean https;
      // The request model carries only the desired flags; the stored model supplies credentials
      // and connection and is updated in place as services are enabled.
      NasModel retrivedNas = _nasStore.getNasByServer(nas.server);

      // Set https or http by protocol
      if (retrivedNas.protocolType == 1)
         https = true;
      else
         https = false;

      try {
         final Qapi qapi = retrivedNas.getQapi();

         // A missing Qapi means no connection was ever attached to the stored model, so nothing
         // can be enabled.
         if ( qapi == null ) throw new Exception("NAS may not found.");

         // Setup is rerun with the stored credentials before any service call.
         qapi.setup(retrivedNas.server, retrivedNas.port, retrivedNas.username, retrivedNas.password, https);

         // iSCSI is enabled only when requested and currently off, and the stored flag flips only
         // on a SUCCESS status.
         if ( nas.iscsiProtocolEnabled && !retrivedNas.iscsiProtocolEnabled ) {
            final Status response = qapi.enableIscsiService();
            if (response.getCode() == StatusCode.SUCCESS) {
               retrivedNas.iscsiProtocolEnabled = true;
            }
         }

         // Example: request nfs=true, nfs41=0 with stored nfs=false calls
         // enableNfsService(true,false); request nfs=false, nfs41=1 with stored nfs41=0 calls
         // (false,true); request nfs=true, nfs41=1 with stored nfs=true, nfs41=0 calls
         // (true,true). Stored flags change once the call returns without throwing.
         if (nas.nfsProtocolEnabled && !retrivedNas.nfsProtocolEnabled && (nas.nfs41ProtocolEnabled != NFS4_SUPPORT_STATUS_ON)) {
            qapi.enableNfsService(true ,false);
            retrivedNas.nfsProtocolEnabled = nas.nfsProtocolEnabled;

         } else if ((nas.nfs41ProtocolEnabled == NFS4_SUPPORT_STATUS_ON) && (retrivedNas.nfs41ProtocolEnabled == NFS4_SUPPORT_STATUS_OFF) && !nas.nfsProtocolEnabled) {
            qapi.enableNfsService(false, true);
            retrivedNas.nfs41ProtocolEnabled = nas.nfs41ProtocolEnabled;
         } else if (nas.nfsProtocolEnabled && (nas.nfs41ProtocolEnabled == NFS4_SUPPORT_STATUS_ON) &&
                    ( !retrivedNas.nfsProtocolEnabled || (retrivedNas.nfs41ProtocolEnabled == NFS4_SUPPORT_STATUS_OFF) ) ) {
            qapi.enableNfsService(true, true);
            retrivedNas.nfsProtocolEnabled = nas.nfsProtocolEnabled;
            retrivedNas.nfs41ProtocolEnabled = nas.nfs41ProtocolEnabled;
         }

         return retrivedNas.getNasReference();

      } catch (Exception e) {
         QVPlog.resultCode = "-1";
         QVPlog.resultMessage = e.getMessage();
         e.printStackTrace();
         throw e;
      } finally {
         try {
            QVPlog.setEndTime(QVPlog.getCurrentTime());
            if (QVPlog.getQapSendRecord()) {
               QVPlog.setRecordTime(QVPlog.getCurrentTime());
               QVPlog.addOperationRecord("Set Nas Protocol");
               // Records the stored model, which already reflects any flags changed above.
               QVPlog.addNasRecord(retrivedNas);
            }
         } catch (Exception e) {
            e.printStackTrace();
         }
      }
   }

   /**
    * All QoS work is delegated to NasStore; the finally block re-reads the stored model by server
    * so the record shows its state after the change.
    */
   @Override
   public Object enableQoS(NasModel nas) throws Exception {
      QapUtil QVPlog = new QapUtil();
      QVPlog.setStartTime(QVPlog.getCurrentTime());

      try {
         return _nasStore.enableQoS(nas);
      } catch (Exception e) {
         QVPlog.resultCode = "-1";
         QVPlog.resultMessage = e.getMessage();
         e.printStackTrace();
         throw e;
      } finally {
         try {
            final NasModel nas1 = _nasStore.getNasByServer(nas.server);
            QVPlog.setEndTime(QVPlog.getCurrentTime());
            if (QVPlog.getQapSendRecord()) {
               QVPlog.setRecordTime(QVPlog.getCurrentTime());
               QVPlog.addOperationRecord("Enable Nas QoS");
               QVPlog.addNasRecord(nas1);
            }
         }catch (Exception e) {
            e.printStackTrace();
         }
      }
   }
   
   /**
    * Variant taking an explicit status and returning a boolean; it writes the same operation label
    * as enableQoS, so the two are not told apart in the records.
    */
   @Override
   public boolean enableQos(NasModel nas, int qosStatus) throws Exception {
      QapUtil QVPlog = new QapUtil();
      QVPlog.setStartTime(QVPlog.getCurrentTime());

      try {
         return _nasStore.enableQos(nas, qosStatus);
      } catch (Exception e) {
         QVPlog.resultCode = "-1";
         QVPlog.resultMessage = e.getMessage();
         e.printStackTrace();
         throw e;
      } finally {
         try {
            final NasModel nas1 = _nasStore.getNasByServer(nas.server);
            QVPlog.setEndTime(QVPlog.getCurrentTime());
            if (QVPlog.getQapSendRecord()) {
               QVPlog.setRecordTime(QVPlog.getCurrentTime());
               QVPlog.addOperationRecord("Enable Nas QoS");
               QVPlog.addNasRecord(nas1);
            }
         }catch (Exception e) {
            e.printStackTrace();
         }
      }
   }

   /**
    * The stored model, not the request, is passed on because the policy helper needs its Qapi; the
    * helper reports failure as false rather than throwing.
    */
   @Override
   public boolean enablePsp(NasModel nas) throws Exception {
      QapUtil QVPlog = new QapUtil();
      QVPlog.setStartTime(QVPlog.getCurrentTime());
      try {
         NasModel targetNas = _nasStore.getNasByServer(nas.server);
         return applyOptimalMultipathPolicyToNas(targetNas);
      } catch (Exception e) {
         QVPlog.resultCode = "-1";
         QVPlog.resultMessage = e.getMessage();
         e.printStackTrace();
         throw e;
      } finally {
         try {
            nas = _nasStore.getNasByServer(nas.server);
            QVPlog.setEndTime(QVPlog.getCurrentTime());
            if (QVPlog.getQapSendRecord()) {
               QVPlog.setRecordTime(QVPlog.getCurrentTime());
               QVPlog.addOperationRecord("Enable Psp");
               QVPlog.addNasRecord(nas);
            }
         }catch (Exception e) {
            e.printStackTrace();
         }
      }
   }

   /**
    * An unknown reference returns false, the same answer as an offline NAS.
    */
   @Override
   public boolean getNasOnline(Object nasRef) throws Exception {
      final String nasUid = _vimObjectRefService.getUid(nasRef);
      final NasModel nas = _nasStore.getNas(nasUid);

      if (nas == null) {
         return false;
      } else {
         return nas.isOnline();
      }
   }

   /**
    * Any exception along the way is printed and turned into false, so callers cannot tell "no FC"
    * from a failed query.
    */
   @Override
   public boolean isSupportFc(String nasIp) {
      try {
         final NasModel nas = _nasStore.getNasByIp(nasIp);
         final Qapi qapi = nas.getQapi();
         final GetFeaturesResponse response = qapi.getFeatures();
         // A non-SUCCESS status ends the check before the feature list is read.
         if (response.getRpcStatus().getCode() != StatusCode.SUCCESS) {
            return false;
         }
         final List<Feature.Value> featureList = response.getFeatureList();
         return featureList.contains(Feature.Value.FC);
      } catch (final Exception e) {
         e.printStackTrace();
      }
      return false;
   }

   /**
    * True only when ALUA is on and the parsed firmware is at least 2.2.0; for example "2.1.5"
    * compares below and gives false, "2.2.0" compares equal and gives true. Exceptions propagate
    * here, unlike isSupportFc.
    */
   @Override
   public boolean isCombineNfsSwitch(String nasIp) throws Exception {
      final NasModel nas = _nasStore.getNasByIp(nasIp);
      final Qapi qapi = nas.getQapi();
      final boolean isAluaEnable = qapi.isAluaEnable();
      if (isAluaEnable) {
         final String fwVersion = CommonUtil.parseFirmware(nas.getFirmware());
         if ( ParserUtil.compareVersion(fwVersion, "2.2.0") >= 0 ) {
            return true;
         }
      }
      return false;
   }

   // Apply optimal multipathing policies to all present nas datastores on the input nas
   private boolean applyOptimalMultipathPolicyToNas(final NasModel nas) {
      // The Qapi and the ALUA state are fetched once and shared by every datastore and host
      // handled in this call.
      final Qapi qapi = nas.getQapi();
      final boolean isAluaEnable = qapi.isAluaEnable();
      boolean isAmend = false;

      // Walks every datastore vSphere reports and keeps only NAS-backed ones whose first remote
      // NAS maps to a stored model with the same server string.
      final List<VsDatastore> dsList = _vsUtil.getAllDatastores();
      List<VsHostSystem> connectedHost = new ArrayList();

      try {
         for ( final VsDatastore vsDs : dsList ) {

            final List<VsRemoteNas> remoteNasList = vsDs.getRemoteNasList();
            // skip non-nas datastores
            if ( remoteNasList.isEmpty() ) {
               continue;
            }
            // Note: At this point, there is only 1 remoteNas at most
            final VsRemoteNas defaultRemoteNas = remoteNasList.get(0);
            final NasModel originalNas = _nasStore.getNasByRemoteNas(defaultRemoteNas);
            // skip not target datastores
            if ( originalNas == null || ! originalNas.server.equals(nas.server) ) {
               continue;
            }

            // Hosts where the datastore is unmounted are processed as well as mounted ones.
            connectedHost = vsDs.getMountedHostList();
            connectedHost.addAll(vsDs.getUnmountedHostList());

            for ( final VsHostSystem host : connectedHost ) {
               // The handler is built per host; isAmend reports that stored datastore data
               // changed, isSuccess whether a policy can be applied.
               final PathProcessHandler pathHandler = new PathProcessHandler(host, isAluaEnable, remoteNasList, _dsStore, vsDs.getUID(), qapi);

               if (pathHandler.isAmend()) {
                  isAmend = true;
               }

               // A failing host is only logged and skipped; the remaining hosts and datastores are
               // still processed.
               if (!pathHandler.isSuccess()) {
                  LOG.info("Can not apply optimized multipathing policies to {} on host {}.", 
                           vsDs.getName(), host.getName());
                  continue;
               }
               _vsUtil.applyOptimalMultipathPolicy(pathHandler);
            } // End for each host
         } // End for each ds
         // Saves once after all datastores, and only if some handler amended data, instead of once
         // per host.
         if (isAmend) {
            final DatabaseCtrl dbCtrl = DatabaseCtrl.getInstance();
            dbCtrl.save(true);
         }
         return true;
      } catch (final Exception e) {
         // Any exception stops the remaining datastores and returns false; policies already
         // applied stay, and the pending save is skipped.
         LOG.error("{}", e);
         return false;
      }
   }
}

// End of file
