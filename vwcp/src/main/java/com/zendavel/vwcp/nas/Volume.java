/*
 * Holds one volume's label, path, status text, encryption flag and capacities, plus a health
 * status derived from the volume status reported by the storage API. setStatus translates that
 * status into the plugin's NAS_STATUS values once, using an encryption flag passed by the caller
 * for unmounted volumes.
 */
package com.zendavel.vwcp.nas;

import com.zendavel.qapi.plugin.storage.proto.VolumeStatus;

public class Volume {
    private String _label;
    private String _statusString;
    private String _path;
    private Boolean _bEncryptFs;
    private double _totalCapacity;
    private double _freeCapacity;

    private NasModel.NAS_STATUS _status;

    /**
     * Status starts null so that the first setStatus call takes effect.
     */
    public Volume() {
        _label = "";
        _statusString = "";
        _path = "";
        _bEncryptFs = false;
        _totalCapacity = 0.0;
        _freeCapacity = 0.0;

        _status = null;
    }

    public void setLabel(String label) {
        _label = label;
    }

    public String getLabel() {
        return _label;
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

    public void setStatusString(String statusString) {
        _statusString = statusString;
    }

    public String getStatusString() {
        return _statusString;
    }

    public void setPath(String path) {
        _path = path;
    }

    public String getPath() {
        return _path;
    }

    public void setBEncryptFs(Boolean bEncryptFs) {
        _bEncryptFs = bEncryptFs;
    }

    public Boolean getBEncryptFs() {
        return _bEncryptFs;
    }

    /**
     * Keeps the first status set and ignores later calls; null maps to Unknown and an unlisted
     * value leaves the status unset. The bEncryptFs argument is used, not the stored field, and
     * must be non-null when the status is UNMOUNTED because it is unboxed there.
     */
    public void setStatus(VolumeStatus.Value status, Boolean bEncryptFs) {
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
                // Transitional states and WARNING count as Warning; for example CHECKING gives
                // Warning.
                case INITIALIZING:
                case FORMATTING:
                case CHECKING:
                case CREATING:
                case CREATING_SHARED_FOLDERS:
                case REMOVING:
                case WARNING:
                    _status = NasModel.NAS_STATUS.Warning;
                    break;
                // These states, including READ_ONLY and RESIZING, count as Error.
                case NOT_READY:
                case RESIZING:
                case RECLAIMING:
                case SSD_TRIMMING:
                case READ_ONLY:
                case ERROR:
                    _status = NasModel.NAS_STATUS.Error;
                    break;
                // Example: UNMOUNTED with bEncryptFs true gives OK, with false gives Error.
                case UNMOUNTED:
                    // Encrypted Fs is locked if it hasn't been unlocked
                    if (bEncryptFs) {
                        _status = NasModel.NAS_STATUS.OK;
                    } else {
                        _status = NasModel.NAS_STATUS.Error;
                    }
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
