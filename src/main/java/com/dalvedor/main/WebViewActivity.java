/*
 * Shows an ad's web page in a full-screen WebView built in code, using the ad entity and app key
 * passed in the launching intent's "adentity" and "appkey" extras. Pages reach back through a
 * JavaScript bridge named "android" to check installs, close the screen or start APK downloads,
 * and WebView-triggered downloads go to download() too. Download progress and completion are
 * posted to the handler, which updates a notification, records and reports non-trial downloads,
 * then opens the package installer. Non-trial ads also submit a request to the ad URL when the
 * page opens.
 */
package com.dalvedor.main;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.DownloadListener;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;
import android.widget.Toast;

import java.io.File;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.dalvedor.b.AdInfo;
import com.dalvedor.b.AppInfo;
import com.dalvedor.c.a.ApiUrls;
import com.dalvedor.core.download.DownloadManager;
import com.dalvedor.core.log.DebugHelper;
import com.dalvedor.core.net.FetchController;
import com.dalvedor.c.h.NotificationHelper;
import com.dalvedor.c.d.StoragePaths;
import com.dalvedor.c.i.AdChecker;

public class WebViewActivity extends Activity {

	private Context context = this;
	private String mAppKey;
	private RelativeLayout mainLayout;
	AdInfo mAdEntity = null;
	ProgressDialog dialog = null;
	private WebView webView;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		mainLayout = new RelativeLayout(this);
		ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT);
		mainLayout.setLayoutParams(lp);
		this.setContentView(mainLayout);
		// A network type of zero or less counts as offline; the early return skips setWebView, so
		// no page loads in this instance and only the dialog is shown.
		if (AdUtils.getNetworkType(this) <= 0) {
			new AlertDialog.Builder(this)
					.setTitle("提示")
					.setMessage("当前无网络，请先连接网络")
					.setNeutralButton("确定",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									Intent intent = new Intent(
											Settings.ACTION_WIRELESS_SETTINGS);
									startActivity(intent);
									dialog.cancel();
								}
							})
					.setNegativeButton("取消",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									dialog.cancel();
									// Cancel closes the whole screen, while the settings button
									// leaves this activity open behind the settings screen.
									WebViewActivity.this.finish();
								}
							}).show();
			return;
		}
		setWebView(getIntent());
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@SuppressWarnings("deprecation")
	@SuppressLint({ "JavascriptInterface", "NewApi" })
	private void setWebView(Intent intent) {
		dialog = ProgressDialog.show(this, "提示", "正在加载数据...");
		try {
			webView = new WebView(this);
		} catch (Exception e) {
			webView = new WebView(this);
		}

		webView.getSettings().setUseWideViewPort(true);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		webView.getSettings().setCacheMode(WebSettings.LOAD_NORMAL);
		// Images are held back until onPageFinished clears this flag, so text and layout load
		// first.
		webView.getSettings().setBlockNetworkImage(true);
		webView.getSettings().setSupportZoom(false);
		webView.getSettings().setBuiltInZoomControls(false);
		// Exposes the public methods of LocalMethod to page scripts under the name "android".
		webView.addJavascriptInterface(new WebViewActivity.LocalMethod(),
				"android");
		webView.setHorizontalScrollBarEnabled(false);
		webView.setVerticalScrollBarEnabled(false);
		mAdEntity = (AdInfo) intent.getSerializableExtra("adentity");
		mAppKey = intent.getStringExtra("appkey");
		webView.setWebChromeClient(new WebChromeClient());
		// A download started by the page uses the ad entity's package name as both the APK name
		// and package name, then closes the screen; the download itself carries on through
		// DownloadManager.
		webView.setDownloadListener(new DownloadListener() {
			public void onDownloadStart(String url, String userAgent,
					String contentDisposition, String mimetype, long contentLength) {
				download(WebViewActivity.this.mAdEntity.getPushId(),
						WebViewActivity.this.mAdEntity.getAppIcon(),
						WebViewActivity.this.mAdEntity.getPackageName(),
						url, WebViewActivity.this.mAdEntity.getPackageName());
				WebViewActivity.this.finish();
			}
		});
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view,
					String url) {
				return super.shouldOverrideUrlLoading(view, url);
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				// Lifts the image block set during setup and removes the loading dialog shown at
				// the start of setWebView.
				WebViewActivity.this.webView.getSettings()
						.setBlockNetworkImage(false);
				if (WebViewActivity.this.dialog != null)
					WebViewActivity.this.dialog.dismiss();
				super.onPageFinished(view, url);
			}
		});

		try {
			if (AdUtils.getNetworkType(this) > 0) {
				// Any exception while loading or notifying finishes the activity, but the code
				// after the catch still runs.
				webView.loadUrl(mAdEntity.getWapUrl());
				if ("4.0".equals("4.0B"))
					NotificationHelper.getInstance(context)
							.notifyAppAd(WebViewActivity.this.mAdEntity,
									mAppKey, Notification.FLAG_AUTO_CANCEL);
				else
					NotificationHelper.getInstance(context)
							.notifyAdWithFlag(
									WebViewActivity.this.mAdEntity,
									mAppKey, Notification.FLAG_AUTO_CANCEL);
			}
		} catch (Exception e) {
			this.finish();
		}

		RelativeLayout.LayoutParams webParams = new RelativeLayout.LayoutParams(
				ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT);
		webParams.addRule(RelativeLayout.ABOVE, 100);
		mainLayout.addView(webView, webParams);
		new StringBuilder("\nW_isTest ").append(mAdEntity.isTrial());
		DebugHelper.getInstance();
		// Stores an open-web flag under "d" for normal ads and "t" for trial ads.
		if (!mAdEntity.isTrial())
			AdUtils.saveOpenWeb(context, "d", true);
		else
			AdUtils.saveOpenWeb(context, "t", true);
		// Only non-trial ads send the ad id, built into JSON by AdUtils.buildAdJson, to the ad
		// URL; the callback's result is not used beyond the success check.
		if (!mAdEntity.isTrial()) {
			FetchController controller = FetchController.getInstance();
			FetchController.FetchTask task = new FetchController.FetchTask();
			task.setParams(context,
					ApiUrls.getAdUrl(),
					mAppKey,
					AdUtils.buildAdJson(context,
							String.valueOf(mAdEntity.getAdId())).toString());
			task.setCallback(new FetchController.FetchCallback() {

				@Override
				public void onFetch(boolean isSucceed, String result) {
					if (result != null && isSucceed) {
						DebugHelper.getInstance();
					}
				}
			});
			controller.submit(task);
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back walks the WebView history first and only finishes when there is no page to return
		// to; returning true stops the default back handling from also finishing.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (this.webView != null && this.webView.canGoBack()) {
				this.webView.goBack();
			} else {
				if (this.webView != null)
					this.webView.clearView();
				this.finish();
			}

			return true;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}

	/**
	 * Dismisses the progress dialog so it does not outlive the window, then stops the WebView and
	 * drops the view references.
	 */
	public void onDestroy() {
		super.onDestroy();
		if (this.dialog != null)
			this.dialog.dismiss();
		if (this.webView != null) {
			this.webView.stopLoading();
			this.webView.clearView();
		}

		this.webView = null;
		this.mainLayout = null;
	}

	/**
	 * Starts an APK download into a cache folder and routes its progress and completion to the
	 * handler as messages 2000 and 2001. A null packageName still downloads and installs, but the
	 * completion handler then skips recording and reporting.
	 */
	public void download(int id, String iconUrl, String apkName, String apkUrl,
			String packageName) {
		Toast.makeText(this.context, "开始下载...", Toast.LENGTH_SHORT).show();
		final AppInfo ad = new AppInfo(id, iconUrl, apkName, apkUrl);
		String path;
		// With external storage mounted the APK goes under "/cache/apk/"; otherwise the storage
		// path is requested with an empty suffix.
		if (StoragePaths.isExternalStorageMounted())
			path = StoragePaths.getInstance().getStoragePath(this, "/cache/apk/");
		else
			path = StoragePaths.getInstance().getStoragePath(this, "");
		DownloadManager downloader = DownloadManager.getInstance(context);
		DownloadManager.ApkDownloader task = new DownloadManager.ApkDownloader();
		task.prepare(this, apkUrl, path);
		task.setCallback(new DownloadManager.DownloadCallback() {
			@Override
			public void setProgressBar(int rate) {
				// The rate is sent in both arg1 and arg2, with the AppInfo as the message object
				// for the notification text.
				WebViewActivity.this.handle.sendMessage(WebViewActivity.this.handle
						.obtainMessage(2000, rate, rate, ad));
			}

			@Override
			public void onDownloaded(String path) {
				Bundle bundle = new Bundle();
				bundle.putString("path", path);
				bundle.putString("packagename", packageName);
				bundle.putInt("id", id);
				WebViewActivity.this.handle.sendMessage(WebViewActivity.this.handle
						.obtainMessage(2001, bundle));
			}
		});
		downloader.enqueue(task);
	}

	/**
	 * A handler made with the no-argument constructor binds to the looper of the thread that
	 * builds the activity, so notification and install work runs there rather than on the
	 * downloader's callback thread.
	 */
	public Handler handle = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == 2000) {
				AppInfo ad = (AppInfo) msg.obj;
				Intent intent = new Intent();
				// The shown percentage is arg1 plus one, so a rate of 49 displays as 50%.
				NotificationHelper.getInstance(context).showNotification(
						ad.getId(), android.R.drawable.ic_menu_share, ad.getApkName(),
						ad.getApkName(), "正在下载，已下载 " + (msg.arg1 + 1) + "%",
						intent, 16, ad.getApkUrl());
			} else if (msg.what == 2001) {
				Bundle bundle = (Bundle) msg.obj;
				// For non-trial ads with a known package, stores the ad id under the key "d_" plus
				// the package name, then reports the download count.
				if (!mAdEntity.isTrial() && bundle.getString("packagename") != null) {
					AdUtils.putIntPref(context, "airpush", "d" + "_"
							+ bundle.getString("packagename"),
							bundle.getInt("id"), "12345678");
					sendDownloadInfo(bundle.getInt("id"));
				}

				File file = new File(bundle.getString("path"));
				Intent intent = new Intent();
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				intent.setAction(Intent.ACTION_VIEW);
				// Launches the system installer on the downloaded file by pairing its file URI
				// with the APK MIME type.
				intent.setDataAndType(Uri.fromFile(file),
						"application/vnd.android.package-archive");
				startActivity(intent);
			}
		}

	};

	/**
	 * Keeps a stored JSON list of downloaded ad ids and sends it with the app key, SDK version and
	 * device id to the download-count URL. With the stored default "[]" and id 7, the loop finds
	 * no match, appends {"adid":7} and sends [{"adid":7}]. If [{"adid":7}] is already stored, has
	 * becomes true and nothing is appended.
	 */
	private void sendDownloadInfo(final int id) {
		try {
			final JSONArray json = new JSONArray(AdUtils.getStringPref(context, "airpush", "downinfo", "[]", "12345678"));
			boolean has = false;
			int i = 0;
			while (true) {
				// The loop exits only through this branch, once every stored entry has been
				// compared with the id.
				if (i >= json.length()) {
					if (!has) {
						JSONObject entry = new JSONObject();
						entry.put("adid", id);
						json.put(entry);
					}
					JSONObject obj = new JSONObject();
		            obj.put("downCount", json);
		            obj.put("appkey", mAppKey);
		            obj.put("adsdkversion", "4.0");
		            obj.put("devid", AdUtils.getImei(context));
		            FetchController controller = FetchController.getInstance();
		            FetchController.FetchTask task = new FetchController.FetchTask();
		            task.setParams(context, ApiUrls.getDownCountUrl(), mAppKey, obj.toString());
		            task.setCallback(new FetchController.FetchCallback() {
		                @Override
		                public void onFetch(boolean isSucceed, String result) {
		                    // A successful report resets the stored list to an empty array; a
		                    // failure keeps the list with the new id, so it is sent again with the
		                    // next report.
		                    if (result != null && isSucceed) {
		                        AdUtils.putStringPref(context, "airpush", "downinfo", new JSONArray().toString(), "12345678");
		                    }else{
		                        AdUtils.putStringPref(context, "airpush", "downinfo", json.toString(), "12345678");
		                    }
		                }
		            });
		            controller.submit(task);
					return;
				}

				if (json.optJSONObject(i).optInt("adid") == id) {
					has = true;
				}

				++i;
			}
		} catch (JSONException e) {

		}
	}

	/**
	 * Methods called from page JavaScript through the "android" bridge; each forwards to the
	 * activity or to a helper singleton.
	 */
	public class LocalMethod {
		StoragePaths fileManager = StoragePaths.getInstance();

		public boolean isInstall(String packageName) {
			return AdChecker.getInstance().isAppInstalled(context, packageName);
		}

		public void closeWindow() {
			WebViewActivity.this.finish();
		}

		/**
		 * This overload passes a null package name, so completion installs the APK without
		 * recording or reporting the download.
		 */
		public void downloadApk(int id, String iconUrl, String apkName, String apkUrl) {
			download(id, iconUrl, apkName, apkUrl, null);
		}

		public void downloadApk(int id, String iconUrl, String apkName,
				String apkUrl, String packageName) {
			download(id, iconUrl, apkName, apkUrl, packageName);
		}
	}
}
