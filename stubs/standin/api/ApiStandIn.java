// Stand-in for the app maker's HTTPS API (weather.php and notifications.php on the main and the
// backup host, t.php time zones, g.php geocoding), written from the app's callers. It runs in the
// test JVM on port 443 of a loopback address; the build's hosts file (jdk.net.hosts.file) maps the four host names
// here and its trust store (javax.net.ssl.trustStore) holds this server's certificate, whose key
// store is named by javax.net.ssl.keyStore / keyStorePassword (see pom.xml's surefire argLine).
package standin.api;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class ApiStandIn {
    public static final String MAIN = "www.moonphase-api.example";
    public static final String BACKUP = "www.moonphase-api-backup.example";
    public static final String TIME_ZONE = "www.api.example";
    public static final String GEOCODER = "api.moonphase.example";

    /** One cloud cover sample of a weather day: epoch seconds and percent. */
    public record Sample(long timestamp, double clouds) {}

    private record Place(double lat, double lon, List<String> days) {}

    private record City(String name, String region, String country, double lat, double lon, String zone) {}

    private static final List<City> CITIES = new ArrayList<>();
    static {
        for (String line : """
                London|England|United Kingdom|51.5074|-0.1278|Europe/London
                Dublin|Leinster|Ireland|53.3498|-6.2603|Europe/Dublin
                Paris|Ile-de-France|France|48.8566|2.3522|Europe/Paris
                Berlin|Berlin|Germany|52.52|13.405|Europe/Berlin
                New York|New York|United States|40.7128|-74.006|America/New_York
                Chicago|Illinois|United States|41.8781|-87.6298|America/Chicago
                Los Angeles|California|United States|34.0522|-118.2437|America/Los_Angeles
                Rio de Janeiro|Rio de Janeiro|Brazil|-22.9068|-43.1729|America/Sao_Paulo
                Cape Town|Western Cape|South Africa|-33.9249|18.4241|Africa/Johannesburg
                Mumbai|Maharashtra|India|19.076|72.8777|Asia/Kolkata
                Tokyo|Tokyo|Japan|35.6762|139.6503|Asia/Tokyo
                Sydney|New South Wales|Australia|-33.8688|151.2093|Australia/Sydney
                """.split("\n")) {
            String[] f = line.split("\\|");
            CITIES.add(new City(f[0], f[1], f[2], Double.parseDouble(f[3]), Double.parseDouble(f[4]), f[5]));
        }
    }

    private static HttpsServer server;
    private static final List<Place> weather = new ArrayList<>();
    private static Integer minimumVersion, recommendedVersion;
    private static final Map<String, Map<String, String>> registrations = new LinkedHashMap<>();
    private static final Set<String> down = new HashSet<>();
    private static final Set<String> cutting = new HashSet<>();
    private static final List<String> requests = new ArrayList<>();

    private ApiStandIn() {}

    /** Starts the server once per JVM (later calls do nothing); all four hosts start up. */
    public static synchronized void start() throws Exception {
        if (server != null) return;
        KeyStore keys = KeyStore.getInstance("PKCS12");
        char[] password = System.getProperty("javax.net.ssl.keyStorePassword").toCharArray();
        try (InputStream in = new FileInputStream(System.getProperty("javax.net.ssl.keyStore"))) {
            keys.load(in, password);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509");
        kmf.init(keys, password);
        SSLContext ssl = SSLContext.getInstance("TLS"); // Conscrypt when Robolectric put it first
        ssl.init(kmf.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress(InetAddress.getByName(MAIN), 443), 0); // the hosts file's address
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/", ApiStandIn::handle);
        server.start();
    }

    public static synchronized void stop() {
        if (server != null) server.stop(0);
        server = null;
    }

    /** Forgets all weather, versions, registrations, request records and downed hosts. */
    public static synchronized void reset() {
        weather.clear();
        minimumVersion = recommendedVersion = null;
        registrations.clear();
        down.clear();
        cutting.clear();
        requests.clear();
    }

    /** A down host answers every request with 503. */
    public static synchronized void setHostDown(String host, boolean isDown) {
        if (isDown) down.add(host); else down.remove(host);
    }

    /** A cutting host sends its headers and half of each body, then drops the connection. */
    public static synchronized void setHostCutsBodies(String host, boolean cuts) {
        if (cuts) cutting.add(host); else cutting.remove(host);
    }

    /** Adds one day (date as yyyy-MM-dd) of cloud cover samples for the place. */
    public static synchronized void putWeather(double lat, double lon, String date, Sample... samples) {
        Place place = find(lat, lon);
        if (place == null) weather.add(place = new Place(lat, lon, new ArrayList<>()));
        List<String> times = new ArrayList<>();
        for (Sample s : samples) times.add("{\"timestamp\":" + s.timestamp() + ",\"clouds\":" + s.clouds() + "}");
        place.days().add("{\"date\":" + quote(date) + ",\"times\":[" + String.join(",", times) + "]}");
    }

    /** Android version code the app must have at least (on every API level); null for none. */
    public static synchronized void setMinimumVersion(Integer versionCode) {
        minimumVersion = versionCode;
    }

    public static synchronized void setRecommendedVersion(Integer versionCode) {
        recommendedVersion = versionCode;
    }

    /** The form fields of the registration stored under this push id, or null. */
    public static synchronized Map<String, String> registration(String pushId) {
        return registrations.get(pushId);
    }

    public static synchronized List<Map<String, String>> registrations() {
        return new ArrayList<>(registrations.values());
    }

    /** "host path" of each request received, in order (down hosts included). */
    public static synchronized List<String> requests() {
        return new ArrayList<>(requests);
    }

    private static void handle(HttpExchange exchange) throws IOException {
        String host = String.valueOf(exchange.getRequestHeaders().getFirst("Host")).replaceFirst(":\\d+$", "");
        String path = exchange.getRequestURI().getPath();
        Map<String, String> form = parse(exchange.getRequestURI().getRawQuery());
        form.putAll(parse(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
        int status = 200;
        String body;
        boolean cut;
        synchronized (ApiStandIn.class) {
            cut = cutting.contains(host);
            requests.add(host + " " + path);
            if (down.contains(host)) {
                status = 503;
                body = "Service Unavailable";
            } else {
                switch (host + path) {
                    case MAIN + "/app-apis/moon/weather.php", BACKUP + "/app-apis/moon/weather.php" -> {
                        exchange.getResponseHeaders().set("Server-Timestamp", String.valueOf(System.currentTimeMillis() / 1000));
                        body = "<--STARTOFCONTENT-->" + weather(form) + "<--ENDOFCONTENT-->";
                    }
                    case MAIN + "/app-apis/moon/notifications.php", BACKUP + "/app-apis/moon/notifications.php" -> body = register(form);
                    case TIME_ZONE + "/app-apis/data/t.php" -> body = timeZone(form);
                    case GEOCODER + "/app-apis/data/g.php" -> body = geocode(form);
                    default -> {
                        status = 404;
                        body = "Not Found";
                    }
                }
            }
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes, 0, cut ? bytes.length / 2 : bytes.length);
        }
    }

    private static String weather(Map<String, String> form) {
        StringBuilder versions = new StringBuilder();
        if (minimumVersion != null) versions.append("\"minimumVersion\":{\"android\":{\"1\":\"").append(minimumVersion).append("\"}}");
        if (recommendedVersion != null) versions.append(versions.length() > 0 ? "," : "")
                .append("\"recommendedVersion\":{\"android\":{\"1\":\"").append(recommendedVersion).append("\"}}");
        Place place = null;
        try {
            place = find(Double.parseDouble(form.get("latitude")), Double.parseDouble(form.get("longitude")));
        } catch (RuntimeException noPlace) {
            // no or unreadable place posted: no weather
        }
        return "{\"minimumVersions\":{" + versions + "},\"weather\":["
                + (place == null ? "" : String.join(",", place.days())) + "]}";
    }

    /** The weather place within 0.01 degrees of lat and lon. */
    private static Place find(double lat, double lon) {
        for (Place p : weather) {
            if (Math.abs(p.lat() - lat) < 0.01 && Math.abs(p.lon() - lon) < 0.01) return p;
        }
        return null;
    }

    /** Stores the posted fields under pushID, replacing the one under oldID; "1" when stored. */
    private static String register(Map<String, String> form) {
        String pushId = form.get("pushID");
        if (pushId == null || pushId.isEmpty()) return "0";
        String oldId = form.get("oldID");
        if (oldId != null) registrations.remove(oldId);
        registrations.put(pushId, Collections.unmodifiableMap(form));
        return "1";
    }

    /** The zone of a gazetteer city within 1 degree, else the Etc/GMT zone of the longitude. */
    private static String timeZone(Map<String, String> form) {
        double lat, lon;
        try {
            lat = Double.parseDouble(form.get("la"));
            lon = Double.parseDouble(form.get("lo"));
        } catch (RuntimeException e) {
            return "{\"status\":\"INVALID_REQUEST\"}";
        }
        if (Math.abs(lat) > 90 || Math.abs(lon) > 180) return "{\"status\":\"INVALID_REQUEST\"}";
        String zone = null;
        for (City c : CITIES) {
            if (Math.abs(c.lat() - lat) <= 1 && Math.abs(c.lon() - lon) <= 1) {
                zone = c.zone();
                break;
            }
        }
        if (zone == null) {
            long hours = Math.round(lon / 15); // Etc/GMT signs are reversed: east of Greenwich is GMT-N
            zone = hours == 0 ? "Etc/GMT" : "Etc/GMT" + (hours > 0 ? "-" : "+") + Math.abs(hours);
        }
        return "{\"status\":\"OK\",\"timeZoneId\":" + quote(zone) + "}";
    }

    /** loc: cities whose name the query holds or starts; la/lo: cities within 50 km, nearest first. */
    private static String geocode(Map<String, String> form) {
        List<City> found = new ArrayList<>();
        String loc = form.get("loc");
        if (loc != null) {
            String q = loc.trim().toLowerCase(Locale.ROOT);
            for (City c : CITIES) {
                String name = c.name().toLowerCase(Locale.ROOT);
                if (!q.isEmpty() && (q.contains(name) || name.startsWith(q))) found.add(c);
            }
        } else {
            try {
                double lat = Double.parseDouble(form.get("la")), lon = Double.parseDouble(form.get("lo"));
                for (City c : CITIES) if (km(c, lat, lon) <= 50) found.add(c);
                found.sort((a, b) -> Double.compare(km(a, lat, lon), km(b, lat, lon)));
            } catch (RuntimeException e) {
                return "{\"status\":\"INVALID_REQUEST\",\"results\":[]}";
            }
        }
        List<String> results = new ArrayList<>();
        for (City c : found) {
            results.add("{\"formatted_address\":" + quote(c.name() + ", " + c.region() + ", " + c.country())
                    + ",\"address_components\":[" + component(c.name(), "locality") + ","
                    + component(c.region(), "administrative_area_level_1") + "," + component(c.country(), "country")
                    + "],\"geometry\":{\"location\":{\"lat\":" + c.lat() + ",\"lng\":" + c.lon() + "}}}");
        }
        return "{\"status\":\"" + (found.isEmpty() ? "ZERO_RESULTS" : "OK") + "\",\"results\":[" + String.join(",", results) + "]}";
    }

    private static String component(String name, String type) {
        return "{\"long_name\":" + quote(name) + ",\"short_name\":" + quote(name) + ",\"types\":[\"" + type + "\",\"political\"]}";
    }

    /** Great-circle distance in km. */
    private static double km(City c, double lat, double lon) {
        double p1 = Math.toRadians(c.lat()), p2 = Math.toRadians(lat), dl = Math.toRadians(lon - c.lon());
        double cos = Math.sin(p1) * Math.sin(p2) + Math.cos(p1) * Math.cos(p2) * Math.cos(dl);
        return 6371 * Math.acos(Math.max(-1, Math.min(1, cos)));
    }

    private static Map<String, String> parse(String encoded) {
        Map<String, String> fields = new LinkedHashMap<>();
        if (encoded == null || encoded.isEmpty()) return fields;
        for (String pair : encoded.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            fields.put(URLDecoder.decode(key, StandardCharsets.UTF_8),
                    eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return fields;
    }

    private static String quote(String s) {
        StringBuilder b = new StringBuilder("\"");
        for (char ch : s.toCharArray()) {
            if (ch == '"' || ch == '\\') b.append('\\').append(ch);
            else if (ch < 0x20) b.append(String.format("\\u%04x", (int) ch));
            else b.append(ch);
        }
        return b.append('"').toString();
    }
}
