package com.dalvedor;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;

import java.io.File;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import adserver.AdServer;
import com.dalvedor.core.net.FetchController;
import com.dalvedor.main.AdUtils;
import com.dalvedor.main.WebViewActivity;

/** The host app's side of every test: the stand-in ad server up and the SDK pointed at it, the network up. */
@RunWith(RobolectricTestRunner.class)
public abstract class HostTestBase {

    protected Application app;
    protected AdServer server;

    @Before
    public void startHost() throws Exception {
        app = RuntimeEnvironment.getApplication();
        server = new AdServer(new File("stubs"), 0);
        server.start();
        System.setProperty(FetchController.SERVER_PROPERTY, standIn());
        setNetwork(app, true);
    }

    @After
    public void stopHost() {
        server.stop();
        System.clearProperty(FetchController.SERVER_PROPERTY);
    }

    protected String standIn() {
        return "http://localhost:" + server.port();
    }

    public static void setNetwork(Context context, boolean up) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(up ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED) : null);
    }

    /** Stored state of a host app: the last push two hours back, the hour window open all day. */
    public static void lastPushTwoHoursBackWindowOpen(Context context) {
        AdUtils.savePushTime(context, "d", System.currentTimeMillis() - 2 * 3600 * 1000L);
        AdUtils.putStringPref(context, "airpush", "d_starthour", "00:00", null);
        AdUtils.putStringPref(context, "airpush", "d_endhour", "24:00", null);
    }

    /** The page's WebView, the only view in the activity's layout. */
    public static WebView webView(WebViewActivity activity) {
        ViewGroup content = activity.findViewById(android.R.id.content);
        return (WebView) ((ViewGroup) content.getChildAt(0)).getChildAt(0);
    }

    /** Runs the main looper until the condition holds, as the app's main thread would. */
    public static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            Thread.sleep(20);
        }
        fail("timed out");
    }

    /** Waits until no request of the SDK is queued or running. */
    public static void awaitRequestsDone() throws InterruptedException {
        FetchController controller = FetchController.getInstance();
        await(() -> controller.getActiveCount() == 0 && controller.getQueue().isEmpty());
    }

    public static List<Notification> notifications(Context context) {
        return shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE))
                .getAllNotifications();
    }

    protected boolean received(String path) {
        return server.received().stream().anyMatch(line -> line.startsWith("POST " + path + " "));
    }
}
