package com.zendavel.vwcp.ds;

import java.util.List;

public class DsDestroyInfo 
{
    public static int DS_MOR_VALUE=0;
    public static int DS_TYPE=1;
    
//When delete datastore, user select if VMs on the datastore will be detroyed or migrate to other datastore
    public Boolean bDestroy;
    public String dsMorValue;
    public String dsName;
    /**
     * Boolean, not boolean: this and the other flags stay null until set, so unboxing them can
     * throw.
     */
    public Boolean dsType;
    public String dsTypeText;
    public String hostSystem;
    public Boolean vmPowerOption;
    public String vmPowerOptionText;
    public List<String> vmMorValues;
    public Object uiResourceRef;
}
