package com.obtarel.lcx.android.nativeplugin;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.widget.TextView;

import com.obtarel.lcx.android.nativeplugin.wrapper.CNWrapperProvider;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.concurrent.Future;

/**
 * The start: plays the game that hosts the plug-in (Unity is on no machine). It launches
 * UnityActivity and makes the calls of the file named by -Dcalls, one JSON array a line (method
 * name, then its string arguments), printing each call, its result and the messages sent to the
 * game. Lines whose name starts with "host." are the host's part while a call waits: a person's
 * taps on a dialog, a screen's answer, Android starting a service. A call still waiting when the
 * host has nothing more to do is printed as waiting, and the run ends.
 */
@RunWith(RobolectricTestRunner.class)
public class GameHost {
    private static final long WAIT_MILLIS = 3_000;

    private GameSession session;
    private String lastProducts = "[]";
    private String server = "";

    @Test
    public void run() throws Exception {
        List<String> lines = Files.readAllLines(Paths.get(System.getProperty("calls", "samples/calls.jsonl")), StandardCharsets.UTF_8);
        session = new GameSession();
        Future<String> waiting = null;
        String waitingCall = null;
        for (String line : lines) {
            if (line.trim().isEmpty()) {
                continue;
            }
            JSONArray call = new JSONArray(line.replace("{server}", server));
            String name = call.getString(0);
            if (name.startsWith("host.")) {
                System.out.println("  (" + line + ")");
                hostAction(name, call);
                if (waiting != null && GameSession.await(waiting, 500)) {
                    report(waitingCall, waiting.get());
                    waiting = null;
                }
                continue;
            }
            if (waiting != null && !finish(waitingCall, waiting)) {
                return;
            }
            String[] args = new String[call.length() - 1];
            for (int i = 0; i < args.length; i++) {
                args[i] = call.isNull(i + 1) ? null : resolve(call.getString(i + 1));
            }
            waitingCall = line;
            System.out.println("> " + line);
            waiting = session.start(name, args);
            if (GameSession.await(waiting, 300)) {
                report(waitingCall, waiting.get());
                waiting = null;
            }
        }
        if (waiting != null) {
            finish(waitingCall, waiting);
        }
    }

    private boolean finish(String call, Future<String> waiting) throws Exception {
        if (GameSession.await(waiting, WAIT_MILLIS)) {
            report(call, waiting.get());
            return true;
        }
        System.out.println("< waiting: " + call);
        return false;
    }

    private void report(String call, String result) throws Exception {
        System.out.println("< " + result);
        if (call.contains("\"getProductList\"")) {
            lastProducts = new JSONObject(result).optString("Data", "[]");
        }
    }

    /**
     * {product:ID} stands for that product's JSON in the last getProductList result.
     */
    private String resolve(String arg) throws Exception {
        if (arg.startsWith("{product:") && arg.endsWith("}")) {
            String id = arg.substring("{product:".length(), arg.length() - 1);
            JSONArray products = new JSONArray(lastProducts);
            for (int i = 0; i < products.length(); i++) {
                if (products.getJSONObject(i).getString("ProductId").equals(id)) {
                    return products.getJSONObject(i).toString();
                }
            }
        }
        return arg;
    }

    private void hostAction(String name, JSONArray call) throws Exception {
        switch (name) {
            case "host.tap":
                session.tap(call.getString(1));
                break;
            case "host.type":
                GameSession.idle();
                session.<TextView>dialogView(call.getString(1)).setText(call.getString(2));
                break;
            case "host.clipboard":
                ClipboardManager clipboard = (ClipboardManager) session.activity.getSystemService(Context.CLIPBOARD_SERVICE);
                clipboard.setPrimaryClip(ClipData.newPlainText("host", call.getString(1)));
                break;
            case "host.signIn":
                session.answerScreen(Activity.RESULT_OK, new Intent().putExtra("idToken", call.getString(1)).putExtra("serverAuthCode", call.optString(2, null)));
                break;
            case "host.cancelScreen":
                session.answerScreen(Activity.RESULT_CANCELED, null);
                break;
            case "host.redirect":
                session.redirect(call.getString(1));
                break;
            case "host.service":
                session.runStartedService();
                break;
            case "host.serve":
                serve(call.getInt(1));
                break;
            case "host.cnEvent":
                raiseCnEvent(call.getString(1), call.getString(2));
                GameSession.idle();
                break;
            default:
                throw new IllegalArgumentException("unknown host action " + name);
        }
    }

    /**
     * The CN SDK raising one of its own events: AccessTokenExpired, MessageReceived or
     * NativePluginSignOut.
     */
    private static void raiseCnEvent(String event, String value) {
        CNWrapperProvider wrapper = CNWrapperProvider.getInstance();
        switch (event) {
            case "AccessTokenExpired":
                wrapper.raiseAccessTokenExpired(value);
                break;
            case "MessageReceived":
                wrapper.raiseMessageReceived(value);
                break;
            case "NativePluginSignOut":
                wrapper.raiseNativePluginSignOut(value);
                break;
            default:
                throw new IllegalArgumentException("unknown CN event " + event);
        }
    }

    /**
     * Serves a file of that many bytes at /update.apk on the loopback address; later lines name
     * the server as {server}.
     */
    private void serve(int size) throws Exception {
        HttpServer httpServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        byte[] body = new byte[size];
        httpServer.createContext("/update.apk", exchange -> {
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        httpServer.start();
        server = "http://localhost:" + httpServer.getAddress().getPort();
    }
}
