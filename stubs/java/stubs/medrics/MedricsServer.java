// Stand-in for the Medrics web services (initialize and kiosk), which can't be had here: an HTTPS
// server on 127.0.0.1:8443 with its own self-signed certificate for IP 127.0.0.1 (keystore
// medrics.p12; the same certificate is what the Firebase Storage stand-in serves at ssl_cert_path),
// answering from medrics.json in the folder given by the system property medrics.data.dir
// (default stubs/data/medrics).
// GET /initialize/<token>/<language>: the token must be the one NavigationUtils.createApiToken makes
// from the API key setting (environment MEDRICS_API_KEY, as native-lib reads it) and today's UTC
// date; the answer is status "0" with the credentials and the hospital in that language, or a
// non-"0" status with a code and a message. POST /kiosk {"code": ...}: status "0" with the point
// identifier of a known code, or an error.
package stubs.medrics;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.Base64;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class MedricsServer {
    public static final int PORT = 8443;
    private static final char[] STORE_PASSWORD = "medrics-stand-in".toCharArray();

    private final HttpsServer server;
    private final JsonObject data;
    private final String apiKey;

    private MedricsServer(String apiKey) throws Exception {
        File dir = new File(System.getProperty("medrics.data.dir", "stubs/data/medrics"));
        this.apiKey = apiKey == null ? "" : apiKey;
        data = JsonParser.parseString(new String(Files.readAllBytes(new File(dir, "medrics.json").toPath()), StandardCharsets.UTF_8)).getAsJsonObject();

        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(new File(dir, "medrics.p12"))) {
            keyStore.load(in, STORE_PASSWORD);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keyStore, STORE_PASSWORD);
        // the first TLS provider: under Robolectric that is Conscrypt, whose EC parameters the JDK's own TLS can't use
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);

        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", PORT), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/initialize/", exchange -> answer(exchange, "GET".equals(exchange.getRequestMethod())
                ? initialize(exchange.getRequestURI().getPath().substring("/initialize/".length())) : error("request")));
        server.createContext("/kiosk", exchange -> answer(exchange, "POST".equals(exchange.getRequestMethod())
                ? kiosk(exchange) : error("request")));
    }

    /** Starts the server with the API key setting of this machine. */
    public static MedricsServer start() throws Exception {
        return start(System.getenv("MEDRICS_API_KEY"));
    }

    /** Starts the server checking tokens made from the given key. */
    public static MedricsServer start(String apiKey) throws Exception {
        MedricsServer medrics = new MedricsServer(apiKey);
        medrics.server.start();
        return medrics;
    }

    public void stop() {
        server.stop(0);
    }

    /** The token of a key on a day: MD5 of day-of-month + key + month (0-based), Base64, word characters only. */
    static String token(String key, LocalDate day) throws Exception {
        String text = day.getDayOfMonth() + key + (day.getMonthValue() - 1);
        byte[] md5 = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
        return Base64.getEncoder().encodeToString(md5).replaceAll("\\W", "");
    }

    private JsonObject initialize(String tokenAndLanguage) {
        String[] parts = tokenAndLanguage.split("/");
        try {
            if (parts.length != 2 || !parts[0].equals(token(apiKey, LocalDate.now(ZoneOffset.UTC)))) {
                return error("token");
            }
        } catch (Exception e) {
            return error("request");
        }
        // Texts given per language are answered in the asked one; a language the data lacks is an error.
        JsonObject hospital = new JsonObject();
        for (Map.Entry<String, JsonElement> field : data.getAsJsonObject("hospital").entrySet()) {
            JsonElement value = field.getValue();
            if (value.isJsonObject()) {
                value = value.getAsJsonObject().get(parts[1]);
                if (value == null) {
                    return error("language");
                }
            }
            hospital.add(field.getKey(), value);
        }
        JsonObject answer = ok();
        answer.add("credentials", data.get("credentials"));
        answer.add("hospital", hospital);
        return answer;
    }

    private JsonObject kiosk(HttpExchange exchange) {
        JsonElement code;
        try (InputStreamReader body = new InputStreamReader(exchange.getRequestBody(), StandardCharsets.UTF_8)) {
            code = JsonParser.parseReader(body).getAsJsonObject().get("code");
        } catch (Exception e) {
            return error("request");
        }
        JsonElement poi = code == null || !code.isJsonPrimitive() ? null : data.getAsJsonObject("kiosk").get(code.getAsString());
        if (poi == null) {
            return error("kiosk");
        }
        JsonObject answer = ok();
        answer.add("poiIdentifier", poi);
        return answer;
    }

    private static JsonObject ok() {
        JsonObject answer = new JsonObject();
        answer.addProperty("status", "0");
        return answer;
    }

    private JsonObject error(String kind) {
        JsonObject answer = data.getAsJsonObject("errors").getAsJsonObject(kind).deepCopy();
        answer.addProperty("status", "1");
        return answer;
    }

    private static void answer(HttpExchange exchange, JsonObject answer) throws IOException {
        byte[] body = answer.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
