// Stand-in for the NAS maker's QAPI server: the Fibre Channel services (port groups, LUN mappings and ACLs, ports),
// carried out on the simulated NAS of the call's session.
package com.zendavel.qapi.server;

import static com.zendavel.qapi.server.QapiServer.OK;
import static com.zendavel.qapi.server.QapiServer.change;
import static com.zendavel.qapi.server.QapiServer.query;
import static com.zendavel.qapi.server.QapiServer.refuse;

import com.google.protobuf.Empty;
import com.zendavel.qapi.plugin.fc.proto.AddFcPortToGroupRequest;
import com.zendavel.qapi.plugin.fc.proto.CreateFcGroupResponse;
import com.zendavel.qapi.plugin.fc.proto.EditFcInitiatorRequest;
import com.zendavel.qapi.plugin.fc.proto.EditFcLunMappingRequest;
import com.zendavel.qapi.plugin.fc.proto.EditFcLunStatusRequest;
import com.zendavel.qapi.plugin.fc.proto.FcGroupApiGrpc;
import com.zendavel.qapi.plugin.fc.proto.FcGroupIndex;
import com.zendavel.qapi.plugin.fc.proto.FcGroupName;
import com.zendavel.qapi.plugin.fc.proto.FcLunApiGrpc;
import com.zendavel.qapi.plugin.fc.proto.FcPortApiGrpc;
import com.zendavel.qapi.plugin.fc.proto.FcPortStatus;
import com.zendavel.qapi.plugin.fc.proto.GetFcGroupListResponse;
import com.zendavel.qapi.plugin.fc.proto.GetFcPortListResponse;
import com.zendavel.qapi.plugin.proto.Status;
import com.zendavel.qapi.plugin.proto.StatusCode;

import io.grpc.stub.StreamObserver;

final class FcServices {

    static Lab.Nas fc(Lab.Nas nas) {
        if (!nas.has("FC")) {
            throw refuse(StatusCode.ERROR_NOT_SUPPORTED, "%s has no Fibre Channel", nas.model);
        }
        return nas;
    }

    static Lab.FcGroup group(Lab.Nas nas, int index) {
        Lab.FcGroup group = fc(nas).fcGroup(index);
        if (group == null) {
            throw refuse(StatusCode.ERROR_NOT_FOUND, "no FC port group %d", index);
        }
        return group;
    }

    /** The group, after checking that the LUN is mapped to it. */
    static Lab.FcGroup mapped(Lab.Nas nas, int group, int lun) {
        Lab.FcGroup g = group(nas, group);
        if (!g.luns.contains(Services.lun(nas, lun).index)) {
            throw refuse(StatusCode.ERROR_NOT_FOUND, "LUN %d is not mapped to FC port group %s", lun, g.name);
        }
        return g;
    }

    static final class FcGroupApi extends FcGroupApiGrpc.FcGroupApiImplBase {
        @Override
        public void createFcGroup(FcGroupName r, StreamObserver<CreateFcGroupResponse> out) {
            change(out, CreateFcGroupResponse.getDefaultInstance(), nas -> {
                if (r.getValue().isEmpty()) {
                    throw refuse(StatusCode.ERROR_INVALID_PARAMETER, "an FC port group needs a name");
                }
                if (Lab.find(fc(nas).fcGroups, g -> g.name.equals(r.getValue())) != null) {
                    throw refuse(StatusCode.ERROR_ALREADY_EXISTS, "FC port group %s exists", r.getValue());
                }
                Lab.FcGroup group = new Lab.FcGroup();
                group.index = ++nas.lastFcGroup;
                group.name = r.getValue();
                nas.fcGroups.add(group);
                return CreateFcGroupResponse.newBuilder().setGroupIndex(group.index).build();
            });
        }

        @Override
        public void deleteFcGroup(FcGroupIndex r, StreamObserver<Status> out) {
            change(out, OK, nas -> {
                nas.fcGroups.remove(group(nas, r.getValue()));
                return OK;
            });
        }

