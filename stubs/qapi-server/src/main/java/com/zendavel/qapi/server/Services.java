// Stand-in for the NAS maker's QAPI server: the session, storage, system, SnapSync, network, network-service,
// shared-folder and QoS services, each carried out on the simulated NAS of the call's session.
package com.zendavel.qapi.server;

import static com.zendavel.qapi.server.QapiServer.OK;
import static com.zendavel.qapi.server.QapiServer.change;
import static com.zendavel.qapi.server.QapiServer.query;
import static com.zendavel.qapi.server.QapiServer.refuse;

import com.google.protobuf.Empty;
import com.zendavel.qapi.client.proto.LoginRequest;
import com.zendavel.qapi.client.proto.LoginResponse;
import com.zendavel.qapi.client.proto.LogoutRequest;
import com.zendavel.qapi.client.proto.SessionApiGrpc;
import com.zendavel.qapi.plugin.app.proto.GetSnapSyncJobListResponse;
import com.zendavel.qapi.plugin.app.proto.SnapSyncApiGrpc;
import com.zendavel.qapi.plugin.app.proto.SnapSyncJob;
import com.zendavel.qapi.plugin.network.proto.DomainSecurity;
import com.zendavel.qapi.plugin.network.proto.GetDomainSecurityResponse;
import com.zendavel.qapi.plugin.network.proto.GetNetworkInfoResponse;
import com.zendavel.qapi.plugin.network.proto.GetServiceBindingInfoResponse;
import com.zendavel.qapi.plugin.network.proto.NetworkApiGrpc;
import com.zendavel.qapi.plugin.network.proto.NetworkController;
import com.zendavel.qapi.plugin.network.proto.NetworkPort;
import com.zendavel.qapi.plugin.network.proto.ServiceBinding;
import com.zendavel.qapi.plugin.proto.Status;
import com.zendavel.qapi.plugin.proto.StatusCode;
import com.zendavel.qapi.plugin.qos.proto.GetQosInfoResponse;
import com.zendavel.qapi.plugin.qos.proto.QosApiGrpc;
import com.zendavel.qapi.plugin.qos.proto.QosGroupInfo;
import com.zendavel.qapi.plugin.qos.proto.QosGroupMemberType;
import com.zendavel.qapi.plugin.qos.proto.QosGroupName;
import com.zendavel.qapi.plugin.qos.proto.QosInfo;
import com.zendavel.qapi.plugin.qos.proto.QosPolicyInfo;
import com.zendavel.qapi.plugin.qos.proto.QosPolicyIoType;
import com.zendavel.qapi.plugin.qos.proto.QosPolicyName;
import com.zendavel.qapi.plugin.qos.proto.QosPolicyPriority;
import com.zendavel.qapi.plugin.qos.proto.QosPolicyThroughputLimit;
import com.zendavel.qapi.plugin.service.proto.EnableServiceRequest;
import com.zendavel.qapi.plugin.service.proto.GetSettingsResponse;
import com.zendavel.qapi.plugin.service.proto.NetworkService;
import com.zendavel.qapi.plugin.service.proto.NetworkServiceApiGrpc;
import com.zendavel.qapi.plugin.service.proto.NetworkServiceSetting;
import com.zendavel.qapi.plugin.share.proto.AddNfsAclRequest;
import com.zendavel.qapi.plugin.share.proto.CreateSharedFolderOnVolumeRequest;
import com.zendavel.qapi.plugin.share.proto.CreateSharedFolderRequest;
import com.zendavel.qapi.plugin.share.proto.GetSharedFolderListResponse;
import com.zendavel.qapi.plugin.share.proto.RemoveNfsAclRequest;
import com.zendavel.qapi.plugin.share.proto.SecurityMode;
import com.zendavel.qapi.plugin.share.proto.SharedFolderApiGrpc;
import com.zendavel.qapi.plugin.share.proto.SharedFolderName;
import com.zendavel.qapi.plugin.storage.proto.AllocationMethod;
import com.zendavel.qapi.plugin.storage.proto.CreateBlockBasedLunRequest;
import com.zendavel.qapi.plugin.storage.proto.CreateFileBasedLunRequest;
import com.zendavel.qapi.plugin.storage.proto.CreateLunResponse;
import com.zendavel.qapi.plugin.storage.proto.GetLimitationResponse;
import com.zendavel.qapi.plugin.storage.proto.GetLunInfoResponse;
import com.zendavel.qapi.plugin.storage.proto.GetLunListResponse;
import com.zendavel.qapi.plugin.storage.proto.GetPoolListResponse;
import com.zendavel.qapi.plugin.storage.proto.GetSsdCacheStatusResponse;
import com.zendavel.qapi.plugin.storage.proto.GetVolumeListResponse;
import com.zendavel.qapi.plugin.storage.proto.LimitationInfo;
import com.zendavel.qapi.plugin.storage.proto.LunIndex;
import com.zendavel.qapi.plugin.storage.proto.LunInfo;
import com.zendavel.qapi.plugin.storage.proto.LunStatus;
import com.zendavel.qapi.plugin.storage.proto.PoolInfo;
import com.zendavel.qapi.plugin.storage.proto.PoolStatus;
import com.zendavel.qapi.plugin.storage.proto.StorageApiGrpc;
import com.zendavel.qapi.plugin.storage.proto.VolumeInfo;
import com.zendavel.qapi.plugin.storage.proto.VolumeStatus;
import com.zendavel.qapi.plugin.system.proto.Feature;
import com.zendavel.qapi.plugin.system.proto.GetFeaturesResponse;
import com.zendavel.qapi.plugin.system.proto.GetSystemInfoResponse;
import com.zendavel.qapi.plugin.system.proto.SystemApiGrpc;

