package standin.tdcp;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.Closeable;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the TDCP server, which commands meters and is not rebuilt: a small HTTP server on
 * loopback that answers the meter's requests at the paths of the default configuration (point the
 * setting server_base_url at getBaseUrl()).
 * <ul>
 * <li>POST /plv: the login. A known panelist with the right password gets 200, the token header
 * x-odm-authorization-token ("token-" and the device's mobile id) and its panelist id, devices,
 * country, EULA version and links (pages under /eula/); with several devices and none chosen
 * (mobileid) it gets them all as the device list, and no token. Anything else gets 401.</li>
 * <li>POST /plv/device: the device init message of the web app's markets, whose token (the header
 * x-odm-authorization-token, a JWT) names the panelist as its subject. A known panelist gets the
 * login's answer; anyone else 401. The token's signature is not checked: the stand-in holds no
 * key of its issuer.</li>
 * <li>GET /cmd: with cmd=checkForCmds, the next command (or list of commands) queued for the
 * token's device, one entry at a time with the count of entries still queued; for reg and
 * config, the configuration ({"param":{...}}).</li>
 * <li>POST /ack, /heartbeat, /eventlog, /fdl, /compliance: kept for the caller to read.</li>
 * <li>POST /upgrade: both token headers and a setParam of the parameters set with setUpgradeParams;
 * with a status set by setUpgradeStatus other than 200, that status and no tokens.</li>
 * <li>GET /eula/&lt;language&gt;.html, /privacy and /rewards, and POST /feedback (the form): plain pages.</li>
 * <li>GET /emm/surveydetails: the surveys set with setSurveys ({"surveys":[...]}).</li>
 * <li>Panel tools, each answering {"body": ...} or 404: GET /panel/devicelist?household_id= (the
 * household's devices), /panel/gatewayconfig?household_id= (its gateway's configuration with a new
 * client certificate and key) and /panel/certificate?gatewayId= (a new certificate and key for that
 * gateway: deviceCert, clientKey). Households are set with addGateway; each certificate is a new
 * self-signed one, valid for setCertificateDays days from now.</li>
 * </ul>
 * Requests to /cmd, /ack, /heartbeat and the surveys without a token that the login gave get 401.
 */
public class TdcpServer implements Closeable {

    /**
     * One of a panelist's devices.
     */
    public static class Device {
        final String name;
        final String mobileId;
        final boolean metered;

        public Device(String name, String mobileId, boolean metered) {
            this.name = name;
            this.mobileId = mobileId;
            this.metered = metered;
        }
    }

    private JSONArray surveys = new JSONArray();
    private static class Panelist {
        String password;
        String panelistId;
        String country;
        List<Device> devices;
    }

    private final HttpServer server;
    private final Map<String, Panelist> panelists = new HashMap<>();
    private final Map<String, String> tokens = new HashMap<>();
    private final Map<String, Deque<JSONArray>> queues = new HashMap<>();
    private final Map<String, List<String>> received = new HashMap<>();
    private JSONObject config = new JSONObject();
    private JSONObject upgradeParams = new JSONObject();
    private int upgradeStatus = 200;
    private String eulaVersion = "20240101";
    private int nextCommandId = 100;
    private final Map<String, JSONObject> gateways = new HashMap<>();
    private int certificateDays = 365;

    private TdcpServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /**
     * Starts a server on a free loopback port.
     */
    public static TdcpServer start() throws IOException {
        return new TdcpServer();
    }

    public String getBaseUrl() {
        return "http://" + InetAddress.getLoopbackAddress().getHostAddress() + ":" + server.getAddress().getPort() + "/";
    }

    public synchronized void addPanelist(String username, String password, String panelistId, String country,
                                         Device... devices) {
        Panelist panelist = new Panelist();
        panelist.password = password;
        panelist.panelistId = panelistId;
        panelist.country = country;
        panelist.devices = List.of(devices);
        panelists.put(username, panelist);
    }

    /**
     * The EULA version that later logins give.
     */
    public synchronized void setEulaVersion(String version) {
        eulaVersion = version;
    }

