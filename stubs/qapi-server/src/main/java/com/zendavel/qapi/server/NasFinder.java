// Stand-in for the NAS finder service of the simulated NAS devices (UDP 8097), as the plug-in's NasDiscover asks
// it: a 16-byte "Cl" request with command 1 broadcast to 255.255.255.255:8097, answered by each NAS from its own
// address with its MAC, then tag/length/value fields (name, firmware, model, display model, storage version).
// Only NAS addresses present on this machine (e.g. inside a test's network namespace) are served.
package com.zendavel.qapi.server;

import java.io.ByteArrayOutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class NasFinder {
    private static final int PORT = 8097;

    static void start(List<Lab.Nas> nasList) throws Exception {
        Map<Lab.Nas, DatagramSocket> sockets = new LinkedHashMap<>();
        for (Lab.Nas nas : nasList) {
            InetAddress address = InetAddress.getByName(nas.address);
            if (NetworkInterface.getByInetAddress(address) != null) {
                sockets.put(nas, bind(address));
            }
        }
        if (sockets.isEmpty()) {
            return;
        }
        // a socket bound to one address does not see broadcasts: one more socket takes them for all NASes
        listen(bind(InetAddress.getByName("255.255.255.255")), sockets);
        sockets.forEach((nas, socket) -> listen(socket, Map.of(nas, socket)));
    }

    private static DatagramSocket bind(InetAddress address) throws Exception {
        DatagramSocket socket = new DatagramSocket(null);
        socket.setReuseAddress(true);
        socket.bind(new InetSocketAddress(address, PORT));
        return socket;
    }

    private static void listen(DatagramSocket socket, Map<Lab.Nas, DatagramSocket> answering) {
        Thread thread = new Thread(() -> {
            byte[] buffer = new byte[2048];
            while (true) {
                try {
                    DatagramPacket request = new DatagramPacket(buffer, buffer.length);
                    socket.receive(request);
                    byte[] d = request.getData();
                    if (request.getLength() >= 16 && d[6] == 'C' && d[7] == 'l' && d[10] == 1) {
                        for (Map.Entry<Lab.Nas, DatagramSocket> e : answering.entrySet()) {
                            byte[] reply;
                            synchronized (QapiServer.class) {
                                reply = reply(e.getKey());
                            }
                            e.getValue().send(new DatagramPacket(reply, reply.length, request.getSocketAddress()));
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }, "nas-finder-" + socket.getLocalAddress().getHostAddress());
        thread.setDaemon(true);
        thread.start();
    }

    static byte[] reply(Lab.Nas nas) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        String mac = nas.controllers.get(0).ports.get(0).mac;
        for (String b : mac.split(":")) {
            out.write(Integer.parseInt(b, 16));
        }
        out.writeBytes(new byte[] {'S', 'r', 0, 0, 1, 0, 0, 0, 0, 0});
        string(out, 0x01, nas.name);
        String[] v = nas.firmware.split("\\.");
        int build = Integer.parseInt(v[2]);
        // major/minor nibbles, then the build as two decimal digits, or 0xFE and one character
        out.writeBytes(new byte[] {0x02, 3, (byte) (Integer.parseInt(v[0]) << 4 | Integer.parseInt(v[1])),
                (byte) (build < 10 ? 0xFE : build / 10), (byte) (build < 10 ? '0' + build : build % 10)});
        string(out, 0x28, nas.model);
        string(out, 0x49, nas.displayModel);
        if (v.length > 3) {
            string(out, 0x2D, v[3]);
        }
        // extension tag: ignored length, 4-byte little-endian id (storage version), then length and value
        out.writeBytes(new byte[] {(byte) 0xCA, 6, 0x34, 0x02, 0, 0, 1, 1});
        byte[] reply = out.toByteArray();
        // NasDiscover drops replies shorter than 100 bytes; zero padding reads as empty tags
        int length = Math.max(128, reply.length);
        return Arrays.copyOf(reply, length + (length - reply.length) % 2);
    }

    private static void string(ByteArrayOutputStream out, int tag, String value) {
        byte[] bytes = value.getBytes(StandardCharsets.UTF_8);
        out.write(tag);
        out.write(bytes.length + 1);
        out.writeBytes(bytes);
        out.write(0);
    }
}