import io.grpc.stub.StreamObserver;

import java.util.List;
import java.util.UUID;

final class Services {

    static final class SessionApi extends SessionApiGrpc.SessionApiImplBase {
        @Override
        public void login(LoginRequest r, StreamObserver<LoginResponse> out) {
            LoginResponse.Builder reply = LoginResponse.newBuilder();
            synchronized (QapiServer.class) {
                Lab.Nas nas = Lab.find(QapiServer.lab.nas, n -> n.ips().contains(r.getIp()));
                if (nas == null || nas.webPort != r.getPort() || nas.https != r.getHttps()) {
                    reply.setStatus(refuse(StatusCode.ERROR_CONNECTION_FAILED, "no NAS answers at %s://%s:%d",
                            r.getHttps() ? "https" : "http", r.getIp(), r.getPort()).status);
                } else if (!nas.username.equals(r.getUsername()) || !nas.password.equals(r.getPassword())) {
                    reply.setStatus(refuse(StatusCode.ERROR_AUTHENTICATION_FAILED,
                            "wrong user name or password for %s", r.getIp()).status);
                } else {
                    String id = UUID.randomUUID().toString();
                    QapiServer.SESSIONS.put(id, nas);
                    reply.setSessionId(id);
                }
            }
            out.onNext(reply.build());
            out.onCompleted();
        }

        @Override
        public void logout(LogoutRequest r, StreamObserver<Status> out) {
            out.onNext(QapiServer.SESSIONS.remove(r.getSessionId()) != null ? OK
                    : refuse(StatusCode.ERROR_SESSION_NOT_FOUND, "no session %s", r.getSessionId()).status);
            out.onCompleted();
        }
    }

