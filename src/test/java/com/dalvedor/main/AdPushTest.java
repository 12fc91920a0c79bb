/*
 * Runs AdService against a local ad server and checks the push rules end to end. Each test stores
 * preferences, starts the service with app key host-key and then waits on the main looper for a
 * notification, for requests to finish or for the next scheduled run. It then inspects the posted
 * ad, the saved config, the server log and the scheduled delay. Delays are read from Robolectric's
 * main looper as seconds until the next task.
 */
package com.dalvedor.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Calendar;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;

import adserver.AdServer;
import com.dalvedor.HostTestBase;
import com.dalvedor.b.AdInfo;
import com.dalvedor.c.f.LocationTracker;
import com.dalvedor.core.net.FetchController;

public class AdPushTest extends HostTestBase {

    /**
     * When firstPushOfDay is false, d_currentdate is stamped with today at 07:00 in seconds and
     * the boolean t is set false. Left unset, the run counts as the day's first and posts a trial
     * ad, as the second test expects.
     */
    private void storedState(boolean firstPushOfDay) {
        lastPushTwoHoursBackWindowOpen(app);
        if (!firstPushOfDay) {
            Calendar today = Calendar.getInstance();
            today.set(Calendar.HOUR_OF_DAY, 7);
            today.set(Calendar.MINUTE, 0);
            today.set(Calendar.SECOND, 0);
            AdUtils.saveCurrentDate(app, "d", today.getTimeInMillis() / 1000);
            AdUtils.putBooleanPref(app, "airpush", "t", false, null);
        }
    }

    private ServiceController<AdService> startService() {
        return Robolectric.buildService(AdService.class, new Intent().putExtra("appkey", "host-key")).create();
    }

