/*
 * Runs named UI actions posted to actions.html against one target object and returns the outcome
 * as a JSON map. invoke resolves only the first id in the comma-separated targets to an object
 * reference, then handleActions routes by actionUid to the NAS, storage-profile or datastore
 * handler, or answers refresh and unknown ids itself. Each handler turns the optional json body
 * into a model with Gson, attaches the resolved reference where needed, calls the matching service
 * and records the outcome in an ActionResult, whose JSON map becomes the response body. Any
 * exception thrown along this path goes to handleException, which answers with status 500.
 */
package com.zendavel.vwcp.mvc;

import com.google.gson.Gson;
import com.zendavel.vwcp.ds.DsActionService;
import com.zendavel.vwcp.ds.DsConnectionInfo;
import com.zendavel.vwcp.ds.DsCreationInfo;
import com.zendavel.vwcp.ds.DsDestroyInfo;
import com.zendavel.vwcp.ds.QoSModel;
import com.zendavel.vwcp.nas.NasModel;
import com.zendavel.vwcp.nas.NasService;
import com.zendavel.vwcp.util.logging.Slf4jJdk14LogConfiguration;
import com.zendavel.vwcp.vasa.VasaActionService;
import com.zendavel.vwcp.vasa.VasaModel;
import com.vmware.vise.data.query.ObjectReferenceService;

import java.io.PrintWriter;
import java.io.StringWriter;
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

@Controller
@RequestMapping(value = "/actions.html")
public class ActionsController
{
   /** A logger for this class. */
   private static final Logger LOG = LoggerFactory.getLogger(ActionsController.class);

   /**
    * Runs once when the class loads, so the extra log handlers are in place before any request is
    * logged.
    */
   static
   {
      Slf4jJdk14LogConfiguration.addHandlers(LOG);
   }

   /**
    * Bundle name handed to every ActionResult built here, alongside the message keys later given
    * to setErrorMessage.
    */
   private final String RESOURCE_BUNDLE = "__bundleName__";
   /**
    * The four services are set only by the constructors and never reassigned; the no-argument
    * constructor leaves them null.
    */
   private final DsActionService              _dsService;
   private final NasService                  _nasService;
   private final VasaActionService           _vasaService;
   private final ObjectReferenceService      _objectReferenceService;

   /**
    * Spring injects the services here; the reference service is also handed to QueryUtil through
    * its static setter, so the most recently built controller decides which service QueryUtil
    * holds.
    */
   @Autowired
   public ActionsController(DsActionService dsService, NasService nasService, VasaActionService vasaService,
         @Qualifier("objectReferenceService") ObjectReferenceService objectReferenceService)
   {
      _dsService = dsService;
      _nasService = nasService;
      _vasaService = vasaService;
      _objectReferenceService = objectReferenceService;

      QueryUtil.setObjectReferenceService(objectReferenceService);
   }

   /**
    * Without injected services, any request that resolves a target or reaches a handler's service
    * call throws NullPointerException, which handleException answers with status 500.
    */
   public ActionsController()
   {
      _dsService = null;
      _nasService = null;
      _vasaService = null;
      _objectReferenceService = null;
   }

   /**
    * Invoke an action on the first of the given target objects
    */
   @RequestMapping(method = RequestMethod.POST)
   public @ResponseBody Map<String, Object> invoke(@RequestParam(value = "actionUid", required = true) String actionUid,
         @RequestParam(value = "targets", required = false) String targets,
         @RequestParam(value = "json", required = false) String json) throws Exception
   {
      // Stays null when no targets are posted, and handlers pass that null on; registerNas, for
      // example, never reads it.
      Object objectRef = null;
      if (targets != null)
      {
         // For targets "a,b" this yields two ids, logs the warning below and continues with "a"
         // only.
         String[] objectIds = targets.split(",");
         if (objectIds.length > 1)
         {
            LOG.warn("Action {} called with {} target objects, will use only the first one", actionUid, objectIds.length);
         }
         // Only the first id is decoded and looked up; the rest are dropped after the warning.
         String objectId = ObjectIdUtil.decodeDoubleSlash(objectIds[0]);
         objectRef = _objectReferenceService.getReference(objectId);
         // An id with no matching object stops the action before any handler runs, and the client
         // receives this message in a 500 response.
         if (objectRef == null)
         {
            String errorMsg = "Error in action " + actionUid + ", object not found with id: " + objectId;
            LOG.error(errorMsg);
            throw new Exception(errorMsg);
         }
      }
      return handleActions(actionUid, objectRef, json);
   }

