/*
 * Serves a local HTTP endpoint and a WebSocket endpoint on one port, built on NanoWSD. A client
 * first calls POST /connect to obtain the user id held in the shared ProtocolState, then opens a
 * WebSocket at /ws with a userId query parameter. serve checks the path, that an id exists and
 * that the query id equals it, then hands the handshake to NanoWSD, which calls openWebSocket.
 * Each open socket adds itself to the clients set and removes itself on close or error, and each
 * change reports the new count to the registered listener. broadcastToMatchingUser pushes a text
 * message to every open socket whose stored id equals the current one.
 */
package com.dp4500.wsserver;

import android.net.Uri;
import android.util.Log;

import fi.iki.elonen.NanoHTTPD;
import fi.iki.elonen.NanoWSD;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

public class Dp4500WebSocketServer extends NanoWSD {

    private static final String LOG_TAG = "Dp4500WsServer";
    private static final String MIME_JSON = "application/json";

    /**
     * Shared between socket callbacks, which add and remove entries, and the broadcasting thread.
     * The synchronized wrapper covers single calls only, so iteration locks the set explicitly.
     */
    private final Set<Dp4500Socket> clients = Collections.synchronizedSet(new HashSet<>());
    private final ProtocolState protocolState;
    /**
     * Null until set; notifyClientChange skips the callback in that case.
     */
    private OnClientChangeListener clientChangeListener;

    public interface OnClientChangeListener {
        void onClientCountChanged(int count);
    }

    /**
     * The port is bound only when the caller invokes start. protocolState is shared with the
     * caller, so ids issued over HTTP are the same ones checked on the socket.
     */
    public Dp4500WebSocketServer(int port, ProtocolState protocolState) {
        super(port);
        this.protocolState = protocolState;
    }

    public ProtocolState getProtocolState() {
        return protocolState;
    }

    public void setClientChangeListener(OnClientChangeListener listener) {
        this.clientChangeListener = listener;
    }

    @Override
    public Response serve(IHTTPSession session) {
        try {
            // Checks run in order before the handshake. Example: /ws?userId=abc with stored id abc
            // upgrades, with stored id xyz returns 403, and with no stored id returns 403 asking
            // for /connect. Requests that are not upgrades go to serveHttp.
            if (isWebsocketRequested(session)) {
                String path = uriPath(session.getUri());
                if (!"/ws".equals(path)) {
                    return newFixedLengthResponse(Response.Status.NOT_FOUND, "text/plain", "WebSocket only at /ws");
                }
                if (protocolState.getUserId() == null) {
                    return newFixedLengthResponse(Response.Status.FORBIDDEN, "text/plain",
                            "Call POST /connect first");
                }
                String uid = queryUserId(session);
                if (uid == null || uid.isEmpty()) {
                    return newFixedLengthResponse(Response.Status.BAD_REQUEST, "text/plain",
                            "Missing userId query parameter");
                }
                if (!uid.equals(protocolState.getUserId())) {
                    return newFixedLengthResponse(Response.Status.FORBIDDEN, "text/plain", "Invalid userId");
                }
                return super.serve(session);
            }
            return serveHttp(session);
        } catch (Exception e) {
            Log.e(LOG_TAG, "serve", e);
            return cors(jsonResponse(Response.Status.INTERNAL_ERROR,
                    errorJson("internal", e.getMessage())));
        }
    }

    /**
     * Strips a query string if present: "/ws?userId=a" gives "/ws". Null gives "", so path
     * comparisons fail instead of throwing.
     */
    private static String uriPath(String uri) {
        if (uri == null) return "";
        int q = uri.indexOf('?');
        return q >= 0 ? uri.substring(0, q) : uri;
    }

    /**
     * Prefers the parsed parameter map. When that lacks a non-empty userId and the raw URI still
     * carries a query, it parses the query with Android's Uri behind a placeholder scheme and
     * host, which only make it an absolute URI. Returns null when neither source has the
     * parameter.
     */
    private static String queryUserId(IHTTPSession session) {
        Map<String, String> parms = session.getParms();
        if (parms != null) {
            String u = parms.get("userId");
            if (u != null && !u.isEmpty()) return u;
        }
        String uri = session.getUri();
        if (uri != null && uri.contains("?")) {
            return Uri.parse("http://fitoprint.local" + uri).getQueryParameter("userId");
        }
        return null;
    }

