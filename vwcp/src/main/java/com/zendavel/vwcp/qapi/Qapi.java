/*
 * Wraps gRPC blocking stubs for a NAS management service (QAPI) behind plain Java methods covering
 * FC groups and LUNs, iSCSI targets, network services, QoS, shared folders, snapshot sync jobs,
 * storage and system information. setup must run before any other call. It connects a QapiManager
 * on the configured local endpoint to the NAS, and init builds all the stubs on the one channel
 * that connect returns. Most wrappers build a protobuf request, call their stub and pass the
 * returned status code to checkStatusCode, which throws a plain Exception unless the code is
 * SUCCESS. The DsCreationInfo overloads near the end build on these wrappers, catch errors and
 * return -1, and teardown releases the connection.
 */
package com.zendavel.vwcp.qapi;

import com.google.protobuf.Empty;
import com.zendavel.qapi.client.Nas;
import com.zendavel.qapi.client.QapiException;
import com.zendavel.qapi.client.QapiManager;
import com.zendavel.qapi.plugin.app.proto.GetSnapSyncJobListResponse;
import com.zendavel.qapi.plugin.app.proto.SnapSyncApiGrpc;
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
import com.zendavel.qapi.plugin.fc.proto.GetFcGroupListResponse;
import com.zendavel.qapi.plugin.fc.proto.GetFcPortListResponse;
import com.zendavel.qapi.plugin.iscsi.proto.AddInitiatorRequest;
import com.zendavel.qapi.plugin.iscsi.proto.Chap;
import com.zendavel.qapi.plugin.iscsi.proto.CreateTargetRequest;
import com.zendavel.qapi.plugin.iscsi.proto.CreateTargetResponse;
import com.zendavel.qapi.plugin.iscsi.proto.EditLunMappingRequest;
import com.zendavel.qapi.plugin.iscsi.proto.GetIscsiInfoResponse;
import com.zendavel.qapi.plugin.iscsi.proto.GetIscsiPortalInfoResponse;
import com.zendavel.qapi.plugin.iscsi.proto.IscsiApiGrpc;
import com.zendavel.qapi.plugin.iscsi.proto.IscsiLunApiGrpc;
import com.zendavel.qapi.plugin.iscsi.proto.IscsiTargetApiGrpc;
import com.zendavel.qapi.plugin.iscsi.proto.RemoveInitiatorRequest;
import com.zendavel.qapi.plugin.iscsi.proto.SetChapRequest;
import com.zendavel.qapi.plugin.iscsi.proto.TargetIQN;
import com.zendavel.qapi.plugin.network.proto.GetDomainSecurityResponse;
import com.zendavel.qapi.plugin.network.proto.GetNetworkInfoResponse;
import com.zendavel.qapi.plugin.network.proto.GetServiceBindingInfoResponse;
import com.zendavel.qapi.plugin.network.proto.NetworkApiGrpc;
import com.zendavel.qapi.plugin.proto.Status;
import com.zendavel.qapi.plugin.proto.StatusCode;
import com.zendavel.qapi.plugin.qos.proto.GetQosInfoResponse;
import com.zendavel.qapi.plugin.qos.proto.QosApiGrpc;
import com.zendavel.qapi.plugin.qos.proto.QosGroupInfo;
import com.zendavel.qapi.plugin.qos.proto.QosGroupMemberType;
import com.zendavel.qapi.plugin.qos.proto.QosGroupName;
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
import com.zendavel.qapi.plugin.storage.proto.LunIndex;
import com.zendavel.qapi.plugin.storage.proto.LunStatus;
import com.zendavel.qapi.plugin.storage.proto.StorageApiGrpc;
import com.zendavel.qapi.plugin.system.proto.Feature;
import com.zendavel.qapi.plugin.system.proto.GetFeaturesResponse;
import com.zendavel.qapi.plugin.system.proto.GetSystemInfoResponse;
import com.zendavel.qapi.plugin.system.proto.SystemApiGrpc;
import com.zendavel.vwcp.ds.DsCreationInfo;
import com.zendavel.vwcp.util.logging.Slf4jJdk14LogConfiguration;