    static final class StorageApi extends StorageApiGrpc.StorageApiImplBase {
        @Override
        public void createBlockBasedLun(CreateBlockBasedLunRequest r, StreamObserver<CreateLunResponse> out) {
            change(out, CreateLunResponse.getDefaultInstance(), nas -> {
                Lab.Pool pool = nas.pool(r.getPoolId());
                if (pool == null) {
                    throw refuse(StatusCode.ERROR_NOT_FOUND, "no storage pool %s", r.getPoolId());
                }
                Lab.Lun lun = newLun(nas, r.getName(), r.getCapacity(), r.getAllocationMethod(), r.getDedupEnabled(),
                        r.getCompressionEnabled(), pool.freeSize);
                pool.freeSize -= lun.reserved;
                lun.poolId = pool.id;
                lun.controller = pool.controller;
                lun.ssdCache = r.getSsdCacheEnabled();
                return CreateLunResponse.newBuilder().setLunIndex(lun.index).build();
            });
        }

        @Override
        public void createFileBasedLun(CreateFileBasedLunRequest r, StreamObserver<CreateLunResponse> out) {
            change(out, CreateLunResponse.getDefaultInstance(), nas -> {
                if (!nas.has("FILE_BASED_LUN")) {
                    throw refuse(StatusCode.ERROR_NOT_SUPPORTED, "%s has no file-based LUNs", nas.model);
                }
                Lab.Volume volume = Lab.find(nas.volumes, v -> v.path.equals(r.getVolumePath()));
                if (volume == null) {
                    throw refuse(StatusCode.ERROR_NOT_FOUND, "no volume at %s", r.getVolumePath());
                }
                Lab.Lun lun = newLun(nas, r.getName(), r.getCapacity(), r.getAllocationMethod(), false, false,
                        volume.freeSize);
                volume.freeSize -= lun.reserved;
                lun.volumeId = volume.id;
                lun.poolId = volume.poolId;
                lun.controller = nas.pool(volume.poolId).controller;
                return CreateLunResponse.newBuilder().setLunIndex(lun.index).build();
            });
        }

        private static Lab.Lun newLun(Lab.Nas nas, String name, int capacityGb, AllocationMethod.Value allocation,
                boolean dedup, boolean compression, long free) {
            if (name.isEmpty() || capacityGb <= 0) {
                throw refuse(StatusCode.ERROR_INVALID_PARAMETER, "a LUN needs a name and a capacity in GB");
            }
            if (nas.lunNamed(name) != null) {
                throw refuse(StatusCode.ERROR_ALREADY_EXISTS, "LUN name %s is taken", name);
            }
            if (dedup && !nas.has("DEDUPLICATION") || compression && !nas.has("COMPRESSION")) {
                throw refuse(StatusCode.ERROR_NOT_SUPPORTED, "%s has no deduplication/compression", nas.model);
            }
            long reserved = allocation == AllocationMethod.Value.THICK ? (long) capacityGb << 30 : 0;
            if (reserved > free) {
                throw refuse(StatusCode.ERROR_INSUFFICIENT_SPACE, "%d GB thick LUN does not fit in %d bytes free",
                        capacityGb, free);
            }
            Lab.Lun lun = new Lab.Lun();
            lun.index = ++nas.lastLun;
            lun.name = name;
            lun.naa = nas.newNaa();
            lun.sizeGb = capacityGb;
            lun.allocation = allocation.name();
            lun.reserved = reserved;
            lun.dedup = dedup;
            lun.compression = compression;
            nas.luns.add(lun);
            return lun;
        }

        @Override
        public void getLunInfo(LunIndex r, StreamObserver<GetLunInfoResponse> out) {
            query(out, GetLunInfoResponse.getDefaultInstance(),
                    nas -> GetLunInfoResponse.newBuilder().setLunInfo(lunInfo(lun(nas, r.getValue()))).build());
        }

        @Override
        public void getLunList(Empty r, StreamObserver<GetLunListResponse> out) {
            query(out, GetLunListResponse.getDefaultInstance(), nas -> {
                GetLunListResponse.Builder reply = GetLunListResponse.newBuilder();
                nas.luns.forEach(l -> reply.addLunInfo(lunInfo(l)));
                return reply.build();
            });
        }

        private static LunInfo lunInfo(Lab.Lun l) {
            return LunInfo.newBuilder().setIndex(l.index).setName(l.name).setNaa(l.naa).setController(l.controller)
                    .setStatus(LunStatus.Value.valueOf(l.status)).build();
        }