    /** HTTP REST: {@code POST /connect}, {@code POST /claim-ownership}. */
    @Override
    protected Response serveHttp(IHTTPSession session) {
        Method method = session.getMethod();
        // OPTIONS is answered for any path before routing, so preflights never reach the handlers.
        if (Method.OPTIONS.equals(method)) {
            return corsPreflight();
        }
        String path = uriPath(session.getUri());
        try {
            if (Method.POST.equals(method) && "/connect".equals(path)) {
                return handleConnect(session);
            }
            if (Method.POST.equals(method) && "/claim-ownership".equals(path)) {
                return handleClaimOwnership(session);
            }
            // Unknown routes, including GET on known paths, return 404 with the path as the
            // message.
            return cors(newFixedLengthResponse(Response.Status.NOT_FOUND, MIME_JSON, errorJson("not_found", path)));
        } catch (Exception e) {
            Log.e(LOG_TAG, "serveHttp", e);
            return cors(jsonResponse(Response.Status.INTERNAL_ERROR,
                    errorJson("error", e.getMessage())));
        }
    }

    /**
     * Returns the id from getOrCreateUserId. The session and body are not read.
     */
    private Response handleConnect(IHTTPSession session) throws Exception {
        String userId = protocolState.getOrCreateUserId();
        JSONObject body = new JSONObject();
        body.put("userId", userId);
        return cors(jsonResponse(Response.Status.OK, body.toString()));
    }

    private Response handleClaimOwnership(IHTTPSession session) throws Exception {
        String raw = readBody(session);
        // An empty body is treated as {}, so claimed becomes null. optString returns the null
        // fallback when the key is absent, and claimOwnership's result alone decides between 403
        // and {"ok":true}.
        JSONObject req = raw.isEmpty() ? new JSONObject() : new JSONObject(raw);
        String claimed = req.optString("userId", null);
        if (!protocolState.claimOwnership(claimed)) {
            return cors(jsonResponse(Response.Status.FORBIDDEN,
                    errorJson("forbidden", "Invalid userId")));
        }
        JSONObject body = new JSONObject();
        body.put("ok", true);
        return cors(jsonResponse(Response.Status.OK, body.toString()));
    }

    /**
     * Reads at most the declared Content-Length in 8192-byte chunks and stops early at end of
     * stream. Example: a length of 10000 reads 8192 bytes, then 1808. A missing, blank, zero or
     * negative length yields "". A non-numeric length throws NumberFormatException to the caller.
     */
    private static String readBody(IHTTPSession session) throws IOException {
        String lenHdr = session.getHeaders().get("content-length");
        if (lenHdr == null || lenHdr.trim().isEmpty()) {
            return "";
        }
        int n = Integer.parseInt(lenHdr.trim());
        if (n <= 0) return "";
        // The body grows as it arrives, so a declared length larger than the body costs no memory.
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        byte[] chunk = new byte[8192];
        InputStream in = session.getInputStream();
        int off = 0;
        while (off < n) {
            int r = in.read(chunk, 0, Math.min(chunk.length, n - off));
            if (r < 0) break;
            buf.write(chunk, 0, r);
            off += r;
        }
        return new String(buf.toByteArray(), StandardCharsets.UTF_8);
    }

    private static String errorJson(String error, String message) {
        try {
            JSONObject o = new JSONObject();
            o.put("error", error);
            o.put("message", message != null ? message : "");
            return o.toString();
        } catch (Exception e) {
            // Fallback literal used if building the JSON object throws.
            return "{\"error\":\"unknown\"}";
        }
    }

    private static Response jsonResponse(Response.Status status, String body) {
        return newFixedLengthResponse(status, MIME_JSON, body);
    }

    private Response corsPreflight() {
        // Returns 204 with an empty body. The Max-Age of 3600 seconds lets browsers reuse the
        // preflight result for an hour.
        Response r = newFixedLengthResponse(Response.Status.NO_CONTENT, "text/plain", "");
        addCors(r);
        return r;
    }

