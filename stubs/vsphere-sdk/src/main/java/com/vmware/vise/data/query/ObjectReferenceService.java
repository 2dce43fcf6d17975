// Stand-in for VMware's Web Client SDK API (com.vmware.vise): only the members this project calls.
package com.vmware.vise.data.query;

public interface ObjectReferenceService {
    Object getReference(String uid);

    String getUid(Object reference);
}
