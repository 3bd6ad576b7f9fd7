/*
 * Declares an empty final class with no fields or methods.
 */
package nielsen.metersdk.localvpn.net;

public final class NetworkStateController$$ExternalSyntheticApiModelOutline1 {}
