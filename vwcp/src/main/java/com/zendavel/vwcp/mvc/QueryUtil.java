package com.zendavel.vwcp.mvc;

import com.vmware.vise.data.query.ObjectReferenceService;

/**
 * Holds the host's ObjectReferenceService for the plug-in's queries.
 */
public class QueryUtil
{
   private static ObjectReferenceService _objectReferenceService;

   public static void setObjectReferenceService(ObjectReferenceService objectReferenceService)
   {
      _objectReferenceService = objectReferenceService;
   }
}
