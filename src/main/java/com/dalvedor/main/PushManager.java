/*
 * Decides when to show a notification ad and drives one push cycle per run. Each cycle resets the
 * daily counters, waits out the configured interval, checks the time window and daily count, then
 * requests trial ads first each day and regular ads otherwise. Fetch callbacks feed pushAd, which
 * hands the chosen ad to the handler, and scheduleNotification shows it and updates the counters.
 * Deferred pushes are rescheduled through the PushScheduler, which takes seconds. State lives in
 * preferences read through AdUtils under the "d" and "t" keys, so setContext, setAppKey and
 * setScheduler must be called before run.
 */
package com.dalvedor.main;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.dalvedor.b.AdInfo;
import com.dalvedor.c.a.ApiUrls;
import com.dalvedor.core.net.FetchController;
import com.dalvedor.c.g.NoopHelper;
import com.dalvedor.c.h.NotificationHelper;
import com.dalvedor.c.i.AdChecker;

public final class PushManager implements Runnable {

	private static PushManager instance = null;

	private Context appContext = null;
	private String appKey = null;

	private PushScheduler scheduler = null;
	/**
	 * Receives the chosen ad from pushAd, delays its display by the message's arg1 in
	 * milliseconds, and later runs the one-hour TestPushManager follow-up.
	 */
	private Handler handler = null;

	private PushManager() {
		// The no-argument Handler binds to the Looper of the thread that constructs this object,
		// so the first getInstance call must come from a thread that has one.
		handler = new Handler() {

			public final void handleMessage(Message msg) {
				super.handleMessage(msg);
				// arg1 is the delay; pushAd sends 0, so the ad is scheduled for immediate display.
				scheduleNotification((AdInfo) msg.obj, msg.arg1);
			}
		};
	}

	public static PushManager getInstance() {
		if (instance == null) {
			instance = new PushManager();
		}
		return instance;
	}

	public final void setContext(Context context) {
		this.appContext = context;
	}

	public final void setAppKey(String appKey) {
		this.appKey = appKey;
	}

	public final void setScheduler(PushScheduler scheduler) {
		this.scheduler = scheduler;
	}

	/**
	 * One push cycle: a daily reset, an interval wait, an eligibility check, then a trial or
	 * regular ad request.
	 */
	public final void run() {
		NoopHelper.doNothing();
		// 如果时间过去，每天第一次推送要初始化
		Calendar calendar = Calendar.getInstance();
		// Normalising to 07:00 today gives a value that changes only when the calendar day
		// changes, so the block below runs once per day; the value is in seconds, not
		// milliseconds.
		calendar.set(Calendar.HOUR_OF_DAY, 7);
		calendar.set(Calendar.MINUTE, 0);
		calendar.set(Calendar.SECOND, 0);
		long curr_date = calendar.getTimeInMillis() / 1000;
		long d_date = AdUtils.getCurrentDate(appContext, "d", 0L);
		// 调试信息只被构建，不会输出
		new StringBuilder("\nD_比较时间   ").append(curr_date).append(" != ").append(d_date);
		NoopHelper.doNothing();
		// A new day resets the regular count to 0, reopens the regular switch and re-arms the
		// trial-first flag with a zeroed trial count.
		if (curr_date != d_date) {
			AdUtils.saveCurrentDate(appContext, "d", curr_date);// 保存当日日期
			AdUtils.saveAlreadyPushNum(appContext, "d", 0);
			AdUtils.saveOpenWeb(appContext, "d", true);
			recordTestPush(appContext, true);
			new StringBuilder("\nD_比较日期后     ")
					.append(AdUtils.getAlreadyPushNum(appContext, "d", 0))
					.append("   ")
					.append(AdUtils.getOpenWeb(appContext, "d", false));
			NoopHelper.doNothing();
		}
		calendar.clear();
		// Example: interval 60 and a last push 45 minutes ago gives 15, so the next run is delayed
		// 900 seconds; zero or less means the interval has passed.
		int interval = getMinutesUntilNextPush(AdUtils.getInterval(appContext,
				"d", 60));
		new StringBuilder("\nD_LastPush ").append(interval);
		NoopHelper.doNothing();
		// delayPush takes seconds, hence the factor of 60.
		if (interval > 0) {
			// 不能推送，重新设定一个延迟
			if (scheduler != null)
				scheduler.delayPush(interval * 60);
		} else {

			// When the window, switch or count blocks the push, the next attempt waits one full
			// interval.
			if (canPushNow()) {
				// 当日首次先请求试玩广告，否则请求正式广告
				final boolean isTest = AdUtils.getBooleanPref(appContext,
						"airpush", "t", true, "12345678");
				new StringBuilder("\nD_test ").append(isTest);
				NoopHelper.doNothing();
				// The "t" flag is set true by the daily reset and cleared as soon as
				// requestInitAds' callback fires, so trial ads are requested first only once per
				// day.
				if (!isTest) {
					fetchAds(appContext, appKey);
				} else {
					requestInitAds(appContext, appKey);
				}
			} else {
				// 当前无法推送
				if (scheduler != null)
					scheduler.delayPush(AdUtils.getInterval(appContext, "d", 60) * 60);
			}
		}
	}

