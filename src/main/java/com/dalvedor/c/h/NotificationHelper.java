/*
 * Builds and posts status-bar notifications for ads, each opening WebViewActivity with the ad and
 * app key when tapped. Every public path fills a Notification's standard layout with
 * setLatestEventInfo and then hands it to postNotification. postNotification may swap the layout's
 * icon for a cached bitmap, found by searching an inflated copy of that layout. The singleton
 * keeps the manager from the first context, but the static context is replaced on every
 * getInstance call and used by all later building.
 */
package com.dalvedor.c.h;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.dalvedor.b.AdInfo;
import com.dalvedor.main.AdUtils;
import com.dalvedor.main.WebViewActivity;

/**
 * 系统通知栏
 */
public final class NotificationHelper {

    private NotificationManager notificationManager = null;

    private static NotificationHelper instance = null;
    /**
     * Overwritten by each getInstance call, so notifications are always built with the most
     * recently passed context.
     */
    private static Context context = null;

    private NotificationHelper(Context context) {
        if (notificationManager == null) {
            notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        }
    }

    public static NotificationHelper getInstance(Context context) {
        // Set before the instance check, so later calls change the context but not the manager
        // taken in the constructor.
        NotificationHelper.context = context;
        if (instance == null) {
            instance = new NotificationHelper(context);
        }
        return instance;
    }

    /**
     * 通知栏消息
     * 
     * @param id 消息ID
     * @param smallIcon 未使用
     * @param tickerText 状态栏显示文字
     * @param title 消息内容栏题目
     * @param contentText 消息内容
     * @param intent Intent
     * @param height 未使用
     * @param cachedFileName 图标地址
     */
    public void showNotification(int id, int smallIcon, String tickerText, String title, String contentText, Intent intent, int height,
            String cachedFileName) {
        Notification notification = new Notification();
        // The icon is fixed to the system share icon whatever smallIcon holds.
        notification.icon = android.R.drawable.ic_menu_share;
        notification.tickerText = tickerText;
        notification.flags = Notification.FLAG_AUTO_CANCEL;

        // With request code 0 and FLAG_UPDATE_CURRENT, an existing PendingIntent for an equal
        // intent (extras are not compared) gets its extras replaced by these.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        // This fills contentView, which postNotification reads to find the icon.
        notification.setLatestEventInfo(context, title, contentText, pendingIntent);

        postNotification(id, cachedFileName, notification);

    }

    /**
     * Any exception while swapping the icon is printed and the notification is still posted with
     * its default icon. This includes a null ImageView from findImageView, which fails at getId.
     */
    private void postNotification(int id, String cachedFileName, Notification notification) {
        try {
            if (cachedFileName != null && cachedFileName.length() > 0) {
                if (notification != null) {
                    // The inflated copy is only used to learn the icon view's id; the RemoteViews
                    // are then changed by that id.
                    View view = View.inflate(context, notification.contentView.getLayoutId(), null);
                    ImageView imageView = this.findImageView(view);
                    Bitmap bitmap = AdUtils.loadCachedImage(context, cachedFileName);
                    if (bitmap != null) {
                        notification.contentView.setImageViewBitmap(imageView.getId(), bitmap);
                    }
                }
            }
        } catch (Exception e2) {
            e2.printStackTrace();
        }
        // Posting with an id already shown replaces that notification. The ad paths pass the ad
        // id, so each ad has one slot.
        notificationManager.notify(id, notification);
    }

    /**
     * 显示系统通知栏消息通知广告协议
     * 
     * @param ad 广告信息
     * @param appKey appKEY
     */
    public void notifyAd(AdInfo ad, String appKey) {
        if (true) {
            // FLAG_NO_CLEAR keeps the notification through a clear-all. Because notifyAdWithFlag
            // sets flags to exactly this value, it does not auto-cancel on tap either.
            notifyAdWithFlag(ad, appKey, Notification.FLAG_NO_CLEAR);
        } else if ("4.0".equals("4.0B")) {
            this.notifyAppAd(ad, appKey, Notification.FLAG_AUTO_CANCEL);
        }
    }

