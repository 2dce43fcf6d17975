/*
 * Keeps ChapModel objects in memory, keyed by datastore name, and every access locks on the map
 * itself so callers on several threads see consistent contents. init registers this store with the
 * DatabaseCtrl singleton, so that controller can only reach the store after init has run.
 */
package com.zendavel.vwcp.ds;

import com.zendavel.vwcp.db.DatabaseCtrl;
import com.vmware.vise.vim.data.VimObjectReferenceService;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class ChapStore {

   private final VimObjectReferenceService _vimObjRefService;
   private Map<String, ChapModel> _ChapMap = new HashMap<String, ChapModel>();

   public ChapStore(VimObjectReferenceService vimObjReferenceService) {
      this._vimObjRefService = vimObjReferenceService;

   }

   public void init() throws Exception {

      DatabaseCtrl dbCtrl = DatabaseCtrl.getInstance();

      dbCtrl.setChapStore(this);

   }

   public void destroy() {

   }

   /**
    * Returns a copy, so callers can iterate without holding the lock; the models inside are
    * shared, so changes to them show in the store.
    */
   public Map<String, ChapModel> getChapMap() {

      synchronized (this._ChapMap) {
         return new HashMap<String, ChapModel>(this._ChapMap);
      }
   }

   /**
    * Scans the values and matches each model's own name rather than looking up the key; a null
    * dsName throws NullPointerException once any entry exists, and no match gives null.
    */
   public ChapModel getChapByDsName(String dsName) {
      
      synchronized (this._ChapMap) {
         Iterator<ChapModel> iterator = _ChapMap.values().iterator();
         while (iterator.hasNext()) {
            ChapModel c = iterator.next();
            if (dsName.equals(c.getDsName())) {
               return c;
            }
         }
      }
      
      return null;
      
   }

   public void clearChapMap() {
      synchronized (this._ChapMap) {
         this._ChapMap.clear();
      }
   }

   /**
    * Gives back the removed model, or null if nothing was stored under that name.
    */
   public ChapModel removeChap(String dsName) {
      synchronized (this._ChapMap) {
         return this._ChapMap.remove(dsName);
      }
   }

   /**
    * put replaces any model already stored under the same name.
    */
   public ChapModel addChap(ChapModel c) {
      synchronized (this._ChapMap) {
         _ChapMap.put(c.getDsName(), c);
      }
      
      return c;
   }
   
   /**
    * The nested removeChap call re-enters the same lock, which Java allows, so other threads never
    * see the entry missing between remove and put.
    */
   public ChapModel upDateChap(ChapModel c) {
      synchronized (this._ChapMap) {
         this.removeChap(c.getDsName());
         _ChapMap.put(c.getDsName(), c);
      }
      
      return c;
   }

   
}
