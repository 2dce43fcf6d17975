/*
 * Holds a controller's name, serial number and list of NasPort entries in mutable fields, exposed
 * through plain getters and setters with no validation.
 */
package com.zendavel.vwcp.nas;

import java.util.ArrayList;
import java.util.List;

public class NasController
{
    public NasController()
    {
        super();
    }


    public String getName()
    {
        return this._name;
    }

    public void setName(String value)
    {
        this._name = value;
    }

    public String getSerialNumber()
    {
        return this._serialNumber;
    }

    public void setSerialNumber(String value)
    {
        this._serialNumber = value;
    }

    public List<NasPort> getPortList()
    {
        return this._portList;
    }

    public void setPortList(List<NasPort> value)
    {
        this._portList = value;
    }

    private String _name = null;
    private String _serialNumber = null;
    /**
     * Starts as an empty list, so getPortList is non-null until setPortList replaces it; the
     * setter stores the caller's own list.
     */
    private List<NasPort> _portList = new ArrayList<NasPort>();
}
