package com.zendavel.vwcp.mvc;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;

public class ObjectIdUtil
{
   /**
    * Decodes an object id taken from the "targets" parameter: the UI sends it URL-encoded, so that the slashes
    * and colons it contains survive the request.
    */
   public static String decodeDoubleSlash(String objectId)
   {
      return URLDecoder.decode(objectId, StandardCharsets.UTF_8);
   }
}
