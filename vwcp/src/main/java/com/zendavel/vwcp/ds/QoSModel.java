/*
 * Holds one datastore's QoS settings: the datastore uid and server it belongs to, a Storage I/O
 * Control flag, limits, shares, and IO figures such as max, min, burst, burst time, weight and
 * type. It is filled either through the full constructor or field by field through setters, and
 * read back through getters. The ObjectModel property lookup can reach it only by its QoS name.
 */
package com.zendavel.vwcp.ds;

import com.zendavel.vwcp.template.ObjectModel;

public class QoSModel extends ObjectModel
{
    /**
     * Key that getProperty matches exactly and case-sensitively; any other property name yields
     * null.
     */
    private static final String FIELD_QOSNAME = "QoSName";
    /**
     * DS Uid
     */
    private String _dsUid = "";

    /**
     * Nas Ip address
     */
    private String _server = "";

    /**
     * Storage I/O Control Enable
     */
    private boolean _SIOCEnable = false;

    /**
     * Limits
     */
    private int _limits = 0;

    /**
     * Shares
     */
    private int _shares = 0;

    /**
     * QoS Name
     */
    private String _qosName = "";

    /**
     * IO Max
     */
    private int _ioMax = 0;

    /**
     * IO Min
     */
    private int _ioMin = 0;

    /**
     * IO Burst
     */
    private int _ioBurst = 0;

    /**
     * IO Weight
     */
    private int _weight ;

    /**
     * IO Type
     */
    private String _ioType = "";
    private String _ioSize = "4k";
    

    /**
     * IO Burst Time
     */
    private int _ioBurstTime;
    

    /**
     * Leaves the declared defaults in place (empty strings for uid, server, name and type, zeros
     * for the numbers, SIOC off) for callers that fill the model through setters.
     */
    public QoSModel()
    {
    }

    /**
     * The argument order differs from the field order: weight and ioType come before ioMax, ioMin,
     * ioBurst and ioBurstTime. Four int parameters run in a row, so swapped arguments compile
     * without complaint. _ioSize is not set here and keeps its initial value.
     */
    public QoSModel(final String dsUid, final String server,
            final boolean SIOCEnable, final int limits, final int shares, final String qosName, 
            final int weight, final String ioType, final int ioMax, final int ioMin, final int ioBurst, final int ioBurstTime)
    {
        this._dsUid = dsUid;
        this._server = server;
        this._SIOCEnable = SIOCEnable;
        this._limits = limits;
        this._shares = shares;
        this._qosName = qosName;
        this._weight = weight;
        this._ioType = ioType;
        this._ioMax = ioMax;
        this._ioMin = ioMin;
        this._ioBurst = ioBurst;
        this._ioBurstTime = ioBurstTime;

    }

    public void clearCache()
    {
    }

    public void setDsUid(final String dsUid)
    {
        this._dsUid = dsUid;
    }

    public void setServer(final String server)
    {
        this._server = server;
    }

    public void setQoSSIOCEnable(final boolean SIOCEnable)
    {
        this._SIOCEnable = SIOCEnable;
    }

    public void setLimits(final int limits)
    {
        this._limits = limits;
    }

    public void setshares(final int shares)
    {
        this._shares = shares;
    }

    public void setQoSName(final String qosName)
    {
        this._qosName = qosName;
    }

    public void setWeight(final int weight)
    {
        this._weight = weight;
    }

    public void setIOType(final String ioType)
    {
        this._ioType = ioType;
    }

    public void setIOMax(final int ioMax)
    {
        this._ioMax = ioMax;
    }

    public void setIOMin(final int ioMin)
    {
        this._ioMin = ioMin;
    }

    public void setIOBurst(final int ioBurst)
    {
        this._ioBurst = ioBurst;
    }

    public void setIOBurstTime(final int ioBurstTime)
    {
        this._ioBurstTime = ioBurstTime;
    }

    public String getDsUid()
    {
        return _dsUid;
    }

    public String getServer()
    {
        return _server;
    }

    public boolean getQoSSIOCEnable()
    {
        return _SIOCEnable;
    }

    public int getLimits()
    {
        return _limits;
    }

    public int getshares()
    {
        return _shares;
    }

    public String getQoSName()
    {
        return _qosName;
    }

    public int getWeight()
    {
        return _weight;
    }

    public String getIOType()
    {
        return _ioType;
    }

    public int getIOMax()
    {
        return _ioMax;
    }

    public int getIOMin()
    {
        return _ioMin;
    }

    public int getIOBurst()
    {
        return _ioBurst;
    }
    public int getIOBurstTime()
    {
        return _ioBurstTime;
    }

    /**
     * Only "QoSName" resolves, to the current QoS name. Every other name, null included, returns
     * null, because the constant is the receiver of equals.
     */
    @Override
    public Object getProperty(final String property)
    {
        if (FIELD_QOSNAME.equals(property))
        {
            return getQoSName();
        }
        return null;
    }
}
