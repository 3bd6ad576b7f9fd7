package com.torvetia.odm.metersdkapplication.model;

/**
 * A runtime permission as the onboarding shows it: its name and why the meter needs it.
 */
public class Permission {
    private final String permissionName;
    private final String permissionDetail;

    public Permission(String permissionName, String permissionDetail) {
        this.permissionName = permissionName;
        this.permissionDetail = permissionDetail;
    }

    public String getPermissionName() {
        return permissionName;
    }

    public String getPermissionDetail() {
        return permissionDetail;
    }
}
