/*
 * Builds the map an action returns to the UI; the map starts with the action id and then gets a
 * result and, on failure, an error entry. Each set...Result method goes through
 * setOperationResult. That method records the operation kind and the result, and it adds a keyed
 * error under the bundle given at construction when the operation failed and a key was given.
 * Later calls overwrite the same keys.
 */
package com.zendavel.vwcp.mvc;

import java.net.URI;
import java.util.HashMap;
import java.util.Map;

/**
 * The JSON map an action returns to the UI: actionUid, result, operationType (add/change/delete), uriType and
 * errorMessage, either a localized text or {bundleName, key, params} for the UI to look up.
 */
public class ActionResult
{
   private final String _resourceBundle;
   private final Map<String, Object> _jsonMap = new HashMap<String, Object>();

   public ActionResult(String actionUid, String resourceBundle)
   {
      _resourceBundle = resourceBundle;
      _jsonMap.put("actionUid", actionUid);
   }

   public Map<String, Object> getJsonMap()
   {
      return _jsonMap;
   }

   public void setResult(Object result, String errMsgKey)
   {
      // A plain result counts as success when it is not null, and no operationType is written for
      // it.
      setOperationResult(null, result, result != null, errMsgKey);
   }

   public void setObjectAddedResult(URI uri, String uriType, String errMsgKey)
   {
      // For an added object the URI is the result, and a null URI counts as failure.
      setOperationResult("add", uri, uri != null, errMsgKey);
      _jsonMap.put("uriType", uriType);
   }

   public void setObjectChangedResult(boolean changed, String errMsgKey)
   {
      setOperationResult("change", changed, changed, errMsgKey);
   }

   public void setObjectDeletedResult(boolean deleted, String errMsgKey)
   {
      setOperationResult("delete", deleted, deleted, errMsgKey);
   }

   public void setErrorLocalizedMessage(String message)
   {
      // Replaces any keyed error set earlier, since both error setters write the errorMessage key.
      _jsonMap.put("errorMessage", message);
   }

   public void setErrorMessage(String key, String[] params)
   {
      Map<String, Object> error = new HashMap<String, Object>();
      error.put("bundleName", _resourceBundle);
      error.put("key", key);
      error.put("params", params);
      _jsonMap.put("errorMessage", error);
   }

   private void setOperationResult(String operationType, Object result, boolean succeeded, String errMsgKey)
   {
      if (operationType != null)
      {
         _jsonMap.put("operationType", operationType);
      }
      _jsonMap.put("result", result);
      // With a null key a failure still records the result but adds no errorMessage; errors added
      // from here always carry null params.
      if (!succeeded && errMsgKey != null)
      {
         setErrorMessage(errMsgKey, null);
      }
   }
}
