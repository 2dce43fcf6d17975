// Stand-in for VMware's vCenter Storage Monitoring Service API (com.vmware.vim.sms): only the members this project calls.
package com.vmware.vim.sms;

import com.vmware.vim25.ManagedObjectReference;

import java.util.List;

public interface SmsPortType {
    ManagedObjectReference queryStorageManager(ManagedObjectReference _this);

    List<ManagedObjectReference> queryProvider(ManagedObjectReference _this);

    SmsProviderInfo queryProviderInfo(ManagedObjectReference _this);
}
