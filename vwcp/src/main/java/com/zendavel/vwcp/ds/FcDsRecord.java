/*
 * Datastore record adding the Fibre Channel LUN NAA and target WWPN to the common fields kept by
 * DsRecord, with plain accessors.
 */
package com.zendavel.vwcp.ds;

public class FcDsRecord extends DsRecord {
    private String lunNaa;
    /**
     * Numeric form of the WWPN, like the long createRemoteFcList parses.
     */
    private long targetWwpn;

    public FcDsRecord(String dsUid, String vsDsUid, String dsName, String dsType, String nasServer, String port, String lunNaa, long targetWwpn) {
        super(dsUid, vsDsUid, dsName, dsType, nasServer, port);
        this.lunNaa = lunNaa;
        this.targetWwpn = targetWwpn;
    }

    public String getLunNaa() {
        return lunNaa;
    }

    public void setLunNaa(String lunNaa) {
        this.lunNaa = lunNaa;
    }

    public long getTargetWwpn() {
        return targetWwpn;
    }

    public void setTargetWwpn(long targetWwpn) {
        this.targetWwpn = targetWwpn;
    }
}
