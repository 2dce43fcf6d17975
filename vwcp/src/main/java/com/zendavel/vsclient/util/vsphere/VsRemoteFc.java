/*
 * Holds what one Fibre Channel path exposes: the target port world wide name plus the LUN's UUID
 * and NAA name, on top of the fields inherited from VsRemoteNas.
 */
package com.zendavel.vsclient.util.vsphere;

public class VsRemoteFc extends VsRemoteNas
{
    private long targetWwpn;
    private String lunUuid;
    private String lunNaa;

    public long getTargetWwpn()
    {
        return targetWwpn;
    }

    public void setTargetWwpn(long targetWwpn)
    {
        this.targetWwpn = targetWwpn;
    }

    public String getLunUuid()
    {
        return lunUuid;
    }

    public void setLunUuid(String lunUuid)
    {
        this.lunUuid = lunUuid;
    }

	public void setLunNaa(String lunNaa)
	{
		this.lunNaa = lunNaa;
	}
	public String getLunNaa()
	{
		return lunNaa;
	}
}