    /**
     * 显示系统通知栏消息通知广告协议，增加 FLAG 参数
     * 
     * @param ad 广告信息
     * @param appKey appKEY
     * @param flag 通知栏样式，如：{@link Notification#FLAG_AUTO_CANCEL}
     */
    public void notifyAdWithFlag(AdInfo ad, String appKey, int flag) {

        // 如果点击到的则打开广告详情展示界面
        Intent intent = new Intent(context, WebViewActivity.class);

        // NEW_TASK is needed because the stored context need not be an Activity. CLEAR_TOP reuses
        // a WebViewActivity already on the stack.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("adentity", ad);
        intent.putExtra("appkey", appKey);
        // A new data URI on each call makes each intent distinct. Without it, flags 0 and request
        // code 0 would return an earlier matching PendingIntent still carrying an older ad.
        intent.setData(Uri.parse("custom://" + System.currentTimeMillis()));

        Notification notification = new Notification();
        notification.icon = android.R.drawable.ic_menu_share;
        notification.tickerText = ad.getName();
        // Replaces all flags with the caller's value rather than adding to them.
        notification.flags = flag;

        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, 0);

        notification.setLatestEventInfo(context, ad.getName(), ad.getInfo(), pendingIntent);

        // The ad id keys the notification, and the app icon name selects the cached bitmap.
        postNotification(ad.getAdId(), ad.getAppIcon(), notification);

    }

    /**
     * 显示自有应用推广信息.
     * 
     * @param ad 广告信息
     * @param appKey appKEY
     * @param flag 未使用，固定为 {@link Notification#FLAG_AUTO_CANCEL}
     */
    public void notifyAppAd(AdInfo ad, String appKey, int flag) {

        // =====获取当前应用的包名和应用名==开始===============
        String pkgName = context.getPackageName();
        PackageInfo info = null;
        try {
            // Looks up this app's own label to use as the title.
            info = context.getPackageManager().getPackageInfo(pkgName, 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        String title = context.getPackageManager().getApplicationLabel(info.applicationInfo).toString();
        // For example, a label "Notes" becomes "Notes  精品推荐" with two spaces, and an empty label
        // leaves the title empty.
        if (AdUtils.isEmpty(title)) {
            title = "";
        } else {
            title = title + "  精品推荐";
        }

        String text = ad.getName() + " " + ad.getInfo();

        // 如果点击到的则打开广告详情展示界面
        Intent intent = new Intent(context, WebViewActivity.class);

        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("adentity", ad);
        intent.putExtra("appkey", appKey);
        intent.setData(Uri.parse("custom://" + System.currentTimeMillis()));

        Notification notification = new Notification();
        notification.icon = android.R.drawable.ic_menu_share;
        notification.tickerText = ad.getName();
        // Tapping removes this notification, unlike the notifyAd path.
        notification.flags = Notification.FLAG_AUTO_CANCEL;

        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, 0);

        notification.setLatestEventInfo(context, title, text, pendingIntent);

        postNotification(ad.getAdId(), ad.getAppIcon(), notification);
    }

    /**
     * 遍历所有控件是否有 ImageView 设置了 android:id="@android:id/icon"
     * 
     * @param v 要查找的控件
     * @return 找到的 ImageView，没有则为 null
     */
    private ImageView findImageView(View v) {
        if (v instanceof ViewGroup) {
            ViewGroup vg = (ViewGroup) v;
            // Scans children from last to first, depth first. In [icon ImageView, LinearLayout],
            // the LinearLayout is searched first and returns null, then the icon matches.
            for (int i = vg.getChildCount(); i > 0; i--) {
                ImageView imageView = this.findImageView(vg.getChildAt(i - 1));
                // A nested ImageView without the icon id is skipped here and the scan continues.
                if (imageView != null && imageView.getId() == android.R.id.icon) {
                    return imageView;
                }
            }
            return null;
        } else if (v instanceof ImageView) {
            // Returned without checking its id; the caller that scans the children applies the id
            // test.
            return (ImageView) v;
        } else {
            return null;
        }
    }

}