   private Map<String, Object> handleActions(String actionUid, Object objectRef, String json) throws Exception
   {
      // Used only by the refresh and default cases; the delegated handlers build and return their
      // own ActionResult.
      ActionResult actionResult = new ActionResult(actionUid, RESOURCE_BUNDLE);
      // actionUid is a required parameter, so Spring rejects a request without it and the string
      // switch never sees null.
      switch (actionUid)
      {
         case "com.zendavel.vwcp.nas.action.registerNas":
         case "com.zendavel.vwcp.nas.action.setCredentials":
         case "com.zendavel.vwcp.nas.action.removeNas":
         case "com.zendavel.vwcp.nas.action.enableProtocol":
         case "com.zendavel.vwcp.nas.action.enableQos":
         case "com.zendavel.vwcp.nas.action.enablePsp":
            return handleNasActions(actionUid, objectRef, json);


         case "com.zendavel.vwcp.vasa.action.addStorageProfile":
         case "com.zendavel.vwcp.vasa.action.editStorageProfile":
         case "com.zendavel.vwcp.vasa.action.removeStorageProfile":
            return handleStorageProfileActions(actionUid, objectRef, json);

         // All datastore ids go to one handler, which tests actionUid again to choose the create,
         // destroy, disconnect, connect, modify or remove path.
         case "com.zendavel.vwcp.ds.actions.createDsForHost":
         case "com.zendavel.vwcp.ds.actions.createDsForDc":
         case "com.zendavel.vwcp.ds.actions.createDsForCl":

         case "com.zendavel.vwcp.ds.actions.destroyDsForHost":
         case "com.zendavel.vwcp.ds.actions.destroyDsForDc":
         case "com.zendavel.vwcp.ds.actions.destroyDsForCl":
         case "com.zendavel.vwcp.ds.actions.destroyDsForDs":

         case "com.zendavel.vwcp.ds.actions.disconnectDsForHost":
         case "com.zendavel.vwcp.ds.actions.disconnectDsForDc":
         case "com.zendavel.vwcp.ds.actions.disconnectDsForCl":
         case "com.zendavel.vwcp.ds.actions.disconnectDsForDs":

         case "com.zendavel.vwcp.ds.actions.connectDsForHost":
         case "com.zendavel.vwcp.ds.actions.connectDsForDs":
         case "com.zendavel.vwcp.ds.actions.connectDsForDc":
         case "com.zendavel.vwcp.ds.actions.connectDsForCl":

         case "com.zendavel.vwcp.ds.action.removeEntry":
         case "com.zendavel.vwcp.ds.action.dsModify":
            return handleDsActions(actionUid, objectRef, json);

         // Needs no service call; it only reports the object as changed, with an empty string as
         // the message argument.
         case "com.zendavel.vwcp.ds.action.refresh":
            actionResult.setObjectChangedResult(true, "");
            break;

         // An unknown id still gets a normal response, with the warning stored as the error
         // message, not an exception or a 500.
         default:
            String warning = "Action not implemented yet! " + actionUid;
            LOG.warn(warning);
            actionResult.setErrorLocalizedMessage(warning);
            break;
      }
      return actionResult.getJsonMap();
   }