    /**
     * The parameters that the reg and config commands download.
     */
    public synchronized void setConfig(JSONObject params) {
        config = params;
    }

    /**
     * The surveys that the survey list answers (each with survey_title, survey_url, points, tokens).
     */
    public synchronized void setSurveys(JSONArray surveys) {
        this.surveys = surveys;
    }

    public synchronized void setUpgradeParams(JSONObject params) {
        upgradeParams = params;
    }

    /**
     * The status that later upgrade requests get (200, the default, for the reply above).
     */
    public synchronized void setUpgradeStatus(int status) {
        upgradeStatus = status;
    }

    /**
     * The household's gateway and its devices ({deviceId, deviceAddress, deviceKey, deviceKeyTime}).
     */
    public synchronized void addGateway(String householdId, String gatewayId, JSONArray devices) throws JSONException {
        gateways.put(householdId, new JSONObject().put("householdId", householdId).put("gatewayId", gatewayId)
                .put("deviceList", devices));
    }

    /**
     * The validity, from the time of the request, of the certificates given later.
     */
    public synchronized void setCertificateDays(int days) {
        certificateDays = days;
    }

    /**
     * Queues a command for the device; returns its id (from 100 up, clear of the ids 0 to 3 that
     * the meter's own heartbeats carry).
     */
    public synchronized int queueCommand(String mobileId, String name, JSONObject data) throws JSONException {
        int id = nextCommandId++;
        queueCommands(mobileId, new JSONArray().put(new JSONObject().put("name", name).put("id", id).put("data", data)));
        return id;
    }

    /** Queues a list of commands, as they are, that one check answers together. */
    public synchronized void queueCommands(String mobileId, JSONArray commands) {
        queues.computeIfAbsent(mobileId, k -> new ArrayDeque<>()).add(commands);
    }

    /**
     * The bodies received at a path ("/ack", "/heartbeat", ...), or the query of each /cmd request,
     * in order.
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
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String query = exchange.getRequestURI().getQuery();
        received.computeIfAbsent(path, k -> new ArrayList<>()).add(path.equals("/cmd") ? query : body);
        String device = tokens.get(exchange.getRequestHeaders().getFirst("x-odm-authorization-token"));
        try {
            if (path.equals("/plv")) {
                login(exchange, new JSONObject(body));
            } else if (path.equals("/plv/device")) {
                Panelist panelist = panelists.get(subject(exchange.getRequestHeaders().getFirst("x-odm-authorization-token")));
                if (panelist == null) {
                    reply(exchange, 401, new JSONObject().put("error", "unknown panelist").toString());
                } else {
                    accept(exchange, panelist, null);
                }
            } else if (path.startsWith("/eula/") || path.equals("/privacy") || path.equals("/rewards")
                    || path.equals("/feedback")) {
                reply(exchange, 200, "<html><body>Stand-in page " + path + "</body></html>");
            } else if (path.equals("/upgrade") && upgradeStatus != 200) {
                reply(exchange, upgradeStatus, "{}");
            } else if (path.equals("/upgrade")) {
                exchange.getResponseHeaders().add("x-odm-authorization-token", "token-upgraded");
                exchange.getResponseHeaders().add("x-odm-refresher-token", "refresher-upgraded");
                reply(exchange, 200, new JSONObject().put("tdcp", new JSONObject().put("cmd",
                        new JSONObject().put("setParam", upgradeParams))).toString());
            } else if (path.startsWith("/panel/")) {
                panelTools(exchange, path, query == null ? "" : query);
            } else if (path.equals("/eventlog") || path.equals("/fdl") || path.equals("/compliance")) {
                reply(exchange, 200, "{}");
            } else if (device == null) {
                reply(exchange, 401, "{}");
            } else if (path.equals("/cmd") && query.contains("cmd=checkForCmds")) {
                Deque<JSONArray> queue = queues.computeIfAbsent(device, k -> new ArrayDeque<>());
                JSONArray commands = queue.isEmpty() ? new JSONArray() : queue.poll();
                reply(exchange, 200, new JSONObject().put("tdcp", new JSONObject().put("pending", queue.size())
                        .put("cmd", commands)).toString());
            } else if (path.equals("/cmd")) {
                reply(exchange, 200, new JSONObject().put("param", config).toString());
            } else if (path.equals("/emm/surveydetails")) {
                reply(exchange, 200, new JSONObject().put("surveys", surveys).toString());
            } else {
                reply(exchange, 200, "{}");
            }
        } catch (JSONException e) {
            reply(exchange, 400, "{}");
        }
    }

    /** The subject of a JWT, or null when the text is not one. */
    private static String subject(String jwt) {
        try {
            String payload = jwt.split("\\.")[1];
            return new JSONObject(new String(Base64.getUrlDecoder().decode(payload), StandardCharsets.UTF_8)).optString("sub", null);
        } catch (RuntimeException | JSONException e) {
            return null;
        }
    }

