// Stand-in for VMware's vCenter Storage Monitoring Service API (com.vmware.vim.sms): only the members this project calls.
package com.vmware.vim.sms;

public class SmsService {
    // the SMS port of the in-process vCenter stand-in (one vCenter per JVM)
    public SmsPortType getSmsPort() {
        return new com.zendavel.stubs.vcenter.VimPort();
    }
}
