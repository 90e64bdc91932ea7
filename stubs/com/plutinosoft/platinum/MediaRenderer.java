/*
 * Stand-in for the Platinum UPnP SDK's media renderer (com.plutinosoft.platinum, a native library
 * that can't be had here). No SSDP discovery: a controller reaches it over HTTP on 127.0.0.1 at
 * the port printed at start ("[platinum] renderer ... at http://127.0.0.1:PORT/"; the system
 * property platinum.port fixes it, default a free port):
 *   GET  /description.xml  the device description (friendly name, UDN from ServerParams);
 *   POST /AVTransport/control with header SOAPACTION "urn:schemas-upnp-org:service:AVTransport:1#A"
 *        for A = SetAVTransportURI (CurrentURI, CurrentURIMetaData with dc:title), Play, Pause or
 *        Stop; each calls the app's Listener with the action, URI and title. An unknown action is
 *        answered with UPnP fault 401, a SetAVTransportURI without a CurrentURI with fault 402.
 * Example: curl -H 'SOAPACTION: "urn:schemas-upnp-org:service:AVTransport:1#SetAVTransportURI"'
 *   -d '<s:Envelope ...><s:Body><u:SetAVTransportURI ...><InstanceID>0</InstanceID>
 *   <CurrentURI>http://host/a.mp3</CurrentURI></u:SetAVTransportURI></s:Body></s:Envelope>'
 *   http://127.0.0.1:PORT/AVTransport/control   (then the same with #Play)
 */
package com.plutinosoft.platinum;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MediaRenderer {

    public static final String SET_AV_TRANSPORT_URI = "SetAVTransportURI";
    public static final String PLAY = "Play";
    public static final String PAUSE = "Pause";
    public static final String STOP = "Stop";

    private static final String SERVICE = "urn:schemas-upnp-org:service:AVTransport:1";

    /** Called on the renderer's thread for each accepted action; uri and title are null unless set. */
    public interface Listener {
        void onAction(String action, String uri, String title);
    }

    private final ServerParams params;
    private final Listener listener;
    private HttpServer server;

    public MediaRenderer(ServerParams params, Listener listener) {
        this.params = params;
        this.listener = listener;
    }

    public void start() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.getInteger("platinum.port", 0)), 0);
        server.createContext("/", this::handle);
        server.start();
        System.out.println("[platinum] renderer \"" + params.getFriendlyName() + "\" at http://127.0.0.1:"
                + server.getAddress().getPort() + "/");
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String soapAction = exchange.getRequestHeaders().getFirst("SOAPACTION");
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        if (soapAction == null) {
            String name = params.getFriendlyName() + (params.isShowIp() ? " (127.0.0.1)" : "");
            send(exchange, 200, "<?xml version=\"1.0\"?><root xmlns=\"urn:schemas-upnp-org:device-1-0\"><device>"
                    + "<deviceType>urn:schemas-upnp-org:device:MediaRenderer:1</deviceType><friendlyName>"
                    + escape(name) + "</friendlyName><UDN>uuid:" + escape(params.getUuid()) + "</UDN></device></root>");
            return;
        }
        String action = soapAction.replaceAll(".*#|\"", "").trim();
        if (!Arrays.asList(SET_AV_TRANSPORT_URI, PLAY, PAUSE, STOP).contains(action)) {
            fault(exchange, 401, "Invalid Action");
            return;
        }
        String uri = unescape(tag(body, "CurrentURI"));
        if (SET_AV_TRANSPORT_URI.equals(action) && (uri == null || uri.isEmpty())) {
            fault(exchange, 402, "Invalid Args");
            return;
        }
        String title = unescape(tag(unescape(tag(body, "CurrentURIMetaData")), "dc:title"));
        listener.onAction(action, uri, title);
        send(exchange, 200, envelope("<u:" + action + "Response xmlns:u=\"" + SERVICE + "\"/>"));
    }

    private static void fault(HttpExchange exchange, int code, String description) throws IOException {
        send(exchange, 500, envelope("<s:Fault><faultcode>s:Client</faultcode><faultstring>UPnPError</faultstring>"
                + "<detail><UPnPError xmlns=\"urn:schemas-upnp-org:control-1-0\"><errorCode>" + code + "</errorCode>"
                + "<errorDescription>" + description + "</errorDescription></UPnPError></detail></s:Fault>"));
    }

    private static String envelope(String content) {
        return "<?xml version=\"1.0\"?><s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\" "
                + "s:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\"><s:Body>" + content
                + "</s:Body></s:Envelope>";
    }

    private static String tag(String xml, String name) {
        if (xml == null) {
            return null;
        }
        Matcher m = Pattern.compile("<" + name + "(?:\\s[^>]*)?>(.*?)</" + name + ">", Pattern.DOTALL).matcher(xml);
        return m.find() ? m.group(1).trim() : null;
    }

    private static String unescape(String s) {
        return s == null ? null : s.replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"")
                .replace("&apos;", "'").replace("&amp;", "&");
    }

    private static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;")
                .replace("'", "&apos;");
    }

    private static void send(HttpExchange exchange, int code, String xml) throws IOException {
        byte[] content = xml.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=\"utf-8\"");
        exchange.sendResponseHeaders(code, content.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(content);
        }
    }
}
