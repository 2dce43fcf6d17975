// Stand-in for the NAS maker's QAPI server: the iSCSI services (portal, targets, LUN mappings, initiators, CHAP),
// carried out on the simulated NAS of the call's session.
package com.zendavel.qapi.server;

import static com.zendavel.qapi.server.QapiServer.OK;
import static com.zendavel.qapi.server.QapiServer.change;
import static com.zendavel.qapi.server.QapiServer.query;
import static com.zendavel.qapi.server.QapiServer.refuse;

import com.google.protobuf.Empty;
import com.zendavel.qapi.plugin.iscsi.proto.AddInitiatorRequest;
import com.zendavel.qapi.plugin.iscsi.proto.Chap;
import com.zendavel.qapi.plugin.iscsi.proto.CreateTargetRequest;
import com.zendavel.qapi.plugin.iscsi.proto.CreateTargetResponse;
import com.zendavel.qapi.plugin.iscsi.proto.EditLunMappingRequest;
import com.zendavel.qapi.plugin.iscsi.proto.GetIscsiInfoResponse;
import com.zendavel.qapi.plugin.iscsi.proto.GetIscsiPortalInfoResponse;
import com.zendavel.qapi.plugin.iscsi.proto.IscsiApiGrpc;
import com.zendavel.qapi.plugin.iscsi.proto.IscsiInfo;
import com.zendavel.qapi.plugin.iscsi.proto.IscsiLunApiGrpc;
import com.zendavel.qapi.plugin.iscsi.proto.IscsiLunInfo;
import com.zendavel.qapi.plugin.iscsi.proto.IscsiTargetApiGrpc;
import com.zendavel.qapi.plugin.iscsi.proto.RemoveInitiatorRequest;
import com.zendavel.qapi.plugin.iscsi.proto.SetChapRequest;
import com.zendavel.qapi.plugin.iscsi.proto.TargetIQN;
import com.zendavel.qapi.plugin.iscsi.proto.TargetInfo;
import com.zendavel.qapi.plugin.iscsi.proto.TargetStatus;
import com.zendavel.qapi.plugin.proto.Status;
import com.zendavel.qapi.plugin.proto.StatusCode;

import io.grpc.stub.StreamObserver;

final class IscsiServices {

    static TargetInfo targetInfo(Lab.Target t) {
        return TargetInfo.newBuilder().setIndex(t.index).setMainIqn(t.iqn).setStatus(TargetStatus.Value.valueOf(t.status))
                .addAllMappedLun(t.luns).build();
    }

    static Lab.Target target(Lab.Nas nas, String iqn) {
        Lab.Target target = nas.target(iqn);
        if (target == null) {
            throw refuse(StatusCode.ERROR_NOT_FOUND, "no iSCSI target %s", iqn);
        }
        return target;
    }

    static final class IscsiApi extends IscsiApiGrpc.IscsiApiImplBase {
        @Override
        public void getIscsiInfo(Empty r, StreamObserver<GetIscsiInfoResponse> out) {
            query(out, GetIscsiInfoResponse.getDefaultInstance(), nas -> {
                IscsiInfo.Builder info = IscsiInfo.newBuilder();
                nas.targets.forEach(t -> info.addTargetInfo(targetInfo(t)));
                for (Lab.Lun lun : nas.luns) {
                    IscsiLunInfo.Builder lunInfo = IscsiLunInfo.newBuilder();
                    nas.targets.stream().filter(t -> t.luns.contains(lun.index))
                            .forEach(t -> lunInfo.putMappingTarget(t.index, true));
                    info.addLunInfo(lunInfo);
                }
                return GetIscsiInfoResponse.newBuilder().setIscsiInfo(info).build();
            });
        }

        @Override
        public void getIscsiPortalInfo(Empty r, StreamObserver<GetIscsiPortalInfoResponse> out) {
            query(out, GetIscsiPortalInfoResponse.getDefaultInstance(), nas -> GetIscsiPortalInfoResponse.newBuilder()
                    .setPort(nas.iscsiPort).setTargetIqnPrefix(nas.iqnPrefix()).setTargetIqnPostfix(nas.iqnPostfix())
                    .build());
        }
    }

