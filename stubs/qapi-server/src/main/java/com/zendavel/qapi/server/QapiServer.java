// Stand-in for the NAS maker's QAPI server (qapi-server.jar): a gRPC server on 127.0.0.1:--port serving the QAPI
// services for the NAS devices simulated from $QNAP_LAB/nas.json; the "qapi-session" header of each call
// (from SessionApi.Login) chooses the NAS. The live state is kept in $QNAP_LAB/state/.
package com.zendavel.qapi.server;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.protobuf.Message;
import com.zendavel.qapi.plugin.proto.Status;
import com.zendavel.qapi.plugin.proto.StatusCode;

import io.grpc.Context;
import io.grpc.Contexts;
import io.grpc.Metadata;
import io.grpc.Server;
import io.grpc.ServerCall;
import io.grpc.ServerCallHandler;
import io.grpc.ServerInterceptor;
import io.grpc.netty.shaded.io.grpc.netty.NettyServerBuilder;
import io.grpc.stub.StreamObserver;

import java.io.FileOutputStream;
import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class QapiServer {
    static final Metadata.Key<String> SESSION_HEADER = Metadata.Key.of("qapi-session", Metadata.ASCII_STRING_MARSHALLER);
    static final Context.Key<Lab.Nas> NAS = Context.key("nas");
    static final Map<String, Lab.Nas> SESSIONS = new ConcurrentHashMap<>();
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    static Lab lab;
    private static Path stateDir;

    public static void main(String[] args) {
        PrintStream console = System.out;
        try {
            int port = 11171;
            for (int i = 0; i + 1 < args.length; i++) {
                if (args[i].equals("--port")) {
                    port = Integer.parseInt(args[i + 1]);
                }
            }
            String labDir = System.getenv("QNAP_LAB");
            if (labDir == null || labDir.isEmpty()) {
                throw new IllegalStateException("QNAP_LAB is not set");
            }
            stateDir = Paths.get(labDir, "state");
            Path state = stateDir.resolve("nas-state.json");
            Path source = Files.exists(state) ? state : Paths.get(labDir, "nas.json");
            lab = GSON.fromJson(Files.readString(source), Lab.class);
            Files.createDirectories(stateDir);
            save();
            // the launcher stops reading our output once we are ready: log to a file from here on
            PrintStream log = new PrintStream(new FileOutputStream(stateDir.resolve("qapi-server.log").toFile(), true), true);
            System.setErr(log);
            Server server = NettyServerBuilder.forAddress(new InetSocketAddress("127.0.0.1", port))
                    .addService(new Services.SessionApi()).addService(new Services.StorageApi())
                    .addService(new Services.SystemApi()).addService(new Services.SnapSyncApi())
                    .addService(new Services.NetworkApi()).addService(new Services.NetworkServiceApi())
                    .addService(new Services.SharedFolderApi()).addService(new Services.QosApi())
                    .addService(new IscsiServices.IscsiApi()).addService(new IscsiServices.IscsiLunApi())
                    .addService(new IscsiServices.IscsiTargetApi()).addService(new FcServices.FcGroupApi())
                    .addService(new FcServices.FcLunApi()).addService(new FcServices.FcPortApi())
                    .intercept(new SessionInterceptor())
                    .build().start();
            NasFinder.start(lab.nas);
            console.println("QAPI server (" + lab.nas.size() + " NAS) listening on 127.0.0.1:" + port
                    + ", ready for service");
            console.flush();
            System.setOut(log);
            server.awaitTermination();
        } catch (Exception e) {
            console.println("ERROR: QAPI server failed to start: " + e);
            console.flush();
            System.exit(1);
        }
    }

    /** Writes the whole NAS state and the exports, each to a temp file and then renamed over the old one. */
    static void save() {
        try {
            write("nas-state.json", GSON.toJson(lab));
            write("exports.json", GSON.toJson(lab.exports()));
        } catch (Exception e) {
            throw new IllegalStateException("cannot write " + stateDir, e);
        }
    }

    private static void write(String name, String json) throws Exception {
        Path tmp = stateDir.resolve(name + ".tmp");
        Files.writeString(tmp, json, StandardCharsets.UTF_8);
        Files.move(tmp, stateDir.resolve(name), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
    }

    /** Puts the NAS of the call's session (if any) into the call's context. */
    static final class SessionInterceptor implements ServerInterceptor {
        @Override
        public <Q, A> ServerCall.Listener<Q> interceptCall(ServerCall<Q, A> call, Metadata headers,
                ServerCallHandler<Q, A> next) {
            String id = headers.get(SESSION_HEADER);
            Lab.Nas nas = id == null ? null : SESSIONS.get(id);
            return Contexts.interceptCall(Context.current().withValue(NAS, nas), call, headers, next);
        }
    }

    /** A refusal by the NAS: answered as the rpc's status, never as a transport error. */
    static final class Refusal extends RuntimeException {
        final Status status;

        Refusal(StatusCode code, String message) {
            super(message);
            status = Status.newBuilder().setCode(code).setMessage(message).build();
        }
    }

    static Refusal refuse(StatusCode code, String format, Object... args) {
        return new Refusal(code, String.format(format, args));
    }

    interface Body<T> {
        T run(Lab.Nas nas);
    }

    /** Answers a read-only rpc from the session's NAS. */
    static <T extends Message> void query(StreamObserver<T> out, T empty, Body<T> body) {
        answer(out, empty, false, body);
    }

    /** Answers an rpc that changes the session's NAS, then writes the state. */
    static <T extends Message> void change(StreamObserver<T> out, T empty, Body<T> body) {
        answer(out, empty, true, body);
    }

    @SuppressWarnings("unchecked")
    private static <T extends Message> void answer(StreamObserver<T> out, T empty, boolean change, Body<T> body) {
        T reply;
        synchronized (QapiServer.class) {
            try {
                Lab.Nas nas = NAS.get();
                if (nas == null) {
                    throw refuse(StatusCode.ERROR_SESSION_NOT_FOUND, "no NAS session: log in first");
                }
                reply = body.run(nas);
                if (change) {
                    save();
                }
            } catch (Refusal r) {
                if (empty instanceof Status) {
                    reply = (T) r.status;
                } else {
                    Message.Builder b = empty.newBuilderForType();
                    b.setField(b.getDescriptorForType().findFieldByName("rpc_status"), r.status);
                    reply = (T) b.build();
                }
            }
        }
        out.onNext(reply);
        out.onCompleted();
    }

    static final Status OK = Status.getDefaultInstance();
}
