// Stand-in for the ksoap2 library (not served by Maven Central): POSTs the envelope to the service
// with its SOAPAction header over HttpURLConnection and hands the answer back to the envelope.
package org.ksoap2.transport;

import org.ksoap2.serialization.SoapSerializationEnvelope;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

public class HttpTransportSE {
    private final String url;

    public HttpTransportSE(String url) {
        this.url = url;
    }

    public void call(String soapAction, SoapSerializationEnvelope envelope) throws Exception {
        HttpURLConnection http = (HttpURLConnection) new URL(url).openConnection();
        http.setConnectTimeout(20000);
        http.setReadTimeout(20000);
        http.setDoOutput(true);
        http.setRequestMethod("POST");
        http.setRequestProperty("Content-Type", "text/xml; charset=utf-8");
        http.setRequestProperty("SOAPAction", "\"" + soapAction + "\"");
        try (OutputStream out = http.getOutputStream()) {
            out.write(envelope.toXml().getBytes(StandardCharsets.UTF_8));
        }
        int status = http.getResponseCode();
        // a SOAP fault comes with status 500 and its own envelope
        try (InputStream in = status < 400 ? http.getInputStream() : http.getErrorStream()) {
            if (in == null) {
                throw new IOException("HTTP " + status + " from " + url);
            }
            envelope.parse(in);
        }
        if (status >= 400) {
            throw new IOException("HTTP " + status + " from " + url);
        }
    }
}
