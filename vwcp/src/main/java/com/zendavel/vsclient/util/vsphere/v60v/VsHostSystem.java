/*
 * Overrides the v55v host loaders to read config.storageDevice once and join its multipath paths,
 * host bus adapters and SCSI disks into one remote iSCSI or FC record per path. The iSCSI
 * initiator name comes from the HBA whose key equals the path's adapter, and the NAA name in both
 * lists comes from the HostScsiDisk whose UUID equals the LUN id. NFS datastore creation builds a
 * NAS volume spec listing every given address, mounting through the first entry's IPv4 address
 * when present, else its IPv6 one, with an IPv6 retry for type NFS.
 */
package com.zendavel.vsclient.util.vsphere.v60v;

import com.zendavel.vsclient.util.vsphere.VsRemoteFc;
import com.zendavel.vsclient.util.vsphere.VsRemoteIscsi;
import com.zendavel.vsclient.util.vsphere.VsUtil;
import com.vmware.vim25.HostFibreChannelTargetTransport;
import com.vmware.vim25.HostHostBusAdapter;
import com.vmware.vim25.HostInternetScsiHba;
import com.vmware.vim25.HostInternetScsiTargetTransport;
import com.vmware.vim25.HostMultipathInfo;
import com.vmware.vim25.HostMultipathInfoLogicalUnit;
import com.vmware.vim25.HostMultipathInfoPath;
import com.vmware.vim25.HostNasVolumeSpec;
import com.vmware.vim25.HostScsiDisk;
import com.vmware.vim25.HostStorageDeviceInfo;
import com.vmware.vim25.HostTargetTransport;
import com.vmware.vim25.ManagedObjectReference;
import com.vmware.vim25.ScsiLun;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class VsHostSystem extends com.zendavel.vsclient.util.vsphere.v55v.VsHostSystem
{
	protected VsHostSystem(VsUtil vsUtil, ManagedObjectReference vimMor)
	{
		super(vsUtil, vimMor);
	}

	@Override
	public boolean getRemoteIscsiList()
	{
		_remoteIscsiList = new ArrayList<VsRemoteIscsi>();
		try
		{
			HostStorageDeviceInfo hostStorageDeviceInfo = (HostStorageDeviceInfo) _vsUtil.getDynamicProperty(_vimMor, "config.storageDevice");
			HostMultipathInfo multipath = hostStorageDeviceInfo.getMultipathInfo();
			for (HostMultipathInfoLogicalUnit lun : multipath.getLun())
			{
				for (HostMultipathInfoPath path : lun.getPath())
				{
					// Only paths in state active are used; a null state throws, which ends the
					// whole scan in the catch below.
					if (!path.getState().equals("active"))
						continue;

					String lunId = lun.getId();

					HostTargetTransport transport = path.getTransport();
					if (transport instanceof HostInternetScsiTargetTransport)
					{
						HostInternetScsiTargetTransport iscsiTransport = (HostInternetScsiTargetTransport) transport;

						VsRemoteIscsi remoteIscsi = new VsRemoteIscsi();
						remoteIscsi.setAdapter(path.getAdapter()); 
						remoteIscsi.setTargetIQN(iscsiTransport.getIScsiName());
						// Splits the first transport address at its last colon, so h:3260 gives
						// host h and port 3260; an address without a colon skips the path.
						Pattern pattern1 = Pattern.compile("^(?<remoteHost>.+):(?<remotePort>.+)$");

						Matcher matches = pattern1.matcher(iscsiTransport.getAddress().get(0));
						if (matches.find()) 
						{
							remoteIscsi.setRemoteHost(matches.group("remoteHost"));
							remoteIscsi.setRemotePort(Integer.parseInt(matches.group("remotePort")));
						} 
						else 
						{
							continue;
						}

						// If no HBA key matches the path's adapter, the initiator IQN stays unset,
						// but the entry is still added.
						for (HostHostBusAdapter hostHostBusAdapter : hostStorageDeviceInfo.getHostBusAdapter())
						{
							if (hostHostBusAdapter instanceof HostInternetScsiHba)
							{
								HostInternetScsiHba hostInternetScsiHba = (HostInternetScsiHba) hostHostBusAdapter;

								if (hostInternetScsiHba.getKey().equals(remoteIscsi.getAdapter())) 
								{
									remoteIscsi.setInitiatorIQN(hostInternetScsiHba.getIScsiName());
								}
							}
						}

						// The NAA is the canonical name of the disk whose UUID equals the
						// multipath LUN id; with no match it stays unset.
						for (ScsiLun scsiLun : hostStorageDeviceInfo.getScsiLun())
						{
							if (scsiLun instanceof HostScsiDisk)
							{
								HostScsiDisk hostScsiDisk = (HostScsiDisk) scsiLun;

								if (hostScsiDisk.getUuid().equals(lunId))
								{
									remoteIscsi.setNaa(hostScsiDisk.getCanonicalName());
								}
							}
						}

						_remoteIscsiList.add(remoteIscsi);
					}
				}
			}
			return true;
		}
		catch (Exception e)
		{
			// Any exception, such as an empty address list or a disk with a null UUID, discards
			// all entries gathered so far.
			_remoteIscsiList = new ArrayList<VsRemoteIscsi>();
		}
		return false;
	}

	@Override
	public boolean getRemoteFcList()
	{
		// Unlike getRemoteIscsiList, this method has no catch, so a failed property call or a null
		// UUID propagates and can leave the list partly filled.
		remoteFcList = new ArrayList<VsRemoteFc>();

		HostStorageDeviceInfo storageDeviceInfo = (HostStorageDeviceInfo) _vsUtil.getDynamicProperty(_vimMor, "config.storageDevice");
		HostMultipathInfo multipath = storageDeviceInfo.getMultipathInfo();
		for (HostMultipathInfoLogicalUnit lun : multipath.getLun())
		{
			for (HostMultipathInfoPath path : lun.getPath())
			{
				HostTargetTransport transport = path.getTransport();
				// Every FC path is taken whatever its state: a LUN seen through two target ports
				// yields two entries with the same UUID and different WWPNs.
				if (transport instanceof HostFibreChannelTargetTransport)
				{
					VsRemoteFc remoteFc = new VsRemoteFc();

					remoteFc.setTargetWwpn(((HostFibreChannelTargetTransport) transport).getPortWorldWideName());
					remoteFc.setLunUuid(lun.getId());

					for (ScsiLun scsiLun : storageDeviceInfo.getScsiLun())
					{
						if (scsiLun instanceof HostScsiDisk)
						{
							HostScsiDisk hostScsiDisk = (HostScsiDisk) scsiLun;

							if (hostScsiDisk.getUuid().equals(remoteFc.getLunUuid()))
							{
								remoteFc.setLunNaa(hostScsiDisk.getCanonicalName());
							}
						}
					}
					remoteFcList.add(remoteFc);
				}
			}
		}
		return true;
	}

	@Override
	public ManagedObjectReference createNfsDatastore(String dsName, List<String[]> remoteNasList, String remotePath, String type)
	{
		try
		{
			HostNasVolumeSpec nfsVolumeSpec = new HostNasVolumeSpec();
			List<String> remoteHostList = new ArrayList<String>();
			// Only the first entry decides remoteHost; an empty list makes get(0) throw, and the
			// outer catch returns null.
			String ipv4 = remoteNasList.get(0)[0];
			String ipv6 = remoteNasList.get(0)[1];
			// Collects every non-empty address of every entry in order, IPv4 before IPv6 within an
			// entry: entries (A, B) and (C, empty) give A, B, C.
			for (String[] remoteNas : remoteNasList)
			{
				if (!"".equals(remoteNas[0]))
					remoteHostList.add(remoteNas[0]);
				if (!"".equals(remoteNas[1]))
					remoteHostList.add(remoteNas[1]);
			}

			// remoteHostNames has no setter, so it is set through reflection
			Field field = nfsVolumeSpec.getClass().getDeclaredField("remoteHostNames");	
			field.setAccessible(true); 
			field.set(nfsVolumeSpec, remoteHostList);          
			field.setAccessible(false); 	
			nfsVolumeSpec.setRemotePath(remotePath);
			nfsVolumeSpec.setLocalPath(dsName);
			nfsVolumeSpec.setAccessMode("readWrite");
			nfsVolumeSpec.setType(type);
			nfsVolumeSpec.setSecurityType(_nfsSecurityType);

			ManagedObjectReference dsMor = null;
			// A failed IPv4 attempt is only logged; the retry on IPv6 happens only for type
			// exactly NFS with a non-empty IPv6 value, and an exception in that retry reaches the
			// outer catch and yields null.
			if (!"".equals(ipv4))
			{
				nfsVolumeSpec.setRemoteHost(ipv4);
				try
				{
					dsMor = _vsUtil.getVimPort().createNasDatastore(getDsSystemMor(), nfsVolumeSpec);
				}
				catch (Exception e)
				{
					_vsUtil.setErrorMsg("getVimPort().createNasDatastore failed on " + ipv4);
					e.printStackTrace();
				}

				if ((dsMor == null) && (type.equals("NFS")) && (!"".equals(ipv6)))
				{
					nfsVolumeSpec.setRemoteHost(ipv6);
					dsMor = _vsUtil.getVimPort().createNasDatastore(getDsSystemMor(), nfsVolumeSpec);
				}
			}
			else
			{
				// With no IPv4 value, the IPv6 value is used directly, even if it is empty as
				// well.
				nfsVolumeSpec.setRemoteHost(ipv6);
				dsMor = _vsUtil.getVimPort().createNasDatastore(getDsSystemMor(), nfsVolumeSpec);
			}

			return dsMor;
		}
		catch (Exception e)
		{ 
			_vsUtil.setErrorMsg("getVimPort().createNasDatastore failed"); 
			e.printStackTrace();
		}
		return null;
	}
}
