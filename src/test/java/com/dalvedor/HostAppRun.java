/*
 * Drives the SDK end to end as a host app would, against a local ad server on port 8080 that
 * serves the stubs folder. It stores state that makes a push due and starts AdService. It then
 * waits for the notification, fires its content intent and opens the page activity from that
 * intent. Once all fetch requests finish, it prints every request the server logged.
 */
package com.dalvedor;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.Intent;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import adserver.AdServer;
import com.dalvedor.b.AdInfo;
import com.dalvedor.core.net.FetchController;
import com.dalvedor.main.AdService;
import com.dalvedor.main.WebViewActivity;

/**
 * The README's start: runs the SDK as a host app would, against the stand-in ad server on port
 * 8080, and prints what happens. It asserts nothing and is not part of the test run.
 */
@RunWith(RobolectricTestRunner.class)
public class HostAppRun {

    @Test
    public void run() throws Exception {
        AdServer server = new AdServer(new File("stubs"), 8080);
        server.start();
        // With this property set, every FetchTask keeps its path but goes to the local server.
        System.setProperty(FetchController.SERVER_PROPERTY, "http://localhost:8080");
        Application app = RuntimeEnvironment.getApplication();
        HostTestBase.setNetwork(app, true);
        // With the last push two hours back and an all-day hour window, the first run posts an ad.
        HostTestBase.lastPushTwoHoursBackWindowOpen(app);

        Robolectric.buildService(AdService.class, new Intent().putExtra("appkey", "demo-app-key")).create()
                .startCommand(0, 1);
        HostTestBase.await(() -> !HostTestBase.notifications(app).isEmpty());
        Notification notification = HostTestBase.notifications(app).get(0);
        System.out.println("Posted notification: title=" + notification.extras.getString(Notification.EXTRA_TITLE)
                + ", text=" + notification.extras.getString(Notification.EXTRA_TEXT));

        // Sending the PendingIntent makes Robolectric record the started activity, which
        // getNextStartedActivity then returns.
        notification.contentIntent.send();
        Intent intent = shadowOf(app).getNextStartedActivity();
        AdInfo ad = (AdInfo) intent.getSerializableExtra("adentity");
        System.out.println("Its intent opens " + intent.getComponent().getClassName() + " with ad " + ad.getAdId()
                + " (" + (ad.isTrial() ? "trial" : "formal") + "), appkey " + intent.getStringExtra("appkey"));
        WebViewActivity page = Robolectric.buildActivity(WebViewActivity.class, intent).setup().get();
        System.out.println("The page loads: " + shadowOf(HostTestBase.webView(page)).getLastLoadedUrl());

        // Draining the pool lets requests sent after the page loads reach the server before its
        // log is printed.
        HostTestBase.awaitRequestsDone();
        System.out.println("The stand-in received:");
        for (String line : server.received()) {
            System.out.println("  " + line);
        }
        server.stop();
    }
}
