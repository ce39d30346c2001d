// Stand-in SAML 2.0 identity provider for the portal's SAML sign-in (JDK only); see README.
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringWriter;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.zip.Inflater;
import java.util.zip.InflaterInputStream;

import javax.xml.crypto.dsig.CanonicalizationMethod;
import javax.xml.crypto.dsig.DigestMethod;
import javax.xml.crypto.dsig.Reference;
import javax.xml.crypto.dsig.SignatureMethod;
import javax.xml.crypto.dsig.SignedInfo;
import javax.xml.crypto.dsig.Transform;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMSignContext;
import javax.xml.crypto.dsig.keyinfo.KeyInfo;
import javax.xml.crypto.dsig.keyinfo.KeyInfoFactory;
import javax.xml.crypto.dsig.spec.C14NMethodParameterSpec;
import javax.xml.crypto.dsig.spec.TransformParameterSpec;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Stand-in SAML 2.0 IdP, JDK only (java MiniIdp.java ...).
 *   java MiniIdp.java serve PORT KEYSTORE.p12 PASS   -> GET /metadata, GET|POST /sso (AuthnRequest in, auto-POST form out)
 * Query/form extras on /sso: user=, first=, last=, role=, mode=tamper (a signed attribute changed after signing).
 */
public class MiniIdp {
    /**
     * Serves IdP metadata and answers SAML sign-in requests: sso decodes the AuthnRequest (raw for
     * POST, inflated for redirect) and takes the reply address and audience from it. It then
     * builds a Response whose Assertion sign() signs, and returns an auto-submitting form that
     * posts it back. The key, certificate and base URL are static fields that main must fill
     * before any handler runs.
     */
    static final String SAMLP = "urn:oasis:names:tc:SAML:2.0:protocol", SAML = "urn:oasis:names:tc:SAML:2.0:assertion";
    static PrivateKey key; static X509Certificate cert; static String base;

