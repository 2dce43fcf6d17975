// Stand-in for the NAS maker's QAPI client library (com.zendavel.qapi.client.QapiException), written from its callers.
package com.zendavel.qapi.client;

import com.zendavel.qapi.plugin.proto.Status;

/** Thrown when the QAPI server refuses a login; carries the server's status. */
public class QapiException extends Exception {
    private final Status status;

    public QapiException(Status status) {
        super(status.getCode() + ", " + status.getMessage());
        this.status = status;
    }

    public Status getStatus() {
        return status;
    }
}
