/*
 * Tests TDCloudApp against a MockWebServer: each test queues a canned JSON answer, builds a client
 * pointed at the server, makes a call, then reads the recorded request back to check the endpoint
 * path, the form fields, the sign, the nonce and the timestamp. Results must carry the answer's
 * code, message and data, and null data, numeric data, HTTP errors and refused connections are
 * covered too. The server is shut down after each test.
 */
package net.norredor.sdk.trudiansdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.Collections;
import java.util.Map;
import java.util.TreeMap;

import net.norredor.sdk.trudiansdk.constants.CardOpt;
import net.norredor.sdk.trudiansdk.constants.CardType;
import net.norredor.sdk.trudiansdk.constants.QrType;
import net.norredor.sdk.trudiansdk.util.MD5Utils;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.junit.After;
import org.junit.Test;

public class TDCloudAppTest {

    /**
     * The answer every call test expects; posted() asserts this code, msg and one-entry data map.
     */
    private static final String OK = "{\"code\":0,\"msg\":\"success\",\"data\":{\"k\":\"v\"}}";

    private final MockWebServer server = new MockWebServer();

    @After
    public void tearDown() throws Exception {
        server.shutdown();
    }

    /**
     * The answer is queued before the client exists so the next request gets it; base is the API
     * root the client appends endpoint names to.
     */
    private TDCloudApp answering(String json, String base) {
        server.enqueue(new MockResponse().setBody(json));
        return new TDCloudApp("app1", "secret1", server.url(base).toString());
    }

    private TDCloudApp app() {
        return answering(OK, "/api");
    }

    /** Checks that the answer was read into the result, and returns the form posted to the endpoint. */
    private Map<String, String> posted(String endpoint, TDCloudResult result) throws Exception {
        assertEquals(0, result.getCode());
        assertEquals("success", result.getMsg());
        assertEquals(Collections.singletonMap("k", "v"), result.getData());
        // Requests come back in arrival order, so a test making two calls must call posted once
        // per call, in the same order.
        RecordedRequest request = server.takeRequest();
        assertEquals("/api/" + endpoint, request.getPath());
        Map<String, String> form = new TreeMap<String, String>();
        // Splits on & and only the first =, then URL-decodes, so a value holding = stays whole;
        // the TreeMap sorts keys, which the sign test relies on.
        for (String pair : request.getBody().readUtf8().split("&")) {
            String[] kv = pair.split("=", 2);
            form.put(URLDecoder.decode(kv[0], "utf-8"), URLDecoder.decode(kv[1], "utf-8"));
        }
        return form;
    }

    @Test
    public void unlock() throws Exception {
        assertEquals("dev1", posted("unlock", app().unlock("dev1")).get("localId"));
    }

    @Test
    public void restart() throws Exception {
        assertEquals("dev1", posted("restart", app().restart("dev1")).get("localId"));
    }

    @Test
    public void startSendCard() throws Exception {
        Map<String, String> form = posted("startSendCard", app().startSendCard("dev1", CardType.IDCARD));
        assertEquals("dev1", form.get("localId"));
        // Card types are coded ICCARD 1, IDCARD 2, LIVECARD 3.
        assertEquals("2", form.get("cardType"));
    }

    @Test
    public void stopSendCard() throws Exception {
        Map<String, String> form = posted("stopSendCard", app().stopSendCard("dev1", CardType.LIVECARD));
        assertEquals("dev1", form.get("localId"));
        assertEquals("3", form.get("cardType"));
    }

    @Test
    public void setManagerCard() throws Exception {
        Map<String, String> form = posted("setManagerCard", app().setManagerCard("dev1", 5, "pw"));
        assertEquals("5", form.get("sectionId"));
        assertEquals("pw", form.get("sectionPwd"));
    }

    private void assertCard(Map<String, String> form, String cardOpt) {
        assertEquals("dev1", form.get("localId"));
        assertEquals(cardOpt, form.get("cardOpt"));
        assertEquals("sn1", form.get("cardSN"));
        // These endpoints pick the card type by their path, so no cardType field is posted;
        // cardOpt is coded ADD 1, DELETE 2, CLEAR 3.
        assertFalse(form.containsKey("cardType"));
    }

    @Test
    public void setICCard() throws Exception {
        assertCard(posted("setICCard", app().setICCard("dev1", CardOpt.ADD, "sn1")), "1");
    }

