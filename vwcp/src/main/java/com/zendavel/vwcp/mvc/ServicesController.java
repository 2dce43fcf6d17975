/*
 * Spring MVC controller under /services that gives the plug-in's browser code HTTP endpoints for
 * NAS, datastore, VASA, settings and remote NAS API operations. Each handler reads request
 * parameters and often turns a client object id into an object reference through
 * ObjectReferenceService. Where a parameter carries JSON, Gson parses it into a model object, and
 * the resolved reference is written into that model's uiResourceRef. The handler then delegates to
 * one of the injected services and returns that service's result as the response body. Any
 * exception a handler throws goes to handleException, which answers with HTTP 500 and a small
 * message map.
 */
package com.zendavel.vwcp.mvc;

import com.google.gson.Gson;
import com.zendavel.vwcp.ds.DsActionService;
import com.zendavel.vwcp.ds.DsConnectionInfo;
import com.zendavel.vwcp.ds.DsCreationInfo;
import com.zendavel.vwcp.ds.DsDestroyInfo;
import com.zendavel.vwcp.nas.NasModel;
import com.zendavel.vwcp.nas.NasService;
import com.zendavel.vwcp.qapi.QRemoteApiService;
import com.zendavel.vwcp.settings.SettingModel;
import com.zendavel.vwcp.settings.SettingService;
import com.zendavel.vwcp.util.logging.Slf4jJdk14LogConfiguration;
import com.zendavel.vwcp.vasa.VasaActionService;
import com.vmware.vise.data.query.ObjectReferenceService;

import java.net.URI;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

/**
* Controller for the plug-in's service endpoints
*/
@Controller
@RequestMapping ("/services")
public class ServicesController
{

    /*---------------- constants and static/private member -------------------*/
    private static final Logger LOG = LoggerFactory .getLogger ( ServicesController.class );
    static {
        // Runs once when the class loads, so the extra handlers are attached to the shared static
        // logger before any handler method can log through it.
        Slf4jJdk14LogConfiguration.addHandlers(LOG);
    }

    /*---------------- services and member --------------*/
    private final NasService   _nasActionService;
    // These references are final and set only by a constructor, so they are the only state shared
    // across concurrent requests, and no handler reassigns them.
    private final DsActionService _dsActionService;
    private final VasaActionService _vasaActionService;
    private final SettingService  _settingActionService;
    private final QRemoteApiService _qRemoteApiService;
    // Converts client object ids into reference objects (getReference) and references back into
    // uid strings (getUid); many handlers below call getReference before delegating.
    private final ObjectReferenceService _objectReferenceService;

    /*---------------- constructor of ServicesController --------------*/
    @Autowired
    public ServicesController(NasService nasActionService, 
                              VasaActionService vasaActionService,
                              SettingService settingActionService,
                              QRemoteApiService qRemoteApiService,
                              ObjectReferenceService objectReferenceService,
                              @Qualifier("DsActionService") DsActionService dsActionService) {
        // Spring builds the controller through this constructor because of @Autowired. The
        // qualifier on the last parameter picks the bean named DsActionService, which matters when
        // more than one DsActionService bean exists. Each field is assigned independently, so the
        // order of these lines has no effect.
        this._nasActionService = nasActionService;
        this._vasaActionService = vasaActionService;
        this._settingActionService = settingActionService;
        this._qRemoteApiService = qRemoteApiService;
        this._objectReferenceService = objectReferenceService;
        this._dsActionService = dsActionService;
    }
    // Leaves every service reference null. Only handlers that touch no service, getDotNetStatus
    // and echo, can complete on such an instance. Any other handler throws a NullPointerException
    // at its first service call, and when Spring is dispatching that becomes a 500 through
    // handleException.
    public ServicesController() {
        this._nasActionService = null;
        this._vasaActionService = null;
        this._settingActionService = null;
        this._qRemoteApiService = null;
        this._objectReferenceService = null;
        this._dsActionService = null;
    }

