// Stand-in for the NAS devices behind the NAS maker's QAPI server: the state of the simulated NASes, read from
// $QNAP_LAB/nas.json (or the live $QNAP_LAB/state/nas-state.json), and the exports they serve (state/exports.json).
package com.zendavel.qapi.server;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

final class Lab {
    List<Nas> nas = new ArrayList<>();

    static <T> T find(List<T> list, Predicate<T> test) {
        return list.stream().filter(test).findFirst().orElse(null);
    }

    static final class Nas {
        String name, model, displayModel, firmware, serial, address, username, password;
        int webPort = 8080, iscsiPort = 3260;
        boolean https, qosEnabled, ssdCache;
        String domainSecurity = "STANDALONE", sharePathPrefix = "/";
        long volumeMaxSize;
        List<String> features = new ArrayList<>();
        Map<String, Boolean> services = new LinkedHashMap<>();
        List<Controller> controllers = new ArrayList<>();
        List<Pool> pools = new ArrayList<>();
        List<Volume> volumes = new ArrayList<>();
        List<Share> shares = new ArrayList<>();
        List<FcPort> fcPorts = new ArrayList<>();
        List<String> snapSyncJobs = new ArrayList<>();
        // created through QAPI
        List<Lun> luns = new ArrayList<>();
        List<Target> targets = new ArrayList<>();
        List<FcGroup> fcGroups = new ArrayList<>();
        List<QosPolicy> qosPolicies = new ArrayList<>();
        List<QosGroup> qosGroups = new ArrayList<>();
        int lastLun, lastTarget = -1, lastFcGroup;
        long lastNaa;

        boolean has(String feature) {
            return features.contains(feature);
        }

        boolean on(String service) {
            return Boolean.TRUE.equals(services.get(service));
        }

        /** A target's IQN is prefix + alias + postfix (+ ".<controller slot>" with ALUA). */
        String iqnPrefix() {
            return "iqn.2004-04.com.qnap:" + model.toLowerCase() + ":iscsi.";
        }

        String iqnPostfix() {
            String s = serial.toLowerCase().replaceAll("[^0-9a-z]", "");
            return "." + s.substring(Math.max(0, s.length() - 6));
        }

        int slot(String controller) {
            for (int i = 0; i < controllers.size(); i++) {
                if (controllers.get(i).name.equals(controller)) {
                    return i;
                }
            }
            return -1;
        }

        /** Unique per NAS and across NASes: the NAA company prefix, the serial, a never reused number. */
        String newNaa() {
            return String.format("6e843b6%09x%016x", serial.hashCode() & 0xfffffffffL, ++lastNaa);
        }

        List<String> ips() {
            List<String> ips = new ArrayList<>(List.of(address));
            controllers.forEach(c -> c.ports.forEach(p -> {
                if (p.ipv4 != null && !p.ipv4.isEmpty() && !ips.contains(p.ipv4)) {
                    ips.add(p.ipv4);
                }
            }));
            return ips;
        }

        Lun lun(int index) {
            return find(luns, l -> l.index == index);
        }

        Lun lunNamed(String name) {
            return find(luns, l -> l.name.equalsIgnoreCase(name));
        }

        /** Finds a target by its main IQN; with ALUA also by the IQN another controller serves it under. */
        Target target(String iqn) {
            return find(targets, t -> t.iqn.equals(iqn) || has("ALUA") && base(t.iqn).equals(base(iqn)));
        }

        Volume volume(int id) {
            return find(volumes, v -> v.id == id);
        }

        Share share(String name) {
            return find(shares, s -> s.name.equalsIgnoreCase(name));
        }

        FcGroup fcGroup(int index) {
            return find(fcGroups, g -> g.index == index);
        }

        Pool pool(String id) {
            return find(pools, p -> p.id.equals(id));
        }
    }

    static String base(String iqn) {
        return iqn.substring(0, Math.max(0, iqn.lastIndexOf('.')));
    }

    static final class Controller {
        String name, serial;
        List<Port> ports = new ArrayList<>();
    }

    static final class Port {
        int id;
        String name, ipv4 = "", ipv6 = "", mac = "";
        boolean management, iscsi, nfs, connected = true;
    }

    static final class Pool {
        String id, name, status = "READY", controller;
        long totalSize, freeSize;
    }

    static final class Volume {
        int id;
        String name, poolId, path, status = "READY";
        long totalSize, freeSize, reserved;
        boolean encrypted, dedup, compression, ssdCache;
        /** created with its shared folder (CreateSharedFolder) and removed with its last one */
        boolean ownShare;
    }

    static final class Share {
        String name;
        int volumeId;
        List<String> nfsHosts = new ArrayList<>();
        List<String> securityModes = new ArrayList<>();
    }

    static final class FcPort {
        String wwpn, controller, status = "CONNECTED";
        /** WWPNs of the host initiators this port sees */
        List<String> initiators = new ArrayList<>();
    }