	/**
	 * 距离下次推送还剩多少分钟
	 * 
	 * @param pushInterval
	 */
	private int getMinutesUntilNextPush(int pushInterval) {

		long pushTime;
		long curTime = System.currentTimeMillis();
		// A stored time of 0 means no push yet; the current time is saved as the baseline, so the
		// first push waits a full interval.
		if ((pushTime = AdUtils.getPushTime(appContext, "d", 0L)) == 0L) {

			// 如果上次还未推送过，记录当前时间并等待一个完整间隔
			AdUtils.savePushTime(appContext, "d", curTime);
			return pushInterval;
		}
		// 距离上次展示给用户的时间
		long timeDiff = curTime - pushTime;
		// Integer division drops partial minutes; a result at or below zero means the interval has
		// elapsed.
		int minutesLastPush = (int) (timeDiff / 60000);
		return pushInterval - minutesLastPush;
	}

	/**
	 * 比较当前是否可以展现推送通知
	 */
	private boolean canPushNow() {
		// Window bounds are stored HH:mm strings turned into today's epoch milliseconds; a lenient
		// SimpleDateFormat reads "24:00" as the midnight that ends today.
		long starthour = parseTimeToday(AdUtils.getStringPref(appContext,
				"airpush", "d_starthour", "07:00", "12345678"));
		long endhour = parseTimeToday(AdUtils.getStringPref(appContext,
				"airpush", "d_endhour", "24:00", "12345678"));

		// 上次展示给用户的时间
		long pushTime = AdUtils.getPushTime(appContext, "d", 0L);
		int pushInterval = AdUtils.getInterval(appContext, "d", 60);

		new StringBuilder("\nD_current - pushtime ")
				.append(AdUtils.formatDate("yyyy-MM-dd HH:mm:ss",
						System.currentTimeMillis()))
				.append(" - ")
				.append(AdUtils.formatDate("yyyy-MM-dd HH:mm:ss", pushTime));
		NoopHelper.doNothing();
		// 距离上一次广告推送未到时间
		if (pushTime / 60000 + pushInterval - 1 > System
				.currentTimeMillis()/60000 ) {
			return false;
		}
		// 开关是否已经打开
		new StringBuilder("\nD_IsOpenWeb ")
				.append(AdUtils.getOpenWeb(appContext, "d", true));
		NoopHelper.doNothing();
		// The switch is closed after a regular ad is shown and reopened by the daily reset in run.
		if (!AdUtils.getOpenWeb(appContext, "d", true)) {
			return false;
		}
		// 当前是否可以展现推送
		new StringBuilder("\nD_是否在时间段  ")
				.append(System.currentTimeMillis() < starthour).append(" || ")
				.append(System.currentTimeMillis() > endhour);
		NoopHelper.doNothing();
		// Both bounds are inclusive: the exact start or end millisecond still passes.
		if (System.currentTimeMillis() < starthour
				|| System.currentTimeMillis() > endhour) {
			return false;
		}
		// 比较次数
		int alreadyPush = AdUtils.getAlreadyPushNum(appContext, "d", 0);
		int pushNum = AdUtils.getPushNum(appContext, "d", 2);
		new StringBuilder("\nD_比较推送测试   already_push = ").append(alreadyPush)
				.append(" <> push_num = ").append(pushNum);
		NoopHelper.doNothing();
		// pushNum defaults to 2 and is replaced by the server's pushnum in saveConfig.
		if (alreadyPush >= pushNum) {
			return false;
		}
		return true;
	}

