/*
 * Builds a SOAP 1.1 request by hand, POSTs it over HttpURLConnection and pulls one result string
 * out of the parsed reply, passing the namespace and values through escape first. readText turns a
 * whole response stream into text, and convertDpToPixels scales dp by the screen density. No state
 * is kept between calls.
 */
package util;

import android.content.Context;
import android.util.TypedValue;

import org.ksoap2.serialization.PropertyInfo;
import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * Calls to the app's SOAP web services, and dp to pixels.
 */
public class Utils {

    /**
     * Calls a SOAP 1.1 method: POSTs the envelope with each property as a child of the method
     * element (in the given namespace) and returns the text of the reply's
     * {@code <methodResult>}. Returns "" when the call fails or the reply holds no result.
     */
    public static String getWebServiceString(String url, String namespace, String soapAction, String methodName, PropertyInfo[] props) {
        StringBuilder envelope = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>"
                + "<soap:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\""
                + " xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\""
                + " xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\"><soap:Body>");
        envelope.append('<').append(methodName).append(" xmlns=\"").append(escape(namespace)).append("\">");
        for (PropertyInfo p : props) {
            // A null value gives an empty element, e.g. <stopId></stopId>.
            envelope.append('<').append(p.getName()).append('>')
                    .append(p.getValue() == null ? "" : escape(String.valueOf(p.getValue())))
                    .append("</").append(p.getName()).append('>');
        }
        envelope.append("</").append(methodName).append("></soap:Body></soap:Envelope>");

        HttpURLConnection con = null;
        try {
            byte[] body = envelope.toString().getBytes("UTF-8");
            con = (HttpURLConnection) new URL(url).openConnection();
            con.setRequestMethod("POST");
            con.setDoOutput(true);
            con.setConnectTimeout(15000);
            con.setReadTimeout(15000);
            con.setRequestProperty("Content-Type", "text/xml; charset=utf-8");
            // The header joins soapAction and methodName and quotes them: soapAction "urn:svc/"
            // with "GetStops" gives "urn:svc/GetStops" in quotes, so soapAction must carry its own
            // trailing separator.
            con.setRequestProperty("SOAPAction", "\"" + soapAction + methodName + "\"");
            // The length is in UTF-8 bytes, not characters, and must be set before the stream
            // opens; a value holding é counts two bytes.
            con.setFixedLengthStreamingMode(body.length);
            try (OutputStream out = con.getOutputStream()) {
                out.write(body);
            }
            // SOAP 1.1 faults come back with status 500, so they also end here as "" without being
            // parsed.
            if (con.getResponseCode() != HttpURLConnection.HTTP_OK) return "";
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            // Namespace awareness lets the "*" lookup below match the local name whatever prefix
            // or namespace the server puts on the result element.
            factory.setNamespaceAware(true);
            Document doc;
            try (InputStream in = con.getInputStream()) {
                doc = factory.newDocumentBuilder().parse(in);
            }
            NodeList result = doc.getElementsByTagNameNS("*", methodName + "Result");
            return result.getLength() == 0 ? "" : result.item(0).getTextContent();
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        } finally {
            if (con != null) con.disconnect();
        }
    }

    /** The whole stream as UTF-8 text. */
    public static String readText(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        // Decoding once at the end keeps a multi-byte character split across two reads intact.
        for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        return out.toString("UTF-8");
    }

    private static String escape(String s) {
        // & is replaced first so the & of the entities added afterwards is not escaped again:
        // "a<b&c" gives "a&lt;b&amp;c".
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    /** Pixels for dp on this screen, truncated (3dp at density 1.5 gives 4). */
    public static int convertDpToPixels(float dp, Context context) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
    }
}
