package com.zendavel.vsclient.util.vsphere;

import com.vmware.vim.sms.SmsPortType;
import com.vmware.vim.sms.SmsProviderInfo;
import com.vmware.vim.sms.SmsService;
import com.vmware.vim.sms.VasaProviderInfo;
import com.vmware.vim25.ManagedObjectReference;

import java.net.URI;
import java.util.HashMap;
import java.util.Map;

// the VASA providers registered with the vCenter's Storage Monitoring Service (SMS)
public class VsSms {
	private final VsUtil _vsUtil;

	protected VsSms(VsUtil vsUtil) {
		_vsUtil = vsUtil;
	}

	/**
	 * The VASA provider the plug-in works with: a QNAP one if registered, else the first.
	 * 
	 * @return "Server" (the provider's host, "N/A" if none), "Name", "Url", "Status", "Version"
	 */
	public Map<String, String> listProviders() {
		Map<String, String> result = new HashMap<String, String>();
		result.put("Server", "N/A");
		try {
			SmsPortType smsPort = new SmsService().getSmsPort();
			_vsUtil.bindPort(smsPort, _vsUtil.getServiceUrl().replaceFirst("/sdk$", "/sms/sdk"));
			ManagedObjectReference siMor = new ManagedObjectReference();
			siMor.setType("SmsServiceInstance");
			siMor.setValue("ServiceInstance");
			ManagedObjectReference storageManager = smsPort.queryStorageManager(siMor);
			VasaProviderInfo vasa = null;
			for (ManagedObjectReference providerMor : smsPort.queryProvider(storageManager)) {
				SmsProviderInfo info = smsPort.queryProviderInfo(providerMor);
				if (!(info instanceof VasaProviderInfo))
					continue;
				// The first VASA provider is kept unless a later one has QNAP in its name and the
				// kept one does not. Among several QNAP providers the first wins.
				if (vasa == null || (!vasa.getName().toUpperCase().contains("QNAP") && info.getName().toUpperCase().contains("QNAP")))
					vasa = (VasaProviderInfo) info;
			}
			if (vasa != null) {
				// A malformed provider URL throws here, leaving "Server" as "N/A" and the other
				// keys absent.
				result.put("Server", new URI(vasa.getUrl()).getHost());
				result.put("Name", vasa.getName());
				result.put("Url", vasa.getUrl());
				result.put("Status", vasa.getStatus());
				result.put("Version", vasa.getVersion());
			}
		} catch (Exception e) {
			// On any failure the keys already put stay in the map, and the error is only recorded,
			// not thrown.
			_vsUtil.setErrorMsg("SMS queryProvider failed");
			e.printStackTrace();
		}
		return result;
	}
}
