/*
 * Checks the manager's behaviour through TenantExample. Each test calls build for a fresh manager
 * on a new local server and drives it with record tasks, token callbacks or network callbacks. It
 * then calls drain before asserting, so the single-thread executors have finished. The first test
 * replays the whole example and checks what the server kept.
 */
package com.crittercism.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.net.ConnectivityManager;

import com.crittercism.tenantgate.CrittercismTenantGate;

import java.util.Date;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

@RunWith(RobolectricTestRunner.class)
public class TenantTest {
    /**
     * settings is the same object the manager reads, so flags set here change its behaviour
     * directly.
     */
    final TenantExample ex = new TenantExample();
    final Settings settings = ex.settings;
    final long now = System.currentTimeMillis();

    @Test
    public void exampleSendsEveryKindOnceWithTheIssuedToken() throws Exception {
        ex.run();
        assertEquals(8, ex.tenant.reporters.size());
        String paths = "";
        for (String[] request : ex.server.received) {
            JSONObject body = new JSONObject(request[1]);
            // The server keeps only bodies carrying an access token it issued, and this checks
            // that the token is the one the manager holds.
            assertEquals(ex.tenant.tokenManager.accessToken.token, body.getString("access_token"));
            assertEquals(1, body.getJSONArray("events").length());
            paths += request[0] + " ";
        }
        assertEquals(6, ex.server.received.size());
        for (String path : TenantExample.PATHS) {
            assertTrue(paths, paths.contains(path));
        }
        assertEquals("left the shop", ex.breadcrumbs.getAll().get(0).name);
    }

    @Test
    public void refreshTokenQueuesRequestsAndBadTokenResets() throws Exception {
        TenantManager tenant = ex.build("app");
        TokenRequester.TokenListener listener = new TokenRequester.TokenListener(tenant);
        // The valid refresh token that build put in the system property; after drain the manager
        // has queued one session and one access-token request.
        listener.receiveRefreshToken(System.getProperty("tenantgate.refresh_token"));
        ex.drain();
        assertEquals(1, tenant.sessionQueue.getAll().size());
        assertEquals(1, tenant.accessTokenQueue.getAll().size());

        settings.set(Settings.BREADCRUMB_ENABLED, true);
        tenant.breadcrumbQueue.add(new BreadcrumbEvent.Builder("shared").build());
        // The middle part is not base64 JSON. No drain follows, so the reset happens within this
        // call: the breadcrumb flag is turned off and the queued breadcrumb moves to the caller's
        // queue.
        listener.receiveRefreshToken("header.not-base64-json.signature");
        assertFalse(settings.<Boolean>get(Settings.BREADCRUMB_ENABLED));
        assertTrue(tenant.breadcrumbQueue.getAll().isEmpty());
        assertEquals(1, ex.breadcrumbs.getAll().size());
    }

    @Test
    public void recordTasksFollowFlagsAndResetDropsTenantOnlyEvents() throws Exception {
        TenantManager tenant = ex.build("app");
        // Before InitTask nothing has turned the flags on, so these three records leave their
        // queues empty.
        tenant.recordBreadcrumb(new BreadcrumbEvent.Builder("off"));
        tenant.recordUserflow(new UserflowEvent.Builder("off"), true, false, 1f);
        ex.executor.execute(new AppLoadRecordTask(tenant, new AppLoadEvent.Builder("off")));
        ex.drain();
        assertTrue(tenant.breadcrumbQueue.getAll().isEmpty());
        assertTrue(tenant.userflowQueue.getAll().isEmpty());
        assertTrue(tenant.appLoadQueue.getAll().isEmpty());

        for (String flag : TenantExample.FLAGS) {
            settings.set(flag, true);
        }
        // APM off: tenant-only
        ex.executor.execute(new NetEventRecordTask(tenant, new NetEventEvent.Builder("GET", "u", 200, 1L)));
        ex.drain();
        // APM is turned on only after the net event, so the net event is tenant-only and the net
        // error is not.
        settings.set(Settings.APM_ENABLED, true);
        ex.executor.execute(new NetErrorRecordTask(tenant, new NetErrorEvent.Builder("GET", "u", new Exception())));
        ex.drain();
        // crash reporting off: tenant-only even with APM on
        settings.set(Settings.CRASH_REPORTING_ENABLED, false);
        ex.executor.execute(new CrashRecordTask(tenant, new RuntimeException(), now, null, 0L));
        ex.drain();
        assertEquals(1, tenant.crashQueue.getAll().size());

        // The reset turns the network flag off, drops the tenant-only net event and crash, and
        // moves only the net error to the caller's queue.
        tenant.resetState();
        assertFalse(settings.<Boolean>get(Settings.NETWORK_ENABLED));
        assertTrue(tenant.netEventQueue.getAll().isEmpty() && tenant.crashQueue.getAll().isEmpty());
        assertTrue(ex.netEvents.getAll().isEmpty() && ex.crashes.getAll().isEmpty());
        assertEquals(1, ex.netErrors.getAll().size());
    }