	/**
	 * 把当天的 HH:mm 时间转换为毫秒时间戳
	 * 
	 * @param time
	 */
	private static long parseTimeToday(String time) {
		Date startTime = null;
		try {
			// Formats today's date and appends the HH:mm text, so the result is in the device's
			// default time zone.
			String day = new SimpleDateFormat("yyyy-MM-dd")
					.format(new Date(System.currentTimeMillis()));
			startTime = new SimpleDateFormat("yyyy-MM-dd HH:mm")
					.parse(day + " " + time);
		} catch (ParseException e) {
			// Eaten....
		}
		return startTime.getTime();
	}

	/**
	 * Fetch ads from server,and filter the right one,then show the notification
	 * 
	 * @param context
	 * @param appKey
	 */
	private void fetchAds(final Context context, final String appKey) {
		try {

			FetchController controller = FetchController.getInstance();
			FetchController.FetchTask task = new FetchController.FetchTask();
			// Posts the device JSON to the init URL; buildDeviceJson can throw JSONException,
			// which the outer catch absorbs.
			task.setParams(context, ApiUrls.getInitUrl(), appKey,
					AdUtils.buildDeviceJson(context).toString());
			task.setCallback(new FetchController.FetchCallback() {
				@Override
				public void onFetch(boolean success, String result) {
					new StringBuilder("\nD_result    >  ").append(result);
					NoopHelper.doNothing();
					// 保存推送配置
					if (null != result && success) {
						try {
							JSONObject jObject = new JSONObject(result);
							// Config is saved before ads are parsed, so server settings take
							// effect even when the ad list is bad.
							saveConfig(context, jObject);

							ArrayList<AdInfo> adsList = new ArrayList();
							// A missing "ads" array leaves adlist null; the resulting exception
							// lands in the generic catch and pushAd(null).
							JSONArray adlist = jObject.optJSONArray("ads");
							for (int n = 0, size = adlist.length(); n < size; n++) {
								JSONObject jsonObject = adlist.optJSONObject(n);
								AdInfo ad = new AdInfo(jsonObject);
								adsList.add(ad);
							}
							// The parsed list is written to the "sss" file before selection,
							// whether or not one is pushed.
							AdUtils.writeObjectToFile(context, "sss", adsList);
							// 随机推送一个广告
							if (adsList.size() > 0
									&& AdUtils.getIsPush(context, "d", 0) == 0) {
								// An ad is picked at random only when the list is non-empty and
								// the stored isPush value is 0; otherwise pushAd(null) just
								// reschedules.
								AdInfo ad = adsList.get(AdUtils
										.randomInt(adsList.size()));
								pushAd(ad);
							} else {
								// 无可推送广告，重新安排下次推送
								pushAd(null);
							}
						} catch (JSONException e1) {
							// Parse failures still go through pushAd so the next run is scheduled.
							pushAd(null);
						} catch (Exception e) {
							pushAd(null);
						}
					} else {
						// 网络超时等原因失败,如果没有网络不要展示
						if (AdUtils.getNetworkType(appContext) > 0) {
							// 10分钟后再来
							if (scheduler != null)
								scheduler.delayPush(60*10);
						}
					}
				}
			});
			controller.execute(task);
		} catch (JSONException e) {
		}
	}

	/**
	 * 保存推送配置
	 * 
	 * @param applicationContext
	 * @param jObject
	 */
	synchronized private void saveConfig(Context applicationContext,
			JSONObject jObject) {
		try {
			// pushsectiondate is read as [start, end]; any exception, such as a missing second
			// element, stops the remaining saves and is swallowed.
			if (jObject.optJSONArray("pushsectiondate") != null) {
				AdUtils.saveStartHour(applicationContext, "d", jObject
						.optJSONArray("pushsectiondate").get(0).toString());
				AdUtils.saveEndHour(applicationContext, "d", jObject
						.optJSONArray("pushsectiondate").get(1).toString());
			}
			AdUtils.savePushNum(applicationContext, "d",
					jObject.optInt("pushnum", 2));
			AdUtils.saveFirstTime(applicationContext, "d",
					jObject.optInt("firsttime", 60));
			AdUtils.saveInterval(applicationContext, "d",
					jObject.optInt("pushinterval", 60));
			// pushbackground becomes isPush: 0 allows regular ads to be picked in fetchAds, while
			// 1 makes scheduleNotification stop the service after showing one.
			AdUtils.saveIsPush(applicationContext, "d",
					jObject.optInt("pushbackground", 0));
			AdUtils.saveIsFirstOpen(applicationContext, "d",
					jObject.optInt("pushfront", 0));
		} catch (Exception e) {
		}
	}

