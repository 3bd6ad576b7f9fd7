package standin.companion;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

import java.io.Closeable;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import standin.tdcp.Certificates;

/**
 * Stand-in for the companion app's back end and for the identity provider that signs its panelists
 * in, neither of which is rebuilt: a small HTTP server on loopback. getBaseUrl() is the app's base
 * endpoint (nca_app_base_endpoint, to which the app adds the paths below without a slash);
 * echoUrl(), certificateUrl() and tokenUrl() are the echo, gateway certificate and refresh token
 * endpoints (nca_echo_endpoint, nca_clientcertificate_endpoint, nca_refreshtoken_endpoint), authUrl()
 * the identity provider's (the environment's Cognito_auth_url).
 * <ul>
 * <li>The identity provider: the panelists are set with addPanelist, and signIn gives a new token
 * set as the web app's sign-in would; so does POST /auth, the password sign-in (x-amz-target
 * ...InitiateAuth, {AuthFlow USER_PASSWORD_AUTH, AuthParameters {USERNAME, PASSWORD}, ClientId
 * CLIENT_ID}), as {"AuthenticationResult": the token set}; a wrong password or an unknown panelist
 * is refused (400). The id token is a JWT signed (HS256) with a key the server
 * made, with the claims sub, aud (CLIENT_ID), iss, token_use, auth_time, iat, exp (an hour on),
 * event_id, cognito:username (the panelist id) and cognito:groups (none).</li>
 * <li>POST /token, the refresh grant (a form: grant_type=refresh_token, refresh_token, client_id =
 * CLIENT_ID): a new id and access token (id_token, access_token, token_type, expires_in) for a
 * refresh token that signIn gave; otherwise an OAuth error ({"error": ...}): 400 unsupported_grant_type,
 * 401 invalid_client, 400 invalid_grant (also for every refresh while setRefreshAllowed(false)).</li>
 * <li>POST /envlookup ({auth_token, signup_data}: a panelist id and the hex SHA3-256 of it, 401
 * otherwise; 404 for an unknown panelist): the environment, whose Cognito_auth_url is authUrl() and
 * Cognito_client_id CLIENT_ID.</li>
 * <li>Every other route needs the header Authorization: an id token that the server gave, not
 * expired and not given before the last expireIdTokens(), and none while setIdTokensAccepted(false);
 * otherwise 401. Errors are
 * {"status_code", "status_message"}, answers {"body", "message", "status", "success"}.</li>
 * <li>POST /install (InstallRequest, deviceID and appID needed): the install details of the caller's
 * household: its gateway (gatewayId "gw" and the household id, gatewayAddress 1), its network key
 * and one app key (made on first use), the broker set with setBroker, keepAlive 60 and
 * companionAppConnectDelay (setConnectDelay); the file fields are empty (the certificates come from
 * /certificate).</li>
 * <li>GET /householdprofile?household_id=: the caller's household (403 for another): householdId,
 * householdTag, an empty leaderboard, companionAppConnectDelay and its panelists, each with the meter
 * set with setMeter (deviceId, meterSerialNumber, deviceKey, deviceTime, meshAddress from 2 up;
 * deviceId "", no key and address 0 before).</li>
 * <li>POST /findameter (MeterFinderRequest with panelistId and status), POST
 * /appsetting?key=&amp;deviceId= (the body a JSON value) and POST /echo/&lt;event&gt; (EchoRequest):
 * kept and acknowledged (echo as {"message", "status"}).</li>
 * <li>POST /certificate (GetCertificateRequest {gatewayId, householdId, panelistId}) for the
 * caller's household (403 otherwise) and its gateway (404 otherwise): a new key and a client
 * certificate (CN = gateway id, valid for setCertificateDays days) signed by the household's CA (a
 * self-signed RSA certificate made on first use): body {clientKey, deviceCert, rootCert (the CA),
 * renewWindow (days)}. brokerKeyStore gives a test broker a server certificate from the same CA.</li>
 * </ul>
 * received(path) gives what each path got, refused requests too.
 */
public class CompanionServer implements Closeable {

    /**
     * The client that the tokens are for, which a refresh must name (the env's cognito client id).
     */
    public static final String CLIENT_ID = "companion-app";
    private static final int TOKEN_SECONDS = 3600;
    private static final int RENEW_WINDOW_DAYS = 30;
    private static final SecureRandom RANDOM = new SecureRandom();
    private static final Base64.Encoder BASE64URL = Base64.getUrlEncoder().withoutPadding();

