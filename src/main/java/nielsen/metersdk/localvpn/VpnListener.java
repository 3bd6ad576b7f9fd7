package nielsen.metersdk.localvpn;

/**
 * Told when MeterSdk has set up the VPN, so that MeterSdk.getVpn() and getVpnStatus() answer.
 */
public interface VpnListener {
    void onInit();
}
