/*
 * Reads storage, network and version details of one vSphere host through the VsUtil property calls
 * and stores them in fields inherited from the base host class, so most getX methods are loaders
 * that fill a field rather than return it. iSCSI remote targets are rebuilt by parsing multipath
 * path names, falling back to the iSCSI HBA's static targets for dead or unknown paths. VMFS
 * datastores for iSCSI or FC LUNs are made the same way: resolve a device path, ask the datastore
 * system for VMFS 5 create options, rename the first option's spec and create it. Several failures
 * end in null, false or an empty list plus an error message on VsUtil.
 */
package com.zendavel.vsclient.util.vsphere.v51v;

import com.zendavel.vsclient.util.vsphere.VsRemoteIscsi;
import com.zendavel.vsclient.util.vsphere.VsUtil;
import com.vmware.vim25.AboutInfo;
import com.vmware.vim25.ArrayOfHostHostBusAdapter;
import com.vmware.vim25.HostFibreChannelHba;
import com.vmware.vim25.HostHostBusAdapter;
import com.vmware.vim25.HostInternetScsiHba;
import com.vmware.vim25.HostInternetScsiHbaStaticTarget;
import com.vmware.vim25.HostInternetScsiTargetTransport;
import com.vmware.vim25.HostIpConfigIpV6Address;
import com.vmware.vim25.HostMultipathInfo;
import com.vmware.vim25.HostMultipathInfoLogicalUnit;
import com.vmware.vim25.HostMultipathInfoPath;
import com.vmware.vim25.HostNetworkInfo;
import com.vmware.vim25.HostRuntimeInfo;
import com.vmware.vim25.HostTargetTransport;
import com.vmware.vim25.HostVirtualNic;
import com.vmware.vim25.ManagedObjectReference;
import com.vmware.vim25.VmfsDatastoreCreateSpec;
import com.vmware.vim25.VmfsDatastoreOption;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class VsHostSystem extends com.zendavel.vsclient.util.vsphere.VsHostSystem
{
	protected VsHostSystem(VsUtil vsUtil, ManagedObjectReference vimMor)
	{
		super(vsUtil, vimMor);
	}

	@Override
	public void getVersion()
	{
		try
		{
			AboutInfo about = (AboutInfo) _vsUtil.getDynamicProperty(_vimMor, "summary.config.product");
			_version = about.getVersion();
		}
		catch (Exception e)
		{
			// Any exception, such as a NullPointerException when the product info is missing,
			// clears the version instead of escaping to the caller.
			_version = null;
		}
	}

	@Override
	public void getApiVersion()
	{
		AboutInfo about = (AboutInfo) _vsUtil.getDynamicProperty(_vimMor, "summary.config.product");
		// Only a null result is handled here; unlike getVersion, an exception from the property
		// call is not caught.
		_apiVersion = (about == null) ? null : about.getApiVersion();
	}

	@Override
	public boolean getDatastoreSystem()
	{
		_dsSystemMor = _vsUtil.getMorProperty(_vimMor, "configManager.datastoreSystem");
		if (_dsSystemMor == null)
		{
			// A null reference sets the error text and returns false, while success leaves any
			// earlier error text untouched.
			_vsUtil.setErrorMsg("dsSystemMor is null");
			return false;
		}
		return true;
	}

	@Override
	public boolean getRuntime()
	{
		_runtime = (HostRuntimeInfo) _vsUtil.getDynamicProperty(_vimMor, "runtime");
		// False signals only a null property; no error message is set in that case.
		if (_runtime == null)
			return false;
		return true;
	}

	@Override
	public ManagedObjectReference createIscsiDatastore(String dsName, String targetIqn)
	{
		try
		{
			// Create options are asked for VMFS major version 5 only and the first one is used, so
			// an empty option list makes get(0) throw, which the catch turns into a null result
			// with an error message.
			int vmfsMajorVersion = 5;

			// 1. find device path for creating datastore by targetIqn
			// 2. query option for creating datastore
			List<VmfsDatastoreOption> vmfsDsOption = _vsUtil.getVimPort().queryVmfsDatastoreCreateOptions(getDsSystemMor(), getDevicePathForCreateVmfs(targetIqn), vmfsMajorVersion);
			// 3. gen spec for creating
			VmfsDatastoreCreateSpec vmfsSpec = (VmfsDatastoreCreateSpec)vmfsDsOption.get(0).getSpec();
			// Only the volume name of the server-proposed spec is changed; every other setting is
			// kept as returned.
			vmfsSpec.getVmfs().setVolumeName(dsName);
			// 4. create VMFS datastore
			return _vsUtil.getVimPort().createVmfsDatastore(getDsSystemMor(), vmfsSpec);
		}
		catch (Exception e)
		{
			_vsUtil.setErrorMsg("getVimPort().createVmfsDatastore");
			e.printStackTrace();
			return null;
		}
	}

	@Override
	public ManagedObjectReference createFcDatastore(String name, String naa)
	{
		try
		{
			// Same flow as createIscsiDatastore, except the device path is resolved from the LUN's
			// NAA name instead of a target IQN.
			int vmfsMajorVersion = 5;
			// 1. find device path for creating datastore by FC LUN naa
			String devicePath = getFcDevicePathForCreateVmfs(naa);
						
			// 2. query option for creating datastore
			List<VmfsDatastoreOption> vmfsDsOption = _vsUtil.getVimPort().queryVmfsDatastoreCreateOptions(getDsSystemMor(), devicePath, vmfsMajorVersion);
			// 3. gen spec for creating
			VmfsDatastoreCreateSpec vmfsSpec = (VmfsDatastoreCreateSpec)vmfsDsOption.get(0).getSpec();
			vmfsSpec.getVmfs().setVolumeName(name);
			// 4. create VMFS datastore
			return _vsUtil.getVimPort().createVmfsDatastore(getDsSystemMor(), vmfsSpec);
		}
		catch (Exception e)
		{
			this._vsUtil.setErrorMsg("getVimPort().createVmfsDatastore");
			e.printStackTrace();
			return null;
		}
	}

	@Override
	public boolean getRemoteIscsiList()
	{
		// The list is replaced on every call, so results from an earlier call are dropped even if
		// this call throws part way.
		_remoteIscsiList = new ArrayList<VsRemoteIscsi>();
		
		HostMultipathInfo multipath = (HostMultipathInfo) _vsUtil.getDynamicProperty(_vimMor, "config.storageDevice.multipathInfo");
		
		// Splits the path name at its commas and last hyphen: a name shaped like ini-x,tgt,a,b-n1
		// gives initiatorIQN ini-x, targetIQN tgt and naa n1.
		Pattern pattern1 = Pattern.compile("^(?<initiatorIQN>.+),(?<targetIQN>.+),.+,.+-(?<naa>.+)$");
		// The greedy first group makes the split fall on the last colon, so h:3260 gives host h
		// and port 3260, and colons inside an IPv6 host stay in the host part.
		Pattern pattern2 = Pattern.compile("^(?<remoteHost>.+):(?<remotePort>.+)$");
		
		// One VsRemoteIscsi is added per matching iSCSI path, so a LUN reachable over several
		// paths yields several entries.
		for (HostMultipathInfoLogicalUnit lun : multipath.getLun())
		{
			for (HostMultipathInfoPath path : lun.getPath())
			{
				HostTargetTransport transport = path.getTransport();
				if (transport instanceof HostInternetScsiTargetTransport)
				{
					Matcher matches = pattern1.matcher(path.getName());
					if (matches.find())
					{
						VsRemoteIscsi remoteIscsi = new VsRemoteIscsi();

						String initiatorIqn = matches.group("initiatorIQN");
						// The initiator part is cut at its last hyphen, so ini-x from the example
						// above is stored as ini.
						remoteIscsi.setInitiatorIQN(initiatorIqn.substring(0, initiatorIqn.lastIndexOf("-")));
						remoteIscsi.setTargetIQN(matches.group("targetIQN"));
						
						remoteIscsi.setNaa(matches.group("naa"));
						
						
						// Any path state other than dead or unknown reads host and port from the
						// transport's first address.
						if (!"dead".equals(path.getState()) && !"unknown".equals(path.getState())) 
						{
							HostInternetScsiTargetTransport iscsiTransport = (HostInternetScsiTargetTransport) transport;
							remoteIscsi.setAdapter(path.getAdapter()); 
							try 
							{
								// A missing or empty address list throws here, and the path is
								// then skipped without adding an entry.
								matches = pattern2.matcher(iscsiTransport.getAddress().get(0));
							} 
							catch (Exception e) 
							{
								continue;
							}
							if (matches.find()) 
							{
								remoteIscsi.setRemoteHost(matches.group("remoteHost"));
								remoteIscsi.setRemotePort(Integer.parseInt(matches.group("remotePort")));
							} 
							else 
							{
								continue;
							}
						} 
						else 
						{
							// the path gives no usable address, so take it from the HBA's static targets
							HostInternetScsiHba iscsiHba = getIscsiHba(remoteIscsi.getInitiatorIQN());
							// The loop does not stop at a match, so if several static targets
							// share the target IQN the last one wins; with no match, host and port
							// stay unset but the entry is still added.
							List<HostInternetScsiHbaStaticTarget> iscsiStaticTargetList = iscsiHba.getConfiguredStaticTarget();
							for (HostInternetScsiHbaStaticTarget iscsiStaticTarget : iscsiStaticTargetList)
							{
								if (Objects.equals(iscsiStaticTarget.getIScsiName(), remoteIscsi.getTargetIQN())) 
								{
									remoteIscsi.setRemoteHost(iscsiStaticTarget.getAddress());
									remoteIscsi.setRemotePort(iscsiStaticTarget.getPort());
								}
							}
						}
						_remoteIscsiList.add(remoteIscsi);
					} 
					else 
					{
						continue;
					}
				}
			}
		}
		return true;
	}

	@Override
	public boolean getRemoteFcList()
	{
		// This class offers no FC path listing; callers get an UnsupportedOperationException.
		throw new UnsupportedOperationException();
	}

	@Override
	public boolean getHostInternetScsiHbaList()
	{
		try
		{
			// Keeps only the iSCSI adapters; on any failure, such as a null adapter array, the
			// list is reset to empty and false is returned, so the field is never left null or
			// half filled.
			_iscsiHbaList = new ArrayList<HostInternetScsiHba>();
			ArrayOfHostHostBusAdapter arrayOfHostHba = (ArrayOfHostHostBusAdapter) _vsUtil.getDynamicProperty(_vimMor, "config.storageDevice.hostBusAdapter");
			List<HostHostBusAdapter> hostHbaList = arrayOfHostHba.getHostHostBusAdapter();
			for (HostHostBusAdapter hostHba : hostHbaList)
			{
				if (hostHba instanceof HostInternetScsiHba)
					_iscsiHbaList.add((HostInternetScsiHba) hostHba);
			}
			return true;
		}
		catch (Exception e)
		{
			_iscsiHbaList = new ArrayList<HostInternetScsiHba>();
			return false;
		}
	}

	@Override
	public void getHostFibreChannelHbaList()
	{
		try 
		{
			// Same filtering for Fibre Channel adapters, but since the method returns nothing,
			// failure is reported only through the error message and an empty list.
			fcHbaList = new ArrayList<HostFibreChannelHba>();
			ArrayOfHostHostBusAdapter arrayOfHostHba = (ArrayOfHostHostBusAdapter) this._vsUtil.getDynamicProperty(this._vimMor, "config.storageDevice.hostBusAdapter");
			List<HostHostBusAdapter> hostHbaList = arrayOfHostHba.getHostHostBusAdapter();
			for (HostHostBusAdapter hostHba : hostHbaList)
			{
				if (hostHba instanceof HostFibreChannelHba)
					fcHbaList.add((HostFibreChannelHba)hostHba);
			}
		}
		catch (Exception e) 
		{
			this._vsUtil.setErrorMsg("getDynamicProperty(config.storageDevice.hostBusAdapter) failed");
			this.fcHbaList = new ArrayList<HostFibreChannelHba>();
		}
	}

	@Override
	public boolean getStorageSystem()
	{
		// Returns true even when the reference comes back null, so callers have to check
		// _storageSystemMor themselves.
		_storageSystemMor = this._vsUtil.getMorProperty(this._vimMor, "configManager.storageSystem");
		return true;
	}

	@Override
	public boolean getIps()
	{
		// Console NICs are read before regular NICs; addresses keep first-seen order, with
		// duplicates and null IPv4 values dropped.
		this._ipList = new ArrayList<String>();

		ManagedObjectReference networkSystemMor = this._vsUtil.getMorProperty(this._vimMor, "configManager.networkSystem");
		HostNetworkInfo netInfo = (HostNetworkInfo) this._vsUtil.getDynamicProperty(networkSystemMor, "networkInfo");
		List<HostVirtualNic> vnicList = new ArrayList<HostVirtualNic>();
		if (netInfo.getConsoleVnic() != null)
			vnicList.addAll(netInfo.getConsoleVnic());
		if (netInfo.getVnic() != null)
			vnicList.addAll(netInfo.getVnic());

		for (HostVirtualNic vnic : vnicList)
		{
			String ip = vnic.getSpec().getIp().getIpAddress();
			if ((ip != null) && (!this._ipList.contains(ip)))
			{
				this._ipList.add(ip);
			}

			// IPv6 entries come only from NICs whose IP config has an IPv6 section.
			if (vnic.getSpec().getIp().getIpV6Config() != null)
			{
				List<HostIpConfigIpV6Address> ipV6AddressList = vnic.getSpec().getIp().getIpV6Config().getIpV6Address();
				for (HostIpConfigIpV6Address ipV6Address : ipV6AddressList)
				{
					String ipv6 = ipV6Address.getIpAddress();
					// skip link-local addresses
					if ((!ipv6.startsWith("fe80::")) && (!this._ipList.contains(ipv6)))
						this._ipList.add(ipv6);
				}
			}
		}
		return true;
	}
	
}
