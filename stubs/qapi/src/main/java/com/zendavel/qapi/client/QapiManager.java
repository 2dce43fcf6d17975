// Stand-in for the NAS maker's QAPI client library (com.zendavel.qapi.client.QapiManager), written from its callers.
package com.zendavel.qapi.client;

import com.zendavel.qapi.client.proto.LoginRequest;
import com.zendavel.qapi.client.proto.LoginResponse;
import com.zendavel.qapi.client.proto.LogoutRequest;
import com.zendavel.qapi.client.proto.SessionApiGrpc;
import com.zendavel.qapi.plugin.proto.Status;
import com.zendavel.qapi.plugin.proto.StatusCode;

import io.grpc.ManagedChannel;
import io.grpc.ManagedChannelBuilder;
import io.grpc.Metadata;
import io.grpc.StatusRuntimeException;
import io.grpc.stub.MetadataUtils;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Logs in to NASes through the QAPI server at host:port. Each connected NAS gets its own channel whose calls
 * carry that NAS's session id in the {@link #SESSION_HEADER} metadata header.
 */
public class QapiManager {
    /** Metadata header carrying the session id that SessionApi.Login returned. */
    public static final Metadata.Key<String> SESSION_HEADER =
            Metadata.Key.of("qapi-session", Metadata.ASCII_STRING_MARSHALLER);

    private final String host;
    private final int port;
    private final ManagedChannel channel;
    private final Map<Nas, String> sessions = new ConcurrentHashMap<>();
    private final Map<Nas, ManagedChannel> channels = new ConcurrentHashMap<>();

    public QapiManager(String host, int port) {
        this.host = host;
        this.port = port;
        this.channel = ManagedChannelBuilder.forAddress(host, port).usePlaintext().build();
    }

    public ManagedChannel connect(Nas nas) throws QapiException {
        LoginRequest request = LoginRequest.newBuilder()
                .setIp(nas.getIp())
                .setPort(nas.getPort())
                .setUsername(nas.getUsername())
                .setPassword(nas.getPassword())
                .setHttps(nas.isHttps())
                .build();
        LoginResponse response;
        try {
            response = SessionApiGrpc.newBlockingStub(channel).login(request);
        } catch (StatusRuntimeException e) {
            throw new QapiException(Status.newBuilder().setCode(StatusCode.ERROR_CONNECTION_FAILED)
                    .setMessage("QAPI server " + host + ":" + port + ": " + e.getStatus()).build());
        }
        if (response.getStatus().getCode() != StatusCode.SUCCESS) {
            throw new QapiException(response.getStatus());
        }
        Metadata headers = new Metadata();
        headers.put(SESSION_HEADER, response.getSessionId());
        ManagedChannel nasChannel = ManagedChannelBuilder.forAddress(host, port).usePlaintext()
                .intercept(MetadataUtils.newAttachHeadersInterceptor(headers)).build();
        sessions.put(nas, response.getSessionId());
        channels.put(nas, nasChannel);
        return nasChannel;
    }

    public void disconnect(Nas nas) {
        ManagedChannel nasChannel = channels.remove(nas);
        if (nasChannel != null) {
            nasChannel.shutdown();
        }
        String sessionId = sessions.remove(nas);
        if (sessionId != null) {
            SessionApiGrpc.newBlockingStub(channel).logout(LogoutRequest.newBuilder().setSessionId(sessionId).build());
        }
    }

    public void shutdown() {
        for (ManagedChannel nasChannel : channels.values()) {
            nasChannel.shutdown();
        }
        channels.clear();
        channel.shutdown();
    }
}