    static final class IscsiLunApi extends IscsiLunApiGrpc.IscsiLunApiImplBase {
        @Override
        public void mapLunToTarget(EditLunMappingRequest r, StreamObserver<Status> out) {
            change(out, OK, nas -> {
                Lab.Lun lun = Services.lun(nas, r.getLunIndex());
                Lab.Target target = target(nas, r.getTargetIqn());
                Lab.Target mapped = Lab.find(nas.targets, t -> t.luns.contains(lun.index));
                if (mapped != null || Lab.find(nas.fcGroups, g -> g.luns.contains(lun.index)) != null) {
                    throw refuse(StatusCode.ERROR_ALREADY_EXISTS, "LUN %s is already mapped", lun.name);
                }
                target.luns.add(lun.index);
                return OK;
            });
        }
    }

    static final class IscsiTargetApi extends IscsiTargetApiGrpc.IscsiTargetApiImplBase {
        @Override
        public void createTarget(CreateTargetRequest r, StreamObserver<CreateTargetResponse> out) {
            change(out, CreateTargetResponse.getDefaultInstance(), nas -> {
                String name = r.getTargetName();
                if (name.isEmpty()) {
                    throw refuse(StatusCode.ERROR_INVALID_PARAMETER, "a target needs a name");
                }
                if (Lab.find(nas.targets, t -> t.name.equalsIgnoreCase(name)) != null) {
                    throw refuse(StatusCode.ERROR_ALREADY_EXISTS, "target name %s is taken", name);
                }
                String controller = r.getControllerName().isEmpty() ? nas.controllers.get(0).name : r.getControllerName();
                int slot = nas.slot(controller);
                if (slot < 0) {
                    throw refuse(StatusCode.ERROR_INVALID_PARAMETER, "no controller %s", controller);
                }
                Lab.Target target = new Lab.Target();
                target.index = ++nas.lastTarget;
                target.name = name;
                target.controller = controller;
                target.iqn = nas.iqnPrefix() + name.toLowerCase() + nas.iqnPostfix() + (nas.has("ALUA") ? "." + slot : "");
                nas.targets.add(target);
                return CreateTargetResponse.newBuilder().setTarget(targetInfo(target)).build();
            });
        }

        @Override
        public void deactivateTarget(TargetIQN r, StreamObserver<Status> out) {
            change(out, OK, nas -> {
                target(nas, r.getValue()).status = TargetStatus.Value.DEACTIVATED.name();
                return OK;
            });
        }

        @Override
        public void deleteTarget(TargetIQN r, StreamObserver<Status> out) {
            change(out, OK, nas -> {
                nas.targets.remove(target(nas, r.getValue()));
                return OK;
            });
        }

        @Override
        public void addInitiator(AddInitiatorRequest r, StreamObserver<Status> out) {
            change(out, OK, nas -> {
                Lab.Target target = target(nas, r.getTargetIqn());
                if (r.getInitiatorIqn().isEmpty()) {
                    throw refuse(StatusCode.ERROR_INVALID_PARAMETER, "no initiator IQN");
                }
                if (!target.initiators.contains(r.getInitiatorIqn())) {
                    target.initiators.add(r.getInitiatorIqn());
                }
                return OK;
            });
        }

        @Override
        public void removeInitiator(RemoveInitiatorRequest r, StreamObserver<Status> out) {
            change(out, OK, nas -> {
                target(nas, r.getTargetIqn()).initiators.remove(r.getInitiatorIqn());
                return OK;
            });
        }

        @Override
        public void setChap(SetChapRequest r, StreamObserver<Status> out) {
            change(out, OK, nas -> {
                Lab.Target target = target(nas, r.getTargetIqn());
                target.chap = chap(r.getChap());
                target.mutualChap = chap(r.getMutualChap());
                return OK;
            });
        }

        private static Lab.Chap chap(Chap c) {
            Lab.Chap chap = new Lab.Chap();
            chap.enabled = c.getEnabled();
            chap.username = c.getUsername();
            chap.password = c.getPassword();
            return chap;
        }
    }
}