   private Map<String, Object> handleNasActions(String actionUid, Object objectRef, String json) throws Exception
   {
      // json is required for every NAS action except removeNas, which works only from the resolved
      // objectRef.
      ActionResult actionResult = new ActionResult(actionUid, RESOURCE_BUNDLE);
      NasModel nas = null;
      if (json != null)
      {
         // Gson fills NasModel fields whose names match the JSON keys, so a body with a "server"
         // key sets nas.server, which the error branches below report.
         Gson gson = new Gson();
         // convert your json into JavaObject
         nas = gson.fromJson(json, NasModel.class);
      }
      else if (! actionUid.equals("com.zendavel.vwcp.nas.action.removeNas"))
      {
         // Logged and thrown, so the client receives this text in a 500 response from
         // handleException.
         LOG.error("Missing json data for {}", actionUid);
         throw new Exception("Missing json data for " + actionUid);
      }
      if (actionUid.equals("com.zendavel.vwcp.nas.action.registerNas"))
      {
         Object result = null;
         // The lookup is keyed on nas.server, and only the "nas" entry of the returned map is
         // read.
         Map<String, Object> Nas = _nasService.getNasByIp(nas.server);
         NasModel retrivedNas = (NasModel) Nas.get("nas");
         result = retrivedNas.getNasReference();
         if (result != null)
         {
            // The reference must be a URI, or the cast throws ClassCastException and the request
            // ends as a 500.
            actionResult.setObjectAddedResult((URI) result, "Qnap:Nas", null);
         }
         else
         {
            String[] params =
            { nas.server };
            // A null reference is reported with the "createAction.nameTaken" key and the posted
            // server as its parameter.
            actionResult.setErrorMessage("createAction.nameTaken", params);
         }
      }
      else if(actionUid.equals("com.zendavel.vwcp.nas.action.setCredentials")){
         
         Object result = null;
         // Same outcome handling as registerNas: a non-null result is reported as an added object,
         // and null as the nameTaken error with the server value.
         result = _nasService.setNasCredentials(nas);
         if (result != null)
         {
            actionResult.setObjectAddedResult((URI) result, "Qnap:Nas", null);
         }
         else
         {
            String[] params =
            { nas.server };
            actionResult.setErrorMessage("createAction.nameTaken", params);
         }
         
      }
      else if (actionUid.equals("com.zendavel.vwcp.nas.action.removeNas"))
      {
         // objectRef is null here when no targets were posted; a false result selects the
         // "removeNas.notFound" message key.
         boolean result = _nasService.removeNas(objectRef);
         actionResult.setObjectDeletedResult(result, "removeNas.notFound");
      }
      else if(actionUid.equals("com.zendavel.vwcp.nas.action.enableProtocol"))
      {
         Object result = null;
         // The service result is passed on with no null test; a null cast to URI stays null.
         result = _nasService.setNasProtocol(nas);
         actionResult.setObjectAddedResult((URI) result, "Qnap:Nas", null);
         
      }
      else if(actionUid.equals("com.zendavel.vwcp.nas.action.enableQos"))
      {
         Object result = null;
         // Handled like enableProtocol: the result goes straight into an added-object result.
         result = _nasService.enableQoS(nas);
         actionResult.setObjectAddedResult((URI) result, "Qnap:Nas", null);
         
      }
      else if(actionUid.equals("com.zendavel.vwcp.nas.action.enablePsp"))
      {
         Object result = null;
         // The result must be a Boolean, or the cast throws ClassCastException.
         result = _nasService.enablePsp(nas);
         actionResult.setObjectChangedResult((Boolean) result, null);
         
      }
      else
      {
         // Not reached through handleActions, which routes only the ids tested above.
         String warning = "Action not implemented yet! " + actionUid;
         LOG.warn(warning);
         actionResult.setErrorLocalizedMessage(warning);
      }
      return actionResult.getJsonMap();
   }