    public static void main(String[] a) throws Exception {
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(a[2])) { ks.load(in, a[3].toCharArray()); }
        String alias = ks.aliases().nextElement();
        key = (PrivateKey) ks.getKey(alias, a[3].toCharArray());
        cert = (X509Certificate) ks.getCertificate(alias);
        int port = Integer.parseInt(a[1]);
        base = "http://localhost:" + port;
        HttpServer s = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        s.createContext("/metadata", x -> { try { send(x, 200, "application/samlmetadata+xml", metadata()); } catch (Exception e) { throw new java.io.IOException(e); } });
        s.createContext("/sso", MiniIdp::sso);
        s.start();
        System.out.println("MiniIdp on " + base + " entityID=" + base + "/idp");
    }

    static String metadata() throws Exception {
        String c = Base64.getEncoder().encodeToString(cert.getEncoded());
        return "<md:EntityDescriptor xmlns:md=\"urn:oasis:names:tc:SAML:2.0:metadata\" entityID=\"" + base + "/idp\">"
            + "<md:IDPSSODescriptor WantAuthnRequestsSigned=\"false\" protocolSupportEnumeration=\"" + SAMLP + "\">"
            + "<md:KeyDescriptor use=\"signing\"><ds:KeyInfo xmlns:ds=\"http://www.w3.org/2000/09/xmldsig#\"><ds:X509Data><ds:X509Certificate>"
            + c + "</ds:X509Certificate></ds:X509Data></ds:KeyInfo></md:KeyDescriptor>"
            + "<md:NameIDFormat>urn:oasis:names:tc:SAML:1.1:nameid-format:emailAddress</md:NameIDFormat>"
            + "<md:SingleSignOnService Binding=\"urn:oasis:names:tc:SAML:2.0:bindings:HTTP-Redirect\" Location=\"" + base + "/sso\"/>"
            + "<md:SingleSignOnService Binding=\"urn:oasis:names:tc:SAML:2.0:bindings:HTTP-POST\" Location=\"" + base + "/sso\"/>"
            + "</md:IDPSSODescriptor></md:EntityDescriptor>\n";
    }

    static void sso(HttpExchange x) {
        try {
            Map<String, String> p = params(x.getRequestURI().getRawQuery());
            if ("POST".equals(x.getRequestMethod())) p.putAll(params(new String(x.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
            byte[] raw = Base64.getMimeDecoder().decode(p.get("SAMLRequest"));
            byte[] request = "POST".equals(x.getRequestMethod()) ? raw
                : new InflaterInputStream(new ByteArrayInputStream(raw), new Inflater(true)).readAllBytes();
            Element req = parse(new String(request, StandardCharsets.UTF_8)).getDocumentElement();
            String acs = req.getAttribute("AssertionConsumerServiceURL");
            String audience = req.getElementsByTagNameNS(SAML, "Issuer").item(0).getTextContent().trim();
            // Unlike a real IdP, nobody signs in here: the email, names and role come straight
            // from the query or form, with fixed defaults when absent.
            String[][] attributes = {{"email", p.getOrDefault("user", "alice@example.com")}, {"firstName", p.getOrDefault("first", "Alice")},
                {"lastName", p.getOrDefault("last", "Example")}, {"userRole", p.getOrDefault("role", "admin")}};
            String xml = response(acs, audience, req.getAttribute("ID"), attributes, p.getOrDefault("mode", "").equals("tamper"));
            String b64 = Base64.getEncoder().encodeToString(xml.getBytes(StandardCharsets.UTF_8));
            String relay = p.get("RelayState");
            String html = "<html><body onload=\"document.forms[0].submit()\"><form method=\"post\" action=\"" + acs + "\">"
                + "<input type=\"hidden\" name=\"SAMLResponse\" value=\"" + b64 + "\"/>"
                + (relay == null ? "" : "<input type=\"hidden\" name=\"RelayState\" value=\"" + relay.replace("\"", "&quot;") + "\"/>")
                + "<noscript><button type=\"submit\">Continue</button></noscript></form></body></html>";
            send(x, 200, "text/html", html);
        } catch (Exception e) {
            e.printStackTrace();
            try { send(x, 500, "text/plain", e.toString()); } catch (Exception ignored) { }
        }
    }

    static String response(String acs, String audience, String inResponseTo, String[][] attributes, boolean tamper) throws Exception {
        Instant now = Instant.now().truncatedTo(ChronoUnit.SECONDS), later = now.plusSeconds(300);
        String rid = "_" + UUID.randomUUID(), aid = "_" + UUID.randomUUID();
        String irt = " InResponseTo=\"" + inResponseTo + "\"", user = attributes[0][1];
        String issuer = "<saml:Issuer>" + base + "/idp</saml:Issuer>";
        StringBuilder attrs = new StringBuilder();
        for (String[] kv : attributes)
            attrs.append("<saml:Attribute Name=\"").append(kv[0]).append("\" NameFormat=\"urn:oasis:names:tc:SAML:2.0:attrname-format:basic\">")
                 .append("<saml:AttributeValue xmlns:xs=\"http://www.w3.org/2001/XMLSchema\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xsi:type=\"xs:string\">")
                 .append(kv[1]).append("</saml:AttributeValue></saml:Attribute>");
        String xml = "<samlp:Response xmlns:samlp=\"" + SAMLP + "\" xmlns:saml=\"" + SAML + "\" ID=\"" + rid + "\" Version=\"2.0\" IssueInstant=\"" + now
            + "\" Destination=\"" + acs + "\"" + irt + ">" + issuer
            + "<samlp:Status><samlp:StatusCode Value=\"urn:oasis:names:tc:SAML:2.0:status:Success\"/></samlp:Status>"
            + "<saml:Assertion ID=\"" + aid + "\" Version=\"2.0\" IssueInstant=\"" + now + "\">" + issuer
            + "<saml:Subject><saml:NameID Format=\"urn:oasis:names:tc:SAML:1.1:nameid-format:emailAddress\">" + user + "</saml:NameID>"
            + "<saml:SubjectConfirmation Method=\"urn:oasis:names:tc:SAML:2.0:cm:bearer\"><saml:SubjectConfirmationData NotOnOrAfter=\"" + later
            + "\" Recipient=\"" + acs + "\"" + irt + "/></saml:SubjectConfirmation></saml:Subject>"
            + "<saml:Conditions NotBefore=\"" + now.minusSeconds(60) + "\" NotOnOrAfter=\"" + later + "\"><saml:AudienceRestriction><saml:Audience>"
            + audience + "</saml:Audience></saml:AudienceRestriction></saml:Conditions>"
            + "<saml:AuthnStatement AuthnInstant=\"" + now + "\" SessionIndex=\"" + aid + "\"><saml:AuthnContext><saml:AuthnContextClassRef>"
            + "urn:oasis:names:tc:SAML:2.0:ac:classes:PasswordProtectedTransport</saml:AuthnContextClassRef></saml:AuthnContext></saml:AuthnStatement>"
            + "<saml:AttributeStatement>" + attrs + "</saml:AttributeStatement></saml:Assertion></samlp:Response>";
        Document d = parse(xml);
        Element assertion = (Element) d.getElementsByTagNameNS(SAML, "Assertion").item(0);
        sign(assertion, key);       // assertion signature only (what most IdPs do)
        // Tamper mode rewrites the fourth attribute value, userRole by its order in sso, after the
        // signature is computed, so the signed digest no longer matches; a real IdP signs the
        // content it actually sends.
        if (tamper) d.getElementsByTagNameNS(SAML, "AttributeValue").item(3).setTextContent("superuser");
        StringWriter w = new StringWriter();
        var t = TransformerFactory.newInstance().newTransformer();
        t.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
        t.transform(new DOMSource(d), new StreamResult(w));
        return w.toString();
    }

    /** Enveloped RSA-SHA256 signature, exclusive c14n, placed right after the element's Issuer (SAML schema order). */
    static void sign(Element el, PrivateKey key) throws Exception {
        el.setIdAttributeNS(null, "ID", true);
        XMLSignatureFactory f = XMLSignatureFactory.getInstance("DOM");
        Reference ref = f.newReference("#" + el.getAttribute("ID"), f.newDigestMethod(DigestMethod.SHA256, null),
            List.of(f.newTransform(Transform.ENVELOPED, (TransformParameterSpec) null),
                    f.newTransform(CanonicalizationMethod.EXCLUSIVE, (TransformParameterSpec) null)), null, null);
        SignedInfo si = f.newSignedInfo(f.newCanonicalizationMethod(CanonicalizationMethod.EXCLUSIVE, (C14NMethodParameterSpec) null),
            f.newSignatureMethod(SignatureMethod.RSA_SHA256, null), List.of(ref));
        KeyInfoFactory kf = f.getKeyInfoFactory();
        KeyInfo ki = kf.newKeyInfo(List.of(kf.newX509Data(List.of(cert))));
        Element issuer = (Element) el.getElementsByTagNameNS(SAML, "Issuer").item(0);
        DOMSignContext ctx = new DOMSignContext(key, el, issuer.getNextSibling());
        ctx.setDefaultNamespacePrefix("ds");
        f.newXMLSignature(si, ki).sign(ctx);
    }

    static Document parse(String xml) throws Exception {
        DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
        f.setNamespaceAware(true);
        f.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        return f.newDocumentBuilder().parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
    }

    static Map<String, String> params(String q) {
        Map<String, String> m = new HashMap<>();
        if (q == null || q.isEmpty()) return m;
        for (String kv : q.split("&")) {
            int i = kv.indexOf('=');
            m.put(URLDecoder.decode(i < 0 ? kv : kv.substring(0, i), StandardCharsets.UTF_8), i < 0 ? "" : URLDecoder.decode(kv.substring(i + 1), StandardCharsets.UTF_8));
        }
        return m;
    }

    static void send(HttpExchange x, int code, String type, String body) throws java.io.IOException {
        byte[] b = body.getBytes(StandardCharsets.UTF_8);
        x.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
        x.sendResponseHeaders(code, b.length);
        try (OutputStream o = x.getResponseBody()) { o.write(b); }
    }
}