    private static class Panelist {
        String panelistId;
        String householdId;
        String password;
        String meterId = "";
        String deviceKey;
        int deviceTime;
        int meshAddress;
    }

    /**
     * A household's gateway, mesh keys and CA.
     */
    private static class Household {
        final String gatewayId;
        final String networkKey = randomHex(16);
        final String appKey = randomHex(16);
        final KeyPair caKeys = Certificates.rsa();
        final X509Certificate ca;
        int nextMeshAddress = 2;

        Household(String id) {
            gatewayId = "gw" + id;
            ca = Certificates.sign("Household " + id + " CA", caKeys.getPublic(), null, caKeys.getPrivate(), 3650, true);
        }
    }

    private final HttpServer server;
    private final byte[] signingKey = new byte[32];
    private final Map<String, Panelist> panelists = new LinkedHashMap<>();
    private final Map<String, Household> households = new HashMap<>();
    private final Map<String, Panelist> idTokens = new HashMap<>();
    private final Map<String, Panelist> refreshTokens = new HashMap<>();
    private final Map<String, List<String>> received = new HashMap<>();
    private boolean refreshAllowed = true;
    private boolean idTokensAccepted = true;
    private String brokerHost = InetAddress.getLoopbackAddress().getHostAddress();
    private int brokerPort = 8883;
    private int connectDelay = 10;
    private int certificateDays = 365;