        @Override
        public void deleteLun(LunIndex r, StreamObserver<Status> out) {
            change(out, OK, nas -> {
                Lab.Lun lun = lun(nas, r.getValue());
                nas.luns.remove(lun);
                if (lun.volumeId != 0) {
                    nas.volume(lun.volumeId).freeSize += lun.reserved;
                } else {
                    nas.pool(lun.poolId).freeSize += lun.reserved;
                }
                nas.targets.forEach(t -> t.luns.remove((Integer) lun.index));
                nas.fcGroups.forEach(g -> {
                    g.luns.remove((Integer) lun.index);
                    g.enabledLuns.remove((Integer) lun.index);
                });
                return OK;
            });
        }

        @Override
        public void getPoolList(Empty r, StreamObserver<GetPoolListResponse> out) {
            query(out, GetPoolListResponse.getDefaultInstance(), nas -> {
                GetPoolListResponse.Builder reply = GetPoolListResponse.newBuilder();
                nas.pools.forEach(p -> reply.addPoolInfo(PoolInfo.newBuilder().setId(p.id).setName(p.name)
                        .setFreeSize(p.freeSize).setTotalSize(p.totalSize).setStatus(PoolStatus.Value.valueOf(p.status))
                        .setController(p.controller)));
                return reply.build();
            });
        }

        @Override
        public void getVolumeList(Empty r, StreamObserver<GetVolumeListResponse> out) {
            query(out, GetVolumeListResponse.getDefaultInstance(), nas -> {
                GetVolumeListResponse.Builder reply = GetVolumeListResponse.newBuilder();
                nas.volumes.forEach(v -> reply.addVolumeInfo(VolumeInfo.newBuilder().setId(v.id).setName(v.name)
                        .setPath(v.path).setStatus(VolumeStatus.Value.valueOf(v.status)).setFreeSize(v.freeSize)
                        .setTotalSize(v.totalSize).setIsEncrypted(v.encrypted)));
                return reply.build();
            });
        }

        @Override
        public void getSsdCacheStatus(Empty r, StreamObserver<GetSsdCacheStatusResponse> out) {
            query(out, GetSsdCacheStatusResponse.getDefaultInstance(),
                    nas -> GetSsdCacheStatusResponse.newBuilder().setSsdCacheEnabled(nas.ssdCache).build());
        }

        @Override
        public void getLimitation(Empty r, StreamObserver<GetLimitationResponse> out) {
            query(out, GetLimitationResponse.getDefaultInstance(), nas -> GetLimitationResponse.newBuilder()
                    .setLimitation(LimitationInfo.newBuilder().setVolumeMaxSize(nas.volumeMaxSize)).build());
        }
    }

    static Lab.Lun lun(Lab.Nas nas, int index) {
        Lab.Lun lun = nas.lun(index);
        if (lun == null) {
            throw refuse(StatusCode.ERROR_NOT_FOUND, "no LUN with index %d", index);
        }
        return lun;
    }

    static final class SystemApi extends SystemApiGrpc.SystemApiImplBase {
        @Override
        public void getSystemInfo(Empty r, StreamObserver<GetSystemInfoResponse> out) {
            query(out, GetSystemInfoResponse.getDefaultInstance(), nas -> GetSystemInfoResponse.newBuilder()
                    .setSerialNumber(nas.serial).setModelName(nas.model).setDisplayModelName(nas.displayModel)
                    .setFirmwareVersion(nas.firmware).setServerName(nas.name).setSharePathPrefix(nas.sharePathPrefix)
                    .build());
        }

        @Override
        public void getFeatures(Empty r, StreamObserver<GetFeaturesResponse> out) {
            query(out, GetFeaturesResponse.getDefaultInstance(), nas -> {
                GetFeaturesResponse.Builder reply = GetFeaturesResponse.newBuilder();
                nas.features.forEach(f -> reply.addFeature(Feature.Value.valueOf(f)));
                return reply.build();
            });
        }
    }