    // Takes no parameters and hands back the NAS service's map unchanged as the JSON body.
    @RequestMapping(value = "/getDiscoveredNas", method = RequestMethod.POST)
    public @ResponseBody Map<String, Object> getDiscoveredNas() throws Exception {
        return _nasActionService.getDiscoveredNas();
    }

    @RequestMapping (
        value = "/getDotNetStatus",
        method = RequestMethod.POST
    )
    public @ResponseBody Boolean getDotNetStatus() 
            throws Exception {
        // Answers true on every call without consulting any service.
        return true;
    }

    @RequestMapping (
        value = "/getQoSStatus",
        method = RequestMethod.POST
    )
    public @ResponseBody int getQoSStatus(
            @RequestParam (value = "server", required = true) String server) 
            throws Exception {
        // Looks the NAS up by IP and reads the model stored under the "nas" key. If the key is
        // absent, the cast yields null and getQosStatus throws, which reaches the client as a 500.
        // A value of another type raises ClassCastException instead.
        Map<String, Object> result = _nasActionService.getNasByIp(server);
        NasModel nas = (NasModel)result.get("nas");
        // Returns the integer code held by the model as-is; the controller does not interpret it.
        return nas.getQosStatus();
    }

    @RequestMapping (
        value = "/setQosStatus",
        method = RequestMethod.POST
    )
    public @ResponseBody Boolean setQosStatus(
            @RequestParam (value = "serverIp", required = true) String serverIp,
            @RequestParam (value = "qosStatus", required = true) String qosStatus) 
            throws Exception {
        // Uses the same lookup as getQoSStatus. The status arrives as text: "1" becomes 1 through
        // parseInt, while a value such as "on" throws NumberFormatException before enableQos is
        // ever called.
        Map<String, Object> result = _nasActionService.getNasByIp(serverIp);
        NasModel nas = (NasModel)result.get("nas");
        return _nasActionService.enableQos(nas, Integer.parseInt(qosStatus));
    }

    @RequestMapping(value = "/createNas", method = RequestMethod.POST)
    public @ResponseBody Object createNas(
            @RequestParam(value = "actionUid", required = true) String actionUid,
            @RequestParam(value = "nasInfo", required = true) String json) throws Exception {
        // Gson fills NasModel fields by name from the nasInfo JSON. Unknown JSON keys are ignored,
        // and fields missing from the JSON keep their defaults.
        Gson gson = new Gson();
        NasModel nas = gson.fromJson(json, NasModel.class);
        LOG.info("add NAS test");
        LOG.info("add NAS test2");
        // The service must return a URI or null here, because the next steps cast the result to
        // URI; any other type raises ClassCastException.
        Object result = _nasActionService.createNas(nas);
        ActionResult actionResult = new ActionResult(actionUid, "__bundleName__");
        actionResult.setObjectAddedResult((URI) result, "Qnap:Nas", null );
        // The body sent back is the raw service result.
        return result;
    }

    @RequestMapping (
        value = "/isSupportFc",
        method = RequestMethod.POST
    )
    public @ResponseBody Boolean isSupportFc(
            @RequestParam (value = "nasIp", required = true) String nasIp) 
            throws Exception {
        // The IP string is passed through unchanged; no lookup happens in the controller.
        return _nasActionService.isSupportFc(nasIp);
    }

    @RequestMapping (
        value = "/isCombineNfsSwitch",
        method = RequestMethod.POST
    )
    public @ResponseBody Boolean isCombineNfsSwitch(
            @RequestParam (value = "nasIp", required = true) String nasIp) 
            throws Exception {
        return _nasActionService.isCombineNfsSwitch(nasIp);
    }

    @RequestMapping(value = "/setCredentials", method = RequestMethod.POST)
    public @ResponseBody Object setCredentials(
            @RequestParam(value = "actionUid", required = true) String actionUid,
            @RequestParam(value = "nasInfo", required = true) String json) throws Exception {
        Gson gson = new Gson();
        NasModel nas = gson.fromJson(json, NasModel.class);
        // Follows the same flow as createNas, so setNasCredentials must also return a URI or null
        // for the cast below to succeed.
        Object result = _nasActionService.setNasCredentials(nas);
        ActionResult actionResult = new ActionResult(actionUid, "__bundleName__");
        actionResult.setObjectAddedResult((URI) result, "Qnap:Nas", null);
        return result;
    }

