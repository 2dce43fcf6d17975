/*
 * Keeps an in-memory registry of QoSModel entries keyed by datastore uid. init hands this store to
 * the DatabaseCtrl singleton; callers then add, replace, remove or look up entries. Every access
 * locks on the map itself.
 */
package com.zendavel.vwcp.ds;

import com.zendavel.vwcp.db.DatabaseCtrl;
import com.vmware.vise.vim.data.VimObjectReferenceService;

import java.util.HashMap;
import java.util.Map;

public class QoSStore
{
    private final VimObjectReferenceService _vimObjRefService;

    /**
     * The key is the model's dsUid read at insert time. Changing a stored model's uid later leaves
     * it under the old key.
     */
    private Map<String, QoSModel> _QoSMap = new HashMap<String, QoSModel>();
    
    public QoSStore(VimObjectReferenceService vimObjReferenceService) {
        this._vimObjRefService = vimObjReferenceService;
    }
    
    public void init() throws Exception
    {
        DatabaseCtrl dbCtrl = DatabaseCtrl.getInstance();
        dbCtrl.setQoSStore(this);
    }

    public void destroy() {
    }
    
    /**
     * Returns a copy so callers can iterate without the lock; the models inside are the same
     * shared instances.
     */
    public Map<String, QoSModel> getQoSMap() {
        synchronized(this._QoSMap) {
            return new HashMap<String, QoSModel>(this._QoSMap);
        }
    }
    
    /**
     * Scans linearly; with duplicate names, which one is returned depends on HashMap order. A null
     * qosName throws NullPointerException.
     */
    public QoSModel getQoSByQoSName(String qosName) {
        synchronized(this._QoSMap) {
            for(QoSModel qos : this._QoSMap.values()) {
                if(qosName.equals(qos.getQoSName())) {
                    return qos;
                }
            }
            return null;
        }
    }
    
    public QoSModel getQoSByDsUid(String dsUid) {
        synchronized(this._QoSMap) {
            for(QoSModel qos : this._QoSMap.values()) {
                if(dsUid.equals(qos.getDsUid())) {
                    return qos;
                }
            }
            return null;
        }
    }

    public void clearQoSMap() {
        synchronized(this._QoSMap) {
            this._QoSMap.clear();
        }
    }
    
    public QoSModel removeQoS(String dsUid) {
        synchronized(this._QoSMap) {
            return this._QoSMap.remove(dsUid);
        }
    }
    
    public QoSModel addQoS(QoSModel qos) {
        synchronized(this._QoSMap) {
            this._QoSMap.put(qos.getDsUid(), qos);
        }
        return qos;
    }
    
    /**
     * The nested removeQoS re-enters the same lock, which Java allows; the net effect equals
     * addQoS.
     */
    public QoSModel upDateQoS(QoSModel qos) {
        synchronized(this._QoSMap) {
            removeQoS(qos.getDsUid());
            this._QoSMap.put(qos.getDsUid(), qos);
        }
        return qos;
    }
}
