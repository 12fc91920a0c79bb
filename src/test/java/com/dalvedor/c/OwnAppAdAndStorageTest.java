/*
 * Checks two helpers directly. The first is the title, text and flags of an own-app ad
 * notification. The second is where StoragePaths creates directories, with and without mounted
 * external storage.
 */
package com.dalvedor.c;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Environment;

import java.io.File;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import com.dalvedor.b.AdInfo;
import com.dalvedor.c.d.StoragePaths;
import com.dalvedor.c.h.NotificationHelper;

@RunWith(RobolectricTestRunner.class)
public class OwnAppAdAndStorageTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void ownAppAdIsTitledWithTheHostAppLabel() throws Exception {
        AdInfo ad = new AdInfo(new JSONObject("{\"adid\":201,\"name\":\"Star Runner\",\"info\":\"Race\"}"));
        // The ad id 201 becomes the notification id, which is how getNotification(201) finds it
        // below.
        NotificationHelper.getInstance(app).notifyAppAd(ad, "host-key", 0);
        Notification notification = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotification(201);
        // The title is the host app's label, two spaces and a fixed suffix; the text is name and
        // info joined by one space.
        assertEquals("Dalvedor Demo  精品推荐", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Star Runner Race", notification.extras.getString(Notification.EXTRA_TEXT));
        // Exact equality means auto-cancel is the only flag set.
        assertEquals(Notification.FLAG_AUTO_CANCEL, notification.flags);
    }

    @Test
    public void storagePathIsMadeOnExternalStorageWhenMountedElseInFiles() {
        // External storage is not mounted at this point, so the relative name is appended under
        // the files directory with a slash, and the directory is created.
        String internal = StoragePaths.getInstance().getStoragePath(app, "ads");
        assertEquals(app.getFilesDir() + "/ads", internal);
        assertTrue(new File(internal).isDirectory());

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // After mounting, the same kind of call resolves under external storage, and the directory
        // there must exist as well.
        String external = StoragePaths.getInstance().getStoragePath(app, "/cache/apk/");
        assertEquals(Environment.getExternalStorageDirectory() + "/cache/apk/", external);
        assertTrue(new File(external).isDirectory());
    }
}