    @RequestMapping (
        value = "/getNasProtocol",
        method = RequestMethod.POST
    )
    public @ResponseBody Map<String, Object> getNasProtocol(
            @RequestParam (value = "nasInfo", required = true) String json) 
            throws Exception {
        // Only deserializes the nasInfo JSON; the protocol map comes entirely from the NAS
        // service.
        Gson gson = new Gson();
        NasModel nas = gson.fromJson(json, NasModel.class);
        return _nasActionService.getNasProtocol(nas);
    }

    @RequestMapping (
        value = "/getNasId",
        method = RequestMethod.POST
    )
    public @ResponseBody String getNasId(
            @RequestParam (value = "server", required = true) String server) 
            throws Exception {
        // Resolves the NAS by IP, takes the reference stored on its model and converts it into the
        // uid string the client uses to name objects. A missing "nas" entry makes getNasReference
        // throw.
        Map<String, Object> Nas = _nasActionService.getNasByIp(server);
        NasModel retrivedNas = (NasModel) Nas.get("nas");
        Object nasRef = retrivedNas.getNasReference();
        return _objectReferenceService.getUid(nasRef);
    }

    @RequestMapping(value = "/getUiResourceRef", method = RequestMethod.POST)
    public @ResponseBody Object getUiResourceRef(
            @RequestParam(value = "hostId", required = true) String hostId) throws Exception {
        Object objectRef = null;
        // Resolves the client id into a reference object. getTargetWwpnsByDatastore and
        // getDatastoreProtocol also call this method directly to do the same resolution.
        objectRef =  _objectReferenceService.getReference(hostId);
        return objectRef;
    }

    @RequestMapping(value = "/getHsList", method = RequestMethod.POST)
    public @ResponseBody Map<String, Object> getHsList(
            @RequestParam(value = "hostId", required = true) String hostId) throws Exception {
        Object objectRef = null;
        // Shared pattern for this and the next handlers: a fresh DsCreationInfo carries only the
        // resolved reference in uiResourceRef, and its other fields stay as a new instance holds
        // them. The datastore service therefore works from the object the hostId names.
        DsCreationInfo ds = new DsCreationInfo();
        objectRef= _objectReferenceService.getReference(hostId);
        ds.uiResourceRef = objectRef;
        return _dsActionService.getHsList(ds);
    }

    @RequestMapping(value = "/getHsName", method = RequestMethod.POST)
    public @ResponseBody Map<String, String> getHsName(
            @RequestParam(value = "hostId", required = true) String hostId) throws Exception {
        Object objectRef = null;
        // Same creation-info wrapping as getHsList, sent to the name lookup.
        DsCreationInfo ds = new DsCreationInfo();
        objectRef= _objectReferenceService.getReference(hostId);
        ds.uiResourceRef = objectRef;
        return _dsActionService.getHsName(ds);
    }
    
    @RequestMapping(value = "/getHsVersion", method = RequestMethod.POST)
    public @ResponseBody Map<String, Object> getHsVersion(
            @RequestParam(value = "hostId", required = true) String hostId) throws Exception {
        Object objectRef = null;
        // Same creation-info wrapping, sent to the version lookup.
        DsCreationInfo ds = new DsCreationInfo();
        objectRef= _objectReferenceService.getReference(hostId);
        ds.uiResourceRef = objectRef;
        return _dsActionService.getHsVersion(ds);
    }

    @RequestMapping(value = "/getHbaList", method = RequestMethod.POST)
    public @ResponseBody Map<String, Object> getHbaList(
            @RequestParam(value = "hostId", required = true) String hostId) throws Exception {
        Object objectRef = null;
        // Same creation-info wrapping, sent to the HBA list lookup.
        DsCreationInfo ds = new DsCreationInfo();
        objectRef= _objectReferenceService.getReference(hostId);
        ds.uiResourceRef = objectRef;
        return _dsActionService.getHbaList(ds);
    }

