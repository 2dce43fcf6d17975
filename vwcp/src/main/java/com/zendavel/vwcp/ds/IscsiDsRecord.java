/*
 * Holds one iSCSI datastore's details. The identity, server and port values go to DsRecord
 * unchanged, and this subclass adds a target IQN and an amend flag, both changeable after
 * construction.
 */
package com.zendavel.vwcp.ds;

public class IscsiDsRecord extends DsRecord
{
	private String targetIqn;
	private boolean amend;
	
	public IscsiDsRecord(String dsUid, String vsDsUid, String dsName, String dsType, String nasServer, String iSCSIPort, String targetIqn, boolean amend) {
		super(dsUid, vsDsUid, dsName, dsType, nasServer, iSCSIPort);
		this.targetIqn = targetIqn;
		this.amend = amend;
	}
	
	public String getTargetIqn(){
		return targetIqn;
	}
	
	public void setTargetIqn(String targetIqn){
		this.targetIqn = targetIqn;
	}
	
	public boolean isAmend(){
	    return amend;
	}
	
	public void setAmend(boolean amend){
	    this.amend = amend;
	}
}