    private void login(HttpExchange exchange, JSONObject request) throws IOException, JSONException {
        Panelist panelist = panelists.get(request.optString("username"));
        if (panelist == null || !panelist.password.equals(request.optString("password"))) {
            reply(exchange, 401, new JSONObject().put("error", "incorrect credentials").toString());
            return;
        }
        accept(exchange, panelist, request.optString("mobileid", null));
    }

    /** The answer to a panelist's login, for the chosen device (mobileId) or, when null, all of them. */
    private void accept(HttpExchange exchange, Panelist panelist, String mobileId) throws IOException, JSONException {
        List<Device> devices = new ArrayList<>();
        for (Device device : panelist.devices) {
            if (mobileId == null || device.mobileId.equals(mobileId)) {
                devices.add(device);
            }
        }
        JSONArray mobileIds = new JSONArray();
        JSONArray deviceList = new JSONArray();
        for (Device device : devices) {
            mobileIds.put(device.mobileId);
            deviceList.put(new JSONObject().put("name", device.name).put("mobileid", device.mobileId)
                    .put("metered", device.metered));
        }
        String base = getBaseUrl();
        JSONArray eulas = new JSONArray()
                .put(new JSONObject().put("language", "en").put("default", true).put("version", eulaVersion)
                        .put("link", base + "eula/en.html"))
                .put(new JSONObject().put("language", "de").put("default", false).put("version", eulaVersion)
                        .put("link", base + "eula/de.html"));
        JSONObject reply = new JSONObject().put("panelistid", panelist.panelistId).put("mobileid", mobileIds)
                .put("countryid", panelist.country).put("version", eulaVersion).put("eula_links", eulas);
        if (devices.size() == 1) {
            tokens.put("token-" + devices.get(0).mobileId, devices.get(0).mobileId);
            exchange.getResponseHeaders().add("x-odm-authorization-token", "token-" + devices.get(0).mobileId);
        } else {
            reply.put("devices", deviceList);
        }
        reply(exchange, 200, reply.toString());
    }

    private void panelTools(HttpExchange exchange, String path, String query) throws IOException, JSONException {
        String value = query.substring(query.indexOf('=') + 1);
        JSONObject gateway = null;
        for (JSONObject g : gateways.values()) {
            String key = path.equals("/panel/certificate") ? g.getString("gatewayId") : g.getString("householdId");
            gateway = key.equals(value) ? g : gateway;
        }
        if (gateway == null) {
            reply(exchange, 404, "{}");
            return;
        }
        Object body;
        if (path.equals("/panel/devicelist")) {
            body = gateway.getJSONArray("deviceList");
        } else if (path.equals("/panel/gatewayconfig")) {
            String[] certificate = Certificates.selfSigned(gateway.getString("gatewayId"), certificateDays);
            body = new JSONObject(gateway.toString()).put("clientCert", certificate[0]).put("clientKey", certificate[1]);
        } else if (path.equals("/panel/certificate")) {
            String[] certificate = Certificates.selfSigned(gateway.getString("gatewayId"), certificateDays);
            body = new JSONObject().put("deviceCert", certificate[0]).put("clientKey", certificate[1]);
        } else {
            reply(exchange, 404, "{}");
            return;
        }
        reply(exchange, 200, new JSONObject().put("body", body).toString());
    }

    private void reply(HttpExchange exchange, int code, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