    @RequestMapping (
        value = "/getFcHbaList",
        method = RequestMethod.POST
    )
    public @ResponseBody Map<String, Object> getFcHbaList(
            @RequestParam (value = "targetRef", required = true) String targetRef) 
            throws Exception {
        // The resolved reference is passed directly, not wrapped in a creation-info object.
        return _dsActionService.getFcHbaList(_objectReferenceService.getReference(targetRef));
    }

    @RequestMapping (
        value = "/getTargetWwpnsByNas",
        method = RequestMethod.POST
    )
    public @ResponseBody Object getTargetWwpnsByNas(
            @RequestParam (value = "initiatorWwpn", required = true) String initiatorWwpn,
            @RequestParam (value = "controller", required = true) String controller,
            @RequestParam (value = "server", required = true) String server) 
            throws Exception {
        
        // All three strings go straight to the service with no reference resolution. The datastore
        // variant below instead uses the overload that takes a resolved reference.
        return _dsActionService.getTargetWwpns(initiatorWwpn, controller, server);
    }

    @RequestMapping (
        value = "/getTargetWwpnsByDatastore",
        method = RequestMethod.POST
    )
    public @ResponseBody Object getTargetWwpnsByDatastore(
            @RequestParam (value = "initiatorWwpn", required = true) String initiatorWwpn,
            @RequestParam (value = "moid", required = true) String moid,
            @RequestParam (value = "hostId", required = true) String hostId) 
            throws Exception {

        // Calls the handler method as a plain Java call, not a new HTTP request, so hostId is
        // resolved exactly as /getUiResourceRef would resolve it. Because the third argument is an
        // Object, the other getTargetWwpns overload is selected.
        Object uiResourceRef = getUiResourceRef(hostId);
        return _dsActionService.getTargetWwpns(initiatorWwpn, moid, uiResourceRef);
    }

    @RequestMapping (
        value = "/getDatastoreProtocolType",
        method = RequestMethod.POST
    )
    public @ResponseBody int getDatastoreProtocol(
            @RequestParam (value = "focusObjectId", required = true) String focusObjectId,
            @RequestParam (value = "datastoreMoid", required = true) String datastoreMoid) 
            throws Exception {

        // Resolves focusObjectId in-process the same way; datastoreMoid is passed on as given.
        Object uiResourceRef = getUiResourceRef(focusObjectId);
        return _dsActionService.getDatastoreProtocolType(uiResourceRef, datastoreMoid);
    }

    @RequestMapping(value = "/isHsConnected", method = RequestMethod.POST)
    public @ResponseBody Boolean isHsConnected(
            @RequestParam(value = "hostId", required = true) String hostId) throws Exception {
        Object objectRef = null;
        // The bare reference is passed, not a wrapper object.
        objectRef=  _objectReferenceService.getReference(hostId);
        return _dsActionService.isHsConnected(objectRef);
    }

    @RequestMapping(value = "/hasMountedHost", method = RequestMethod.POST)
    public @ResponseBody Boolean hasMountedHost(
            @RequestParam(value = "hostId", required = true) String hostId,
            @RequestParam(value = "dsConnectionInfo", required = true) String json) throws Exception {
        Gson gson = new Gson();
        // Gson returns null for an empty dsConnectionInfo string; in that case the uiResourceRef
        // assignment below throws and the client receives a 500.
        DsConnectionInfo ds = gson.fromJson(json, DsConnectionInfo.class);
        Object objectRef = null;
        objectRef=  _objectReferenceService.getReference(hostId);
        // Overwrites any uiResourceRef sent in the JSON with the reference resolved from hostId,
        // so the server-side resolution always takes effect.
        ds.uiResourceRef = objectRef;
        // Only the reference and the dsMorValues list from the JSON reach the service.
        return _dsActionService.hasMountedHost(ds.uiResourceRef, ds.dsMorValues);
    }