    @Test
    public void setIDCard() throws Exception {
        assertCard(posted("setIDCard", app().setIDCard("dev1", CardOpt.DELETE, "sn1")), "2");
    }

    @Test
    public void setLiveCard() throws Exception {
        assertCard(posted("setLiveCard", app().setLiveCard("dev1", CardOpt.CLEAR, "sn1")), "3");
    }

    @Test
    public void qrcode() throws Exception {
        // Spaces around localIds and acNums are trimmed; the second call passes a null and a blank
        // list and checks only that MANY is coded 1, where ONCE is 0.
        Map<String, String> form = posted("qrcode", app().qrcode(100, 200, QrType.ONCE, 7, " d1,d2 ", " 101 "));
        assertEquals("100", form.get("startTime"));
        assertEquals("200", form.get("endTime"));
        assertEquals("0", form.get("qrType"));
        assertEquals("7", form.get("qrId"));
        assertEquals("d1,d2", form.get("localIds"));
        assertEquals("101", form.get("acNums"));
        assertEquals("1", posted("qrcode", app().qrcode(100, 200, QrType.MANY, 7, null, "  ")).get("qrType"));
    }

    @Test
    public void signCoversSortedNonEmptyFieldsUrlEncoded() throws Exception {
        // The inner space of d 1 is kept, and an empty acNums is still posted as an empty field.
        Map<String, String> form = posted("qrcode", app().qrcode(100, 200, QrType.ONCE, 7, "d 1", ""));
        assertEquals("", form.get("acNums"));
        // The sign is not part of the text it signs, so it is taken out before rebuilding that
        // text.
        String sign = form.remove("sign");
        StringBuilder signed = new StringBuilder();
        for (Map.Entry<String, String> field : form.entrySet()) {
            // Empty values are posted but not signed; keys follow TreeMap order and values are
            // URL-encoded, so fields a=x and b="" give the text a=x, signed as MD5 of POST, a=x
            // and the secret.
            if (!field.getValue().isEmpty()) {
                signed.append(signed.length() > 0 ? "&" : "").append(field.getKey()).append('=')
                        .append(URLEncoder.encode(field.getValue(), "utf-8"));
            }
        }
        assertTrue(signed.toString().contains("localIds=d+1"));
        assertEquals(MD5Utils.MD5Encode("POST" + signed + "secret1"), sign);
        // Anchors MD5Encode to a known digest so the sign check rests on standard MD5.
        assertEquals("900150983cd24fb0d6963f7d28e17f72", MD5Utils.MD5Encode("abc"));
    }

    @Test
    public void nonceStrAndTimestamp() throws Exception {
        long now = System.currentTimeMillis() / 1000;
        Map<String, String> form = posted("unlock", app().unlock("dev1"));
        // nonceStr is the appId, an underscore and 13 random letters or digits.
        assertTrue(form.get("nonceStr").matches("app1_[A-Za-z0-9]{13}"));
        // timestamp is in seconds; the 5-second slack allows for the clock moving during the call.
        assertTrue(Math.abs(Long.parseLong(form.get("timestamp")) - now) <= 5);
    }

    @Test
    public void apiUrlWithTrailingSlash() throws Exception {
        // A base ending in a slash must not give a double slash: posted still expects /api/unlock.
        posted("unlock", answering(OK, "/api/").unlock("dev1"));
    }

    @Test
    public void nullDataAndNumbersInData() throws Exception {
        TDCloudResult result = answering("{\"code\":1,\"msg\":\"sign error\",\"data\":null}", "/api").unlock("dev1");
        assertEquals(1, result.getCode());
        assertNull(result.getData());
        result = answering("{\"code\":0,\"msg\":\"success\",\"data\":{\"n\":5}}", "/api").unlock("dev1");
        // A JSON number in data comes back as the string 5.
        assertEquals("5", result.getData().get("n"));
    }

    @Test
    public void httpErrorAndRefusedConnectionGiveNull() throws Exception {
        // A 500 answer, and then a stopped server, must each make the call return null rather than
        // throw.
        server.enqueue(new MockResponse().setResponseCode(500));
        TDCloudApp app = new TDCloudApp("app1", "secret1", server.url("/api").toString());
        assertNull(app.unlock("dev1"));
        server.shutdown();
        assertNull(app.unlock("dev1"));
    }
}
