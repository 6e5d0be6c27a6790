// Stand-in for the licence server, which can't be had here. It always refuses: every request gets
// HTTP 403 and {"message": "..."} naming the refused path and the license key it was sent.
package com.zallavik.stubs;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class LicenseServerStandIn {
    private static final Pattern LICENSE_KEY = Pattern.compile("\"license_key\"\\s*:\\s*\"([^\"\\\\]*)\"");

    public static HttpServer start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", exchange -> {
            Matcher key = LICENSE_KEY.matcher(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            String message = "Refused " + exchange.getRequestURI().getPath() + " for license key "
                + (key.find() ? key.group(1) : "(none)");
            byte[] answer = ("{\"message\": \"" + message + "\"}").getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders(403, answer.length);
            exchange.getResponseBody().write(answer);
            exchange.close();
        });
        server.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        HttpServer server = start(Integer.parseInt(args[0]));
        System.out.println("Licence server stand-in refusing everything on port " + server.getAddress().getPort());
    }
}