    @RequestMapping(value = "/getHbaListByHsMorValue", method = RequestMethod.POST)
    public @ResponseBody Map<String, Object> getHbaListByHsMorValue(
            @RequestParam(value = "hostId", required = true) String hostId,
            @RequestParam(value = "dsConnectionInfo", required = true) String json) throws Exception {
        Gson gson = new Gson();
        // Parsed the same way as in hasMountedHost, with the same null result for an empty string.
        DsConnectionInfo ds = gson.fromJson(json, DsConnectionInfo.class);
        Object objectRef = null;
        objectRef=  _objectReferenceService.getReference(hostId);
        // The whole connection-info object goes to the service, carrying the server-resolved
        // reference.
        ds.uiResourceRef = objectRef;
        return _dsActionService.getHbaListByHsMorValue(ds);
    }

    @RequestMapping(value = "/getHbaListByRef", method = RequestMethod.POST)
    public @ResponseBody Map<String, Object> getHbaListByRef(
            @RequestParam(value = "hostId", required = true) String hostId,
            @RequestParam(value = "dsConnectionInfo", required = true) String json) throws Exception {
        Gson gson = new Gson();
        DsConnectionInfo ds = gson.fromJson(json, DsConnectionInfo.class);
        Object objectRef = null;
        objectRef=  _objectReferenceService.getReference(hostId);
        ds.uiResourceRef = objectRef;
        // Only the reference is passed on, whatever else the JSON contained.
        return _dsActionService.getHbaListByRef(ds.uiResourceRef);
    }

    @RequestMapping(value = "/getCurrentUsingHbaList", method = RequestMethod.POST)
    public @ResponseBody Map<String, Object> getCurrentUsingHbaList(
            @RequestParam(value = "hostId", required = true) String hostId,
            @RequestParam(value = "dsConnectionInfo", required = true) String json) throws Exception {
        Gson gson = new Gson();
        DsConnectionInfo ds = gson.fromJson(json, DsConnectionInfo.class);
        Object objectRef = null;
        objectRef=  _objectReferenceService.getReference(hostId);
        // As in getHbaListByHsMorValue, the full object with its replaced reference goes to the
        // service.
        ds.uiResourceRef = objectRef;
        return _dsActionService.getCurrentUsingHbaList(ds);
    }

    @RequestMapping(value = "/getChapPropertyByDsList", method = RequestMethod.POST)
    public @ResponseBody Map<String, Object> getChapPropertyByDsList(
            @RequestParam(value = "hostId", required = true) String hostId,
            @RequestParam(value = "dsConnectionInfo", required = true) String json) throws Exception {
        Gson gson = new Gson();
        DsConnectionInfo ds = gson.fromJson(json, DsConnectionInfo.class);
        Object objectRef = null;
        objectRef=  _objectReferenceService.getReference(hostId);
        ds.uiResourceRef = objectRef;
        return _dsActionService.getChapPropertyByDsList(ds.dsList);
    }

    @RequestMapping(value = "/getConnectableDatastoreListByHsMorValue", method = RequestMethod.POST)
    public @ResponseBody Map<String, Object> getConnectableDatastoreListByHsMorValue(
            @RequestParam(value = "hsMorValue", required = true) String hsMorValue,
            @RequestParam(value = "hostId", required = true) String hostId) throws Exception {
        Object objectRef = null;
        objectRef=  _objectReferenceService.getReference(hostId);
        // hsMorValue is passed as given, alongside the reference resolved from hostId.
        return _dsActionService.getConnectableDatastoreListByHsMorValue(hsMorValue, objectRef);
    }

    @RequestMapping(value = "/getHostSystemByRef", method = RequestMethod.POST)
    public @ResponseBody Map<String, String> getHostSystemByRef(
            @RequestParam(value = "hostId", required = true) String hostId) throws Exception {
        Object objectRef = null;
        objectRef=  _objectReferenceService.getReference(hostId);
        // The service returns a string map for the host that the reference identifies.
        return _dsActionService.getHostSystemByRef(objectRef);
    }

    @RequestMapping(value = "/getExistingDatastoreListByRef", method = RequestMethod.POST)
    public @ResponseBody Map<String, Object> getExistingDatastoreListByRef(
            @RequestParam(value = "hostId", required = true) String hostId) throws Exception {
        Object objectRef = null;
        objectRef=  _objectReferenceService.getReference(hostId);
        // Resolved reference only; no JSON input.
        return _dsActionService.getExistingDatastoreListByRef(objectRef);
    }