    private static AdInfo postedAd(Notification notification) {
        // getSavedIntent gives the intent wrapped in the PendingIntent without sending it.
        Intent intent = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(WebViewActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("host-key", intent.getStringExtra("appkey"));
        return (AdInfo) intent.getSerializableExtra("adentity");
    }

    private long nextRunInSeconds() {
        // Subtracting uptime turns the absolute task time into a delay, and integer division drops
        // leftover milliseconds: 2,700,400 ms gives 2700 seconds, i.e. 45 minutes.
        return (shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime().toMillis() - SystemClock.uptimeMillis()) / 1000;
    }

    @Test
    public void formalAdIsPostedWithConfigAndLocation() throws Exception {
        storedState(false);
        ServiceController<AdService> service = startService();
        Location location = new Location(LocationManager.NETWORK_PROVIDER);
        location.setLatitude(31.25);
        location.setLongitude(121.5);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
        // Idling delivers the simulated location to the tracker before the service sends its first
        // request, so /init carries these coordinates.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(31.25, LocationTracker.getInstance().getLatitude(), 0);
        service.startCommand(0, 1);

        await(() -> !notifications(app).isEmpty());
        Notification notification = notifications(app).get(0);
        AdInfo ad = postedAd(notification);
        assertFalse(ad.isTrial());
        assertEquals(ad.getName(), notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(ad.getInfo(), notification.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(1, AdUtils.getAlreadyPushNum(app, "d", 0));
        // The config from /init is saved under the names that the push rules read.
        assertEquals(3, AdUtils.getPushNum(app, "d", 0));
        assertEquals(45, AdUtils.getInterval(app, "d", 0));
        assertEquals("24:00", AdUtils.getStringPref(app, "airpush", "d_endhour", null, null));
        // The first logged request is /init, whose body holds the device JSON with lat and lng.
        String init = server.received().get(0);
        assertTrue(init, init.startsWith("POST /init ") && init.contains("\"lat\":31.25") && init.contains("\"lng\":121.5"));
    }

    @Test
    public void firstPushOfDayAndTestPushManagerPostTrialAds() throws Exception {
        storedState(true);
        startService().startCommand(0, 1);
        await(() -> !notifications(app).isEmpty());
        assertTrue(postedAd(notifications(app).get(0)).isTrial());
        assertEquals(1, AdUtils.getAlreadyPushNum(app, "t", 0));
        assertEquals(0, AdUtils.getAlreadyPushNum(app, "d", 0));

        // An hour after a formal ad: the formal config allows pushing and the trial page was opened.
        AdUtils.saveIsPush(app, "d", 0);
        AdUtils.saveOpenWeb(app, "t", true);
        ((android.app.NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
        TestPushManager.getInstance().setContext(app);
        TestPushManager.getInstance().setAppKey("host-key");
        TestPushManager.getInstance().run();
        await(() -> !notifications(app).isEmpty());
        // The second logged request is TestPushManager's, and the server's log line ends with the
        // app key header it received.
        assertTrue(server.received().get(1).endsWith("(appkey host-key)"));
        assertTrue(postedAd(notifications(app).get(0)).isTrial());
        assertEquals(2, AdUtils.getAlreadyPushNum(app, "t", 0));
    }

    @Test
    public void unreadableReplyFallsBackToFormalRequestAndKeepsSchedule() throws Exception {
        File folder = Files.createTempDirectory("adserver").toFile();
        // An HTML body in place of ads.json makes the ad reply unparseable.
        Files.write(new File(folder, "ads.json").toPath(), "<html>busy</html>".getBytes());
        server.stop();
        server = new AdServer(folder, 0);
        server.start();
        // The new server listens on a fresh port, so the property must point at it again.
        System.setProperty(FetchController.SERVER_PROPERTY, standIn());
        storedState(true);
        startService().startCommand(0, 1);
        await(() -> server.received().size() == 2);
        awaitRequestsDone();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(notifications(app).isEmpty());
        // With no notification posted, the next run is still scheduled 3,600 seconds out.
        assertEquals(60 * 60, nextRunInSeconds());
    }

    @Test
    public void adWhosePackageIsInstalledIsNotPosted() throws Exception {
        // Installing these packages makes ads for them count as installed, so none of them is
        // posted.
        for (String name : new String[] {"org.example.puzzlegarden", "org.example.starrunner"}) {
            PackageInfo info = new PackageInfo();
            info.packageName = name;
            shadowOf(app.getPackageManager()).installPackage(info);
        }
        storedState(false);
        startService().startCommand(0, 1);
        // Waiting for pushnum 3 shows the /init config was saved before the test checks that
        // nothing was posted.
        await(() -> AdUtils.getPushNum(app, "d", 0) == 3);
        awaitRequestsDone();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(notifications(app).isEmpty());
        // The saved 45-minute interval sets the next run 2,700 seconds out.
        assertEquals(45 * 60, nextRunInSeconds());
    }

    @Test
    public void noRequestWhenTheRulesSayNo() throws Exception {
        storedState(false);
        // Each setting below is undone after its start, so each following start is blocked by
        // exactly one other rule.
        AdUtils.saveAlreadyPushNum(app, "d", 2); // today's pushes used up (2 by default)
        startService().startCommand(0, 1);
        AdUtils.saveAlreadyPushNum(app, "d", 0);
        AdUtils.saveOpenWeb(app, "d", false); // the last ad's page not opened yet
        startService().startCommand(0, 1);
        AdUtils.saveOpenWeb(app, "d", true);
        AdUtils.putStringPref(app, "airpush", "d_endhour", "00:00", null); // outside the hour window
        startService().startCommand(0, 1);
        AdUtils.putStringPref(app, "airpush", "d_endhour", "24:00", null);
        AdUtils.savePushTime(app, "d", System.currentTimeMillis() - 20 * 60 * 1000L); // interval not over
        startService().startCommand(0, 1);
        // The last push was 20 minutes ago and the next run is 2,400 seconds out, the rest of the
        // wait.
        assertEquals(40 * 60, nextRunInSeconds());
        awaitRequestsDone();
        // An empty log shows that each rule stopped its run before any fetch was sent.
        assertTrue(server.received().isEmpty());
    }

    @Test
    public void standInDownSchedulesRetryAndStopLeavesNone() throws Exception {
        server.stop();
        storedState(false);
        ServiceController<AdService> service = startService();
        service.startCommand(0, 1);
        // A positive task time means the failed request has already scheduled a retry.
        await(() -> shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime().toMillis() > 0);
        assertEquals(10 * 60, nextRunInSeconds());
        // resetPushTime removes the pending run before posting, so the delay now reads 1,200
        // seconds rather than the earlier 600.
        service.get().resetPushTime(20 * 60);
        assertEquals(20 * 60, nextRunInSeconds());
        assertTrue(notifications(app).isEmpty());
        service.destroy();
        // Zero means no task is left once onDestroy has removed the pending PushManager run.
        assertEquals(Duration.ZERO, shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime());
    }
}
