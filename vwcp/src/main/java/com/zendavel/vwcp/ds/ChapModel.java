/*
 * Holds one datastore's iSCSI CHAP settings: a one-way flag, name and secret, and a mutual flag,
 * name and secret, tied to a datastore name. It exposes them through typed getters and setters and
 * through getProperty, which maps a property-name string to the matching getter. Unless the full
 * constructor supplies values, the name is null, both flags are zero and the four strings are
 * empty.
 */
package com.zendavel.vwcp.ds;

import com.zendavel.vwcp.template.ObjectModel;

public class ChapModel extends ObjectModel {

   /**
    * These keys are the only names getProperty answers to, and matching is exact and
    * case-sensitive, so "mChap" works but "mutualChap" returns null.
    */
   private static final String FIELD_DSNAME = "dsName";
   private static final String FIELD_CHAP = "chap";
   private static final String FIELD_CHAP_NAME = "chapName";
   private static final String FIELD_CHAP_SECRET = "chapSecret";
   private static final String FIELD_MUTUAL_CHAP = "mChap";
   private static final String FIELD_MUTUAL_CHAP_NAME = "mChapName";
   private static final String FIELD_MUTUAL_CHAP_SECRET = "mChapSecret";
   
   /**
    * Unlike the other strings this defaults to null, so getProperty("dsName") on a default-built
    * model returns null; ChapStore uses this value as its map key.
    */
   private String _dsName = null;
   private int _chap = 0;
   private String _chapName = "";
   private String _chapSecret = "";
   private int _mChap = 0;
   private String _mChapName = "";
   private String _mChapSecret = "";
   
   public ChapModel() {

   }

   /**
    * Every argument is stored as given with no checks, so a null name or secret passed here
    * replaces the empty-string default.
    */
   public ChapModel(String dsName, int chap, String chapName, String chapSecret, int mChap,
         String mChapName, String mChapSecret) {
            _dsName = dsName;
            _chap = chap;
            _chapName = chapName;
            _chapSecret = chapSecret;
            _mChap = mChap;
            _mChapName = mChapName;
            _mChapSecret = mChapSecret;
   }

   public void clearCache() {

   }

   public void setDsName(String dsName) {
      this._dsName = dsName;
   }

   public void setChap(int chap) {
      this._chap = chap;
   }

   public void setChapName(String chapName) {
      this._chapName = chapName;
   }

   public void setChapSecret(String chapSecret) {
      this._chapSecret = chapSecret;
   }

   public void setMutualChap(int mChap) {
      this._mChap = mChap;
   }

   public void setMutualChapName(String mChapName) {
      this._mChapName = mChapName;
   }

   public void setMutualChapSecret(String mChapSecret) {
      this._mChapSecret = mChapSecret;
   }

   public String getDsName() {
      return this._dsName;
   }

   public int getChap() {
      return this._chap;
   }

   public String getChapName() {
      return this._chapName;
   }

   public String getChapSecret() {
      return this._chapSecret;
   }

   public int getMutualChap() {
      return this._mChap;
   }

   public String getMutualChapName() {
      return this._mChapName;
   }

   public String getMutualChapSecret() {
      return this._mChapSecret;
   }

   /**
    * Compares propName with each key in turn, calling equals on the constant, so a null or unknown
    * name falls through to null. The int flags come back boxed, e.g. getProperty("chap") on a
    * model built with chap 1 returns Integer 1.
    */
   @Override
   public Object getProperty(String propName) {

      if (FIELD_DSNAME.equals(propName)) {
         return this.getDsName();
      } else if (FIELD_CHAP.equals(propName)) {
         return this.getChap();
      } else if (FIELD_CHAP_NAME.equals(propName)) {
         return this.getChapName();
      } else if (FIELD_CHAP_SECRET.equals(propName)) {
         return this.getChapSecret();
      } else if (FIELD_MUTUAL_CHAP.equals(propName)) {
         return this.getMutualChap();
      } else if (FIELD_MUTUAL_CHAP_NAME.equals(propName)) {
         return this.getMutualChapName();
      } else if (FIELD_MUTUAL_CHAP_SECRET.equals(propName)) {
         return this.getMutualChapSecret();
      }

      return null;
   }
}
