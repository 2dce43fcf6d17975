// Stand-in for VMware's Web Client SDK API (com.vmware.vise): only the members this project calls.
package com.vmware.vise.vim.data;

import com.vmware.vise.data.query.ObjectReferenceService;

public interface VimObjectReferenceService extends ObjectReferenceService {
    String getResourceObjectType(Object reference);

    String getValue(Object reference);

    String getServerGuid(Object reference);

    Object getReference(String type, String value, String serverGuid);
}