    static final class SnapSyncApi extends SnapSyncApiGrpc.SnapSyncApiImplBase {
        @Override
        public void getJobList(Empty r, StreamObserver<GetSnapSyncJobListResponse> out) {
            query(out, GetSnapSyncJobListResponse.getDefaultInstance(), nas -> {
                GetSnapSyncJobListResponse.Builder reply = GetSnapSyncJobListResponse.newBuilder();
                nas.snapSyncJobs.forEach(j -> reply.addJob(SnapSyncJob.newBuilder().setSourceName(j)));
                return reply.build();
            });
        }
    }

    static final class NetworkApi extends NetworkApiGrpc.NetworkApiImplBase {
        @Override
        public void getServiceBindingInfo(Empty r, StreamObserver<GetServiceBindingInfoResponse> out) {
            query(out, GetServiceBindingInfoResponse.getDefaultInstance(), nas -> {
                GetServiceBindingInfoResponse.Builder reply = GetServiceBindingInfoResponse.newBuilder();
                nas.controllers.forEach(c -> c.ports.forEach(p -> reply.addBinding(ServiceBinding.newBuilder()
                        .setControllerName(c.name).setPortName(p.name).setIscsi(p.iscsi).setNfs(p.nfs))));
                return reply.build();
            });
        }

        @Override
        public void getNetworkInfo(Empty r, StreamObserver<GetNetworkInfoResponse> out) {
            query(out, GetNetworkInfoResponse.getDefaultInstance(), nas -> {
                GetNetworkInfoResponse.Builder reply = GetNetworkInfoResponse.newBuilder();
                for (Lab.Controller c : nas.controllers) {
                    NetworkController.Builder controller = NetworkController.newBuilder().setName(c.name)
                            .setSerialNumber(c.serial);
                    c.ports.forEach(p -> controller.addPort(NetworkPort.newBuilder().setId(p.id)
                            .setSlotId(nas.slot(c.name)).setName(p.name).setIpv4(p.ipv4).setIpv6(p.ipv6).setMac(p.mac)
                            .setConnected(p.connected).setFixedIpv4(true).setManagement(p.management)));
                    reply.addController(controller);
                }
                return reply.build();
            });
        }

        @Override
        public void getDomainSecurity(Empty r, StreamObserver<GetDomainSecurityResponse> out) {
            query(out, GetDomainSecurityResponse.getDefaultInstance(), nas -> GetDomainSecurityResponse.newBuilder()
                    .setValue(DomainSecurity.Value.valueOf(nas.domainSecurity)).build());
        }
    }

    static final class NetworkServiceApi extends NetworkServiceApiGrpc.NetworkServiceApiImplBase {
        private static final List<NetworkService.Value> SERVICES =
                List.of(NetworkService.Value.ISCSI, NetworkService.Value.NFS, NetworkService.Value.NFS4);

        @Override
        public void getSettings(Empty r, StreamObserver<GetSettingsResponse> out) {
            query(out, GetSettingsResponse.getDefaultInstance(), nas -> {
                GetSettingsResponse.Builder reply = GetSettingsResponse.newBuilder();
                SERVICES.forEach(s -> reply.addSetting(NetworkServiceSetting.newBuilder().setService(s)
                        .setEnabled(nas.on(s.name()))));
                return reply.build();
            });
        }

        @Override
        public void enableService(EnableServiceRequest r, StreamObserver<Status> out) {
            change(out, OK, nas -> {
                for (NetworkServiceSetting s : r.getSettingList()) {
                    if (!SERVICES.contains(s.getService())) {
                        throw refuse(StatusCode.ERROR_INVALID_PARAMETER, "unknown service %s", s.getService());
                    }
                    if (s.getService() == NetworkService.Value.NFS4 && s.getEnabled() && !nas.has("NFS4")) {
                        throw refuse(StatusCode.ERROR_NOT_SUPPORTED, "%s has no NFS v4", nas.model);
                    }
                }
                r.getSettingList().forEach(s -> nas.services.put(s.getService().name(), s.getEnabled()));
                return OK;
            });
        }
    }