import io.grpc.ManagedChannel;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Qapi {

    /**
     * A static block below attaches extra handlers to this shared logger once, when the class
     * loads.
     */
    private static final Logger LOG = LoggerFactory.getLogger(Qapi.class);
    /**
     * Host and port of the QAPI service that the QapiManager talks to. The NAS address itself is
     * passed separately to setup, so these two fields are not the NAS endpoint.
     */
    private String qapiAddress = "localhost";
    private int qapiPort = 11171;
    /**
     * Both the manager and the NAS descriptor are kept after setup because teardown needs the same
     * pair to disconnect and shut down.
     */
    private QapiManager manager;
    private Nas nas;
    /**
     * The stubs stay null until setup succeeds and init fills them. Calling any wrapper before
     * that fails with a NullPointerException when it dereferences its stub.
     */
    private FcGroupApiGrpc.FcGroupApiBlockingStub stub4FcGroup;
    private FcLunApiGrpc.FcLunApiBlockingStub stub4FcLun;
    private FcPortApiGrpc.FcPortApiBlockingStub stub4FcPort;
    private IscsiApiGrpc.IscsiApiBlockingStub stub4Iscsi;
    private IscsiLunApiGrpc.IscsiLunApiBlockingStub stub4IscsiLun;
    private IscsiTargetApiGrpc.IscsiTargetApiBlockingStub stub4IscsiTarget;
    private NetworkApiGrpc.NetworkApiBlockingStub stub4Network;
    private NetworkServiceApiGrpc.NetworkServiceApiBlockingStub stub4NetworkService;
    private QosApiGrpc.QosApiBlockingStub stub4Qos;
    private SharedFolderApiGrpc.SharedFolderApiBlockingStub stub4SharedFolder;
    private SnapSyncApiGrpc.SnapSyncApiBlockingStub stub4SnapSync;
    private StorageApiGrpc.StorageApiBlockingStub stub4Storage;
    private SystemApiGrpc.SystemApiBlockingStub stub4System;

    static {
        // Runs once per class load, so every Qapi instance shares the same configured logger.
        Slf4jJdk14LogConfiguration.addHandlers(LOG);
    }

    /**
     * The manager and nas fields are assigned before connecting, so teardown can still be called
     * after a failed connect. Only QapiException is translated; any other exception from connect
     * propagates unchanged.
     */
    public void setup(String nasIp, int nasPort, String nasUsername, String nasPassword, boolean https) throws Exception {
        this.manager = new QapiManager(qapiAddress, qapiPort);
        this.nas = new Nas(nasIp, nasPort, nasUsername, nasPassword, https);
        try {
            // connect returns the ManagedChannel for this NAS, and init immediately derives every
            // service stub from it.
            init(manager.connect(nas));
        } catch (QapiException e) {
            // The failure is logged only at trace level. The useful detail, the gRPC status code
            // and message, goes into the rethrown exception instead, for example "Failed to
            // connect to NAS: UNAVAILABLE, <message>".
            LOG.trace("QAPI connected to NAS({}) failed.", nasIp);
            throw new Exception("Failed to connect to NAS: " + e.getStatus().getCode().toString() + ", " + e.getStatus().getMessage());
        }
    }

    /**
     * All thirteen stubs share the single channel, so they share its connection and lifetime. Once
     * the manager is shut down, every stub becomes unusable together.
     */
    private void init(ManagedChannel ch) {
        this.stub4FcGroup = FcGroupApiGrpc.newBlockingStub(ch);
        this.stub4FcLun = FcLunApiGrpc.newBlockingStub(ch);
        this.stub4FcPort = FcPortApiGrpc.newBlockingStub(ch);
        this.stub4Iscsi = IscsiApiGrpc.newBlockingStub(ch);
        this.stub4IscsiLun = IscsiLunApiGrpc.newBlockingStub(ch);
        this.stub4IscsiTarget = IscsiTargetApiGrpc.newBlockingStub(ch);
        this.stub4Network = NetworkApiGrpc.newBlockingStub(ch);
        this.stub4NetworkService = NetworkServiceApiGrpc.newBlockingStub(ch);
        this.stub4Qos = QosApiGrpc.newBlockingStub(ch);
        this.stub4SharedFolder = SharedFolderApiGrpc.newBlockingStub(ch);
        this.stub4SnapSync = SnapSyncApiGrpc.newBlockingStub(ch);
        this.stub4Storage = StorageApiGrpc.newBlockingStub(ch);
        this.stub4System = SystemApiGrpc.newBlockingStub(ch);
    }

    /**
     * Disconnect runs before shutdown, and each step has its own try, so a failing disconnect
     * still lets shutdown run. Exceptions from both steps are discarded, so teardown never throws
     * to its caller.
     */
    public void teardown() {
        try {
            this.manager.disconnect(nas);
        } catch (Exception e) {

        }
        try {
            this.manager.shutdown();
        } catch (Exception e) {

        }
    }

    /**
     * Central success check used by the wrappers. Any code other than SUCCESS becomes an Exception
     * whose text names the action, for example "QAPI deleteFcGroup failed: <code>, <server
     * message>", which lets callers tell which RPC failed.
     */
    private void checkStatusCode(StatusCode code, String message, String actionName) throws Exception {
        if (code != StatusCode.SUCCESS) {
            throw new Exception("QAPI " + actionName + " failed: " + code.toString() + ", " + message);
        }
    }

    /**
     * Returns the whole response rather than just a flag, so the caller can read the new group's
     * fields once the embedded rpcStatus has passed the check.
     */
    public CreateFcGroupResponse createFcGroup(String name) throws Exception {
        FcGroupName groupName = FcGroupName.newBuilder()
                .setValue(name)
                .build();
        CreateFcGroupResponse response = this.stub4FcGroup.createFcGroup(groupName);
        // List and create responses carry their status in an embedded rpcStatus message. Pure
        // command RPCs such as deleteFcGroup return a Status directly, so the two kinds read the
        // code differently.
        checkStatusCode(response.getRpcStatus().getCode(), 
                response.getRpcStatus().getMessage(), "createFcGroup");
        return response;
    }

    /**
     * The group is addressed by its numeric index, not by the name used at creation. Callers get
     * that index from createFcGroup's response or from getFcGroupList.
     */
    public void deleteFcGroup(int portGroupIndex) throws Exception {
        FcGroupIndex groupIndex = FcGroupIndex.newBuilder()
                .setValue(portGroupIndex)
                .build();
        Status response = this.stub4FcGroup.deleteFcGroup(groupIndex);
        checkStatusCode(response.getCode(), response.getMessage(), "deleteFcGroup");
    }

    public GetFcGroupListResponse getFcGroupList() throws Exception{
        // Parameterless RPCs take a protobuf Empty. newBuilder().build() and getDefaultInstance(),
        // used elsewhere in this class, yield equal empty messages.
        Empty request = Empty.newBuilder().build();
        GetFcGroupListResponse response = this.stub4FcGroup.getFcGroupList(request);
        checkStatusCode(response.getRpcStatus().getCode(), response.getRpcStatus().getMessage(), "getFcGroupList");
        return response;
    }

    /**
     * The port is identified by its WWPN string, and the group by the index the server assigned to
     * it.
     */
    public void addFcPortToGroup(int groupIndex, String portWwpn) throws Exception {
        AddFcPortToGroupRequest request = AddFcPortToGroupRequest.newBuilder()
                .setGroupIndex(groupIndex)
                .setPortWwpn(portWwpn)
                .build();
        Status response = this.stub4FcGroup.addFcPortToGroup(request);
        checkStatusCode(response.getCode(), response.getMessage(), "addFcPortToGroup");
    }

    /**
     * Mapping and unmapping share EditFcLunMappingRequest; only the stub method chosen differs.
     */
    public void mapLunToFcGroup(int lunIndex, int groupIndex) throws Exception{
        EditFcLunMappingRequest request = EditFcLunMappingRequest.newBuilder()
                .setLunIndex(lunIndex)
                .setGroupIndex(groupIndex)
                .build();
        Status response = this.stub4FcLun.mapLunToFcGroup(request);
        checkStatusCode(response.getCode(), response.getMessage(), "mapLunToFcGroup");
    }

    public void unmapLunFromFcGroup(int lunIndex, int groupIndex) throws Exception {
        EditFcLunMappingRequest request = EditFcLunMappingRequest.newBuilder()
                .setLunIndex(lunIndex)
                .setGroupIndex(groupIndex)
                .build();

        Status response = this.stub4FcLun.unmapLunFromFcGroup(request);
        checkStatusCode(response.getCode(), response.getMessage(), "unmapLunFromFcGroup");
    }

    /**
     * Enable and disable share EditFcLunStatusRequest with the same lun and group pair. The server
     * decides the state from which RPC is invoked, not from a flag in the request.
     */
    public void enableFcLun(int lunIndex, int groupIndex) throws Exception {
        EditFcLunStatusRequest request = EditFcLunStatusRequest.newBuilder()
                .setLunIndex(lunIndex)
                .setGroupIndex(groupIndex)
                .build();

        Status response = this.stub4FcLun.enableFcLun(request);
        checkStatusCode(response.getCode(), response.getMessage(), "enableFcLun");
    }

    public void disableFcLun(int lunIndex, int groupIndex) throws Exception {
        EditFcLunStatusRequest request = EditFcLunStatusRequest.newBuilder()
                .setLunIndex(lunIndex)
                .setGroupIndex(groupIndex)
                .build();

        Status response = this.stub4FcLun.disableFcLun(request);
        checkStatusCode(response.getCode(), response.getMessage(), "disableFcLun");
    }

    /**
     * The initiator is attached to the LUN by its index, with no group index, unlike the mapping
     * and status calls above.
     */
    public void addFcLunInitiator(int lunIndex, String initiatorWwpn) throws Exception {
        EditFcInitiatorRequest request = EditFcInitiatorRequest.newBuilder()
                .setLunIndex(lunIndex)
                .setInitiatorWwpn(initiatorWwpn)
                .build();

        Status response = this.stub4FcLun.addFcInitiator(request);
        checkStatusCode(response.getCode(), response.getMessage(), "addFcLunInitiator");
    }

    public GetFcPortListResponse getFcPortList() throws Exception {
        Empty request = Empty.newBuilder().build();
        GetFcPortListResponse response = this.stub4FcPort.getFcPortList(request);
        checkStatusCode(response.getRpcStatus().getCode(), response.getRpcStatus().getMessage(), "getFcPortList");
        return response;
    }

    public GetIscsiInfoResponse getIscsiInfo() throws Exception {
        Empty request = Empty.newBuilder().build();
        GetIscsiInfoResponse response = this.stub4Iscsi.getIscsiInfo(request);
        checkStatusCode(response.getRpcStatus().getCode(), response.getRpcStatus().getMessage(), "getIscsiInfo");
        return response;
    }

    public GetIscsiPortalInfoResponse getIscsiPortalInfo() throws Exception {
        Empty request = Empty.newBuilder().build();
        GetIscsiPortalInfoResponse response = this.stub4Iscsi.getIscsiPortalInfo(request);
        checkStatusCode(response.getRpcStatus().getCode(), response.getRpcStatus().getMessage(), "getIscsiPortalInfo");
        return response;
    }

    /**
     * Returns the Status even though checkStatusCode has already thrown on any failure. A returned
     * value therefore always carries SUCCESS, plus the server's message.
     */
    public Status mapLunToTarget(int lunIndex, String targetIqn) throws Exception {
        EditLunMappingRequest request = EditLunMappingRequest.newBuilder()
                .setLunIndex(lunIndex)
                .setTargetIqn(targetIqn)
                .build();
        Status response = this.stub4IscsiLun.mapLunToTarget(request);
        checkStatusCode(response.getCode(), response.getMessage(), "mapLunToTarget");
        return response;
    }

    /**
     * The target is created for the named controller. The response, which holds its identifiers,
     * is returned once its rpcStatus is SUCCESS.
     */
    public CreateTargetResponse createTarget(String targetName, String controllerName) throws Exception {
        CreateTargetRequest request = CreateTargetRequest.newBuilder()
                .setTargetName(targetName)
                .setControllerName(controllerName)
                .build();
        CreateTargetResponse response = this.stub4IscsiTarget.createTarget(request);
        checkStatusCode(response.getRpcStatus().getCode(), response.getRpcStatus().getMessage(), "createTarget");
        return response;
    }

    /**
     * Deactivate and delete both address the target by its IQN string, wrapped in a TargetIQN
     * message.
     */
    public void deactivateTarget(String targetIqn) throws Exception {
        TargetIQN request = TargetIQN.newBuilder()
                .setValue(targetIqn)
                .build();
        Status response = this.stub4IscsiTarget.deactivateTarget(request);
        checkStatusCode(response.getCode(), response.getMessage(), "deactivateTarget");
    }

    public void deleteTarget(String targetIqn) throws Exception {
        TargetIQN request = TargetIQN.newBuilder()
                .setValue(targetIqn)
                .build();
        Status response = this.stub4IscsiTarget.deleteTarget(request);
        checkStatusCode(response.getCode(), response.getMessage(), "deleteTarget");
    }

    /**
     * As with mapLunToTarget, the returned Status can only be a SUCCESS one, because failures
     * throw first.
     */
    public Status addInitiator(String targetIqn, String initiatorIqn) throws Exception {
        AddInitiatorRequest request = AddInitiatorRequest.newBuilder()
                .setTargetIqn(targetIqn)
                .setInitiatorIqn(initiatorIqn)
                .build();
        Status response = this.stub4IscsiTarget.addInitiator(request);
        checkStatusCode(response.getCode(), response.getMessage(), "addInitiator");
        return response;
    }

    public void removeInitiator(String targetIqn, String initiatorIqn) throws Exception {
        RemoveInitiatorRequest request = RemoveInitiatorRequest.newBuilder()
                .setTargetIqn(targetIqn)
                .setInitiatorIqn(initiatorIqn)
                .build();
        Status response = this.stub4IscsiTarget.removeInitiator(request);
        checkStatusCode(response.getCode(), response.getMessage(), "removeInitiator");
    }

    /**
     * Both the CHAP and the mutual CHAP blocks are sent on every call, including when their
     * enabled flag is false. Generated protobuf setters reject null strings with a
     * NullPointerException, so callers must pass non-null usernames and passwords, empty ones if
     * unused.
     */
    public void setChap(String targetIqn, boolean chapEnabled, String chapUsername, String chapPassword,
                        boolean mutualChapEnabled, String mutualChapUsername, String mutualChapPassword) throws Exception {
        SetChapRequest request = SetChapRequest.newBuilder()
                .setTargetIqn(targetIqn)
                .setChap(Chap.newBuilder()
                        .setEnabled(chapEnabled)
                        .setUsername(chapUsername)
                        .setPassword(chapPassword))
                .setMutualChap(Chap.newBuilder()
                        .setEnabled(mutualChapEnabled)
                        .setUsername(mutualChapUsername)
                        .setPassword(mutualChapPassword))
                .build();
        Status response = this.stub4IscsiTarget.setChap(request);
        checkStatusCode(response.getCode(), response.getMessage(), "setChap");
    }

    public GetServiceBindingInfoResponse getServiceBindingInfo() throws Exception {
        // Empty.getDefaultInstance() avoids building a new empty message; the server sees the same
        // request as with newBuilder().build().
        Empty request = Empty.getDefaultInstance();
        GetServiceBindingInfoResponse response = this.stub4Network.getServiceBindingInfo(request);
        checkStatusCode(response.getRpcStatus().getCode(),
                response.getRpcStatus().getMessage(), "getServiceBindingInfo");
        return response;
    }

    public GetNetworkInfoResponse getNetworkInfo() throws Exception {
        GetNetworkInfoResponse response  = this.stub4Network.getNetworkInfo(Empty.getDefaultInstance());
        checkStatusCode(response.getRpcStatus().getCode(),
                response.getRpcStatus().getMessage(), "getNetworkInfo");
        return response;
    }

    public GetSettingsResponse getSettings() throws Exception {
        Empty request = Empty.newBuilder().build();
        GetSettingsResponse response = this.stub4NetworkService.getSettings(request);
        checkStatusCode(response.getRpcStatus().getCode(),
                response.getRpcStatus().getMessage(), "getSettings");
        return response;
    }

    /**
     * Sends a single ISCSI setting with enabled set to true. Other services are not included in
     * the request.
     */
    public Status enableIscsiService() throws Exception {
        EnableServiceRequest request = EnableServiceRequest.newBuilder()
                .addSetting(NetworkServiceSetting.newBuilder()
                        .setService(NetworkService.Value.ISCSI)
                        .setEnabled(true))
                .build();
        Status response = this.stub4NetworkService.enableService(request);
        checkStatusCode(response.getCode(), response.getMessage(), "enableIscsiService");
        return response;
    }

    /**
     * One request carries two settings, NFS and NFS4, each with its own flag, so both services'
     * desired states are sent together in one call.
     */
    public Status enableNfsService(boolean nfsEnabled, boolean nfs4Enabled) throws Exception {
        EnableServiceRequest request = EnableServiceRequest.newBuilder()
                .addSetting(NetworkServiceSetting.newBuilder()
                        .setService(NetworkService.Value.NFS)
                        .setEnabled(nfsEnabled))
                .addSetting(NetworkServiceSetting.newBuilder()
                        .setService(NetworkService.Value.NFS4)
                        .setEnabled(nfs4Enabled))
                .build();
        Status response = this.stub4NetworkService.enableService(request);
        checkStatusCode(response.getCode(), response.getMessage(), "enableNfsService");
        return response;
    }

    /**
     * Takes no parameters. Groups and policies are created by separate calls below.
     */
    public void enableQos() throws Exception {
        Empty request = Empty.newBuilder().build();
        Status response = this.stub4Qos.enableQos(request);
        checkStatusCode(response.getCode(), response.getMessage(), "enableQos");
    }

    /**
     * Returns the QoS information response once its embedded rpcStatus has passed the check.
     */
    public GetQosInfoResponse getQosInfo() throws Exception {
        Empty request = Empty.newBuilder().build();
        GetQosInfoResponse response = this.stub4Qos.getQosInfo(request);
        checkStatusCode(response.getRpcStatus().getCode(), response.getRpcStatus().getMessage(), "getQosInfo");
        return response;
    }

    /**
     * The group is created with exactly one member name. The member type string is mapped by
     * transformMemberType, so an unrecognised type quietly becomes LUN rather than failing here.
     */
    public void createQosGroup(String name, String policyName, String poolName, String memberType, String memberName) throws Exception {
        QosGroupInfo request = QosGroupInfo.newBuilder()
                .setName(name)
                .setPolicyName(policyName)
                .setPoolName(poolName)
                .setMemberType(transformMemberType(memberType))
                .addMemberName(memberName)
                .build();
        Status response = this.stub4Qos.createQosGroup(request);
        checkStatusCode(response.getCode(), response.getMessage(), "createQoSGroup");
    }

    /**
     * Case-insensitive mapping of a member type string to the protobuf enum. For example,
     * "sharedfolder" becomes SHARED_FOLDER, "lun" becomes LUN, and any other text such as "volume"
     * also becomes LUN. A null argument fails with a NullPointerException at toUpperCase.
     */
    private QosGroupMemberType.Value transformMemberType(String memberType) {
        // The initial LUN value doubles as the fallback kept by the default branch.
        QosGroupMemberType.Value memberTypeValue = QosGroupMemberType.Value.LUN;
        switch (memberType.toUpperCase()) {
            case "LUN":
                memberTypeValue = QosGroupMemberType.Value.LUN;
                break;
            case "SHAREDFOLDER":
                memberTypeValue = QosGroupMemberType.Value.SHARED_FOLDER;
                break;
            default:
                break;
        }
        return memberTypeValue;
    }

    public void deleteQosGroup(String groupName) throws Exception {
        QosGroupName request = QosGroupName.newBuilder().setValue(groupName).build();
        Status response = this.stub4Qos.deleteQosGroup(request);
        checkStatusCode(response.getCode(), response.getMessage(), "deleteQosGroup");
    }

    /**
     * priority and ioType arrive as an int and a string and are mapped through transformPriority
     * and transformIoType. The four throughput numbers are forwarded unchanged in a nested
     * QosPolicyThroughputLimit.
     */
    public void createQosPolicy(String name, int priority, String ioType, int max, int min, int burst, int burstTime) throws Exception {
        QosPolicyInfo request = QosPolicyInfo.newBuilder()
                .setName(name)
                .setPriority(transformPriority(priority))
                .setIoType(transformIoType(ioType))
                .setThroughputLimit(QosPolicyThroughputLimit.newBuilder()
                        .setMax(max)
                        .setMin(min)
                        .setBurst(burst)
                        .setBurstTime(burstTime))
                .build();
        Status response = this.stub4Qos.createQosPolicy(request);
        checkStatusCode(response.getCode(), response.getMessage(), "createQosPolicy");
    }

    /**
     * Only the exact values 20, 40, 60, 80 and 100 map to LOWEST through HIGHEST; for example, 50
     * yields UNRECOGNIZED. Generated protobuf setters refuse UNRECOGNIZED with an
     * IllegalArgumentException, so such a priority makes the caller fail while it builds the
     * request, before any RPC is sent.
     */
    private QosPolicyPriority.Value transformPriority(int priority) {
        switch (priority) {
            case 20:
                return QosPolicyPriority.Value.LOWEST;
            case 40:
                return QosPolicyPriority.Value.LOW;
            case 60:
                return QosPolicyPriority.Value.MEDIUM;
            case 80:
                return QosPolicyPriority.Value.HIGH;
            case 100:
                return QosPolicyPriority.Value.HIGHEST;
            default:
                return QosPolicyPriority.Value.UNRECOGNIZED;
        }
    }

    /**
     * Case-insensitive: "throughput" becomes THROUGHPUT, while "iops" and any unrecognised text
     * become IOPS, the initial value that the default branch keeps.
     */
    private QosPolicyIoType.Value transformIoType(String ioType) {
        QosPolicyIoType.Value ioTypeValue = QosPolicyIoType.Value.IOPS;
        switch (ioType.toUpperCase()) {
            case "IOPS":
                ioTypeValue = QosPolicyIoType.Value.IOPS;
                break;
            case "THROUGHPUT":
                ioTypeValue = QosPolicyIoType.Value.THROUGHPUT;
                break;
            default:
                break;
        }
        return ioTypeValue;
    }

    /**
     * The policy is addressed by name, wrapped in a QosPolicyName message.
     */
    public void deleteQosPolicy(String policyName) throws Exception {
        QosPolicyName request = QosPolicyName.newBuilder().setValue(policyName).build();
        Status response = this.stub4Qos.deleteQosPolicy(request);
        checkStatusCode(response.getCode(), response.getMessage(), "deleteQosPolicy");
    }

    /**
     * Builds the same QosPolicyInfo as createQosPolicy, with the same int and string translations,
     * but sends it to modifyQosPolicy. The policy is matched by name.
     */
    public void modifyQosPolicy(String name, int priority, String ioType, int max, int min, int burst, int burstTime) throws Exception {
        QosPolicyInfo request = QosPolicyInfo.newBuilder()
                .setName(name)
                .setPriority(transformPriority(priority))
                .setIoType(transformIoType(ioType))
                .setThroughputLimit(QosPolicyThroughputLimit.newBuilder()
                        .setMax(max)
                        .setMin(min)
                        .setBurst(burst)
                        .setBurstTime(burstTime))
                .build();
        Status response = this.stub4Qos.modifyQosPolicy(request);
        checkStatusCode(response.getCode(), response.getMessage(), "modifyQosPolicy");
    }

    /**
     * Overload for callers that already hold the enum values. No translation is applied, so
     * whatever enum is passed reaches the builder as is.
     */
    public void modifyQosPolicy(String name, QosPolicyPriority.Value priority, QosPolicyIoType.Value ioType, int max, int min, int burst, int burstTime) throws Exception {
        QosPolicyInfo request = QosPolicyInfo.newBuilder()
                .setName(name)
                .setPriority(priority)
                .setIoType(ioType)
                .setThroughputLimit(QosPolicyThroughputLimit.newBuilder()
                        .setMax(max)
                        .setMin(min)
                        .setBurst(burst)
                        .setBurstTime(burstTime))
                .build();
        Status response = this.stub4Qos.modifyQosPolicy(request);
        checkStatusCode(response.getCode(), response.getMessage(), "modifyQosPolicy");
    }

    /**
     * volumeCapacity is parsed with Long.parseLong, so non-numeric text throws
     * NumberFormatException before any RPC. allocationMethodValue is one-based: 1 selects the enum
     * whose number is 0, 2 selects number 1. Each int flag is true only when it equals 1, so 0 and
     * 2 both give false.
     */
    public void createSharedFolder(String name, String poolId, String volumeCapacity, int allocationMethodValue, int dedupEnabled, int ssdCacheEnabled, int compressionEnabled) throws Exception {
        CreateSharedFolderRequest request = CreateSharedFolderRequest.newBuilder()
                .setName(name)
                .setPoolId(poolId)
                .setVolumeCapacity(Long.parseLong(volumeCapacity))
                .setAllocationMethod(AllocationMethod.Value.valueOf(allocationMethodValue - 1))
                .setDedupEnabled(dedupEnabled == 1)
                .setSsdCacheEnabled(ssdCacheEnabled == 1)
                .setCompressionEnabled(compressionEnabled == 1)
                .build();
        Status response = this.stub4SharedFolder.createSharedFolder(request);
        checkStatusCode(response.getCode(), response.getMessage(), "createSharedFolder");
    }

    /**
     * Creates the folder on an existing volume identified by its numeric id, instead of creating
     * new storage as createSharedFolder does.
     */
    public void createSharedFolderOnVolume(String name, int volumeId) throws Exception {
        CreateSharedFolderOnVolumeRequest request = CreateSharedFolderOnVolumeRequest.newBuilder()
                .setName(name)
                .setVolumeId(volumeId)
                .build();
        Status response = this.stub4SharedFolder.createSharedFolderOnVolume(request);
        checkStatusCode(response.getCode(), response.getMessage(), "createSharedFolderOnVolume");
    }

    /**
     * Returns the shared folder list response once its embedded rpcStatus has passed the check.
     */
    public GetSharedFolderListResponse getSharedFolderList() throws Exception {
        Empty request = Empty.newBuilder().build();
        GetSharedFolderListResponse response = this.stub4SharedFolder.getSharedFolderList(request);
        checkStatusCode(response.getRpcStatus().getCode(), response.getRpcStatus().getMessage(), "getSharedFolderList");
        return response;
    }

    public void deleteSharedFolder(String sharedFolderName) throws Exception {
        // An empty name returns without calling the server, so callers can pass "" to mean that
        // there is nothing to delete. A null name throws NullPointerException at equals.
        if(sharedFolderName.equals("")){
            return;
        }else{
            SharedFolderName request = SharedFolderName.newBuilder().setValue(sharedFolderName).build();
            Status response = this.stub4SharedFolder.deleteSharedFolder(request);
            // ERROR_VOLUME_HAS_OTHER_SHARED_FOLDER is deliberately treated as success and not
            // thrown. Every other non-SUCCESS code still fails through checkStatusCode.
            if(response.getCode() != StatusCode.ERROR_VOLUME_HAS_OTHER_SHARED_FOLDER){
                checkStatusCode(response.getCode(), response.getMessage(), "deleteSharedFolder");
            }
        }        
    }

    /**
     * All host addresses are added, but exactly one security mode is. forNumber returns null for
     * an unknown mode number, and adding null to a protobuf repeated field throws
     * NullPointerException, so such a mode fails before the RPC.
     */
    public void addNfsAcl(String sharedFolderName, List<String> hostAddress, int securityMode) throws Exception {
        AddNfsAclRequest request = AddNfsAclRequest.newBuilder()
                .setSharedFolderName(sharedFolderName)
                .addAllHostAddress(hostAddress)
                .addSecurityMode(SecurityMode.Value.forNumber(securityMode))
                .build();
        Status response = this.stub4SharedFolder.addNfsAcl(request);
        checkStatusCode(response.getCode(), response.getMessage(), "addNfsAcl");
    }

    /**
     * Removes the listed host addresses from the folder's NFS ACL; no security mode is involved.
     */
    public void removeNfsAcl(String sharedFolderName, List<String> hostAddress) throws Exception {
        RemoveNfsAclRequest request = RemoveNfsAclRequest.newBuilder()
                .setSharedFolderName(sharedFolderName)
                .addAllHostAddress(hostAddress)
                .build();
        Status response = this.stub4SharedFolder.removeNfsAcl(request);
        checkStatusCode(response.getCode(), response.getMessage(), "removeNfsAcl");
    }

    /**
     * Returns the snapshot sync job list response once its embedded rpcStatus has passed the
     * check.
     */
    public GetSnapSyncJobListResponse getJobList() throws Exception {
        Empty request = Empty.newBuilder().build();
        GetSnapSyncJobListResponse response = this.stub4SnapSync.getJobList(request);
        checkStatusCode(response.getRpcStatus().getCode(), response.getRpcStatus().getMessage(), "getJobList");
        return response;
    }

    /**
     * The response is returned whole because callers need its LUN index for the later status
     * polling, mapping and deletion calls.
     */
    public CreateLunResponse createBlockBasedLun(String name, int capacity,
                                                 AllocationMethod.Value allocationMethod,
                                                 String poolId, boolean dedupEnabled,
                                                 boolean ssdCacheEnabled, boolean compressionEnabled) throws Exception {
        CreateBlockBasedLunRequest request = CreateBlockBasedLunRequest.newBuilder()
                .setName(name)
                .setCapacity(capacity)
                .setAllocationMethod(allocationMethod)
                .setPoolId(poolId)
                .setDedupEnabled(dedupEnabled)
                .setSsdCacheEnabled(ssdCacheEnabled)
                .setCompressionEnabled(compressionEnabled)
                .build();
        CreateLunResponse response = this.stub4Storage.createBlockBasedLun(request);
        checkStatusCode(response.getRpcStatus().getCode(),
                response.getRpcStatus().getMessage(), "createBlockBasedLun");
        return response;
    }

    /**
     * File-based LUNs are placed at a volume path rather than in a pool, and have no dedup, SSD
     * cache or compression options in this request.
     */
    public CreateLunResponse createFileBasedLun(String name, int capacity,
                                                AllocationMethod.Value allocationMethod,
                                                String volumePath) throws Exception {
        CreateFileBasedLunRequest request = CreateFileBasedLunRequest.newBuilder()
                .setName(name)
                .setCapacity(capacity)
                .setAllocationMethod(allocationMethod)
                .setVolumePath(volumePath)
                .build();
        CreateLunResponse response = this.stub4Storage.createFileBasedLun(request);
        checkStatusCode(response.getRpcStatus().getCode(),
                response.getRpcStatus().getMessage(), "createFileBasedLun");
        return response;
    }

    /**
     * The LUN is addressed by the index returned from creation. The create-on-target helpers use
     * this call to poll the LUN status.
     */
    public GetLunInfoResponse getLunInfo(int lunIndex) throws Exception {
        GetLunInfoResponse response = this.stub4Storage
                .getLunInfo(LunIndex.newBuilder().setValue(lunIndex).build());
        checkStatusCode(response.getRpcStatus().getCode(),
                response.getRpcStatus().getMessage(), "getLunInfo");
        return response;
    }

    public GetLunListResponse getLunList() throws Exception {
        GetLunListResponse response = this.stub4Storage
                .getLunList(Empty.getDefaultInstance());
        checkStatusCode(response.getRpcStatus().getCode(),
                response.getRpcStatus().getMessage(), "getLunList");
        return response;
    }

    /**
     * Deletes by LUN index; the server's Status is checked directly.
     */
    public void deleteLun(int lunIndex) throws Exception {
        Status response = this.stub4Storage
                .deleteLun(LunIndex.newBuilder().setValue(lunIndex).build());
        checkStatusCode(response.getCode(), response.getMessage(), "deleteLun");
    }

    /**
     * Returns the pool list response once its embedded rpcStatus has passed the check.
     */
    public GetPoolListResponse getPoolList() throws Exception {
        GetPoolListResponse response = this.stub4Storage
                .getPoolList(Empty.getDefaultInstance());
        checkStatusCode(response.getRpcStatus().getCode(),
                response.getRpcStatus().getMessage(), "getPoolList");
        return response;
    }

    public GetVolumeListResponse getVolumeList() throws Exception {
        GetVolumeListResponse response = this.stub4Storage
                .getVolumeList(Empty.getDefaultInstance());
        checkStatusCode(response.getRpcStatus().getCode(),
                response.getRpcStatus().getMessage(), "getVolumeList");
        return response;
    }

    public GetSsdCacheStatusResponse getSsdCacheStatus() throws Exception {
        GetSsdCacheStatusResponse response = this.stub4Storage
                .getSsdCacheStatus(Empty.getDefaultInstance());
        checkStatusCode(response.getRpcStatus().getCode(),
                response.getRpcStatus().getMessage(), "getSsdCacheStatus");
        return response;
    }

    public GetLimitationResponse getLimitation() throws Exception {
        GetLimitationResponse response = this.stub4Storage
                .getLimitation(Empty.getDefaultInstance());
        checkStatusCode(response.getRpcStatus().getCode(),
                response.getRpcStatus().getMessage(), "getLimitation");
        return response;
    }

    public GetSystemInfoResponse getSystemInfo() throws Exception {
        Empty request = Empty.newBuilder().build();
        GetSystemInfoResponse response = this.stub4System.getSystemInfo(request);
        checkStatusCode(response.getRpcStatus().getCode(),
                response.getRpcStatus().getMessage(), "getSystemInfo");
        return response;
    }

    public GetFeaturesResponse getFeatures() throws Exception {
        GetFeaturesResponse response = this.stub4System.getFeatures(Empty.getDefaultInstance());
        checkStatusCode(response.getRpcStatus().getCode(), response.getRpcStatus().getMessage(), "getFeatures");
        return response;
    }

    /**
     * Translates DsCreationInfo fields into the typed overload and reduces the outcome to a LUN
     * index. Any exception, whether from the RPC, the status check or the enum lookup, is logged
     * and turned into -1, so callers must test for -1 and not catch exceptions.
     */
    public int createBlockBasedLun(String lunName, DsCreationInfo ds) {
        try {
            CreateLunResponse createLunResponse
                    = this.createBlockBasedLun(
                            lunName,
                            ds.lunSize,
                            AllocationMethod.Value.valueOf(ds.lunAllocate ^ 1),
                            ds.poolId,
                            ds.dedup == 1,
                            ds.ssdCache == 1,
                            ds.compress == 1);
            return createLunResponse.getLunIndex();
        } catch (Exception e) {
            LOG.error("createBlockBasedLun({}) failed.", lunName, e);
            return -1;
        }
    }

    /**
     * Same shape as the block-based helper: the same allocation bit flip, volPath instead of pool
     * and feature flags, and -1 for any failure.
     */
    public int createFileBasedLun(String lunName, DsCreationInfo ds) {
        try {
            CreateLunResponse createLunResponse
                    = this.createFileBasedLun(
                            lunName,
                            ds.lunSize,
                            AllocationMethod.Value.valueOf(ds.lunAllocate ^ 1),
                            ds.volPath);
            return createLunResponse.getLunIndex();
        } catch (Exception e) {
            LOG.error("createFileBasedLun({}) failed.", lunName, e);
            return -1;
        }
    }

    /**
     * Creates a block-based LUN, waits briefly for it to report READY, then maps it to the given
     * iSCSI target. -1 reports a failure at any of these steps, including ones after the LUN
     * already exists on the NAS.
     */
    public int createBlockBasedLunOnTarget(String lunName, DsCreationInfo ds, String targetIqn) {
        try {
            CreateLunResponse createLunResponse
                    = this.createBlockBasedLun(
                            lunName,
                            ds.lunSize,
                            AllocationMethod.Value.valueOf(ds.lunAllocate ^ 1),
                            ds.poolId,
                            ds.dedup == 1,
                            ds.ssdCache == 1,
                            ds.compress == 1);
            // Poll count for the loop below. Each pass sleeps one second and then fetches the LUN
            // status once.
            int retryCount = 0;
            //check lun status
            GetLunInfoResponse response;
            // Trace with a LUN that never becomes READY: the first fetch is not READY, retryCount
            // rises to 1 and 1 < 2 continues; the second fetch is not READY, retryCount rises to 2
            // and the loop ends. That gives at most two fetches, about two seconds. A READY status
            // exits at once.
            do {
                Thread.sleep(1000);
                response = this.getLunInfo(createLunResponse.getLunIndex());
            } while (response.getLunInfo().getStatus() != LunStatus.Value.READY && (++retryCount < 2));
            //map lun to target
            this.mapLunToTarget(createLunResponse.getLunIndex(), targetIqn);
            return createLunResponse.getLunIndex();
        } catch (Exception e) {
            LOG.error("createBlockBasedLunOnTarget({}) failed.", lunName, e);
            return -1;
        }
    }

    /**
     * File-based counterpart of createBlockBasedLunOnTarget, with the same two-poll wait and the
     * same mapping to the target.
     */
    public int createFileBasedLunOnTarget(String lunName, DsCreationInfo ds, String targetIqn) {
        try {
            CreateLunResponse createLunResponse
                    = this.createFileBasedLun(
                            lunName,
                            ds.lunSize,
                            AllocationMethod.Value.valueOf(ds.lunAllocate ^ 1),
                            ds.volPath);
            // At most two one-second polls, traced the same way as in the block-based variant.
            int retryCount = 0;
            //check lun status
            GetLunInfoResponse response;
            do {
                Thread.sleep(1000);
                response = this.getLunInfo(createLunResponse.getLunIndex());
            } while (response.getLunInfo().getStatus() != LunStatus.Value.READY && (++retryCount < 2));
            //map lun to target
            this.mapLunToTarget(createLunResponse.getLunIndex(), targetIqn);
            return createLunResponse.getLunIndex();
        } catch (Exception e) {
            LOG.error("createFileBasedLunOnTarget({}) failed.", lunName, e);
            return -1;
        }
    }

    /**
     * Reads domain security settings through the network stub and returns the response once its
     * rpcStatus has passed the check.
     */
    public GetDomainSecurityResponse getDomainSecurity() throws Exception {
        Empty request = Empty.getDefaultInstance();
        GetDomainSecurityResponse response = this.stub4Network.getDomainSecurity(request);
        checkStatusCode(response.getRpcStatus().getCode(), response.getRpcStatus().getMessage(), "getDomainSecurity");
        return response;
    }

    /**
     * Reports whether the feature list contains ALUA. Any failure, including a non-SUCCESS status
     * from getFeatures, is logged and reported as false, so callers cannot tell "not supported"
     * from "could not ask".
     */
    public boolean isAluaEnable() {
        try {
            GetFeaturesResponse response = this.getFeatures();
            List<Feature.Value> featureList = response.getFeatureList();
            return featureList.contains(Feature.Value.ALUA);
        } catch (Exception e) {
            LOG.error("{}", e);
            return false;
        }
    }
}