    @RequestMapping(value = "/getDisconnectableDatastoreListByRef", method = RequestMethod.POST)
    public @ResponseBody Map<String, Object> getDisconnectableDatastoreListByRef(
            @RequestParam(value = "hostId", required = true) String hostId) throws Exception {
        Object objectRef = null;
        objectRef=  _objectReferenceService.getReference(hostId);
        // Same resolve-then-delegate pattern as the existing-datastore listing.
        return _dsActionService.getDisconnectableDatastoreListByRef(objectRef);
    }

    @RequestMapping(value = "/getDestroyDsList", method = RequestMethod.POST)
    public @ResponseBody Map<String, Object> getDestroyDsList(
            @RequestParam(value = "hostId", required = true) String hostId) throws Exception {
        Object objectRef = null;
        // Uses a DsDestroyInfo wrapper instead of DsCreationInfo; it holds only the resolved
        // reference.
        DsDestroyInfo ds = new DsDestroyInfo();
        objectRef=  _objectReferenceService.getReference(hostId);
        ds.uiResourceRef = objectRef;
        return _dsActionService.getDestroyDsList(ds);
    }

    @RequestMapping(value = "/checkVVolSupport", method = RequestMethod.POST)
    public @ResponseBody Map<String, Object> checkVVolSupport(
            @RequestParam(value = "hostId", required = true) String hostId) throws Exception {
        Object objectRef = null;
        // Wraps the reference in a fresh DsCreationInfo, as getHsList does, before the VVol
        // support check.
        DsCreationInfo ds = new DsCreationInfo();
        objectRef=  _objectReferenceService.getReference(hostId);
        ds.uiResourceRef = objectRef;
        return _dsActionService.checkVVolSupport(ds);
    }

    @RequestMapping(value = "/getHostSystemListByRef", method = RequestMethod.POST)
    public @ResponseBody Map<String, Object> getHostSystemListByRef(
            @RequestParam(value = "hostId", required = true) String hostId) throws Exception {
        Object objectRef = null;
        objectRef=  _objectReferenceService.getReference(hostId);
        // Resolved reference passed directly to the host listing.
        return _dsActionService.getHostSystemListByRef(objectRef);
    }

    @RequestMapping(value = "/getConnectableHostSystemListByRef", method = RequestMethod.POST)
    public @ResponseBody Map<String, Object> getConnectableHostSystemListByRef(
            @RequestParam(value = "hostId", required = true) String hostId) throws Exception {
        Object objectRef = null;
        objectRef=  _objectReferenceService.getReference(hostId);
        // Same pattern, asking only for hosts the service considers connectable.
        return _dsActionService.getConnectableHostSystemListByRef(objectRef);
    }

    @RequestMapping(value = "/getDatastoreByRef", method = RequestMethod.POST)
    public @ResponseBody Map<String, String> getDatastoreByRef(
            @RequestParam(value = "hostId", required = true) String hostId) throws Exception {
        Object objectRef = null;
        objectRef=  _objectReferenceService.getReference(hostId);
        // Resolved reference passed directly; the result is a string map.
        return _dsActionService.getDatastoreByRef(objectRef);
    }

    @RequestMapping(value = "/getVmListByDsMorValue", method = RequestMethod.POST)
    public @ResponseBody Map<String, Object> getVmListByDsMorValue(
            @RequestParam(value = "hostId", required = true) String hostId,
            @RequestParam(value = "dsDestroyInfo", required = true) String json) throws Exception {
        Gson gson = new Gson();
        // The datastores to inspect come from the dsDestroyInfo JSON. Only uiResourceRef is
        // replaced, with the reference resolved from hostId.
        DsDestroyInfo ds = gson.fromJson(json, DsDestroyInfo.class);
        Object objectRef = null;
        objectRef=  _objectReferenceService.getReference(hostId);
        ds.uiResourceRef = objectRef;
        return _dsActionService.getVmListByDsMorValue(ds);
    }

