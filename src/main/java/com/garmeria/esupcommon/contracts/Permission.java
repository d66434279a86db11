package com.garmeria.esupcommon.contracts;

/**
 * A user's permission on one resource, as returned by GetUserResourcePermissionsWithParent.
 */
public class Permission {
    private Resource Resource;
    private boolean Authorized;
    private boolean Granted;

    public Resource getResource() {
        return Resource;
    }

    public boolean isAuthorized() {
        return Authorized;
    }

    public boolean isGranted() {
        return Granted;
    }
}
