// Stand-in for the firmware server: a small HTTP server on loopback. It answers the Lambda
// function getFirmwareInfo with a result computed from the model and version asked about, and
// serves the firmware images it holds, each starting with the line "XGPSFW model version".
package standin;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;

public class FirmwareServer {
    private final HttpServer server;
    private final Map<String, String> versions = new ConcurrentHashMap<>();
    private final Map<String, byte[]> images = new ConcurrentHashMap<>();

    /** Starts on a free loopback port and points the Lambda invoker (setting lambda.endpoint) at it. */
    public FirmwareServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/getFirmwareInfo", this::firmwareInfo);
        server.createContext("/firmware/", this::image);
        server.start();
        System.setProperty("lambda.endpoint", "http://127.0.0.1:" + server.getAddress().getPort());
    }

    /** Holds an image of size bytes as the newest firmware of model. */
    public FirmwareServer publish(String model, String version, int size) {
        byte[] image = new byte[size];
        new Random(size).nextBytes(image);
        byte[] header = ("XGPSFW " + model + " " + version + "\n").getBytes(StandardCharsets.US_ASCII);
        System.arraycopy(header, 0, image, 0, header.length);
        versions.put(model, version);
        images.put(model, image);
        return this;
    }

    public void stop() {
        server.stop(0);
    }

    private void firmwareInfo(HttpExchange exchange) throws IOException {
        JsonObject request = new Gson().fromJson(new InputStreamReader(exchange.getRequestBody(), StandardCharsets.UTF_8), JsonObject.class);
        String model = request.get("model").getAsString();
        String current = request.get("version").getAsString();
        String newest = versions.get(model);
        JsonObject answer = new JsonObject();
        answer.addProperty("model", model);
        if (newest == null) {
            answer.addProperty("result", 1);
            answer.addProperty("message", "No firmware is published for " + model + ".");
        } else if (compare(current, newest) >= 0) {
            answer.addProperty("result", 0);
            answer.addProperty("message", model + " firmware " + current + " is up to date.");
        } else {
            answer.addProperty("result", 2);
            answer.addProperty("message", "Firmware " + newest + " is available for your " + model + " (now " + current + "). Update now?");
            answer.addProperty("url", "http://127.0.0.1:" + server.getAddress().getPort() + "/firmware/" + model);
        }
        reply(exchange, answer.toString().getBytes(StandardCharsets.UTF_8));
    }

    private void image(HttpExchange exchange) throws IOException {
        byte[] image = images.get(exchange.getRequestURI().getPath().substring("/firmware/".length()));
        if (image == null) {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        reply(exchange, image);
    }

    private static void reply(HttpExchange exchange, byte[] body) throws IOException {
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /** Compares dotted version numbers part by part; "--" is older than any. */
    static int compare(String a, String b) {
        String[] x = a.split("\\."), y = b.split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int p = i < x.length && x[i].matches("\\d+") ? Integer.parseInt(x[i]) : -1;
            int q = i < y.length && y[i].matches("\\d+") ? Integer.parseInt(y[i]) : -1;
            if (p != q) return Integer.compare(p, q);
        }
        return 0;
    }
}