    static final class SharedFolderApi extends SharedFolderApiGrpc.SharedFolderApiImplBase {
        @Override
        public void createSharedFolder(CreateSharedFolderRequest r, StreamObserver<Status> out) {
            change(out, OK, nas -> {
                Lab.Pool pool = nas.pool(r.getPoolId());
                if (pool == null) {
                    throw refuse(StatusCode.ERROR_NOT_FOUND, "no storage pool %s", r.getPoolId());
                }
                checkNewShare(nas, r.getName());
                if (Lab.find(nas.volumes, v -> v.name.equalsIgnoreCase(r.getName())) != null) {
                    throw refuse(StatusCode.ERROR_ALREADY_EXISTS, "volume name %s is taken", r.getName());
                }
                if (r.getVolumeCapacity() <= 0) {
                    throw refuse(StatusCode.ERROR_INVALID_PARAMETER, "a volume needs a capacity in GB");
                }
                if (r.getDedupEnabled() && !nas.has("DEDUPLICATION")
                        || r.getCompressionEnabled() && !nas.has("COMPRESSION")) {
                    throw refuse(StatusCode.ERROR_NOT_SUPPORTED, "%s has no deduplication/compression", nas.model);
                }
                long size = r.getVolumeCapacity() << 30;
                long reserved = r.getAllocationMethod() == AllocationMethod.Value.THICK ? size : 0;
                if (reserved > pool.freeSize) {
                    throw refuse(StatusCode.ERROR_INSUFFICIENT_SPACE, "%d GB thick volume does not fit in pool %s",
                            r.getVolumeCapacity(), pool.name);
                }
                Lab.Volume volume = new Lab.Volume();
                volume.id = nas.volumes.stream().mapToInt(v -> v.id).max().orElse(0) + 1;
                volume.name = r.getName();
                volume.poolId = pool.id;
                volume.path = "/share/CACHEDEV" + volume.id + "_DATA";
                volume.totalSize = size;
                volume.freeSize = size;
                volume.reserved = reserved;
                volume.dedup = r.getDedupEnabled();
                volume.compression = r.getCompressionEnabled();
                volume.ssdCache = r.getSsdCacheEnabled();
                volume.ownShare = true;
                pool.freeSize -= reserved;
                nas.volumes.add(volume);
                addShare(nas, r.getName(), volume.id);
                return OK;
            });
        }

        @Override
        public void createSharedFolderOnVolume(CreateSharedFolderOnVolumeRequest r, StreamObserver<Status> out) {
            change(out, OK, nas -> {
                if (nas.volume(r.getVolumeId()) == null) {
                    throw refuse(StatusCode.ERROR_NOT_FOUND, "no volume %d", r.getVolumeId());
                }
                checkNewShare(nas, r.getName());
                addShare(nas, r.getName(), r.getVolumeId());
                return OK;
            });
        }

        private static void checkNewShare(Lab.Nas nas, String name) {
            if (name.isEmpty()) {
                throw refuse(StatusCode.ERROR_INVALID_PARAMETER, "a shared folder needs a name");
            }
            if (nas.share(name) != null) {
                throw refuse(StatusCode.ERROR_ALREADY_EXISTS, "shared folder %s exists", name);
            }
        }

        private static void addShare(Lab.Nas nas, String name, int volumeId) {
            Lab.Share share = new Lab.Share();
            share.name = name;
            share.volumeId = volumeId;
            nas.shares.add(share);
        }

        @Override
        public void getSharedFolderList(Empty r, StreamObserver<GetSharedFolderListResponse> out) {
            query(out, GetSharedFolderListResponse.getDefaultInstance(), nas -> {
                GetSharedFolderListResponse.Builder reply = GetSharedFolderListResponse.newBuilder();
                nas.shares.forEach(s -> reply.addSharedFolderName(s.name));
                return reply.build();
            });
        }

