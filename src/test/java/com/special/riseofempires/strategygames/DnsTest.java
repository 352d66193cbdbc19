package com.special.riseofempires.strategygames;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.special.riseofempires.strategygames.components.DNSUtil;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Looks up through a dnsmasq on 127.0.0.1:53 holding the test's records, also for the names
 * that DNSUtil.queryDNS asks; it refuses other names.
 */
public class DnsTest extends AppTest {
    private static Process resolver;

    @BeforeClass
    public static void startResolver() throws Exception {
        // --local=/test/ makes dnsmasq answer names under test from its own records. With
        // --no-resolv it has no upstream, so castle.example cannot resolve.
        resolver = new ProcessBuilder("dnsmasq", "--keep-in-foreground", "--no-resolv", "--no-hosts",
                "--listen-address=127.0.0.1", "--bind-interfaces", "--user=root", "--local=/test/",
                "--address=/castle.test/10.1.2.3", "--txt-record=castle.test,v=hello",
                "--address=/www.akamai.com/10.4.5.6", "--txt-record=whoami.ds.akahelp.net,ns=127.0.0.1")
                .inheritIO().start();
        // Half a second for dnsmasq to bind. isAlive only catches an early exit, not a slow start.
        Thread.sleep(500);
        assertTrue("dnsmasq did not start", resolver.isAlive());
    }

    @AfterClass
    public static void stopResolver() {
        resolver.destroy();
    }

    @Before
    public void pointDns() throws Exception {
        useLocalResolver(activity);
    }

    @Test
    public void aAndTxtRecordsComeBack() throws Exception {
        // unity2android returns the reply directly; code 0 means found, and result holds the
        // addresses or text.
        JSONObject a = new JSONObject(activity.unity2android("lookupDns_A", "castle.test"));
        assertEquals(0, a.getInt("code"));
        assertTrue(a.getString("result"), a.getString("result").contains("10.1.2.3"));
        JSONObject txt = new JSONObject(activity.unity2android("lookupDns_TXT", "castle.test"));
        assertEquals(0, txt.getInt("code"));
        assertTrue(txt.getString("result"), txt.getString("result").contains("v=hello"));
    }

    @Test
    public void failedLookupAnswersCodeOne() throws Exception {
        // castle.example has no record, so the lookup answers code 1.
        assertEquals(1, new JSONObject(activity.unity2android("lookupDns_A", "castle.example")).getInt("code"));
    }

    @Test
    public void asyncLookupSendsBothResultsWithTheUserData() throws Exception {
        activity.unity2android("DNSUtilAsync", "{\"userData\":\"u1\",\"aUrl\":\"castle.test\",\"txtUrl\":\"castle.test\"}");
        // The async lookup answers later through a Unity message, which await waits for. That one
        // reply carries both results and the userData that was sent.
        JSONObject reply = await("NativeSDKManager", "NativeMessage", "DNSUtilAsync");
        assertEquals("u1", reply.getString("userData"));
        assertTrue(reply.getJSONObject("aResult").getString("result").contains("10.1.2.3"));
        assertTrue(reply.getJSONObject("txtResult").getString("result").contains("v=hello"));
    }

    @Test
    public void queryDnsReportsBothAnswers() {
        String answers = DNSUtil.queryDNS();
        assertTrue(answers, answers.contains("ns=127.0.0.1") && answers.contains("10.4.5.6"));
    }
}