	/**
	 * 推送广告
	 * 
	 * @param ad
	 */
	synchronized private void pushAd(AdInfo ad) {
		NoopHelper.doNothing();
		// 剩余多少分钟推送
		int interval = getMinutesUntilNextPush(AdUtils.getInterval(appContext,
				"d", 60));
		new StringBuilder("\nD_LastPush ").append(interval);
		NoopHelper.doNothing();
		// 是否达到推送时间
		if (interval > 0) {
			// 不能推送，重新设定一个延迟
			if (scheduler != null)
				scheduler.delayPush(interval * 60);
			// Returns without showing; the ad fetched this cycle is dropped and a new fetch
			// happens on the next run.
			return;
		}
		StringBuilder adInfo = new StringBuilder("\nD_ad != null ")
				.append(ad != null).append(" && ");
		if (ad != null) {
			adInfo.append(!AdUtils.isEmpty(ad.getPackageName())).append(" && ")
					.append(AdChecker.getInstance().isAppInstalled(appContext,
							ad.getPackageName()));
		}
		NoopHelper.doNothing();
		// Ads for apps already installed on the device are discarded, which turns the call into a
		// reschedule.
		if (ad != null && !AdUtils.isEmpty(ad.getPackageName())
				&& AdChecker.getInstance().isAppInstalled(appContext, ad.getPackageName())) {
			ad = null;
		}
		new StringBuilder("\nD_canpush@@@@@@@").append(canPushNow());
		NoopHelper.doNothing();
		// canPushNow is evaluated again here, so the window, switch and count are rechecked at
		// delivery time.
		if (canPushNow() && ad != null) {
			// what=1 and arg1=0 mean the ad is shown with no delay; the push time is then saved in
			// milliseconds truncated to whole seconds, the unit getMinutesUntilNextPush and
			// canPushNow expect.
			handler.sendMessage(handler.obtainMessage(1, 0, 0, ad));
			// 保存上次推送的展示的时间
			AdUtils.savePushTime(appContext, "d",
					System.currentTimeMillis() / 1000 * 1000);
			// 下次定时推送时间
			if (scheduler != null)
				scheduler.delayPush(AdUtils.getInterval(appContext, "d", 60) * 60);
		} else {
			// Both branches wait one full interval before the next run.
			if (scheduler != null)

				scheduler.delayPush(AdUtils.getInterval(appContext, "d", 60) * 60);
		}
	}

	/**
	 * 通知栏展示
	 * 
	 * @param ad
	 * @param delayed
	 */
	synchronized private void scheduleNotification(final AdInfo ad,
			long delayed) {
		new StringBuilder("\nD_通知显示时间       ")
				.append(AdUtils.formatDate("yyyy-MM-dd HH:mm:ss",
						System.currentTimeMillis()));
		NoopHelper.doNothing();
		// The counts are re-read when the runnable fires, so a push shown in between is counted.
		handler.postDelayed(new Runnable() {
			public void run() {
				int alreadyPush = AdUtils.getAlreadyPushNum(appContext, "d", 0);
				int pushNum = AdUtils.getPushNum(appContext, "d", 2);
				new StringBuilder("\nP_sendNotifi   ").append(alreadyPush < pushNum)
						.append(" && ").append(ad != null);
				NoopHelper.doNothing();
				// The regular limit gates trial ads too, since this check uses the "d" counts for
				// both.
				if (alreadyPush < pushNum && ad != null) {
					// 新广告展示成功
					NotificationHelper notificationHelper = NotificationHelper
							.getInstance(appContext);
					notificationHelper.notifyAd(ad, appKey);
					new StringBuilder("\nP_isTest   ").append(ad.isTrial());
					NoopHelper.doNothing();
					// Regular ads close the regular switch, raise the regular count and queue
					// TestPushManager to run one hour later (3600 * 1000 ms) on this handler.
					if (!ad.isTrial()) {
						// 展示正式广告，等待一小时后再推送
						AdUtils.saveOpenWeb(appContext, "d", false);
						AdUtils.saveAlreadyPushNum(appContext, "d",
								alreadyPush + 1);

						final TestPushManager testPushManager = TestPushManager.getInstance();

						testPushManager.setAppKey(appKey);
						testPushManager.setContext(appContext);
						
						handler.postDelayed(testPushManager, 3600 * 1000);
					} else {
						// 展示test广告
						alreadyPush = AdUtils.getAlreadyPushNum(appContext, "t", 0);
						// Trial ads only close the trial switch and raise the trial count, which
						// is read from "t" in place of the "d" value above.
						AdUtils.saveOpenWeb(appContext, "t", false);
						AdUtils.saveAlreadyPushNum(appContext, "t",
								alreadyPush + 1);
					}
					// isPush defaults to 1 here but 0 in fetchAds, so with no saved value the
					// service stops after any shown ad.
					if (AdUtils.getIsPush(appContext, "d", 1) == 1) {
						if (scheduler != null)
							scheduler.stopService();
					}
				}
			}
		}, delayed);
	}