    @RequestMapping(value = "/getDatastoreProps", method = RequestMethod.POST)
    public @ResponseBody Map<String, String> getDatastoreProps(
            @RequestParam(value = "hostId", required = true) String hostId,
            @RequestParam(value = "dsDestroyInfo", required = true) String json) throws Exception {
        Gson gson = new Gson();
        // Parsed and completed with the resolved reference exactly as in getVmListByDsMorValue.
        DsDestroyInfo ds = gson.fromJson(json, DsDestroyInfo.class);
        Object objectRef = null;
        objectRef=  _objectReferenceService.getReference(hostId);
        ds.uiResourceRef = objectRef;
        return _dsActionService.getDatastoreProps(ds);
    }

    @RequestMapping(value = "/getSIOCInfo", method = RequestMethod.POST)
    public @ResponseBody Map<String, Object> getSIOCInfo(
            @RequestParam(value = "dsID", required = true) String dsID) throws Exception {
        // dsID is passed as a plain string and is not resolved through ObjectReferenceService.
        return _dsActionService.getSIOCInfo(dsID);
    }

    @RequestMapping( value = "/getVasaProvider", method = RequestMethod.POST)
    public @ResponseBody Map<String, String> getVasaProvider() throws Exception {
        // Takes no parameters; the provider details come entirely from the VASA service.
        return _vasaActionService.getVasaProvider();
    }

    @RequestMapping(value = "/getStorageProfile", method = RequestMethod.POST)
    public @ResponseBody Map<String, Object> getStorageProfile(
            @RequestParam(value = "spId", required = true) String spId) throws Exception {
        Object objectRef = null;
        // The storage profile id is resolved into a reference the same way host ids are.
        objectRef=  _objectReferenceService.getReference(spId);
        return _vasaActionService.getStorageProfile(objectRef);
    }

    @RequestMapping( value = "/getQapSendRecord", method = RequestMethod.POST)
    public @ResponseBody Boolean getQapSendRecord() throws Exception {
        // Reads the current send-record flag from the settings service.
        return _settingActionService.getQapSendRecord();
    }

    @RequestMapping( value = "/updateSettings", method = RequestMethod.POST )
    public @ResponseBody Boolean updateSettings(
            @RequestParam(value = "sendRecord", required = true) String sendRecord) throws Exception {
        // Boolean.valueOf ignores case: "TRUE" gives true, while "yes", "1" or "" give false. Any
        // unrecognized value therefore turns the setting off rather than raising an error.
        Boolean qapSendRecord = Boolean.valueOf(sendRecord);
        // Only qapSendRecord is set on a fresh model; its other fields stay as a new SettingModel
        // holds them when passed to updateSettings.
        SettingModel settingModel = new SettingModel();
        settingModel.qapSendRecord = qapSendRecord;
        return _settingActionService.updateSettings(settingModel);
    }

    @RequestMapping (
        value = "/getModelLimit",
        method = RequestMethod.POST
    )
    public @ResponseBody Map<String, Object> getModelLimit(
            @RequestParam (value = "server", required = true) String server) 
            throws Exception {
        // The server string goes directly to the remote API service with no lookup in the
        // controller.
        return _qRemoteApiService.getModelLimit(server);
    }

    @RequestMapping (
        value = "/getFeatureSet",
        method = RequestMethod.POST
    )
    public @ResponseBody Map<String, Object> getFeatureSet(
            @RequestParam (value = "server", required = true) String server) 
            throws Exception {
        // Same direct pass-through of server to the remote API service.
        return _qRemoteApiService.getFeatureSet(server);
    }

    @RequestMapping (
        value = "/getCacheVolInfo",
        method = RequestMethod.POST
    )
    public @ResponseBody Map<String, Object> getCacheVolInfo(
            @RequestParam (value = "server", required = true) String server) 
            throws Exception {
        // Same direct pass-through, this time for cache volume data.
        return _qRemoteApiService.getCacheVolInfo(server);
    }

