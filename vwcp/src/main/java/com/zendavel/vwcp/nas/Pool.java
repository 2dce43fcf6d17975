/*
 * Holds one storage pool's ID, total and free capacity, and a health status translated from the
 * pool status reported by the storage API into the plugin's NAS_STATUS values.
 */
package com.zendavel.vwcp.nas;

import com.zendavel.qapi.plugin.storage.proto.PoolStatus;

public class Pool {
    private String _id;
    private double _totalCapacity;
    private double _freeCapacity;

    private NasModel.NAS_STATUS _status;

    /**
     * Status starts null, meaning not yet set; setStatus relies on this.
     */
    public Pool() {
        _id = "0";
        _totalCapacity = 0.0;
        _freeCapacity = 0.0;

        _status = null;
    }

    public void setId(String id) {
        _id = id;
    }

    public String getId() {
        return _id;
    }

    public void setTotalCapacity(double totalCapacity) {
        _totalCapacity = totalCapacity;
    }

    public double getTotalCapacity() {
        return _totalCapacity;
    }

    public void setFreeCapacity(double freeCapacity) {
        _freeCapacity = freeCapacity;
    }

    public double getFreeCapacity() {
        return _freeCapacity;
    }

    /**
     * First value wins: once a status is set, later calls are ignored. A null input maps to
     * Unknown; NOT_READY and ERROR both map to Error. A value not listed leaves the status null,
     * so a later call can still set it.
     */
    public void setStatus(PoolStatus.Value status) {
        if (_status != null) {
            return;
        }

        if (status == null) {
            _status = NasModel.NAS_STATUS.Unknown;
        } else {
            switch (status) {
                case UNKNOWN:
                    _status = NasModel.NAS_STATUS.Unknown;
                    break;
                case READY:
                    _status = NasModel.NAS_STATUS.OK;
                    break;
                case WARNING:
                    _status = NasModel.NAS_STATUS.Warning;
                    break;
                case NOT_READY:
                case ERROR:
                    _status = NasModel.NAS_STATUS.Error;
                    break;
                default:
                    break;
            }
        }
    }

    public NasModel.NAS_STATUS getStatus() {
        return _status;
    }
}