   private Map<String, Object> handleStorageProfileActions(String actionUid, Object objectRef, String json)
         throws Exception
   {
      ActionResult actionResult = new ActionResult(actionUid, RESOURCE_BUNDLE);
      // The add and edit paths parse json without a null test; with no json, Gson returns null and
      // setting uiResourceRef throws NullPointerException, answered as a 500.
      if (actionUid.equals("com.zendavel.vwcp.vasa.action.addStorageProfile"))
      {
         VasaModel vasa = null;
         Gson gson = new Gson();

         // convert your json into JavaObject
         vasa = gson.fromJson(json, VasaModel.class);
         // The selected object travels with the model, so the service receives both the form data
         // and the target.
         vasa.uiResourceRef = objectRef;
         Object result = _vasaService.createStorageProfile(vasa);

         if (result != null)
         {
            actionResult.setObjectAddedResult((URI) result, "Qnap:Vasa", null);
         }
         else
         {
            String[] params =
            { vasa.server };
            actionResult.setErrorMessage("createAction.nameTaken", params);
         }
      }
      else if (actionUid.equals("com.zendavel.vwcp.vasa.action.editStorageProfile"))
      {
         VasaModel vasa = null;
         Gson gson = new Gson();
         // convert your json into JavaObject
         vasa = gson.fromJson(json, VasaModel.class);
         vasa.uiResourceRef = objectRef;
         // Same flow as add, except that modifyStorageProfile is called; success is still reported
         // as an added object.
         Object result = _vasaService.modifyStorageProfile(vasa);

         if (result != null)
         {
            actionResult.setObjectAddedResult((URI) result, "Qnap:Vasa", null);
         }
         else
         {
            String[] params =
            { vasa.server };
            actionResult.setErrorMessage("createAction.nameTaken", params);
         }
      }
      else if (actionUid.equals("com.zendavel.vwcp.vasa.action.removeStorageProfile"))
      {
         // Works from objectRef alone, so any json body is ignored; a false result selects the
         // "removeStorageProfile.notFound" key.
         boolean result = _vasaService.removeStorageProfile(objectRef);
         actionResult.setObjectDeletedResult(result, "removeStorageProfile.notFound");
      }
      else
      {
         // Not reached through handleActions, which routes only the three ids tested above.
         String warning = "Action not implemented yet! " + actionUid;
         LOG.warn(warning);
         actionResult.setErrorLocalizedMessage(warning);
      }
      return actionResult.getJsonMap();
   }

