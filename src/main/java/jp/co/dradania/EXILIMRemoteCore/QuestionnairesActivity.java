package jp.co.dradania.EXILIMRemoteCore;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * アンケート画面
 */
public class QuestionnairesActivity extends Activity {
	private static final String TAG = "QuestionnairesActivity";
	private static final String IN_APP_HTML_FILE_URL =
			"file:///android_res/raw/questionnaires_no_net.html";

	//--- インスタンスメンバ
	protected WebView mWebView;
	protected View mProgressBar;
	private RemoteApp mApplicationContext;
	
	//--- 静的メンバ
	private static boolean sIsViewShownOnce = false;

	
	
	//----------------------------------------------------------
	// アクティビティオーバーライドメソッド
	//----------------------------------------------------------
	
	@SuppressLint("SetJavaScriptEnabled")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.i(TAG, "onCreate:");

		setContentView(R.layout.activity_questionnaires);
		setTitle(LocalizedString.getString("Connecting"));
		
		mApplicationContext = (RemoteApp)getApplicationContext();
		mWebView = (WebView)findViewById(R.id.webView);
		mProgressBar = findViewById(R.id.progressBar);

		if (savedInstanceState != null) {
			mWebView.restoreState(savedInstanceState);
		}

		//--- WebView 初期化
		WebSettings settings = mWebView.getSettings();
		// JavaScript is needed by the page and by the viewSource call made in onPageFinished.
		settings.setJavaScriptEnabled(true);

		// Page script can reach this activity as "InterfaceName". Only API 17 and above limit it
		// to the @JavascriptInterface methods; below that it could reach every public method
		// through reflection, so the interface is not added there.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
			// On older versions the script in onPageFinished finds no InterfaceName, so the
			// error-text check does not run there.
			mWebView.addJavascriptInterface(this, "InterfaceName");
		}
		mWebView.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageFinished(WebView inWebView, String inUrl) {
				// 読み込み完了時にプログレスバーを隠し、ページの内容を確認する
				Log.d(TAG, "onPageFinished: " + inUrl);
				if(mProgressBar != null) {
					mProgressBar.setVisibility(View.GONE);
				}
				setProgressBarIndeterminateVisibility(false);
				setTitle(inWebView.getTitle());
				
				// After each finished page, including the bundled file, the page's body HTML is
				// passed to viewSource.
				inWebView.loadUrl("javascript:window.InterfaceName.viewSource(document.body.innerHTML);");
			}
			
			@Override
			public void onPageStarted(WebView inWebView, String inUrl, Bitmap inFavicon) {
				Log.d(TAG, "onPageStarted: " + inUrl);
				setProgressBarIndeterminateVisibility(true);
			}
			
			@Override
			public boolean shouldOverrideUrlLoading(WebView inWebView, String inUrl) {
				Log.d(TAG, "shouldOverrideUrlLoading: " + inUrl);
				
				if(inUrl.startsWith("app://")) {				// 指定 URL 判断
					invokeNativeMethod(inUrl);
				}
				return true;
			}
			
			@Override
			public void onReceivedError(WebView inWebView, int inErrorCode, String inDescription, String inFailingUrl) {
				Log.i(TAG, "onReceivedError(" + inErrorCode + ", " + inDescription + ", " + inFailingUrl + ")");
				// Any reported load error replaces the page with the bundled file.
				inWebView.loadUrl(IN_APP_HTML_FILE_URL);
            }
			
		});

		//--- アンケートページURL取得
		String theUrlString;
		if (mApplicationContext.isUpgrade()) {
			String theUserAgent = mWebView.getSettings().getUserAgentString();
			Log.d(TAG, "Org userAgent: \"" + theUserAgent + "\"");
			// If getVersionName returns null, string concatenation writes it as "null".
			String theAppNameWithVersion = mApplicationContext.getApplicationName() + " " + getVersionName();
			Log.d(TAG, "AppNameWithVersion: \"" + theAppNameWithVersion + "\"");
			mWebView.getSettings().setUserAgentString(theUserAgent + " " + theAppNameWithVersion);
			theUrlString = LocalizedString.getString("QuestionnairesSite_Upgrade");
		} else {
			theUrlString = LocalizedString.getString("QuestionnairesSite");
		}
		// キャッシュと履歴を削除して読み込み
		mWebView.clearCache(true);
		mWebView.clearHistory();
		mWebView.loadUrl(theUrlString);
		// The static flag lasts for the life of the process and is set again on every creation.
		setIsViewShownOnce(true);
	}
	
	@Override
	public void onBackPressed() {
		// Not calling super keeps the activity open when Back is pressed.
		Log.i(TAG, "onBackPressed:");
		
		// Back key を無効にする
	}
	
	
	
	//----------------------------------------------------------
	// インスタンスメソッド(他)
	//----------------------------------------------------------

	public static boolean isViewShownOnce() {
		return sIsViewShownOnce;
	}
	
	public static void setIsViewShownOnce(boolean inValue) {
		Log.d(TAG, "setIsViewShownOnce(" + inValue + ")");
		sIsViewShownOnce = inValue;
	}
	
	@JavascriptInterface
	public void viewSource(String inString) {
		// JavascriptInterface methods run off the UI thread, so the reload is posted with
		// runOnUiThread; a null argument or a body without the error text does nothing.
		if (inString != null && inString.indexOf("Error occurred by your request") != -1) {
			Log.d(TAG, "viewSource(" + inString + ")");
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// エラーページの場合はアプリ内のHTMLを表示する
					mWebView.loadUrl(IN_APP_HTML_FILE_URL);
				}
			});
		}
	}

	private void invokeNativeMethod(String inUrl) {
		if (inUrl.endsWith("okButton")) {
			okButtonOnWebView();
		} else if (inUrl.endsWith("cancelButton")) {
			cancelButtonOnWebView();
		} else if (inUrl.endsWith("serverError")) {
			laterButtonOnWebView();
		}
	}
	
	private void okButtonOnWebView() {
		Log.d(TAG, "okButtonOnWebView:");
		// Only the OK button records acceptance; the cancel and serverError paths both record
		// false before finishing.
		AppPreferences.setQuestionnairesAccepted(true, this);
		finish();
	}
	
	private void cancelButtonOnWebView() {
		Log.d(TAG, "cancelButtonOnWebView:");
		AppPreferences.setQuestionnairesAccepted(false, this);
		finish();
	}
	
	private void laterButtonOnWebView() {
		Log.d(TAG, "laterButtonOnWebView:");
		AppPreferences.setQuestionnairesAccepted(false, this);
		finish();
	}

	private String getVersionName() {
		String versionName;
		try {
			PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), PackageManager.GET_ACTIVITIES);
			versionName = packageInfo.versionName;
		} catch (Exception e) {
			Log.e(TAG, "getPackageInfo failed. " + e);
			// On any failure the method returns null rather than throwing.
			versionName = null;
		}
		return versionName;
	}
}