        @Override
        public void getFcGroupList(Empty r, StreamObserver<GetFcGroupListResponse> out) {
            query(out, GetFcGroupListResponse.getDefaultInstance(), nas -> {
                GetFcGroupListResponse.Builder reply = GetFcGroupListResponse.newBuilder();
                fc(nas).fcGroups.forEach(g -> reply.addFcGroup(com.zendavel.qapi.plugin.fc.proto.FcGroup.newBuilder()
                        .setIndex(g.index).setName(g.name).addAllLunIndex(g.luns)));
                return reply.build();
            });
        }

        @Override
        public void addFcPortToGroup(AddFcPortToGroupRequest r, StreamObserver<Status> out) {
            change(out, OK, nas -> {
                Lab.FcGroup group = group(nas, r.getGroupIndex());
                if (Lab.find(nas.fcPorts, p -> p.wwpn.equalsIgnoreCase(r.getPortWwpn())) == null) {
                    throw refuse(StatusCode.ERROR_NOT_FOUND, "no FC port %s", r.getPortWwpn());
                }
                if (!group.ports.contains(r.getPortWwpn().toLowerCase())) {
                    group.ports.add(r.getPortWwpn().toLowerCase());
                }
                return OK;
            });
        }
    }

    static final class FcLunApi extends FcLunApiGrpc.FcLunApiImplBase {
        @Override
        public void mapLunToFcGroup(EditFcLunMappingRequest r, StreamObserver<Status> out) {
            change(out, OK, nas -> {
                Lab.FcGroup group = group(nas, r.getGroupIndex());
                Lab.Lun lun = Services.lun(nas, r.getLunIndex());
                if (Lab.find(nas.targets, t -> t.luns.contains(lun.index)) != null || group.luns.contains(lun.index)) {
                    throw refuse(StatusCode.ERROR_ALREADY_EXISTS, "LUN %s is already mapped", lun.name);
                }
                group.luns.add(lun.index);
                return OK;
            });
        }

        @Override
        public void unmapLunFromFcGroup(EditFcLunMappingRequest r, StreamObserver<Status> out) {
            change(out, OK, nas -> {
                Lab.FcGroup group = mapped(nas, r.getGroupIndex(), r.getLunIndex());
                group.luns.remove((Integer) r.getLunIndex());
                group.enabledLuns.remove((Integer) r.getLunIndex());
                return OK;
            });
        }

        @Override
        public void enableFcLun(EditFcLunStatusRequest r, StreamObserver<Status> out) {
            change(out, OK, nas -> {
                Lab.FcGroup group = mapped(nas, r.getGroupIndex(), r.getLunIndex());
                if (!group.enabledLuns.contains(r.getLunIndex())) {
                    group.enabledLuns.add(r.getLunIndex());
                }
                return OK;
            });
        }

        @Override
        public void disableFcLun(EditFcLunStatusRequest r, StreamObserver<Status> out) {
            change(out, OK, nas -> {
                mapped(nas, r.getGroupIndex(), r.getLunIndex()).enabledLuns.remove((Integer) r.getLunIndex());
                return OK;
            });
        }

        @Override
        public void addFcInitiator(EditFcInitiatorRequest r, StreamObserver<Status> out) {
            change(out, OK, nas -> {
                Lab.Lun lun = Services.lun(fc(nas), r.getLunIndex());
                String wwpn = r.getInitiatorWwpn().toLowerCase();
                if (wwpn.isEmpty()) {
                    throw refuse(StatusCode.ERROR_INVALID_PARAMETER, "no initiator WWPN");
                }
                if (!lun.fcInitiators.contains(wwpn)) {
                    lun.fcInitiators.add(wwpn);
                }
                return OK;
            });
        }
    }

    static final class FcPortApi extends FcPortApiGrpc.FcPortApiImplBase {
        @Override
        public void getFcPortList(Empty r, StreamObserver<GetFcPortListResponse> out) {
            query(out, GetFcPortListResponse.getDefaultInstance(), nas -> {
                GetFcPortListResponse.Builder reply = GetFcPortListResponse.newBuilder();
                fc(nas).fcPorts.forEach(p -> reply.addPort(com.zendavel.qapi.plugin.fc.proto.FcPort.newBuilder()
                        .setWwpn(p.wwpn).setController(p.controller).setStatus(FcPortStatus.Value.valueOf(p.status))
                        .addAllInitiator(p.initiators)));
                return reply.build();
            });
        }
    }
}