    private Response cors(Response r) {
        addCors(r);
        return r;
    }

    private void addCors(Response r) {
        // Allows any origin. These headers go on every REST reply, errors included, but not on the
        // plain-text WebSocket rejections in serve.
        r.addHeader("Access-Control-Allow-Origin", "*");
        r.addHeader("Access-Control-Allow-Methods", "GET, POST, OPTIONS");
        r.addHeader("Access-Control-Allow-Headers", "Content-Type, Authorization");
        r.addHeader("Access-Control-Max-Age", "3600");
    }

    void addClient(Dp4500Socket socket) {
        // Called from the socket's onOpen. The set ignores duplicates, so the count is of distinct
        // sockets.
        clients.add(socket);
        Log.d(LOG_TAG, "Client connected. Total: " + clients.size());
        notifyClientChange();
    }

    void removeClient(Dp4500Socket socket) {
        // Called from both onClose and onException. Removing a socket that is already gone leaves
        // the count unchanged but still notifies.
        clients.remove(socket);
        Log.d(LOG_TAG, "Client disconnected. Total: " + clients.size());
        notifyClientChange();
    }

    private void notifyClientChange() {
        if (clientChangeListener != null) {
            // Runs on whichever thread opened or closed the socket, with the count after the
            // change.
            clientChangeListener.onClientCountChanged(clients.size());
        }
    }

    public int getClientCount() {
        return clients.size();
    }

    public void broadcastToMatchingUser(String msg) {
        // Reads the current id once; with none, nothing is sent. The lock is required for
        // iterating the synchronized set and blocks add and remove until the loop ends. A failed
        // send is logged and the loop continues with the next client.
        String uid = protocolState.getUserId();
        if (uid == null) return;
        synchronized (clients) {
            for (Dp4500Socket client : clients) {
                if (!client.isOpen()) continue;
                if (!uid.equals(client.getUserId())) continue;
                try {
                    client.send(msg);
                } catch (IOException e) {
                    Log.e(LOG_TAG, "Broadcast error: " + e.getMessage());
                }
            }
        }
    }

    @Override
    protected WebSocket openWebSocket(IHTTPSession handshake) {
        String q = queryUserId(handshake);
        // Reached through super.serve after serve's checks. A missing id is stored as "" rather
        // than null.
        return new Dp4500Socket(this, handshake, q != null ? q : "");
    }

    /** Stores the userId from the handshake query for per-user filtering. */
    private class Dp4500Socket extends WebSocket {

        private final Dp4500WebSocketServer server;
        /**
         * Fixed at handshake. broadcastToMatchingUser compares it with the current id.
         */
        private final String userId;

        Dp4500Socket(Dp4500WebSocketServer server, IHTTPSession handshake, String userId) {
            super(handshake);
            this.server = server;
            this.userId = userId;
        }

        String getUserId() {
            return userId;
        }

        @Override
        protected void onOpen() {
            // Registers before the greeting so the socket is already counted. A failed greeting is
            // only logged and leaves the socket registered.
            server.addClient(this);
            try {
                JSONObject json = new JSONObject();
                json.put("type", "status");
                json.put("message", "connected");
                json.put("timestamp", System.currentTimeMillis());
                send(json.toString());
            } catch (Exception e) {
                Log.e("Dp4500Socket", "onOpen send error: " + e.getMessage());
            }
        }

        @Override
        protected void onClose(WebSocketFrame.CloseCode code, String reason, boolean initiatedByRemote) {
            server.removeClient(this);
        }

        /**
         * Incoming frames are ignored; traffic flows from server to client only.
         */
        @Override
        protected void onMessage(WebSocketFrame message) {
        }

        @Override
        protected void onPong(WebSocketFrame pong) {
        }

        @Override
        protected void onException(IOException exception) {
            Log.e("Dp4500Socket", "Socket exception: " + exception.getMessage());
            // An I/O error also unregisters the socket, independently of onClose.
            server.removeClient(this);
        }
    }
}
