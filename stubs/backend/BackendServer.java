/*
 * Small working replacement for the app's back end, which can't be had here: the endpoints that
 * the screens call, answered from data.json beside this file on the JDK's HTTP server, on
 * 127.0.0.1. Start it alone with the port as the one argument (0 for a free one).
 */
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BackendServer {
    private static final double RESCUE_RADIUS_KM = 5;
    private final JsonObject data;
    private final HttpServer server;

    public BackendServer(int port) throws IOException {
        data = JsonParser.parseReader(new InputStreamReader(
                BackendServer.class.getResourceAsStream("data.json"), StandardCharsets.UTF_8)).getAsJsonObject();
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public static void main(String[] args) throws IOException {
        BackendServer server = new BackendServer(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.out.println("back end listening on http://127.0.0.1:" + server.getPort());
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        Map<String, String> params = form(exchange.getRequestURI().getRawQuery());
        params.putAll(form(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
        String path = exchange.getRequestURI().getPath();
        String body;
        String type = "application/json;charset=utf-8";
        int status = 200;
        if (path.endsWith("/anxunPro/app/getTerminalMap.do")) {
            body = terminalMap(params.get("userId"), params.get("cityNo")).toString();
        } else if (path.endsWith("/anxunPro/app/getAllOrgInfo.do")) {
            body = orgInfo(params.get("orgNo")).toString();
        } else if (path.endsWith("/anxunPro/app/terminalDetail.do")) {
            body = terminalDetail(params.get("terminalId")).toString();
        } else if (path.endsWith("/anxunPro/demo/cyberen.html")) {
            body = "<html><head><meta charset=\"utf-8\"><title>3D</title></head><body><h1>3D</h1></body></html>";
            type = "text/html;charset=utf-8";
        } else if (path.endsWith("/getStationList.do")) {
            body = stationList(params).toString();
        } else if (path.endsWith("/getStationSynthesize.do")) {
            body = stationSynthesize(params).toString();
        } else if (path.endsWith("/emegencyMap/v1/getNearRescuePower")) {
            body = nearRescuePower(params).toString();
        } else {
            body = "not found";
            type = "text/plain";
            status = 404;
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private JsonObject terminalMap(String userId, String cityNo) {
        if (!knownUser(userId)) {
            return answer(1, "用户不存在");
        }
        JsonArray organizations = new JsonArray();
        JsonArray statusCount = new JsonArray();
        for (JsonObject org : objects(data.getAsJsonArray("organizations"))) {
            if (!org.get("cityNo").getAsString().equals(cityNo)) {
                continue;
            }
            JsonObject item = org.deepCopy();
            item.remove("terminals");
            organizations.add(item);
            int alarming = 0;
            for (JsonObject terminal : objects(org.getAsJsonArray("terminals"))) {
                String alarmStatus = terminal.get("alarmStatus").getAsString();
                if (!"00".equals(alarmStatus) && !"03".equals(alarmStatus)) {
                    alarming++;
                }
            }
            JsonObject count = new JsonObject();
            count.addProperty("status", alarming);
            statusCount.add(count);
        }
        JsonObject answer = answer(0, "成功");
        answer.add("organizationList", organizations);
        answer.add("statusCount", statusCount);
        return answer;
    }

    private JsonObject orgInfo(String orgNo) {
        for (JsonObject org : objects(data.getAsJsonArray("organizations"))) {
            if (org.get("organizationNo").getAsString().equals(orgNo)) {
                JsonArray terminals = new JsonArray();
                for (JsonObject terminal : objects(org.getAsJsonArray("terminals"))) {
                    JsonObject item = terminal.deepCopy();
                    item.remove("sensors");
                    item.add("organizationName", org.get("organizationName"));
                    terminals.add(item);
                }
                JsonObject answer = answer(0, "成功");
                answer.add("terminalList", terminals);
                return answer;
            }
        }
        return answer(1, "机构不存在");
    }

    private JsonObject terminalDetail(String terminalId) {
        for (JsonObject org : objects(data.getAsJsonArray("organizations"))) {
            for (JsonObject terminal : objects(org.getAsJsonArray("terminals"))) {
                if (terminal.get("terminalNo").getAsString().equals(terminalId)) {
                    JsonObject answer = new JsonObject();
                    answer.addProperty("Code", "200");
                    answer.add("data", terminal.get("sensors"));
                    return answer;
                }
            }
        }
        JsonObject answer = new JsonObject();
        answer.addProperty("Code", "404");
        answer.addProperty("msg", "终端不存在");
        return answer;
    }

    /** Stations matching every non-blank filter. */
    private JsonObject stationList(Map<String, String> params) {
        if (!knownUser(params.get("userId"))) {
            return answer(1, "用户不存在");
        }
        String[][] filters = {{"stationName", "station_name"}, {"address", "address"},
                {"chargerName", "charger_name"}, {"chargerPhone", "charger_phone"}};
        JsonArray stations = new JsonArray();
        for (JsonObject station : objects(data.getAsJsonArray("stations"))) {
            boolean matches = true;
            for (String[] filter : filters) {
                String value = params.getOrDefault(filter[0], "").trim();
                matches &= value.isEmpty() || station.get(filter[1]).getAsString().contains(value);
            }
            if (matches) {
                stations.add(station);
            }
        }
        JsonObject answer = answer(0, "成功");
        answer.add("data", stations);
        return answer;
    }

    /** Stations whose name, address, charger or phone holds the keyword, one page of them. */
    private JsonObject stationSynthesize(Map<String, String> params) {
        if (!knownUser(params.get("userId"))) {
            return answer(1, "用户不存在");
        }
        String field = params.getOrDefault("field", "");
        List<JsonObject> found = new ArrayList<>();
        for (JsonObject station : objects(data.getAsJsonArray("stations"))) {
            for (String key : new String[]{"station_name", "address", "charger_name", "charger_phone"}) {
                if (station.get(key).getAsString().contains(field)) {
                    found.add(station);
                    break;
                }
            }
        }
        int page = Math.max(1, Integer.parseInt(params.getOrDefault("page", "1")));
        int limit = Math.max(1, Integer.parseInt(params.getOrDefault("limit", "10")));
        JsonArray stations = new JsonArray();
        for (int i = (page - 1) * limit; i < Math.min(found.size(), page * limit); i++) {
            stations.add(found.get(i));
        }
        JsonObject answer = answer(0, "成功");
        answer.add("data", stations);
        return answer;
    }

    /** Rescue resources within RESCUE_RADIUS_KM of the position, nearest first. */
    private JsonObject nearRescuePower(Map<String, String> params) {
        boolean knownToken = false;
        for (JsonElement token : data.getAsJsonArray("accessTokens")) {
            knownToken |= token.getAsString().equals(params.get("accessToken"));
        }
        if (!knownToken) {
            return answer(401, "accessToken无效");
        }
        double latitude = Double.parseDouble(params.get("latitude"));
        double longitude = Double.parseDouble(params.get("longitude"));
        final Map<JsonObject, Double> distances = new HashMap<>();
        for (JsonObject resource : objects(data.getAsJsonArray("rescueResources"))) {
            double distance = distanceKm(latitude, longitude, resource.get("latitude").getAsDouble(),
                    resource.get("longitude").getAsDouble());
            if (distance <= RESCUE_RADIUS_KM) {
                distances.put(resource, distance);
            }
        }
        List<JsonObject> near = new ArrayList<>(distances.keySet());
        near.sort(Comparator.comparing(distances::get));
        JsonArray resources = new JsonArray();
        near.forEach(resources::add);
        JsonObject answer = answer(200, "成功");
        answer.add("data", resources);
        return answer;
    }

    private static double distanceKm(double lat1, double lon1, double lat2, double lon2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLon = Math.toRadians(lon2 - lon1);
        double a = Math.pow(Math.sin(dLat / 2), 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLon / 2), 2);
        return 2 * 6371 * Math.asin(Math.sqrt(a));
    }

    private boolean knownUser(String userId) {
        for (JsonObject user : objects(data.getAsJsonArray("users"))) {
            if (user.get("userId").getAsString().equals(userId)) {
                return true;
            }
        }
        return false;
    }

    private static JsonObject answer(int code, String msg) {
        JsonObject answer = new JsonObject();
        answer.addProperty("code", code);
        answer.addProperty("msg", msg);
        return answer;
    }

    private static List<JsonObject> objects(JsonArray array) {
        List<JsonObject> list = new ArrayList<>();
        for (JsonElement element : array) {
            list.add(element.getAsJsonObject());
        }
        return list;
    }

    private static Map<String, String> form(String encoded) {
        Map<String, String> params = new HashMap<>();
        if (encoded == null || encoded.isEmpty()) {
            return params;
        }
        for (String pair : encoded.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            params.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return params;
    }
}