        /** Deletes the shared folder and the volume made with it, which stays while it holds other shared folders. */
        @Override
        public void deleteSharedFolder(SharedFolderName r, StreamObserver<Status> out) {
            change(out, OK, nas -> {
                Lab.Share share = share(nas, r.getValue());
                nas.shares.remove(share);
                Lab.Volume volume = nas.volume(share.volumeId);
                if (volume.ownShare) {
                    if (Lab.find(nas.shares, s -> s.volumeId == volume.id) != null) {
                        return refuse(StatusCode.ERROR_VOLUME_HAS_OTHER_SHARED_FOLDER,
                                "shared folder %s deleted; volume %s holds other shared folders", share.name,
                                volume.name).status;
                    }
                    nas.volumes.remove(volume);
                    nas.pool(volume.poolId).freeSize += volume.reserved;
                }
                return OK;
            });
        }

        @Override
        public void addNfsAcl(AddNfsAclRequest r, StreamObserver<Status> out) {
            change(out, OK, nas -> {
                Lab.Share share = share(nas, r.getSharedFolderName());
                r.getHostAddressList().stream().filter(h -> !share.nfsHosts.contains(h)).forEach(share.nfsHosts::add);
                for (SecurityMode.Value mode : r.getSecurityModeList()) {
                    if (!share.securityModes.contains(mode.name())) {
                        share.securityModes.add(mode.name());
                    }
                }
                return OK;
            });
        }

        @Override
        public void removeNfsAcl(RemoveNfsAclRequest r, StreamObserver<Status> out) {
            change(out, OK, nas -> {
                share(nas, r.getSharedFolderName()).nfsHosts.removeAll(r.getHostAddressList());
                return OK;
            });
        }

        private static Lab.Share share(Lab.Nas nas, String name) {
            Lab.Share share = nas.share(name);
            if (share == null) {
                throw refuse(StatusCode.ERROR_NOT_FOUND, "no shared folder %s", name);
            }
            return share;
        }
    }

    static final class QosApi extends QosApiGrpc.QosApiImplBase {
        @Override
        public void enableQos(Empty r, StreamObserver<Status> out) {
            change(out, OK, nas -> {
                if (!nas.has("QOS")) {
                    throw refuse(StatusCode.ERROR_NOT_SUPPORTED, "%s has no QoS", nas.model);
                }
                nas.qosEnabled = true;
                return OK;
            });
        }

        @Override
        public void getQosInfo(Empty r, StreamObserver<GetQosInfoResponse> out) {
            query(out, GetQosInfoResponse.getDefaultInstance(), nas -> {
                QosInfo.Builder info = QosInfo.newBuilder().setQosEnabled(nas.qosEnabled);
                nas.qosPolicies.forEach(p -> info.addPolicy(QosPolicyInfo.newBuilder().setName(p.name)
                        .setPriority(QosPolicyPriority.Value.valueOf(p.priority))
                        .setIoType(QosPolicyIoType.Value.valueOf(p.ioType))
                        .setThroughputLimit(QosPolicyThroughputLimit.newBuilder().setMax(p.max).setMin(p.min)
                                .setBurst(p.burst).setBurstTime(p.burstTime))));
                return GetQosInfoResponse.newBuilder().setQosInfo(info).build();
            });
        }

        @Override
        public void createQosPolicy(QosPolicyInfo r, StreamObserver<Status> out) {
            change(out, OK, nas -> {
                if (!nas.qosEnabled) {
                    throw refuse(StatusCode.ERROR_NOT_SUPPORTED, "QoS is off on %s", nas.name);
                }
                if (r.getName().isEmpty()) {
                    throw refuse(StatusCode.ERROR_INVALID_PARAMETER, "a QoS policy needs a name");
                }
                if (policy(nas, r.getName()) != null) {
                    throw refuse(StatusCode.ERROR_ALREADY_EXISTS, "QoS policy %s exists", r.getName());
                }
                Lab.QosPolicy policy = new Lab.QosPolicy();
                policy.name = r.getName();
                set(policy, r);
                nas.qosPolicies.add(policy);
                return OK;
            });
        }

