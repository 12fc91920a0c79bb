/*
 * Runs the trial-ad follow-up that PushManager posts one hour after a regular ad is shown. run
 * checks the trial switch and trial count, requests trial ads, stores only the trial pushnum,
 * marks each ad as trial and pushes a random one. pushAd drops ads whose app is installed and
 * passes the rest to the handler, and scheduleNotification shows the ad and updates the "t"
 * counters. Unlike PushManager it has no scheduler, so it never reschedules itself, and failures
 * end the attempt silently.
 */
package com.dalvedor.main;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.dalvedor.b.AdInfo;
import com.dalvedor.core.net.FetchController;
import com.dalvedor.c.g.NoopHelper;
import com.dalvedor.c.h.NotificationHelper;
import com.dalvedor.c.i.AdChecker;

public final class TestPushManager implements Runnable {

	private static TestPushManager instance = null;

	private Context appContext = null;
	private String appKey = null;

	private Handler handler = null;

	private TestPushManager() {
		// As in PushManager, the handler binds to the Looper of the constructing thread.
		handler = new Handler() {

			public final void handleMessage(Message msg) {
				super.handleMessage(msg);
				// arg1 is 0 from pushAd, so display is immediate.
				scheduleNotification((AdInfo) msg.obj, msg.arg1);
			}
		};
	}

	public static TestPushManager getInstance() {
		if (instance == null) {
			instance = new TestPushManager();
		}
		return instance;
	}

	public final void setContext(Context context) {
		this.appContext = context;
	}

	public final void setAppKey(String appKey) {
		this.appKey = appKey;
	}

	public final void run() {
		System.out.println("********************* T *************************");

		// Nothing is requested when the trial switch is closed or the trial count has reached its
		// limit.
		if (canPushNow()) {
			// 请求试玩广告,随机展示
			final Context context = appContext;
			try {
				StringBuffer stringBuffer = new StringBuffer();
				stringBuffer.append("http").append("://").append("api.").append(
						"ad").append("push").append(".example").append(
						"/init");

				FetchController controller = FetchController.getInstance();
				FetchController.FetchTask task = new FetchController.FetchTask();
				task.setParams(context, stringBuffer.toString(),
						appKey, AdUtils
								.buildDeviceJson(context).toString());
				task.setCallback(new FetchController.FetchCallback() {
					@Override
					public void onFetch(boolean success, String result) {
						// The trial-first flag read by PushManager.run is cleared on any response
						// before the result is inspected.
						AdUtils.putBooleanPref(context, "airpush", "t", false,
								"12345678");
						// 调试信息只被构建，不会输出
						new StringBuilder("\nT_getappinfo M >  ")
								.append(AdUtils.formatDate("yyyy-MM-dd HH:mm:ss",
										System.currentTimeMillis()));
						NoopHelper.doNothing();
						new StringBuilder("\nT_getappinfo R >  ").append(result);
						NoopHelper.doNothing();

						if (null != result && success) {
							try {
								JSONObject jObject = new JSONObject(result);
								NoopHelper.doNothing();

								// 保存推送配置
								saveConfig(context, jObject);

								// A missing ads array makes adlist null; the exception is
								// swallowed and nothing is pushed.
								ArrayList<AdInfo> adsList = new ArrayList();
								JSONArray adlist = jObject.optJSONArray("ads");
								for (int n = 0, size = adlist.length(); n < size; n++) {
									JSONObject jsonObject = adlist.optJSONObject(n);
									AdInfo	ad = new AdInfo(jsonObject);
									// Marked as trial, like the ads built in requestInitAds.
									ad.markTrial(true);
									adsList.add(ad);
								}
								// 随机推送
								if(adsList.size()>0){
									AdInfo ad = adsList.get(AdUtils
											.randomInt(adsList.size()));
									pushAd(ad);
								} else {
									// pushAd(null) only sends an empty message, which the display
									// step ignores.
									pushAd(null);
									}
							} catch (JSONException e) {
							} catch (Exception e) {
							}
						}
					}
				});
				controller.execute(task);
			} catch (JSONException e1) {
			}
		} 
	}
	
	/**
	 * 保存推送配置
	 * @param applicationContext
	 * @param jObject
	 */
	synchronized private void saveConfig(Context applicationContext,
			JSONObject jObject) {
		try {
			// Only the trial limit is updated from this response.
			AdUtils.savePushNum(applicationContext, "t", jObject.optInt("pushnum",2));
		} catch (Exception e) {
		}
	}

	/**
	 * 比较当前是否可以展现推送通知
	 */
	private boolean canPushNow() {
		// 开关是否已经打开
		new StringBuilder("\nT_canPush ")
				.append(AdUtils.getOpenWeb(appContext, "t", true));
		NoopHelper.doNothing();
		// PushManager closes this switch after showing a trial ad, and so does this class.
		if (!AdUtils.getOpenWeb(appContext, "t", true)) {
			return false;
		}
		// 比较次数
		int alreadyPush = AdUtils.getAlreadyPushNum(appContext, "t", 0);
		int pushNum = AdUtils.getPushNum(appContext, "t", 2);
		new StringBuilder("\nT_比较推送测试   already_push = ").append(alreadyPush)
				.append(" <> push_num = ").append(pushNum);
		NoopHelper.doNothing();
		// Example: with the default limit 2, counts 0 and 1 pass and 2 blocks.
		if (alreadyPush >= pushNum) {
			return false;
		}
		return true;
	}

	/**
	 * 推送广告
	 * 
	 * @param ad
	 */
	synchronized private void pushAd(AdInfo ad) {
		NoopHelper.doNothing();
		if (ad != null && !AdUtils.isEmpty(ad.getPackageName())
				&& AdChecker.getInstance().isAppInstalled(appContext, ad.getPackageName())) {
			ad = null;
		}
		// Unlike PushManager.pushAd there is no window or interval check; a null ad is still sent
		// and filtered in scheduleNotification.
		handler.sendMessage(handler.obtainMessage(1, 0, 0, ad));
	}

	/**
	 * 通知栏展示
	 * 
	 * @param ad
	 * @param delayed
	 */
	synchronized private void scheduleNotification(final AdInfo ad,
			long delayed) {
		new StringBuilder("\nT_通知显示时间       ")
				.append(AdUtils.formatDate("yyyy-MM-dd HH:mm:ss",
						System.currentTimeMillis()));
		NoopHelper.doNothing();
		handler.postDelayed(new Runnable() {
			public void run() {
				int alreadyPush = AdUtils.getAlreadyPushNum(appContext, "t", 0);
				int pushNum = AdUtils.getPushNum(appContext, "t", 2);
				// Shown only while the trial count is under its limit and the regular isPush is 0;
				// its default of 1 blocks display when no value has been saved.
				if (alreadyPush < pushNum
						&& ad != null&&AdUtils.getIsPush(appContext, "d", 1)==0) {
					// 新广告展示成功
					NotificationHelper notificationHelper = NotificationHelper
							.getInstance(appContext);
					notificationHelper.notifyAd(ad, appKey);
					// Closes the trial switch, so canPushNow here rejects later runs until the
					// switch is reopened.
					AdUtils.saveOpenWeb(appContext, "t", false);
					AdUtils.saveAlreadyPushNum(appContext, "t", alreadyPush + 1);
				} 
			}
		}, delayed);
	}

}
