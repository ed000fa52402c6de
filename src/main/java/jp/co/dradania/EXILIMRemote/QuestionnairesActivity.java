package jp.co.dradania.EXILIMRemote;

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
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class QuestionnairesActivity extends Activity
{
    private static final String TAG = "QuestionnairesActivity";
    
    private RemoteApp mApplicationContext;
    
    private static final String IN_APP_HTML_FILE_URL = "file:///android_res/raw/questionnaires_no_net.html";

    /**
     * A static flag shared across instances for the life of the process; each onCreate sets it to
     * true.
     */
    private static boolean sIsViewShownOnce = false;
    
    protected WebView mWebView;
    protected View mProgressBar;
    
    @SuppressLint( { "SetJavaScriptEnabled", "JavascriptInterface" } )
    @Override
    protected void onCreate(Bundle inSavedInstanceState)
    {
        super.onCreate(inSavedInstanceState);

        Log.i( TAG, "onCreate:" );
        
        setContentView(R.layout.activity_questionnaires);
        setTitle(LocalizedString.getString("Connecting"));

        // The cast requires the application object to be a RemoteApp.
        mApplicationContext = (RemoteApp) getApplicationContext();
        
        mWebView = (WebView)findViewById(R.id.webView);
        mProgressBar = findViewById(R.id.progressBar);

        if (inSavedInstanceState != null) {
            mWebView.restoreState(inSavedInstanceState);
        }
        
        // JavaScript is needed for the javascript: URL in onPageFinished that calls back into
        // viewSource.
        mWebView.getSettings().setJavaScriptEnabled(true);
        // Exposes viewSource to page scripts as "InterfaceName". This name must match the
        // javascript: URL in onPageFinished. Below API 17 page scripts could reach every public
        // method through reflection, so the interface is added from API 17 only.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            mWebView.addJavascriptInterface(this, "InterfaceName");
        }
        mWebView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView inWebView, String inUrl)
            {
                Log.d(TAG, "onPageFinished: " + inUrl);
                
                if (mProgressBar != null) {
                    mProgressBar.setVisibility(View.GONE);
                }
                
                setProgressBarIndeterminateVisibility(false);
                
                // The page title replaces the "Connecting" title set in onCreate.
                setTitle(inWebView.getTitle());
                
                // コンテントのHTML文字列を取得
                inWebView.loadUrl("javascript:window.InterfaceName.viewSource(document.body.innerHTML);");
            }
            @Override
            public void onPageStarted(WebView inWebView, String inUrl, Bitmap inFavicon)
            {
                Log.d(TAG, "onPageStarted: " + inUrl);

                setProgressBarIndeterminateVisibility(true);
            }
            @Override
            public boolean shouldOverrideUrlLoading(WebView inWebView, String inUrl)
            {
                Log.d(TAG, "shouldOverrideUrlLoading: " + inUrl);

                if (inUrl.startsWith("app://")) {
                    invokeNativeMethod(inUrl);
                }
                return true;
            }
            
            @Override
            public void onReceivedError(WebView inWebView, int inErrorCode, String inDescription, String inFailingUrl)
            {
                Log.i(TAG, "onReceivedError(" + inErrorCode + ", " + inDescription + ", " + inFailingUrl + ")");

            	// On an error report, the bundled page is loaded instead.
            	inWebView.loadUrl(IN_APP_HTML_FILE_URL);
            }
        });
        
        String theUrlString;

        if (mApplicationContext.isUpgrade()) {
            String theUserAgent = mWebView.getSettings().getUserAgentString();
            Log.d(TAG, "Org userAgent: \"" + theUserAgent + "\"");

            // The label and versionName are joined by a space; if the lookups fail, the name is
            // empty and the version appears as the text "null".
            String theAppNameWithVersion = getApplicationName() + ' ' + getVersionName();
            Log.d(TAG, "AppNameWithVersion: \"" + theAppNameWithVersion + "\"");

            // The app name and version are appended to the default user agent, so the
            // questionnaire server receives them with each request.
            mWebView.getSettings().setUserAgentString(theUserAgent + ' ' + theAppNameWithVersion);
            theUrlString = LocalizedString.getString("QuestionnairesSite_Upgrade");
        } else {
            theUrlString = LocalizedString.getString("QuestionnairesSite");
        }

        // キャッシュを破棄
        mWebView.clearCache(true);
        mWebView.clearHistory();
        // WebView表示
        mWebView.loadUrl(theUrlString);
        
        // Set as soon as loading starts, so it records that onCreate ran, not that the page
        // loaded.
        setIsViewShownOnce(true);
    }

    @Override
    public void onBackPressed()
    {
        Log.i( TAG, "onBackPressed:" );
        // アンケート画面上では無効
    }

    public static boolean isViewShownOnce()
    {
    	return sIsViewShownOnce;
    }
    
    public static void setIsViewShownOnce(boolean inValue)
    {
        Log.d(TAG, "setIsViewShownOnce(" + inValue + ")");
    	sIsViewShownOnce = inValue;
    }

    /**
     * Page scripts call this on a WebView background thread, so loadUrl is posted to the UI
     * thread.
     */
    @JavascriptInterface
    public void viewSource(final String inString)
    {
        if (inString != null) {
            // An error page is detected only by this text appearing in the body HTML.
            if (inString.indexOf("Error occurred by your request") != -1) {
                Log.d(TAG, "viewSource(" + inString + ")");
                
                // エラーページが表示された場合はアプリ内のhtmlファイルを開く。
                
                runOnUiThread(new Runnable(){
                    public void run() {
                        mWebView.loadUrl(IN_APP_HTML_FILE_URL); 
                    }
                    
                });
                return;        
            }
        }
    }
    
    /**
     * URLが "app://" で始まるときに実行される
     */
    private void invokeNativeMethod(String inUrl)
    {
        if (inUrl.endsWith("okButton")) {
            okButtonOnWebView();
        }
        else if (inUrl.endsWith("cancelButton")) {
            cancelButtonOnWebView();
        }
        else if (inUrl.endsWith("serverError")) {
            // serverError is handled as "later", which stores false the same way a cancel does.
            laterButtonOnWebView();
        }   
    }

    /**
     * アンケートに「回答する」
     */
    private void okButtonOnWebView()
    {
        Log.d(TAG, "okButtonOnWebView:");

        // The answer is saved before finish, so it is stored even as the screen closes.
        AppPreferences.setQuestionnairesAccepted(true, this);
        
        finish();
    }
    
    /**
     * アンケートに「回答しない」(非表示にする)
     */
    private void cancelButtonOnWebView()
    {
        Log.d(TAG, "cancelButtonOnWebView:");

        AppPreferences.setQuestionnairesAccepted(false, this);
        
        finish();
    }

    /**
     * アンケートに「あとで回答する」
     */
    private void laterButtonOnWebView()
    {
        Log.d(TAG, "laterButtonOnWebView:");

        AppPreferences.setQuestionnairesAccepted(false, this);

        finish();
    }

    // アプリケーション名を返す。
    private String getApplicationName()
    {
        String theApplicationName = "";
        try {
            PackageManager thePackageManager = getPackageManager();
            // The label is read from the application info; any exception leaves the empty string.
            PackageInfo thePackageInfo = thePackageManager.getPackageInfo(getPackageName(), PackageManager.GET_ACTIVITIES);
            CharSequence theCharSequence = thePackageInfo.applicationInfo.loadLabel(getPackageManager());
            theApplicationName = theCharSequence.toString();

        } catch (Exception ignored) {
        }
        return theApplicationName;
    }

    /**
     * @return パッケージのバージョン名、null の場合はエラー発生
     */
    private String getVersionName()
    {
        String theVersionName = null;
        
        try {
            PackageManager thePackageManager = getPackageManager();
            PackageInfo thePackageInfo = thePackageManager.getPackageInfo(getPackageName(),
                    PackageManager.GET_ACTIVITIES);
            // This stays null if the package lookup throws.
            theVersionName = thePackageInfo.versionName;
        } catch (Exception ex) {
            Log.e(TAG, "getPackageInfo failed. " + ex);
        }

        return theVersionName;
    }
}