    @Test
    public void getTokenRefreshesEarlyAndWithholdsExpiredToken() throws Exception {
        TenantManager tenant = ex.build("app");
        CrittercismTenantGate.setRefreshTokenListener(new TokenRequester.TokenListener(tenant));
        // Its second date is 60 s ahead and its third is 30 s ahead, so getToken returns it and
        // queues no request.
        AccessToken valid = new AccessToken("a", new Date(now + 60000L), new Date(now + 30000L));
        tenant.tokenManager.accessToken = valid;
        assertSame(valid, tenant.tokenManager.getToken());
        ex.drain();
        assertTrue(tenant.accessTokenQueue.getAll().isEmpty());

        // The third date has passed but the second is still ahead, so the token is still returned
        // and one access-token request is queued.
        AccessToken stale = new AccessToken("b", new Date(now + 60000L), new Date(now - 1L));
        tenant.tokenManager.accessToken = stale;
        assertSame(stale, tenant.tokenManager.getToken());
        ex.drain();
        assertEquals(1, tenant.accessTokenQueue.getAll().size());

        tenant.accessTokenQueue.clear();
        // Both dates have passed, so getToken withholds the token by returning null and still
        // queues a request.
        tenant.tokenManager.accessToken = new AccessToken("c", new Date(now - 1L), new Date(now - 2L));
        assertNull(tenant.tokenManager.getToken());
        ex.drain();
        assertEquals(1, tenant.accessTokenQueue.getAll().size());
    }

    @Test
    public void queuesRefuseWhenFullAndKeepEventsAcrossRestarts() throws Exception {
        TenantManager tenant = ex.build("app");
        // Six adds to a queue that holds five leave five.
        for (int i = 0; i < 6; i++) {
            tenant.crashQueue.add(CrashEvent.builder().withThrowable(new RuntimeException()).build());
        }
        assertEquals(5, tenant.crashQueue.getAll().size());
        BreadcrumbEvent.Builder kept = new BreadcrumbEvent.Builder("kept");
        kept.tenantOnly = true;
        tenant.breadcrumbQueue.add(kept.build());

        // A second build with the same app id starts a new manager that finds the five crashes and
        // the breadcrumb, with its tenant-only flag intact.
        TenantManager restarted = ex.build("app");
        assertEquals(5, restarted.crashQueue.getAll().size());
        BreadcrumbEvent breadcrumb = restarted.breadcrumbQueue.getAll().get(0);
        assertEquals("kept", breadcrumb.name);
        assertTrue(breadcrumb.isTenantOnly());
    }

    @Test
    public void failedSendKeepsEventsAndBacksOffAndMobileWaitsWhileDisabled() throws Exception {
        TenantManager tenant = ex.build("app");
        // The server is stopped first, so InitTask's deployment and auth requests find no server.
        ex.server.stop();
        ex.executor.execute(new TenantManager.InitTask(tenant));
        ex.drain();
        settings.set(Settings.BREADCRUMB_ENABLED, true);
        tenant.tokenManager.accessToken = new AccessToken("t", new Date(now + 60000L), new Date(now + 30000L));
        tenant.recordBreadcrumb(new BreadcrumbEvent.Builder("kept"));
        Reporter reporter = tenant.reporters.get(3);
        // While disabled, the reporter sends nothing on flush and sets no retry time.
        reporter.enabled = false;
        tenant.flushReporters();
        ex.drain();
        assertEquals(0L, reporter.retryAt);

        reporter.enabled = true;
        // Once enabled, the send to the stopped server fails: the breadcrumb stays queued and
        // retryAt moves past now.
        tenant.flushReporters();
        ex.drain();
        assertEquals(1, tenant.breadcrumbQueue.getAll().size());
        assertTrue(reporter.retryAt > now);
    }

    @Test
    public void networkBackRequestsTokenAndNoAppIdStartsNoReporters() throws Exception {
        TenantManager tenant = ex.build(null);
        ex.executor.execute(new TenantManager.InitTask(tenant));
        ex.drain();
        assertTrue(tenant.reporters.isEmpty());
        assertNull(tenant.crashReporter);

        // Cleared so that the one request counted below can only come from the network callback.
        tenant.accessTokenQueue.clear();
        ConnectivityManager cm = (ConnectivityManager) ex.app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Robolectric's shadow lists the callbacks registered with the ConnectivityManager;
        // calling onAvailable on each imitates the network coming back.
        for (ConnectivityManager.NetworkCallback callback : Shadows.shadowOf(cm).getNetworkCallbacks()) {
            callback.onAvailable(null);
        }
        ex.drain();
        assertEquals(1, tenant.accessTokenQueue.getAll().size());
    }
}
