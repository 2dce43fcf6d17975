// Stand-in for the NAS maker's QAPI client library (com.zendavel.qapi.client.Nas), written from its callers.
package com.zendavel.qapi.client;

/** A NAS to log in to through the QAPI server: its address, web port, credentials and scheme. */
public class Nas {
    private final String ip;
    private final int port;
    private final String username;
    private final String password;
    private final boolean https;

    public Nas(String ip, int port, String username, String password, boolean https) {
        this.ip = ip;
        this.port = port;
        this.username = username;
        this.password = password;
        this.https = https;
    }

    public String getIp() {
        return ip;
    }

    public int getPort() {
        return port;
    }

    public String getUsername() {
        return username;
    }

    public String getPassword() {
        return password;
    }

    public boolean isHttps() {
        return https;
    }
}
