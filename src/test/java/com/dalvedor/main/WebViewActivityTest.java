package com.dalvedor.main;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.provider.Settings;
import android.view.KeyEvent;
import android.webkit.WebView;

import java.io.File;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowWebView;

import com.dalvedor.HostTestBase;
import com.dalvedor.b.AdInfo;
import com.dalvedor.c.h.NotificationHelper;
import com.dalvedor.core.net.FetchController;

public class WebViewActivityTest extends HostTestBase {

    /**
     * The push id is 7000 plus the ad id, so ad 101 carries push id 7101, the number the
     * download-link test later finds queued in "downinfo".
     */
    private AdInfo ad(int adId, boolean trial) throws Exception {
        AdInfo ad = new AdInfo(new JSONObject().put("adid", adId).put("pushid", 7000 + adId).put("name", "Puzzle Garden")
                .put("info", "Grow a garden").put("package", "org.example.puzzlegarden").put("wapurl", standIn() + "/ad.html"));
        if (trial) {
            ad.markTrial(true);
        }
        return ad;
    }

    /**
     * Holds the controller from the latest open() only, so destroy() in a test acts on the most
     * recently opened activity.
     */
    private ActivityController<WebViewActivity> opened;

    /** Posts the ad's notification and opens the page from its intent, as Android does on a tap. */
    private WebViewActivity open(AdInfo ad) {
        // The notification is posted under the ad id, which is why getNotification(ad.getAdId())
        // finds it.
        NotificationHelper.getInstance(app).notifyAd(ad, "host-key");
        Notification notification = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotification(ad.getAdId());
        Intent intent = shadowOf(notification.contentIntent).getSavedIntent();
        opened = Robolectric.buildActivity(WebViewActivity.class, intent).setup();
        return opened.get();
    }

    private static WebViewActivity.LocalMethod script(WebViewActivity activity) {
        // The page registers its script object under the name "android", and this cast returns it
        // so tests can call its methods directly.
        return (WebViewActivity.LocalMethod) shadowOf(webView(activity)).getJavascriptInterface("android");
    }

    private Notification notification(int id) {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(id);
    }

    @Test
    public void pageLoadsRepostsAndReportsFormalAdsOnly() throws Exception {
        WebViewActivity activity = open(ad(101, false));
        WebView page = webView(activity);
        assertEquals(standIn() + "/ad.html", shadowOf(page).getLastLoadedUrl());
        assertTrue(activity.dialog.isShowing());
        // After opening, the notification's flags equal FLAG_AUTO_CANCEL alone.
        assertEquals(Notification.FLAG_AUTO_CANCEL, notification(101).flags);
        await(() -> received("/adcpm"));
        // The first logged request must be the /adcpm report, so opening the page sends nothing
        // before it; the ad id appears there as the string "101".
        assertTrue(server.received().get(0).contains("\"adid\":\"101\""));
        // Destroying while the page loads must dismiss the loading dialog and clear the WebView.
        opened.destroy(); // left while the page loads
        assertFalse(activity.dialog.isShowing());
        assertTrue(shadowOf(page).wasClearViewCalled());

        open(ad(102, true));
        assertEquals(Notification.FLAG_AUTO_CANCEL, notification(102).flags);
        awaitRequestsDone();
        // Ad 102 is a trial ad, and the count staying at 1 shows that only the formal ad 101 was
        // reported.
        assertEquals(1, server.received().size());
    }

    @Test
    public void noNetworkDialogOpensSettingsOrClosesPage() throws Exception {
        setNetwork(app, false);
        WebViewActivity settings = open(ad(101, false));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        // The button click is handled through the main looper, so it is idled before the started
        // activity or the finishing state is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Settings.ACTION_WIRELESS_SETTINGS, shadowOf(settings).getNextStartedActivity().getAction());

        WebViewActivity closed = open(ad(101, false));
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(closed.isFinishing());
        // With no network, neither choice sends any request.
        assertTrue(server.received().isEmpty());
    }

    @Test
    public void scriptObjectAndBackKey() throws Exception {
        PackageInfo installed = new PackageInfo();
        installed.packageName = "org.example.installed";
        // Registers a package with the shadow package manager so that isInstall sees it as
        // installed.
        shadowOf(app.getPackageManager()).installPackage(installed);
        WebViewActivity activity = open(ad(101, false));
        ShadowWebView page = shadowOf(webView(activity));
        WebViewActivity.LocalMethod script = script(activity);
        assertTrue(script.isInstall("org.example.installed"));
        assertFalse(script.isInstall("org.example.absent"));

        page.setCanGoBack(true);
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        // With history, the back key goes back once and leaves the activity open; without history
        // it finishes.
        assertEquals(1, page.getGoBackInvocations());
        assertFalse(activity.isFinishing());
        page.setCanGoBack(false);
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(activity.isFinishing());

        WebViewActivity other = open(ad(102, false));
        script(other).closeWindow();
        assertTrue(other.isFinishing());
    }

