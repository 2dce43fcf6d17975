package com.zendavel.vwcp.ds;

import java.util.List;

/**
 * Callers fill the public fields directly. Numeric choices default to 0 and object fields to null
 * until set.
 */
public class DsCreationInfo extends DsBasicInfo{
	public Object uiResourceRef;  // Selected object from UI

	// Create Datastore Wizard Input Parameters:
	// Server choice :
	public String server;	
	// Datastore type choice :
	public int dsType;	
	// Datastore name choice:
	public String dsName;	
	// Volume size and location choice:
	public int lunType;	
	public int lunSize;	
	public int lunAllocate;
	public String poolId;
	public String poolNameText;
	public String poolOwner;
	public String volPath;
	public int volNo;
	/**
	 * This Boolean, like SIOCEnable, defaults to null, so unboxing it in a condition throws
	 * NullPointerException.
	 */
	public Boolean bCreateFromPool;
	public String volCapacity;
	public int volAllocatedType;
	// ESX host choice :
	public List<String> hsMorValues;
	public List<Object> hbaIscsiNames;

   // NAS ports choice :
	public List<String> nasPorts;
	// NAS file based support:
	public int fileBasedSupport;
	public String defaultSharePath;
	public String nasName;
	// SSD cache
	public int ssdCache;
	public int compress;
	public int dedup;
	
	//iSCSI - CHAP choice:
	public int chap;
	public String chapName;
	public String chapSecret;
	public int mutualChap;
	public String mutualChapName;
	public String mutualChapSecret;

	public int vvolSize;
	public String vvolDefaultStorageProfile;

	//FC Properties
	public List<Object> fcTargetWwpns;
	public List<Object> fcInitiatorWwpns;
	
	//QoS
	public int priority;
	public String ioType;
	public int ioMax;
	public int ioMin;
	public int ioBurst;
	public int ioBurstTime;
	public Boolean SIOCEnable;
	public int shares;
	public int limits;

}
