/*
 * A stand-in of the cloud platform, for trying the library here: it drives no device. It checks
 * the appId and the sign of each posted form and answers with the endpoint's name and the fields
 * that were posted.
 *
 * java -cp "target/dependency/*" stubs/CloudServer.java <port> <appId> <secretKey>
 */
import com.google.gson.GsonBuilder;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class CloudServer {

    static final List<String> ENDPOINTS = Arrays.asList("unlock", "restart", "startSendCard", "stopSendCard",
            "setManagerCard", "setICCard", "setIDCard", "setLiveCard", "qrcode");

    public static void main(String[] args) throws IOException {
        String appId = args[1];
        String secretKey = args[2];
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        server.createContext("/", exchange -> handle(exchange, appId, secretKey));
        server.start();
        System.out.println("Cloud platform stand-in listening on http://127.0.0.1:" + args[0]);
    }

    static void handle(HttpExchange exchange, String appId, String secretKey) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String action = path.substring(path.lastIndexOf('/') + 1);
        if (!"POST".equals(exchange.getRequestMethod()) || !ENDPOINTS.contains(action)) {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        TreeMap<String, String> form = new TreeMap<>();
        for (String pair : body.split("&")) {
            if (!pair.isEmpty()) {
                String[] kv = pair.split("=", 2);
                form.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
                        kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
            }
        }
        String sign = form.remove("sign");

        Map<String, Object> answer = new LinkedHashMap<>();
        if (appId.equals(form.get("appId")) && sign(form, secretKey).equals(sign)) {
            Map<String, String> data = new LinkedHashMap<>();
            data.put("action", action);
            data.putAll(form);
            answer.put("code", 0);
            answer.put("msg", "success");
            answer.put("data", data);
        } else {
            answer.put("code", 1);
            answer.put("msg", "sign error");
            answer.put("data", null);
        }
        byte[] json = new GsonBuilder().serializeNulls().create().toJson(answer).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(200, json.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(json);
        }
    }

    static String sign(TreeMap<String, String> form, String secretKey) {
        StringBuilder signed = new StringBuilder();
        for (Map.Entry<String, String> field : form.entrySet()) {
            if (!field.getValue().isEmpty()) {
                signed.append(signed.length() > 0 ? "&" : "").append(field.getKey()).append('=')
                        .append(URLEncoder.encode(field.getValue(), StandardCharsets.UTF_8));
            }
        }
        try {
            byte[] digest = MessageDigest.getInstance("MD5")
                    .digest(("POST" + signed + secretKey).getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