    static final class Lun {
        int index;
        String name, naa, controller, poolId, allocation, status = "READY";
        int volumeId;
        long sizeGb, reserved;
        boolean dedup, compression, ssdCache;
        List<String> fcInitiators = new ArrayList<>();
    }

    static final class Chap {
        boolean enabled;
        String username = "", password = "";
    }

    static final class Target {
        int index;
        String name, iqn, controller, status = "READY";
        List<Integer> luns = new ArrayList<>();
        List<String> initiators = new ArrayList<>();
        Chap chap = new Chap(), mutualChap = new Chap();
    }

    static final class FcGroup {
        int index;
        String name;
        List<String> ports = new ArrayList<>();
        List<Integer> luns = new ArrayList<>();
        List<Integer> enabledLuns = new ArrayList<>();
    }

    static final class QosPolicy {
        String name, priority, ioType;
        int max, min, burst, burstTime;
    }

    static final class QosGroup {
        String name, policyName, poolName, memberType;
        List<String> members = new ArrayList<>();
    }

    // ---- exports.json (read by the vCenter stand-in), shape as in the team's state contract ----

    record Exports(List<IscsiExport> iscsi, List<FcExport> fc, List<NfsExport> nfs) {}

    record IscsiExport(String address, int port, String targetIqn, List<String> initiators, ChapExport chap,
            List<LunExport> luns) {}

    record ChapExport(boolean enabled, String name, String secret, String mutualName, String mutualSecret) {}

    record LunExport(int lunId, String naa, long sizeBytes, String name) {}

    record FcExport(String nasPortWwpn, List<String> hostWwpns, List<LunExport> luns) {}

    record NfsExport(String address, String path, List<String> hosts, List<String> versions, boolean readOnly,
            List<String> securityModes, long sizeBytes, long freeBytes) {}

    Exports exports() {
        Exports e = new Exports(new ArrayList<>(), new ArrayList<>(), new ArrayList<>());
        for (Nas n : nas) {
            List<String> versions = new ArrayList<>();
            if (n.on("NFS")) {
                versions.add("3");
            }
            if (n.on("NFS4")) {
                versions.add("4.1");
            }
            for (int slot = 0; slot < n.controllers.size(); slot++) {
                for (Port p : n.controllers.get(slot).ports) {
                    if (p.ipv4 == null || p.ipv4.isEmpty()) {
                        continue;
                    }
                    for (Target t : n.targets) {
                        if (p.iscsi && n.on("ISCSI") && t.status.equals("READY")) {
                            ChapExport chap = new ChapExport(t.chap.enabled, t.chap.username, t.chap.password,
                                    t.mutualChap.enabled ? t.mutualChap.username : "",
                                    t.mutualChap.enabled ? t.mutualChap.password : "");
                            List<LunExport> luns = new ArrayList<>();
                            for (int i = 0; i < t.luns.size(); i++) {
                                luns.add(lunExport(i, n.lun(t.luns.get(i))));
                            }
                            String iqn = n.has("ALUA") ? base(t.iqn) + "." + slot : t.iqn;
                            e.iscsi().add(new IscsiExport(p.ipv4, n.iscsiPort, iqn, t.initiators, chap, luns));
                        }
                    }
                    for (Share s : n.shares) {
                        if (p.nfs && !versions.isEmpty() && !s.nfsHosts.isEmpty()) {
                            e.nfs().add(new NfsExport(p.ipv4, n.sharePathPrefix + s.name, s.nfsHosts, versions, false,
                                    s.securityModes.isEmpty() ? List.of("AUTH_SYS") : s.securityModes.stream()
                                            .map(m -> m.equals("AUTH_SYS") ? m : "SEC_" + m).toList(),
                                    n.volume(s.volumeId).totalSize, n.volume(s.volumeId).freeSize));
                        }
                    }
                }
            }
            for (FcGroup g : n.fcGroups) {
                List<LunExport> luns = new ArrayList<>();
                List<String> acl = new ArrayList<>();
                for (int i = 0; i < g.luns.size(); i++) {
                    Lun lun = n.lun(g.luns.get(i));
                    if (g.enabledLuns.contains(lun.index)) {
                        luns.add(lunExport(i, lun));
                        acl.addAll(lun.fcInitiators);
                    }
                }
                for (String wwpn : g.ports) {
                    FcPort port = find(n.fcPorts, f -> f.wwpn.equalsIgnoreCase(wwpn));
                    List<String> hosts = new ArrayList<>(port.initiators);
                    if (!acl.isEmpty()) {
                        hosts.retainAll(acl);
                    }
                    if (port.status.equals("CONNECTED") && !luns.isEmpty()) {
                        e.fc().add(new FcExport(wwpn, hosts, luns));
                    }
                }
            }
        }
        return e;
    }

    private static LunExport lunExport(int lunId, Lun lun) {
        return new LunExport(lunId, lun.naa, lun.sizeGb << 30, lun.name);
    }
}