    private CompanionServer() throws IOException {
        RANDOM.nextBytes(signingKey);
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /**
     * Starts a server on a free loopback port.
     */
    public static CompanionServer start() throws IOException {
        return new CompanionServer();
    }

    public String getBaseUrl() {
        return "http://" + InetAddress.getLoopbackAddress().getHostAddress() + ":" + server.getAddress().getPort() + "/";
    }

    public String echoUrl() {
        return getBaseUrl() + "echo/";
    }

    public String certificateUrl() {
        return getBaseUrl() + "certificate";
    }

    public String tokenUrl() {
        return getBaseUrl() + "token";
    }

    public String authUrl() {
        return getBaseUrl() + "auth";
    }

    /**
     * A panelist that the identity provider knows; the household id is digits (the profile's
     * householdId is a number).
     */
    public synchronized void addPanelist(String panelistId, String householdId, String password) {
        Integer.parseInt(householdId);
        Panelist panelist = new Panelist();
        panelist.panelistId = panelistId;
        panelist.householdId = householdId;
        panelist.password = password;
        panelists.put(panelistId, panelist);
    }

    /**
     * Gives the panelist the meter, with a new device key and the household's next mesh address.
     */
    public synchronized void setMeter(String panelistId, String meterId) {
        Panelist panelist = panelists.get(panelistId);
        panelist.meterId = meterId;
        panelist.deviceKey = randomHex(16);
        panelist.deviceTime = (int) (System.currentTimeMillis() / 1000);
        panelist.meshAddress = household(panelist.householdId).nextMeshAddress++;
    }

    /**
     * Signs the panelist in: AccessToken, ExpiresIn, IdToken, RefreshToken, TokenType, and the
     * panelist's householdId and panelistId (the web app's UpdateToken). A wrong password throws.
     */
    public synchronized JSONObject signIn(String panelistId, String password) throws JSONException {
        Panelist panelist = panelists.get(panelistId);
        if (panelist == null || !panelist.password.equals(password)) {
            throw new IllegalArgumentException("incorrect credentials for " + panelistId);
        }
        String refreshToken = randomHex(32);
        refreshTokens.put(refreshToken, panelist);
        return new JSONObject().put("AccessToken", randomHex(32)).put("ExpiresIn", TOKEN_SECONDS)
                .put("IdToken", idToken(panelist)).put("RefreshToken", refreshToken).put("TokenType", "Bearer")
                .put("householdId", panelist.householdId).put("panelistId", panelistId);
    }

    /**
     * Every id token given so far is refused from now on (a refresh gives a new one).
     */
    public synchronized void expireIdTokens() {
        idTokens.clear();
    }

    public synchronized void setRefreshAllowed(boolean allowed) {
        refreshAllowed = allowed;
    }

    /**
     * While false, every id token is refused, even one that a refresh has just given.
     */
    public synchronized void setIdTokensAccepted(boolean accepted) {
        idTokensAccepted = accepted;
    }

    /**
     * The MQTT broker that later install details name.
     */
    public synchronized void setBroker(String host, int port) {
        brokerHost = host;
        brokerPort = port;
    }

    /**
     * The companionAppConnectDelay of later install details and profiles.
     */
    public synchronized void setConnectDelay(int delay) {
        connectDelay = delay;
    }

    /**
     * The validity, from the time of the request, of the gateway certificates given later.
     */
    public synchronized void setCertificateDays(int days) {
        certificateDays = days;
    }

    /**
     * A PKCS12 key store for a broker on the host: its key ("broker") with a certificate (CN = host,
     * a year) signed by the household's CA, and that CA as a trusted entry ("ca") for the clients.
     */
    public synchronized KeyStore brokerKeyStore(String householdId, String host, char[] password)
            throws GeneralSecurityException, IOException {
        Household household = household(householdId);
        KeyPair keys = Certificates.rsa();
        X509Certificate certificate = Certificates.sign(host, keys.getPublic(), household.ca,
                household.caKeys.getPrivate(), 365, false);
        KeyStore store = KeyStore.getInstance("PKCS12");
        store.load(null, null);
        store.setKeyEntry("broker", keys.getPrivate(), password, new Certificate[]{certificate, household.ca});
        store.setCertificateEntry("ca", household.ca);
        return store;
    }

    /**
     * What each request to the path ("/install", "/echo/app-install", "/token", ...) carried, in
     * order: the body, or the query, or the query and the body on two lines.
     */
    public synchronized List<String> received(String path) {
        return new ArrayList<>(received.getOrDefault(path, Collections.emptyList()));
    }

    @Override
    public void close() {
        server.stop(0);
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String query = exchange.getRequestURI().getRawQuery();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        received.computeIfAbsent(path, k -> new ArrayList<>())
                .add(query == null ? body : body.isEmpty() ? query : query + "\n" + body);
        String route = exchange.getRequestMethod() + " " + (path.startsWith("/echo/") ? "/echo/" : path);
        try {
            if (route.equals("POST /token")) {
                refresh(exchange, params(body));
                return;
            }
            if (route.equals("POST /envlookup")) {
                envLookUp(exchange, new JSONObject(body));
                return;
            }
            if (route.equals("POST /auth")) {
                authenticate(exchange, exchange.getRequestHeaders().getFirst("x-amz-target"), new JSONObject(body));
                return;
            }
            Panelist caller = caller(exchange.getRequestHeaders().getFirst("Authorization"));
            if (caller == null) {
                error(exchange, 401, "The id token is missing, unknown or expired");
                return;
            }
            Household household = household(caller.householdId);
            Map<String, String> params = params(query);
            switch (route) {
                case "POST /install":
                    install(exchange, caller, household, new JSONObject(body));
                    break;
                case "GET /householdprofile":
                    profile(exchange, caller, params.get("household_id"));
                    break;
                case "POST /findameter":
                    JSONObject finder = new JSONObject(body);
                    finder.getString("panelistId");
                    finder.getString("status");
                    reply(exchange, 200, answer("Meter finder status saved", null));
                    break;
                case "POST /appsetting":
                    if (params.get("key") == null || params.get("deviceId") == null) {
                        error(exchange, 400, "key and deviceId are needed");
                        return;
                    }
                    new JSONTokener(body).nextValue();
                    reply(exchange, 200, answer("Setting " + params.get("key") + " saved", null));
                    break;
                case "POST /echo/":
                    new JSONObject(body);
                    reply(exchange, 200, new JSONObject().put("message", "Event " + path.substring(6) + " recorded")
                            .put("status", "success"));
                    break;
                case "POST /certificate":
                    certificate(exchange, caller, household, new JSONObject(body));
                    break;
                default:
                    error(exchange, 404, "No route " + route);
            }
        } catch (JSONException | IllegalArgumentException e) {
            error(exchange, 400, String.valueOf(e.getMessage()));
        }
    }

    private void refresh(HttpExchange exchange, Map<String, String> form) throws IOException, JSONException {
        Panelist panelist = refreshTokens.get(form.get("refresh_token"));
        String error = !"refresh_token".equals(form.get("grant_type")) ? "unsupported_grant_type"
                : !CLIENT_ID.equals(form.get("client_id")) ? "invalid_client"
                : panelist == null || !refreshAllowed ? "invalid_grant" : null;
        if (error != null) {
            reply(exchange, error.equals("invalid_client") ? 401 : 400, new JSONObject().put("error", error));
            return;
        }
        reply(exchange, 200, new JSONObject().put("id_token", idToken(panelist)).put("access_token", randomHex(32))
                .put("token_type", "Bearer").put("expires_in", TOKEN_SECONDS));
    }

    private void envLookUp(HttpExchange exchange, JSONObject request) throws IOException, JSONException {
        String panelistId = request.getString("signup_data");
        if (!sha3(panelistId).equals(request.getString("auth_token"))) {
            error(exchange, 401, "The lookup token is not the panelist id's");
            return;
        }
        if (!panelists.containsKey(panelistId)) {
            error(exchange, 404, "Unknown panelist " + panelistId);
            return;
        }
        reply(exchange, 200, answer("Environment", new JSONObject().put("Cognito_auth_url", authUrl())
                .put("Cognito_client_id", CLIENT_ID).put("Panel_Operations_Contact_Number", "")
                .put("authentication_api_base_url", getBaseUrl()).put("authentication_api_base_url_version", "")
                .put("environment", "standin").put("functional_api_base_url_version", "")));
    }

    private void authenticate(HttpExchange exchange, String target, JSONObject request) throws IOException, JSONException {
        JSONObject parameters = request.getJSONObject("AuthParameters");
        if (target == null || !target.endsWith(".InitiateAuth") || !"USER_PASSWORD_AUTH".equals(request.getString("AuthFlow"))
                || !CLIENT_ID.equals(request.getString("ClientId"))) {
            error(exchange, 400, "Only the password sign-in of " + CLIENT_ID);
            return;
        }
        reply(exchange, 200, new JSONObject().put("AuthenticationResult",
                signIn(parameters.getString("USERNAME"), parameters.getString("PASSWORD"))));
    }

    private void install(HttpExchange exchange, Panelist caller, Household household, JSONObject request)
            throws IOException, JSONException {
        String deviceId = request.getString("deviceID");
        request.getString("appID");
        JSONObject details = new JSONObject().put("appKeys", new JSONArray().put(household.appKey))
                .put("brokerHost", brokerHost).put("brokerPortNo", brokerPort).put("certsFile", "")
                .put("gatewayAddress", 1).put("gatewayId", household.gatewayId)
                .put("id", UUID.nameUUIDFromBytes((caller.householdId + "/" + deviceId).getBytes(StandardCharsets.UTF_8)).toString())
                .put("keepAlive", 60).put("loginID", caller.panelistId).put("name", deviceId)
                .put("networkKey", household.networkKey).put("password", "").put("privateKey", "")
                .put("rootCAfile", "").put("rootCApath", "").put("uid", deviceId)
                .put("companionAppConnectDelay", connectDelay);
        reply(exchange, 200, answer("Installed", details));
    }

    private void profile(HttpExchange exchange, Panelist caller, String householdId) throws IOException, JSONException {
        if (!caller.householdId.equals(householdId)) {
            error(exchange, 403, "Not the caller's household");
            return;
        }
        JSONArray members = new JSONArray();
        for (Panelist p : panelists.values()) {
            if (p.householdId.equals(householdId)) {
                members.put(new JSONObject().put("age", "").put("deviceId", p.meterId).put("deviceKey", p.deviceKey)
                        .put("deviceTime", p.deviceTime).put("equipmentType", "").put("gender", "")
                        .put("language", "en").put("meshAddress", p.meshAddress).put("meterSerialNumber", p.meterId)
                        .put("motionDataTS", "").put("motionPoints", new JSONArray()).put("nodeId", p.meterId)
                        .put("panelistId", p.panelistId).put("panelistStatus", "Active")
                        .put("preferredName", p.panelistId).put("profileIcon", 0));
            }
        }
        reply(exchange, 200, answer("Household profile", new JSONObject().put("householdId", Integer.parseInt(householdId))
                .put("householdTag", new JSONArray().put("HH" + householdId)).put("leaderboard", new JSONObject())
                .put("panelists", members).put("companionAppConnectDelay", connectDelay)));
    }

    private void certificate(HttpExchange exchange, Panelist caller, Household household, JSONObject request)
            throws IOException, JSONException {
        request.getString("panelistId");
        if (!caller.householdId.equals(request.getString("householdId"))) {
            error(exchange, 403, "Not the caller's household");
            return;
        }
        if (!household.gatewayId.equals(request.getString("gatewayId"))) {
            error(exchange, 404, "Unknown gateway " + request.getString("gatewayId"));
            return;
        }
        KeyPair keys = Certificates.rsa();
        X509Certificate certificate = Certificates.sign(household.gatewayId, keys.getPublic(), household.ca,
                household.caKeys.getPrivate(), certificateDays, false);
        try {
            reply(exchange, 200, answer("Certificate issued", new JSONObject()
                    .put("clientKey", Certificates.pem("PRIVATE KEY", keys.getPrivate().getEncoded()))
                    .put("deviceCert", Certificates.pem("CERTIFICATE", certificate.getEncoded()))
                    .put("rootCert", Certificates.pem("CERTIFICATE", household.ca.getEncoded()))
                    .put("renewWindow", RENEW_WINDOW_DAYS)));
        } catch (GeneralSecurityException e) {
            error(exchange, 500, e.toString());
        }
    }

    /**
     * A new id token for the panelist, a JWT that the server takes until it expires or
     * expireIdTokens is called.
     */
    private String idToken(Panelist panelist) throws JSONException {
        long now = System.currentTimeMillis() / 1000;
        JSONObject claims = new JSONObject().put("sub", UUID.nameUUIDFromBytes(panelist.panelistId.getBytes(StandardCharsets.UTF_8)).toString())
                .put("aud", CLIENT_ID).put("iss", getBaseUrl()).put("token_use", "id").put("auth_time", now)
                .put("iat", now).put("exp", now + TOKEN_SECONDS).put("event_id", UUID.randomUUID().toString())
                .put("cognito:username", panelist.panelistId).put("cognito:groups", new JSONArray());
        String content = BASE64URL.encodeToString("{\"alg\":\"HS256\",\"typ\":\"JWT\"}".getBytes(StandardCharsets.UTF_8))
                + "." + BASE64URL.encodeToString(claims.toString().getBytes(StandardCharsets.UTF_8));
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(signingKey, "HmacSHA256"));
            String token = content + "." + BASE64URL.encodeToString(mac.doFinal(content.getBytes(StandardCharsets.UTF_8)));
            idTokens.put(token, panelist);
            return token;
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * The panelist whose id token this is, or null for a token the server did not give, or that
     * expired or was cut off.
     */
    private Panelist caller(String token) throws JSONException {
        Panelist panelist = token == null ? null : idTokens.get(token);
        if (panelist == null || !idTokensAccepted) {
            return null;
        }
        JSONObject claims = new JSONObject(new String(Base64.getUrlDecoder().decode(token.split("\\.")[1]), StandardCharsets.UTF_8));
        return claims.getLong("exp") > System.currentTimeMillis() / 1000 ? panelist : null;
    }

    private Household household(String householdId) {
        return households.computeIfAbsent(householdId, Household::new);
    }

    private static JSONObject answer(String message, JSONObject body) throws JSONException {
        return new JSONObject().put("body", body).put("message", message).put("status", 200).put("success", true);
    }

    private void error(HttpExchange exchange, int code, String message) throws IOException {
        reply(exchange, code, "{\"status_code\":" + code + ",\"status_message\":" + JSONObject.quote(message) + "}");
    }

    private static Map<String, String> params(String encoded) {
        Map<String, String> params = new HashMap<>();
        for (String pair : encoded == null || encoded.isEmpty() ? new String[0] : encoded.split("&")) {
            String[] parts = pair.split("=", 2);
            params.put(URLDecoder.decode(parts[0], StandardCharsets.UTF_8),
                    parts.length < 2 ? "" : URLDecoder.decode(parts[1], StandardCharsets.UTF_8));
        }
        return params;
    }

    private static String sha3(String text) {
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA3-256").digest(text.getBytes(StandardCharsets.UTF_8)));
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String randomHex(int bytes) {
        byte[] random = new byte[bytes];
        RANDOM.nextBytes(random);
        StringBuilder hex = new StringBuilder();
        for (byte b : random) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }

    private void reply(HttpExchange exchange, int code, Object body) throws IOException {
        byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Content-Type", "application/json");
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
