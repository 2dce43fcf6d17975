/*
 * Implements the empty VmActionService interface and only stores the NAS store, datastore store
 * and vSphere helper handed to its constructor, adding no methods of its own, so nothing here
 * reads those fields or the task field.
 */
package com.zendavel.vwcp.vm;

import com.zendavel.vsclient.util.vsphere.VsTask;
import com.zendavel.vwcp.ds.DsStore;
import com.zendavel.vwcp.nas.NasStore;
import com.zendavel.vwcp.util.VSphereUtil;

public class VmActionServiceImpl implements VmActionService {

    private final VSphereUtil _vsUtil;
    private final NasStore _nasStore;
    private final DsStore _dsStore;
    private VsTask _task;

    public VmActionServiceImpl(NasStore nasStore, DsStore dsStore, VSphereUtil vsUtil) {
        this._nasStore = nasStore;
        this._dsStore = dsStore;
        this._vsUtil = vsUtil;
    }
    
}