    /** Waits for the installer to be opened and checks the saved APK against the stand-in's. */
    private File awaitInstaller(WebViewActivity activity) throws Exception {
        // A one-element array lets the lambda keep the intent it found, since
        // getNextStartedActivity() hands each started intent out only once.
        Intent[] installer = new Intent[1];
        await(() -> (installer[0] = shadowOf(activity).getNextStartedActivity()) != null);
        assertEquals(Intent.ACTION_VIEW, installer[0].getAction());
        assertEquals("application/vnd.android.package-archive", installer[0].getType());
        File apk = new File(installer[0].getData().getPath());
        assertEquals(new File(app.getFilesDir(), "demo.apk"), apk);
        // The saved file must match the served stubs/demo.apk byte for byte.
        assertArrayEquals(Files.readAllBytes(new File("stubs/demo.apk").toPath()), Files.readAllBytes(apk.toPath()));
        return apk;
    }

    @Test
    public void downloadApkSavesOpensInstallerAndReports() throws Exception {
        WebViewActivity activity = open(ad(101, false));
        awaitRequestsDone();
        WebViewActivity.LocalMethod script = script(activity);
        script.downloadApk(101, "icon.png", "Puzzle Garden", standIn() + "/demo.apk", "org.example.puzzlegarden");
        // The APK is deleted so that the second download has to write the file again.
        awaitInstaller(activity).delete();
        assertEquals("Puzzle Garden", notification(101).extras.getString(Notification.EXTRA_TITLE));
        // A download with a package stores the ad id under "d_" plus the package name.
        assertEquals(101, AdUtils.getIntPref(app, "airpush", "d_org.example.puzzlegarden", 0, null));
        await(() -> received("/downCount"));
        awaitRequestsDone();
        // Once /downCount succeeds the queue in "downinfo" is emptied to "[]".
        assertEquals("[]", AdUtils.getStringPref(app, "airpush", "downinfo", null, null));

        // Without a package nothing is recorded or reported.
        script.downloadApk(103, "icon.png", "Star Runner", standIn() + "/demo.apk");
        awaitInstaller(activity).delete();
        assertEquals(0, AdUtils.getIntPref(app, "airpush", "d_null", 0, null));
        awaitRequestsDone();
        assertEquals(1, server.received().stream().filter(line -> line.startsWith("POST /downCount")).count());
    }

    @Test
    public void downloadLinkReportsAndUnsentReportsWaitForTheNext() throws Exception {
        WebViewActivity activity = open(ad(101, false));
        awaitRequestsDone();
        // Port 1 on localhost is used so that the report cannot be delivered.
        System.setProperty(FetchController.SERVER_PROPERTY, "http://localhost:1");
        shadowOf(webView(activity)).getDownloadListener()
                .onDownloadStart(standIn() + "/demo.apk", "agent", "", "application/vnd.android.package-archive", 527);
        assertTrue(activity.isFinishing());
        awaitInstaller(activity).delete();
        awaitRequestsDone();
        // The unsent report stays queued under the push id 7101, not the ad id 101.
        assertEquals("[{\"adid\":7101}]", AdUtils.getStringPref(app, "airpush", "downinfo", null, null));
        assertFalse(received("/downCount"));

        System.setProperty(FetchController.SERVER_PROPERTY, standIn());
        WebViewActivity next = open(ad(102, false));
        script(next).downloadApk(102, "icon.png", "Puzzle Garden", standIn() + "/demo.apk", "org.example.puzzlegarden");
        awaitInstaller(next).delete();
        await(() -> received("/downCount"));
        String report = server.received().stream().filter(line -> line.startsWith("POST /downCount")).findFirst().get();
        // The next report sends the queued entry first, then the new one under ad id 102, in a
        // single POST.
        assertTrue(report, report.contains("[{\"adid\":7101},{\"adid\":102}]"));
        awaitRequestsDone();
        assertEquals("[]", AdUtils.getStringPref(app, "airpush", "downinfo", null, null));
    }
}