    @RequestMapping (
        value = "/getPoolList",
        method = RequestMethod.POST
    )
    public @ResponseBody Map<String, Object> getPoolList(
            @RequestParam (value = "server", required = true) String server) 
            throws Exception {
        // Same direct pass-through, for storage pool data.
        return _qRemoteApiService.getPoolList(server);
    }

    @RequestMapping (
        value = "/getVolsInfo",
        method = RequestMethod.POST
    )
    public @ResponseBody Map<String, Object> getVolsInfo(
            @RequestParam (value = "server", required = true) String server) 
            throws Exception {
        // Same direct pass-through, for volume data.
        return _qRemoteApiService.getVolsInfo(server);
    }

    @RequestMapping(value = "/getQoSPolicyInfo", method = RequestMethod.POST)
    public @ResponseBody Map<String, Object> getQoSPolicyInfo(
            @RequestParam(value = "dsID", required = true) String dsID, 
            @RequestParam (value = "server", required = true) String server) 
            throws Exception {
        // Two steps in a fixed order. First the QoS policy info is fetched from the NAS at server.
        // Then that map, dsID and server go to the datastore service, whose result becomes the
        // response.
        Map<String, Object> getQosInfoResult = _qRemoteApiService.getQoSPolicyInfo(server);
        return _dsActionService.getQoSPolicyByRef(getQosInfoResult, dsID, server);
    }

    @RequestMapping(value = "/getNasPathList", method = RequestMethod.GET)
    public @ResponseBody Map<String, Object> getNasPathList(
            @RequestParam(value = "server", required = true) String server,
            @RequestParam(value = "selectPath", required = true) String selectPath) throws Exception {
        // One of the few GET endpoints: both values come from the query string and are passed on
        // unchanged.
        return _dsActionService.getNasPathList(server, selectPath);
    }

    @RequestMapping(value = "/getNasPathRecord", method = RequestMethod.GET)
    public @ResponseBody Map<String, Object> getNasPathRecord(
            @RequestParam(value = "dsName", required = true) String dsName,
            @RequestParam(value = "hostIp", required = true) String hostIp) throws Exception {
        // GET endpoint; dsName and hostIp go straight to the datastore service.
        return _dsActionService.getNasPathRecord(dsName, hostIp);
    }

    @RequestMapping(value = "/isKerberosEnable", method = RequestMethod.GET)
    public @ResponseBody Boolean isKerberosEnable(
            @RequestParam(value = "server", required = true) String server,
            @RequestParam(value = "hostMorValue", required = true) String hostMorValue) throws Exception {
        // GET endpoint; both strings are passed through without resolving hostMorValue into a
        // reference.
        return _dsActionService.isKerberosEnable(server, hostMorValue);
    }

    @RequestMapping (
            value = "/echo",
            method = RequestMethod.POST
        )
        public @ResponseBody Map<String,String> echo(
                @RequestParam (value = "message", required = true) String message ) throws Exception {
            // The body is always a new empty JSON object, whatever message holds.
            return new HashMap<String, String>();
        }
    /*------------------- Exception related -------------------*/

    @ExceptionHandler(Exception.class)
    public @ResponseBody Map<String, String> handleException(Exception ex,
            HttpServletResponse response) {
        // Handles any Exception thrown by this controller's handlers, including JSON parse errors,
        // failed casts, number parsing and service failures, and turns each into a JSON map. The
        // status has to be set here because returning the body alone would keep the default 200.
        response.setStatus(HttpStatus.INTERNAL_SERVER_ERROR.value());

        // Create a map that will hold various pieces of information about the
        // exception message that occurred
        Map<String, String> errorMap = new HashMap<String, String>();

        // Exception message
        errorMap.put("message", ex.getMessage());

        // Cause message, if any
        if (ex.getCause() != null) {
            // Only the immediate cause's message is recorded; deeper causes in the chain are not
            // walked.
            errorMap.put("cause", ex.getCause().getMessage());
        }

        // Stack trace is written to the server log
        LOG.error("Service request failed", ex);

        // When ex has no message, the value stored under "message" is null.
        return errorMap;
    }

}
