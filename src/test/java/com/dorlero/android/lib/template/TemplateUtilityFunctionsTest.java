/*
 * Checks that TemplateUtilityFunctions.getIpInfo answers from a stored copy while its refresh
 * interval has not passed, asks the backend again once it has, and reports an answer that is not
 * IP information as an error. The AppHost rule provides the backend stub whose recorded calls the
 * assertions count.
 */
package com.dorlero.android.lib.template;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import com.dorlero.android.dorlero.art.AppHost;
import com.dorlero.stub.backend.BackendStub;
import com.google.gson.JsonSyntaxException;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.concurrent.TimeUnit;

/** J33 library helpers: the IP information is fetched once per refresh interval and sent back when renewed. */
@RunWith(RobolectricTestRunner.class)
public class TemplateUtilityFunctionsTest {
    @Rule public AppHost host = new AppHost();

    @Test
    public void ipInfoIsCachedForTheRefreshInterval() {
        Application app = RuntimeEnvironment.getApplication();
        // Two hours in milliseconds is 2 × 3 600 000 = 7 200 000, far longer than the test runs,
        // so the second call falls inside the interval.
        long twoHours = 2 * 3600_000L;
        assertEquals("KR", TemplateUtilityFunctions.getIpInfo(app, twoHours, true).blockingGet().getCountry());
        assertEquals("KR", TemplateUtilityFunctions.getIpInfo(app, twoHours, true).blockingGet().getCountry());
        // A single recorded request for both calls shows that the second was answered without the
        // backend.
        assertEquals(1, host.backend.callsTo("/mer/api/ipinfo/simple").size());

        // An interval of zero makes any stored copy stale, so this call has to ask the backend
        // again.
        TemplateUtilityFunctions.getIpInfo(app, 0, true).blockingGet();
        List<BackendStub.Call> calls = host.backend.callsTo("/mer/api/ipinfo/simple");
        assertEquals(2, calls.size());
        // The renewed request sends the previously stored IP and country as beforeIp and
        // beforeCountry.
        assertEquals("127.0.0.1", calls.get(1).param("beforeIp"));
        assertEquals("KR", calls.get(1).param("beforeCountry"));

        // An answer that is no IP information is the request's error.
        host.backend.on("/mer/api/ipinfo/simple", call -> "<html>");
        // test() subscribes, and awaitDone blocks for up to ten seconds until the background
        // request ends, before the error type is checked.
        TemplateUtilityFunctions.getIpInfo(app, 0, true).test().awaitDone(10, TimeUnit.SECONDS).assertError(JsonSyntaxException.class);
    }
}