   private Map<String, Object> handleDsActions(String actionUid, Object objectRef, String json) throws Exception
   {
      ActionResult actionResult = new ActionResult(actionUid, RESOURCE_BUNDLE);

      if (actionUid.equals("com.zendavel.vwcp.ds.actions.createDsForHost") || actionUid.equals("com.zendavel.vwcp.ds.actions.createDsForDc")
            || actionUid.equals("com.zendavel.vwcp.ds.actions.createDsForCl"))
      {
         DsCreationInfo dsCreationInfo = null;
         Gson gson = new Gson();

         dsCreationInfo = gson.fromJson(json, DsCreationInfo.class);
         dsCreationInfo.uiResourceRef = objectRef;
         // Unlike the NAS and storage-profile handlers, the result is passed to setResult without
         // a cast, so the service may return any non-null type.
         Object result = _dsService.createDs(dsCreationInfo);

         if (result != null)
         {
            actionResult.setResult(result, null);
         }
         else
         {
            String[] params =
            { dsCreationInfo.server };
            // A null result is reported with the "createAction.nameTaken" key and the posted
            // server as its parameter.
            actionResult.setErrorMessage("createAction.nameTaken", params);
         }
      }
      else if (actionUid.equals("com.zendavel.vwcp.ds.actions.destroyDsForHost") || actionUid.equals("com.zendavel.vwcp.ds.actions.destroyDsForDc")
            || actionUid.equals("com.zendavel.vwcp.ds.actions.destroyDsForCl") || actionUid.equals("com.zendavel.vwcp.ds.actions.destroyDsForDs"))
      {
         DsDestroyInfo dsDestroyInfo = null;
         Gson gson = new Gson();

         // Destroy reads a DsDestroyInfo; its dsName, not a server, becomes the error parameter.
         dsDestroyInfo = gson.fromJson(json, DsDestroyInfo.class);
         dsDestroyInfo.uiResourceRef = objectRef;
         Object result = _dsService.destroyDs(dsDestroyInfo);

         if (result != null)
         {
            actionResult.setResult(result, null);
         }
         else
         {
            String[] params =
            { dsDestroyInfo.dsName };
            actionResult.setErrorMessage("createAction.nameTaken", params);
         }
      }
      else if (actionUid.equals("com.zendavel.vwcp.ds.actions.disconnectDsForHost") || actionUid.equals("com.zendavel.vwcp.ds.actions.disconnectDsForDc")
            || actionUid.equals("com.zendavel.vwcp.ds.actions.disconnectDsForCl") || actionUid.equals("com.zendavel.vwcp.ds.actions.disconnectDsForDs"))
      {

         DsDestroyInfo dsDestroyInfo = null;
         Gson gson = new Gson();

         // Disconnect reuses DsDestroyInfo, so its JSON uses the same field names as destroy.
         dsDestroyInfo = gson.fromJson(json, DsDestroyInfo.class);
         dsDestroyInfo.uiResourceRef = objectRef;
         Object result = _dsService.disconnectDs(dsDestroyInfo);

         if (result != null)
         {
            actionResult.setResult(result, null);
         }
         else
         {
            String[] params =
            { dsDestroyInfo.dsName };
            actionResult.setErrorMessage("createAction.nameTaken", params);
         }
      }
      else if (actionUid.equals("com.zendavel.vwcp.ds.actions.connectDsForHost") || actionUid.equals("com.zendavel.vwcp.ds.actions.connectDsForDs")
            || actionUid.equals("com.zendavel.vwcp.ds.actions.connectDsForDc") || actionUid.equals("com.zendavel.vwcp.ds.actions.connectDsForCl"))
      {
         DsConnectionInfo dsConnectionInfo = null;
         Gson gson = new Gson();

         dsConnectionInfo = gson.fromJson(json, DsConnectionInfo.class);
         dsConnectionInfo.uiResourceRef = objectRef;
         Object result = _dsService.connectDs(dsConnectionInfo);

         if (result != null)
         {
            actionResult.setResult(result, null);
         }
         else
         {
            // Connect reports a null result with the same key but an empty parameter array.
            String[] params = {};
            actionResult.setErrorMessage("createAction.nameTaken", params);
         }
      }
      else if (actionUid.equals("com.zendavel.vwcp.ds.action.dsModify"))
      {
         QoSModel qosModel = null;
         Gson gson = new Gson();

         // objectRef is not attached here, and the return of ModifyQoS is not read, so the
         // response carries the ActionResult exactly as constructed.
         qosModel = gson.fromJson(json, QoSModel.class);
         _dsService.ModifyQoS(qosModel);
      }
      else if (actionUid.equals("com.zendavel.vwcp.ds.action.removeEntry"))
      {
         // Any non-null return counts as a successful delete; null falls back to the nameTaken key
         // with no parameters.
         Object result = _dsService.removeEntry(objectRef);
         if (result != null)
         {
            actionResult.setObjectDeletedResult(true, "removeEntry.fail");
         }
         else
         {
            String[] params = {};
            actionResult.setErrorMessage("createAction.nameTaken", params);
         }
      }
      else
      {
         // Not reached through handleActions, which routes only the ids tested above.
         String warning = "Action not implemented yet! " + actionUid;
         LOG.warn(warning);
         actionResult.setErrorLocalizedMessage(warning);
      }
      return actionResult.getJsonMap();
   }

   /**
    * Catches every exception thrown by this controller's request methods, including the
    * missing-json and object-not-found errors raised above.
    */
   @ExceptionHandler(Exception.class)
   public @ResponseBody Map<String, String> handleException(Exception ex, HttpServletResponse response)
   {
      response.setStatus(HttpStatus.INTERNAL_SERVER_ERROR.value());
      Map<String, String> errorMap = new HashMap<String, String>();
      errorMap.put("message", ex.getMessage());
      // "cause" is added only when the exception wraps another, so the map holds one or two
      // entries.
      if (ex.getCause() != null)
      {
         errorMap.put("cause", ex.getCause().getMessage());
      }
      // The stack trace is written into a string first, so it is logged as a single error entry.
      StringWriter sw = new StringWriter();
      PrintWriter pw = new PrintWriter(sw);
      ex.printStackTrace(pw);
      LOG.error(sw.toString());
      return errorMap;
   }
}
