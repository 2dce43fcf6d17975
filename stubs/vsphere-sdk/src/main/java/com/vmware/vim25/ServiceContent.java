// Stand-in for VMware's vim25 API (com.vmware.vim25): only the members this project calls.
package com.vmware.vim25;

/**
 * Unlike the vim25 ServiceContent, managers such as searchIndex, fileManager and licenseManager
 * are absent, so only these eight references and the about info can be read.
 */
public class ServiceContent {
    private ManagedObjectReference propertyCollector;
    private ManagedObjectReference rootFolder;
    private ManagedObjectReference sessionManager;
    private ManagedObjectReference taskManager;
    private ManagedObjectReference eventManager;
    private ManagedObjectReference extensionManager;
    private ManagedObjectReference viewManager;
    private ManagedObjectReference storageResourceManager;
    private AboutInfo about;

    public ManagedObjectReference getPropertyCollector() {
        return propertyCollector;
    }

    public void setPropertyCollector(ManagedObjectReference value) {
        this.propertyCollector = value;
    }

    public ManagedObjectReference getRootFolder() {
        return rootFolder;
    }

    public void setRootFolder(ManagedObjectReference value) {
        this.rootFolder = value;
    }

    public ManagedObjectReference getSessionManager() {
        return sessionManager;
    }

    public void setSessionManager(ManagedObjectReference value) {
        this.sessionManager = value;
    }

    public ManagedObjectReference getTaskManager() {
        return taskManager;
    }

    public void setTaskManager(ManagedObjectReference value) {
        this.taskManager = value;
    }

    public ManagedObjectReference getEventManager() {
        return eventManager;
    }

    public void setEventManager(ManagedObjectReference value) {
        this.eventManager = value;
    }

    public ManagedObjectReference getExtensionManager() {
        return extensionManager;
    }

    public void setExtensionManager(ManagedObjectReference value) {
        this.extensionManager = value;
    }

    public ManagedObjectReference getViewManager() {
        return viewManager;
    }

    public void setViewManager(ManagedObjectReference value) {
        this.viewManager = value;
    }

    public ManagedObjectReference getStorageResourceManager() {
        return storageResourceManager;
    }

    public void setStorageResourceManager(ManagedObjectReference value) {
        this.storageResourceManager = value;
    }

    public AboutInfo getAbout() {
        return about;
    }

    public void setAbout(AboutInfo value) {
        this.about = value;
    }
}