        @Override
        public void modifyQosPolicy(QosPolicyInfo r, StreamObserver<Status> out) {
            change(out, OK, nas -> {
                Lab.QosPolicy policy = policy(nas, r.getName());
                if (policy == null) {
                    throw refuse(StatusCode.ERROR_NOT_FOUND, "no QoS policy %s", r.getName());
                }
                set(policy, r);
                return OK;
            });
        }

        private static void set(Lab.QosPolicy policy, QosPolicyInfo r) {
            if (r.getPriority() == QosPolicyPriority.Value.UNRECOGNIZED
                    || r.getIoType() == QosPolicyIoType.Value.UNRECOGNIZED) {
                throw refuse(StatusCode.ERROR_INVALID_PARAMETER, "unknown QoS priority or I/O type");
            }
            policy.priority = r.getPriority().name();
            policy.ioType = r.getIoType().name();
            QosPolicyThroughputLimit limit = r.getThroughputLimit();
            policy.max = limit.getMax();
            policy.min = limit.getMin();
            policy.burst = limit.getBurst();
            policy.burstTime = limit.getBurstTime();
        }

        @Override
        public void deleteQosPolicy(QosPolicyName r, StreamObserver<Status> out) {
            change(out, OK, nas -> {
                Lab.QosPolicy policy = policy(nas, r.getValue());
                if (policy == null) {
                    throw refuse(StatusCode.ERROR_NOT_FOUND, "no QoS policy %s", r.getValue());
                }
                if (Lab.find(nas.qosGroups, g -> g.policyName.equals(policy.name)) != null) {
                    throw refuse(StatusCode.ERROR_INVALID_PARAMETER, "QoS policy %s is used by a group", policy.name);
                }
                nas.qosPolicies.remove(policy);
                return OK;
            });
        }

        @Override
        public void createQosGroup(QosGroupInfo r, StreamObserver<Status> out) {
            change(out, OK, nas -> {
                if (r.getName().isEmpty()) {
                    throw refuse(StatusCode.ERROR_INVALID_PARAMETER, "a QoS group needs a name");
                }
                if (Lab.find(nas.qosGroups, g -> g.name.equals(r.getName())) != null) {
                    throw refuse(StatusCode.ERROR_ALREADY_EXISTS, "QoS group %s exists", r.getName());
                }
                if (policy(nas, r.getPolicyName()) == null) {
                    throw refuse(StatusCode.ERROR_NOT_FOUND, "no QoS policy %s", r.getPolicyName());
                }
                for (String member : r.getMemberNameList()) {
                    boolean lun = r.getMemberType() == QosGroupMemberType.Value.LUN;
                    if (lun ? nas.lunNamed(member) == null : nas.share(member) == null) {
                        throw refuse(StatusCode.ERROR_NOT_FOUND, "no %s %s", lun ? "LUN" : "shared folder", member);
                    }
                }
                Lab.QosGroup group = new Lab.QosGroup();
                group.name = r.getName();
                group.policyName = r.getPolicyName();
                group.poolName = r.getPoolName();
                group.memberType = r.getMemberType().name();
                group.members.addAll(r.getMemberNameList());
                nas.qosGroups.add(group);
                return OK;
            });
        }

        @Override
        public void deleteQosGroup(QosGroupName r, StreamObserver<Status> out) {
            change(out, OK, nas -> {
                if (!nas.qosGroups.removeIf(g -> g.name.equals(r.getValue()))) {
                    throw refuse(StatusCode.ERROR_NOT_FOUND, "no QoS group %s", r.getValue());
                }
                return OK;
            });
        }

        private static Lab.QosPolicy policy(Lab.Nas nas, String name) {
            return Lab.find(nas.qosPolicies, p -> p.name.equals(name));
        }
    }
}
