// Stand-in for the school's SMS gateway (the SOAP service at the fixed address in the app), which
// can't be reached here: an HTTP server on 127.0.0.1 that answers SubmitMessage with a new reference
// number for each message and keeps what it received in MESSAGES. start() points the JVM's standard
// proxy setting (http.proxyHost, http.proxyPort) at it, so the app's address stays as it is.
package standin;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;

public class SmsGateway {
    /** The messages received: {destination, text, reference number}. */
    public static final List<String[]> MESSAGES = new CopyOnWriteArrayList<>();
    private static final AtomicInteger REFERENCE = new AtomicInteger(1000);
    private static HttpServer server;

    public static synchronized void start() throws IOException {
        if (server == null) {
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            server.createContext("/", exchange -> {
                String answer;
                int status = 200;
                try (InputStream in = exchange.getRequestBody()) {
                    DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
                    factory.setNamespaceAware(true);
                    Document request = factory.newDocumentBuilder().parse(in);
                    if (request.getElementsByTagNameNS("*", "SubmitMessage").getLength() == 0) {
                        throw new IllegalArgumentException("no SubmitMessage");
                    }
                    String reference = String.valueOf(REFERENCE.incrementAndGet());
                    MESSAGES.add(new String[]{text(request, "MsgDestinations"), text(request, "Message"), reference});
                    answer = "<SubmitMessageResponse xmlns=\"http://tempuri.org/\"><SubmitMessageResult>" + reference
                            + "</SubmitMessageResult></SubmitMessageResponse>";
                } catch (Exception e) {
                    status = 500;
                    answer = "<soap:Fault><faultcode>soap:Client</faultcode><faultstring>" + e.getMessage() + "</faultstring></soap:Fault>";
                }
                byte[] body = ("<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\">"
                        + "<soap:Body>" + answer + "</soap:Body></soap:Envelope>").getBytes(StandardCharsets.UTF_8);
                exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
                exchange.sendResponseHeaders(status, body.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(body);
                }
            });
            server.start();
        }
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
    }

    private static String text(Document request, String name) {
        return request.getElementsByTagNameNS("*", name).item(0).getTextContent();
    }
}
