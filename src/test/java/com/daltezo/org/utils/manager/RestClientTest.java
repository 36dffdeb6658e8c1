/*
 * Sends a login through the shared RestClient to the server of the StandInShop rule. It checks the
 * HTTP status of the answer and the headers the request carried. The logIn helper turns loopj's
 * asynchronous callbacks into a single status and waits for it. The teardown clears any login held
 * by the shared client.
 */
package com.daltezo.org.utils.manager;

import static org.junit.Assert.assertEquals;

import com.daltezo.org.StandInShop;
import com.daltezo.org.objects.UserAuth;
import com.daltezo.org.utils.Utils;
import com.loopj.android.http.AsyncHttpResponseHandler;

import java.util.Map;

import org.apache.http.client.HttpResponseException;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RestClientTest {

    @Rule
    public StandInShop shop = new StandInShop();

    @After
    public void forgetLogin() {
        RestClient.sharedClient().setUserAuth(null);
    }

    /** The status of a GET customer/auth.json with this login. */
    private static int logIn(String email, String password) {
        UserAuth userAuth = new UserAuth();
        userAuth.setEmail(email);
        userAuth.setPasswordMd5(Utils.md5(password));
        // A one-element array, because the anonymous handler can only write through an effectively
        // final local. The value 0 means no answer yet, since neither callback ever stores 0.
        final int[] status = {0};
        RestClient.sharedClient().getUserAuth(userAuth, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, String content) {
                status[0] = statusCode;
            }

            @Override
            public void onFailure(Throwable error, String content) {
                // HttpResponseException carries the status of an answered but refused request,
                // such as 401. Any other failure, like a connection error, becomes -1.
                status[0] = error instanceof HttpResponseException ? ((HttpResponseException) error).getStatusCode() : -1;
            }
        });
        // Both callbacks arrive asynchronously, so the helper polls until one of them has set the
        // status.
        StandInShop.waitFor(() -> status[0] != 0);
        return status[0];
    }

    @Test
    public void logsInWithTheRequestHeaders() {
        assertEquals(200, logIn("max.mustermann@example.com", "geheim123"));

        // The headers the server recorded for the last request to this path.
        Map<String, String> headers = shop.server().lastHeaders("customer/auth.json");
        assertEquals("max.mustermann@example.com", headers.get("customer-email"));
        assertEquals(Utils.md5("geheim123"), headers.get("password-md5"));
        assertEquals("application/json", headers.get("accept"));
        assertEquals("true", headers.get("use-new-categories"));
        // These fixed values are compared exactly as the server received them.
        assertEquals("902", headers.get("wa_id"));
        assertEquals("1", headers.get("wa_num"));
        assertEquals("android", headers.get("os-type"));
        assertEquals("0", headers.get("loz"));
    }

    @Test
    public void wrongPasswordIsRefused() {
        // A wrong password reaches onFailure with the status 401, not -1.
        assertEquals(401, logIn("max.mustermann@example.com", "falsch"));
    }
}
