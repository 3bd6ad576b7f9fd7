/*
 * Names each echo event with the string that EchoCall appends to the echo API base URL and sends
 * as the request's event field.
 */
package com.torvetia.odm.companion.util.echo

enum class EchoEvent(val value: String) {
    AuthToken(value = "auth-token"),
    Profile(value = "profiles"),
    AppInstall(value = "app-install"),
    AppSettings(value = "app-settings"),
    ProfilePermissions(value = "profile-perm"),
    Credentials(value = "credentials"),
    MeterFinder(value = "meter-finder"),
    ContactInfo(value = "contact-info"),
    TravelPlans(value = "travel-plans"),
    Troubleshooting(value = "troubleshooting"),
    Certificates(value = "certificate"),
    Notifications( value = "notifications"),
    UserAuth( value = "user-auth"),
    DcrPing( value = "dcr-ping"),
    Security( value = "security"),
    JailBroken( value = "jail-broken"),
    UnsupportedScreen( value = "unsupported-screen"),

    /**
     * Entries from here cover permission and service states; callForPermissions sends only
     * LocationPermission, NearbyDevicePermission and BluetoothPermission.
     */
    LocationPermission(value = "location-permission"),
    PushNotificationPermission(value = "push-notification-permission"),
    BatteryOptimizationPermission(value = "battery-optimization-permission"),
    NearbyDevicePermission(value = "nearby-device-permission"),
    BluetoothPermission(value = "bluetooth-permission"),
    BatterySavePermission(value = "battery-save-permission")
}
