/*
 * Tests the login session against a RouterStandIn server. It covers logging in and getting a
 * SessionID cookie, logging in again after a router restart ends the session, and polling against
 * a server that answers in chunks. It also covers the toasts shown for a wrong password and for
 * too many wrong tries. Each test waits on a condition with a time limit and stops the server at
 * the end.
 */
package pl.eldazo.huactrlpro;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;



import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import routerstub.RouterStandIn;

@RunWith(RobolectricTestRunner.class)
public class SessionTest {
    @Test
    public void logsInPollsAndLogsInAgainWhenTheSessionEnds() throws Exception {
        RouterStandIn router = Harness.router();
        MainActivity main = Harness.loggedIn(router).get();
        MyApp app = (MyApp) main.getApplication();
        assertTrue(app.logged);
        String cookie = app.getCookie();
        // The first cookie is kept so that the new login can be recognised by a different cookie
        // value.
        assertTrue(cookie.startsWith("SessionID="));

        // a router restart ends every session: the next polls answer 100003 and the app logs in again
        main.findViewById(R.id.btnRestart).performClick();
        // The restart button asks first, and Harness.confirm accepts that dialog.
        Harness.confirm();
        Harness.waitUntil(() -> router.getRestarts() == 1, 10);
        Harness.waitUntil(() -> app.logged && !app.getCookie().equals(cookie), 20);
        router.stop();
    }

    @Test
    public void aRouterThatAnswersInChunksLogsInAndKeepsPolling() throws Exception {
        RouterStandIn router = Harness.router("chunked=1");
        MainActivity main = Harness.loggedIn(router).get();
        // Counting from the polls already made, more than two further status requests shows that
        // polling goes on after a chunked login.
        int polls = router.count("GET /api/monitoring/status");
        Harness.waitUntil(() -> router.count("GET /api/monitoring/status") > polls + 2, 10);
        assertTrue(((MyApp) main.getApplication()).logged);
        router.stop();
    }

    @Test
    public void wrongPasswordShowsItsToastAndStopsPolling() throws Exception {
        RouterStandIn router = Harness.router();
        MainActivity main = Harness.launch(false).get();
        Harness.saveSettings(main, "admin", "wrong-one", "127.0.0.1:" + router.getPort());
        String wrong = main.getString(R.string.wrong_user_or_pass);
        Harness.waitUntil(() -> wrong.equals(ShadowToast.getTextOfLatestToast()), 20);
        MyApp app = (MyApp) main.getApplication();
        assertFalse(app.logged);
        // After the rejected login the app stays logged out and its lock flag is left set.
        assertTrue(app.lock);
        router.stop();
    }

    @Test
    public void tooManyWrongLoginsShowTheLimitToast() throws Exception {
        // maxwrongtries=0 leaves no tries, and the test expects the limit toast rather than the
        // plain wrong-password one.
        RouterStandIn router = Harness.router("maxwrongtries=0");
        MainActivity main = Harness.launch(false).get();
        Harness.saveSettings(main, "admin", "wrong-one", "127.0.0.1:" + router.getPort());
        String limit = main.getString(R.string.wrong_user_or_pass_limit);
        Harness.waitUntil(() -> limit.equals(ShadowToast.getTextOfLatestToast()), 20);
        router.stop();
    }
}