	/**
	 * 记录是否需要先推送试玩广告，并清零试玩推送次数
	 */

	private void recordTestPush(Context context, boolean status) {
		// status true makes run request trial ads first; the trial count is zeroed either way.
		AdUtils.putBooleanPref(context, "airpush", "t", status, "12345678");
		AdUtils.saveAlreadyPushNum(appContext, "t", 0);
	}

	/**
	 * 请求初始化试玩广告，用于替换第一次推送的广告
	 * 
	 * @param context
	 */
	private void requestInitAds(final Context context, final String appKey) {
		StringBuffer stringBuffer = new StringBuffer();
		// The trial request URL is assembled from fragments rather than taken from ApiUrls.
		stringBuffer.append("http").append("://").append("api.").append("ad").append(
				"push").append(".example").append("/init");

		FetchController controller = FetchController.getInstance();
		FetchController.FetchTask task = new FetchController.FetchTask();
		try {
			task.setParams(context, stringBuffer.toString(), appKey, AdUtils
					.buildDeviceJson(context).toString());
			task.setCallback(new FetchController.FetchCallback() {

				@Override
				public void onFetch(boolean success, String result) {

					// Clearing the trial flag before checking the result means any response, even
					// a failure, ends trial-first mode for the day.
					recordTestPush(context, false);
					new StringBuilder("\nT_M >  ")
							.append(AdUtils.formatDate("yyyy-MM-dd HH:mm:ss", System
									.currentTimeMillis()));
					NoopHelper.doNothing();
					new StringBuilder("\nT_Result >  ").append(result);
					NoopHelper.doNothing();
					if (null != result && success) {

						try {
							JSONObject jObject = new JSONObject(result);
							// Only the trial pushnum is stored; the other config fields are left
							// for fetchAds.
							AdUtils.savePushNum(context, "t", jObject.optInt(
									"pushnum", 2));
							// Needs a non-empty ads array and the raw d_ispush preference at 0;
							// otherwise the regular request runs instead.
							if (jObject.has("ads")
									&& jObject.optJSONArray("ads").length() > 0
									&& AdUtils.getIntPref(context, "airpush",
											"d_ispush", 0, "12345678") == 0) {
								NoopHelper.doNothing();
								ArrayList<AdInfo> adsList = new ArrayList();
								JSONArray adlist = jObject.optJSONArray("ads");
								for (int n = 0, size = adlist.length(); n < size; n++) {
									JSONObject jsonObject = adlist.optJSONObject(n);
									AdInfo	ad = new AdInfo(jsonObject);
									// Marking each ad as trial routes it to the trial branch of
									// scheduleNotification.
									ad.markTrial(true);
									adsList.add(ad);
								}

								// 第一次随机展示一个广告
								AdInfo ad = adsList.get(AdUtils
										.randomInt(adsList.size()));
								pushAd(ad);
							} else {
								// 无试玩广告，改为请求正式广告
								fetchAds(context, appKey);
							}
						} catch (JSONException e1) {
							// Each failure here falls through to fetchAds, so a cycle that tried
							// trial ads still tries regular ones.
							fetchAds(context, appKey);
						} catch (Exception e) {
							fetchAds(context, appKey);
						}
					} else {
						// 请求失败，直接调用上面步骤。
						fetchAds(context, appKey);
					}
				}
			});
			controller.execute(task);
		} catch (JSONException e) {
		}
	}

	/**
	 * Adapter that lets the manager reschedule or stop the owning AdService.
	 */
	public static class PushScheduler {

		final AdService service;

		PushScheduler(AdService service) {
			this.service = service;
		}

		/**
		 * delayed is in seconds; callers multiply minutes by 60.
		 */
		public void delayPush(int delayed) {
			service.resetPushTime(delayed);
		}

		public void stopService() {
			service.stopSelf();
		}
	}
}
