/*
 * Checks SendUtil in both directions. First, send followed by receive must return the request
 * unchanged, including non-ASCII text and the characters + / = & that carry meaning in a form
 * body. Then the encoded request is posted by hand to common/login as the input form field. The
 * reply is collected byte by byte, decoded with SendUtil.receive, and must carry status 1 and user
 * u1.
 */
package com.jr.bookstore;

import com.jr.bookstore.util.SendUtil;

import org.junit.Test;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Job 38: util.SendUtil encodes a request the stand-in server reads, and decodes the server's answer. */
public class SendUtilTest extends AppTest {
    @Test
    public void sendUtilRoundTripThroughAesAndTheStandInServer() throws Exception {
        String request = "{\"account\":\"zhangsan\",\"pwd\":\"zs123456\",\"note\":\"中文 +/=&\"}";
        assertEquals(request, SendUtil.receive(SendUtil.send(request)));

        HttpURLConnection connection = (HttpURLConnection) new URL(server.baseUrl() + "common/login").openConnection();
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        try (OutputStream out = connection.getOutputStream()) {
            out.write(("input=" + SendUtil.send(request)).getBytes(StandardCharsets.UTF_8));
        }
        ByteArrayOutputStream answer = new ByteArrayOutputStream();
        try (InputStream in = connection.getInputStream()) {
            for (int n; (n = in.read()) >= 0; ) {
                answer.write(n);
            }
        }
        String json = SendUtil.receive(answer.toString("UTF-8"));
        assertTrue(json, json.contains("\"status\":1") && json.contains("\"userId\":\"u1\""));
    }
}
