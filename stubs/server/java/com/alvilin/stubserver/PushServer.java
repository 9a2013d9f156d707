package com.alvilin.stubserver;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Stand-in for the app's push servers, which can't be had: the WeChat message centre that
 * MessageClient (libMessageClient) connects to and the notification push server of
 * PushMessageNative (libPushClient). A TCP server on loopback, one text line per message, speaking
 * the protocol of the native stand-ins in stubs/native.
 */
public final class PushServer implements Closeable {
    private final ServerSocket mServer;
    private final Map<String, Socket> mClients = new HashMap<String, Socket>();
    private final Map<Long, String> mReplies = new HashMap<Long, String>();
    private int mOnlineCount;
    private long mNextId = 100;

    /** The port that the weixin_config online parameter (push_port) of stubs/server/data names. */
    public static final int DEFAULT_PORT = 3000;

    /** Listens on DEFAULT_PORT, or on a free port when that one is taken. */
    public PushServer() throws IOException {
        mServer = bind();
        Thread t = new Thread(new Runnable() {
            public void run() {
                while (!mServer.isClosed()) {
                    try {
                        final Socket s = mServer.accept();
                        new Thread(new Runnable() {
                            public void run() {
                                serve(s);
                            }
                        }, "push-client").start();
                    } catch (IOException e) {
                        return;
                    }
                }
            }
        }, "push-server");
        t.setDaemon(true);
        t.start();
    }

    private static ServerSocket bind() throws IOException {
        try {
            return new ServerSocket(DEFAULT_PORT, 50, InetAddress.getLoopbackAddress());
        } catch (IOException e) {
            return new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        }
    }

    public int getPort() {
        return mServer.getLocalPort();
    }

    /** "host:port", for the system property doule.push.server that libPushClient reads. */
    public String getAddress() {
        return "127.0.0.1:" + getPort();
    }

    private void serve(Socket s) {
        String device = null;
        try {
            BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8));
            String line;
            while ((line = in.readLine()) != null) {
                String[] parts = line.split(" ", 3);
                synchronized (this) {
                    if (parts[0].equals("HELLO") || parts[0].equals("PUSH")) {
                        device = parts[0] + " " + (parts.length > 1 ? parts[1] : "");
                        mClients.put(device, s);
                    } else if (parts[0].equals("ONLINE") || parts[0].equals("BEAT")) {
                        mOnlineCount++;
                    } else if (parts[0].equals("REPLY") && parts.length > 1) {
                        String rest = line.substring(6 + parts[1].length()).trim();
                        mReplies.put(Long.parseLong(parts[1]), rest);
                    }
                    notifyAll();
                }
            }
        } catch (IOException e) {
            // the client has gone
        } finally {
            synchronized (this) {
                if (device != null && mClients.get(device) == s) {
                    mClients.remove(device);
                }
            }
        }
    }

    /** Waits until the WeChat client (MessageClient) of this device is connected. */
    public boolean awaitWeixinClient(String deviceId, long timeoutMs) throws InterruptedException {
        return awaitClient("HELLO " + deviceId, timeoutMs) != null;
    }

    /** Waits until the notification push client (PushMessageNative) of this device is connected. */
    public boolean awaitPushClient(String deviceId, long timeoutMs) throws InterruptedException {
        return awaitClient("PUSH " + deviceId, timeoutMs) != null;
    }

    private synchronized Socket awaitClient(String key, long timeoutMs) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        while (!mClients.containsKey(key) && System.currentTimeMillis() < end) {
            wait(Math.max(1, end - System.currentTimeMillis()));
        }
        return mClients.get(key);
    }

    private synchronized long send(String key, String text) throws IOException {
        Socket s = mClients.get(key);
        if (s == null) {
            throw new IOException("no client " + key);
        }
        OutputStream out = s.getOutputStream();
        out.write((text + "\n").getBytes(StandardCharsets.UTF_8));
        out.flush();
        return mNextId;
    }

    /** Sends a WeChat message (URL-encoded "<id> <json>") to the device; returns the id. */
    public synchronized long sendWeixin(String deviceId, String json) throws IOException {
        long id = ++mNextId;
        send("HELLO " + deviceId, URLEncoder.encode(id + " " + json, "UTF-8"));
        return id;
    }

    /** Sends a notification push message for receiverId to the device; returns its msgid. */
    public synchronized long sendPush(String deviceId, String receiverId, String data) throws IOException {
        long id = ++mNextId;
        try {
            JSONObject json = new JSONObject();
            json.put("errcode", 0);
            json.put("msgid", String.valueOf(id));
            json.put("type", "0");
            json.put("receiver_id", receiverId);
            json.put("data", data);
            send("PUSH " + deviceId, json.toString());
        } catch (org.json.JSONException e) {
            throw new IOException(e);
        }
        return id;
    }

    /** The data the client sent back for message id, or null when none came in time. */
    public synchronized String awaitReply(long id, long timeoutMs) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        while (!mReplies.containsKey(id) && System.currentTimeMillis() < end) {
            wait(Math.max(1, end - System.currentTimeMillis()));
        }
        return mReplies.get(id);
    }

    public synchronized int getOnlineCount() {
        return mOnlineCount;
    }

    public void close() throws IOException {
        mServer.close();
        synchronized (this) {
            for (Socket s : mClients.values()) {
                s.close();
            }
            mClients.clear();
        }
    }
}
