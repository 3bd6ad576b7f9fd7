package com.torvetia.odm.companion

import android.app.AlarmManager
import android.content.Intent
import com.google.firebase.FirebaseApp
import com.google.gson.Gson
import com.torvetia.mqcp.mqttsn_gateway.GatewayAdapter
import com.torvetia.odm.companion.data.local.sharedpref.SharedPref
import com.torvetia.odm.companion.model.gateway.GatewayConfig
import com.torvetia.odm.companion.util.gateway.RenewGatewayCertificateBroadcast
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import standin.play.PlayServices
import standin.play.ShadowGmsRpc
import java.io.ByteArrayInputStream
import java.io.File
import java.net.ServerSocket
import java.security.cert.CertificateFactory
import java.security.cert.X509Certificate
import java.util.Calendar
import java.util.concurrent.CopyOnWriteArrayList

/**
 * The install, the household profile and the gateway certificate, from the signed-in panelist's
 * tokens to the gateway's TLS session with the household's broker, and the certificate's renewal.
 */
@Config(shadows = [ShadowGmsRpc::class])
class GatewayCertificateTest : CompanionTestBase() {

    private fun certificate(pem: String) = CertificateFactory.getInstance("X.509")
        .generateCertificate(ByteArrayInputStream(pem.toByteArray())) as X509Certificate

    private fun storedConfig() = io { app.preferencesRepository.getPreference(listOf("GWConfig")).data }
        ?.firstOrNull()?.let { Gson().fromJson(it.value, GatewayConfig::class.java) }

    @Test
    fun theInstallAndHouseholdGiveTheGatewayItsCertificateWhichTheRenewalAlarmRenews() {
        // The household's broker, on TLS with the household's CA, asking for the client's certificate.
        val port = ServerSocket(0).use { it.localPort }
        val keyStore = File(app.cacheDir, "broker.p12")
        keyStore.outputStream().use { server.brokerKeyStore("700", "localhost", "secret".toCharArray()).store(it, "secret".toCharArray()) }
        val connected = CopyOnWriteArrayList<String>()
        val broker = startBroker(mapOf("ssl_port" to port.toString(), "port" to "disabled", "jks_path" to keyStore.path,
            "key_store_type" to "pkcs12", "key_store_password" to "secret", "key_manager_password" to "secret",
            "need_client_auth" to "true"), connected)
        server.setBroker("localhost", port)
        try {
            // The web app handed over the panelist's tokens; the messaging token comes from Play services.
            val viewModel = signedInViewModel()
            viewModel.getFCMToken(app.applicationID)
            until { viewModel.uiStateGWConfig.value.gatewayId == "gw700" }
            val install = JSONObject(server.received("/install").single())
            assertEquals(app.applicationID, install.getString("deviceID"))
            val token = PlayServices.token(FirebaseApp.getInstance().options.applicationId)
            assertEquals(token, SharedPref.read("fcm_token", null))
            assertEquals(token, install.getString("fbRegToken"))
            assertEquals("gw700", JSONObject(SharedPref.read("InstallData", null, true)!!).getString("gatewayId"))
            assertEquals(700, JSONObject(SharedPref.read("householdData", null, true)!!).getInt("householdId"))
            val config = storedConfig()!!
            assertEquals(listOf("gw700", "localhost", port), listOf(config.gatewayId, config.brokerHost, config.brokerPort))
            val client = certificate(config.clientCert!!)
            client.verify(certificate(config.rootCert!!).publicKey)
            assertTrue(client.subjectX500Principal.name.contains("CN=gw700"))

            // The renewal alarm fires: a new certificate, which the gateway connects with, and the
            // next renewal three months on.
            RenewGatewayCertificateBroadcast().onReceive(app, Intent())
            until { storedConfig()!!.clientCert != config.clientCert }
            until { connected.contains("gw700") }
            val alarm = shadowOf(app.getSystemService(AlarmManager::class.java)).scheduledAlarms
                .single { shadowOf(it.operation).savedIntent.component?.className == RenewGatewayCertificateBroadcast::class.java.name }
            val inThreeMonths = Calendar.getInstance().apply { add(Calendar.MONTH, 3) }.timeInMillis
            assertTrue(Math.abs(alarm.triggerAtTime - inThreeMonths) < 60_000)
            assertNotEquals(config.clientCert, storedConfig()!!.clientCert)
        } finally {
            GatewayAdapter.disposeInstance()
            broker.stopServer()
        }
    }
}
