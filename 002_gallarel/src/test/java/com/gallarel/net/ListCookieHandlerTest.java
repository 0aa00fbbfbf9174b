package com.gallarel.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.net.URI;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.Test;

public class ListCookieHandlerTest {

    private static Map<String, List<String>> setCookie(String header) {
        return Collections.singletonMap("Set-Cookie", Collections.singletonList(header));
    }

    @Test
    public void sessionCookieIsKeptAndSentBackToItsHostOnly() throws Exception {
        ListCookieHandler handler = new ListCookieHandler();
        URI upload = new URI("http://127.0.0.1:8080/orders/upload.php");
        handler.put(upload, setCookie("PHPSESSID=abc123; path=/"));
        // A second session cookie for the same URI keeps the first one.
        handler.put(upload, setCookie("PHPSESSID=zzz; path=/"));
        // Other cookies are not cached.
        handler.put(upload, setCookie("theme=dark; path=/"));

        Map<String, List<String>> none = Collections.emptyMap();
        Map<String, List<String>> sent = handler.get(new URI("http://127.0.0.1:8080/orders/status.php"), none);
        assertEquals(Collections.singletonList("PHPSESSID=abc123"), sent.get("Cookie"));
        assertFalse(handler.get(new URI("http://localhost:8080/orders/status.php"), none).containsKey("Cookie"));
    }
}
