package jp.co.dradania.EXILIMRemoteCore;

import android.content.Context;
import android.os.Build;
import android.util.Log;

import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpEntityEnclosingRequest;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.HttpVersion;
import org.apache.http.RequestLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.DefaultHttpServerConnection;
import org.apache.http.message.BasicHttpResponse;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * EXILIM Links Camera Protocolを用いたカメラサービスを操作するためのクラスです。
 */
public abstract class CameraService {
	/**
	 * Log tag shared by the outer class and the nested session and server classes.
	 */
	private static final String TAG = "CameraService";

	/**
	 * Port suggestions for callers; commands are sent to whatever port the constructor received,
	 * held in mPort.
	 */
	public static final int kHTTPServerPort = 8080;
	public static final int kHTTPServerPortForGolf = 8082;
	/**
	 * UDP ports a caller may pass to startLive as its receive port.
	 */
	public static final int kUDPLiveImagePort = 54321;
	public static final int kUDPLiveImagePortForGolf = 54323;

	// RequestFrameRate
	public static final int MAX_FRAME_RATE = 30;

	/**
	 * 静止画モード
	 */
	public static final int CAMMODE_STILL = 0;
	
	/**
	 * 動画モード
	 */
	public static final int CAMMODE_MOVIE = 1;

	/**
	 * シャッターを離します
	 */
	public static final int ACTION_CANCEL = 0;
	
	/**
	 * シャッターを押します
	 */
	public static final int ACTION_EXECUTE = 1;

	/**
	 * 静止する
	 */
	public static final int ZOOMSPEED_STOP = 0;
	
	/**
	 * 広角へ低速で変化します
	 */
	public static final int ZOOMSPEED_SLOW_WIDE = -1;
	
	/**
	 * 広角へ高速で変化します
	 */
	public static final int ZOOMSPEED_FAST_WIDE = -2;
	
	/**
	 * 望遠へ低速で変化します
	 */
	public static final int ZOOMSPEED_SLOW_TELE = 1;
	
	/**
	 * 望遠へ高速で変化します
	 */
	public static final int ZOOMSPEED_FAST_TELE = 2;

	/**
	 * 最新ファイルの名前
	 */
	public static final String LATEST_PHOTO_NAME = "latest";

	/**
	 * 最新の静止画ファイルの名前
	 */
	public static final String LATEST_JPG_NAME = "latest.jpg";

	/**
	 * 最新の動画ファイルの名前
	 */
	public static final String LATEST_MOV_NAME = "latest.mov";
	
	/**
	 * キャンセル
	 */
	public static final int CAUSE_CANCEL = 1;
	
	/**
	 * スリープ
	 */
	public static final int CAUSE_SLEEP = 2;
	
	/**
	 * 強制終了
	 */
	public static final int CAUSE_KILL = 3;

	/**
	 * メモリフル
	 */
	public static final int CAUSE_MEMORY_FULL = 4;

	/**
	 * OFF
	 */
	public static final int CAUSE_OFF = 4;
	
	//停止要因
	public static final int CAUSE_NORMAL = 0;
	/**
	 * Stop causes below share their magnitude with the matching RESULT codes, for example 5 here
	 * and -5 for RESULT_DCIM_FOLDER_OVERFLOW.
	 */
	public static final int CAUSE_DCIM_FOLDER_OVERFLOW = 5;		// 静止画一極集中パターンNG
	public static final int CAUSE_FAIL_FLASH = 8;				// 静止画フラッシュNG
	public static final int CAUSE_FAIL_TEMPERATURE = 9;			// 静止画温度警告
	public static final int CAUSE_FAIL_MOVIETIMEOUT = 30;		// 動画タイムアウト
	
	//エラー
	public static final int RESULT_OK = 0;
	/**
	 * Codes compared against the camera's "resp" field; connect, for instance, treats -1
	 * (RESULT_BUSY) specially by reading the busy client's name.
	 */
	public static final int RESULT_BUSY = -1;
	public static final int RESULT_LIVEVIEW_IMAGEPUSH_MODE_ERROR = -2;
	public static final int RESULT_STILL_MOVIE_MODE_ERROR = -3;
	public static final int RESULT_MEMORY_FULL = -4;
	public static final int RESULT_DCIM_FOLDER_OVERFLOW = -5;	// 静止画一極集中パターンNG
	public static final int RESULT_FAIL_FLASH = -8;				// 静止画フラッシュNG
	public static final int RESULT_FAIL_TEMPERATURE = -9;		// 静止画温度警告
	/**
	 * Value this class returns itself whenever a request cannot be built, sent, answered with 200
	 * or parsed, so callers cannot tell those local failures apart.
	 */
	public static final int RESULT_OTHER_ERROR = -1000;
	public static final int RESULT_TIMEOUT = -1001;
	public static final int RESULT_ILLEGAL_CAMERA = -1002;
	public static final int RESULT_ILLEGAL_MODE = -1003;

	/**
	 * 通常のタイムアウトの時間を表します
	 */
	public static final int TIMEOUT = 5000;

	/**
	 * 長いタイムアウトです。5分です。
	 */
	public static final int LONG_TIMEOUT = 300000;

	/**
	 * 短いタイムアウトです　5秒です
	 */
	public static final int SHORT_TIMEOUT = 5000;

	/**
	 * ファイルリストを表します.
	 */
	public static final int TYPE_FILE_LIST = 0;

	/**
     * サムネイル画像を表します.
	 */
	public static final int TYPE_THUMBNAIL = 1;

	/**
     * 画像を表します.
	 */
	public static final int TYPE_IMAGE = 2;

	/**
	 * モードを表します
	 */
	public static final String MODE_BULLET = "bullet";

	/**
	 * モードを表します
	 */
	public static final String MODE_PUSH = "push";

	/**
	 * モードを表します
	 */
	public static final String MODE_LIVE = "live";
	
	/**
	 * プッシュの種類を表します（ユーザー選択）.
	 */
	public static final String PUSH_TYPE_USERSEL = "usersel";

	/**
	 * プッシュの種類を表します（差分）.
	 */
	public static final String PUSH_TYPE_DIFF = "diff";
	
	/**
	 * プッシュの種類を表します（サイレント）.
	 */
	public static final String PUSH_TYPE_SILENT = "silent";
	
	/**
	 * Used only to construct the per-request HTTP client in execute.
	 */
	private final Context mContext;
	private String mServiceName;
	/**
	 * Host part of every command URL built by getUri.
	 */
	private String mRemoteAddress;
	/**
	 * Camera's HTTP port; used both in command URLs and when constructing the client in execute.
	 */
	private int mPort;
	/**
	 * Port the local notification server binds to; connect also sends it to the camera as "port"
	 * so the camera knows where to call back.
	 */
	private int mAppHttpdPort;
	/**
	 * Optional; when non-null it is sent as "ip" by connect and startLive, and when null the key
	 * is left out.
	 */
	private String mLocalAddress;
	/**
	 * Sent by startLive unconditionally, but sendHeartBeat includes it only when it is above zero.
	 */
	private int mRequestFrameRate = MAX_FRAME_RATE;

	/**
	 * Created with the service, so its two-thread pool exists before startHttpServer is ever
	 * called.
	 */
	private HttpServer mHttpServer = new HttpServer();

	/**
	 * Only stores its arguments; no connection is made until a command method or startHttpServer
	 * runs.
	 */
	public CameraService(String inServiceName, String inAddress, int inPort, int inAppHttpdPort, Context context) {
		mContext = context;
		mServiceName = inServiceName;
		mRemoteAddress = inAddress;
		mPort = inPort;
		mAppHttpdPort = inAppHttpdPort;
	}
	
	/**
	 * リモートアドレスをログに出力します
	 */
	public void logInfo() {
		// The local address line is printed only once setLocalAddress has given it a non-null
		// value.
		Log.i(TAG, "remoteAddress=" + mRemoteAddress + " port=" + mPort);
		if (mLocalAddress != null) {
			Log.i(TAG, "localAddress=" + mLocalAddress);
		}
	}

	/**
	 * Takes effect on the next connect or startLive call; passing null removes the "ip" key from
	 * those requests.
	 */
	public void setLocalAddress(String localAddress) {
		mLocalAddress = localAddress;
	}

	/**
	 * サービス名を取得します
	 *
	 * @return {サービス名}
	 */
	public String getServiceName() { 
		return mServiceName; 
	}
	
	/**
	 * リモートアドレス取得します。
	 */
	public String getRemoteAddress() { 
		return mRemoteAddress; 
	}

	/**
	 * ポートを取得します
	 *
	 * @return {ポート}
	 */
	public int getPort() { 
		return mPort; 
	}
	
	/**
	 * APIバージョンを取得します
	 *
	 * @return {APIバージョン}
	 */
	public String getApiVersion() {
		// Returns the camera's "resp" value read as a string, or null when the request or parsing
		// fails.
		return getStringCommand("getApiVersion", TIMEOUT);
	}

	/**
	 * カメラの名前を取得します
	 *
	 * @return {カメラの名前}
	 */
	public String getCamName() {
		return getStringCommand("getCamName", TIMEOUT);
	}

	/**
	 * カメラのアイコンを取得します
	 *
	 * @return {カメラのアイコンの画像データ}
	 */
	public byte[] getCamIcon() {
		// Sends no file parameter and returns the whole response body as bytes, or null on any
		// failure.
		return getImageCommand("getCamIcon", null, TIMEOUT);
	}
	
	/**
	 * サーバーを立ち上げます
	 */
	public void startHttpServer() {
		// If the port cannot be bound the error is logged and no accept thread is started.
		mHttpServer.start(mAppHttpdPort);
	}

	/**
	 * サーバーを終了します
	 */
	public void stopHttpServer() {
		// Closes the listening socket, shuts down the session pool and waits for the accept thread
		// to end.
		mHttpServer.stop();
	}

	/**
	 * リクエストしたフレームレートを表します
	 *
	 * @see #MAX_FRAME_RATE
	 * @return {リクエストしたフレームレート}
	 */
	public int getRequestFrameRate() {
		return mRequestFrameRate;
	}

	/**
	 * 送信フレームレートを指定します
	 *
	 * @param requestFrameRate
	 * リクエストするフレームレート
	 */
	public void setRequestFrameRate(int requestFrameRate) {
		// No range check; zero or a negative value drops "rate" from heartbeats but is still sent
		// as is by startLive.
		mRequestFrameRate = requestFrameRate;
	}
	
	/**
	 * デバイス名を使ってコネクションを開始します
	 *
	 * @param inAppName
	 * アプリ名
	 * @param outParam
	 * [0]: モード（ビジー時は接続中の名前）
	 * [1]: 種類
	 * 
	 * @return
	 * カメラの応答結果
	 */
	public int connect(String inAppName, String[] outParam) {
		// Uses the platform device name from Build.DEVICE as the connecting client's name.
		return connect(Build.DEVICE, inAppName, outParam);
	}
	
	/**
	 * コネクションを開始します
	 * @param name
	 * 接続する端末の名前
	 * @param inAppName
	 * アプリ名
	 * @param outParam
	 * [0]: モード（ビジー時は接続中の名前）
	 * [1]: 種類
	 * @return 
	 * カメラの応答結果
	 */
    public int connect(String name, String inAppName, String[] outParam) {
    	// Each put returns null when org.json rejects the value, and any such failure aborts the
    	// connect before anything is sent.
    	JSONObject requestObject = new JSONObject();
        if (put(requestObject, "name", name) == null) {
        	return RESULT_OTHER_ERROR;
        }
        if (put(requestObject, "port", mAppHttpdPort) == null) {
        	return RESULT_OTHER_ERROR;
        }
        // "app" is sent only when a name is given, so a null app name is allowed.
        if (inAppName != null && put(requestObject, "app", inAppName) == null) {
        	return RESULT_OTHER_ERROR;
        }
        if (mLocalAddress != null && put(requestObject, "ip", mLocalAddress) == null) {
        	return RESULT_OTHER_ERROR;
        }

        // A null reply covers transport errors, non-200 status and bodies that are not JSON.
        JSONObject responseObject = commandWithPOST("connect", requestObject, TIMEOUT);
        
        if (responseObject == null) {
        	Log.e(TAG, "connect: responseObject is null.");
        	return RESULT_OTHER_ERROR;
        }
        
        // outParam must have at least two slots; a null or shorter array throws inside the try and
        // yields RESULT_OTHER_ERROR.
        try {
        	// Cleared first so [1] holds a defined value even for a busy or error reply; [0] is
        	// left untouched for resp values other than OK and BUSY.
        	outParam[1] = "";
        	// A reply without an integer "resp" throws here and falls through to
        	// RESULT_OTHER_ERROR.
        	int resp = responseObject.getInt("resp");
			switch (resp) {
			case RESULT_OK:
				// On success [0] receives the camera's mode and [1] its "type" when present, e.g.
				// resp 0 with no "type" leaves [1] as "".
				outParam[0] = responseObject.getString("mode");
				if (responseObject.has("type")) {
					outParam[1] = responseObject.getString("type");
				}
				break;
			case RESULT_BUSY:
				// On busy [0] receives the name the camera reports in "name" instead of a mode.
				outParam[0] = responseObject.getString("name");
				break;
			}
			// Any other resp value, including other negative codes, is passed through unchanged.
			return resp;

		} catch (Exception e) {
			Log.e(TAG, "responseObject.getXXX failed. " + e);
		}
        
		return RESULT_OTHER_ERROR;
    }

    /**
     * コネクションを切ります
     * 
     * @param cause
     * {@link #CAUSE_CANCEL 停止要因}
     * 
     * @return 
     * カメラの応答結果
     */
    public int disconnect(int cause) {
    	JSONObject requestObject = new JSONObject();
        if (put(requestObject, "cause", cause) == null) {
        	return RESULT_OTHER_ERROR;
        }
        // The cause is sent as given, e.g. CAUSE_CANCEL (1) posts {"cause":1}.
        return getResultCommand("disconnect", requestObject, TIMEOUT);
    }
    
    /**
     * 接続処理の生存報知信号を送信します.
     * フレームレートが正の値の場合はフレームレートも送信します.
     *
     * @param timeOutMilliseconds
     * タイムアウト（ミリ秒）
     * 
     * @return {Result}
     * Success: {@link #RESULT_OK}  Fail: エラー値
     */
    public int sendHeartBeat(int timeOutMilliseconds) {
    	JSONObject requestObject = new JSONObject();
        // With the default rate of 30 the body is {"rate":30}; with a rate of 0 it is {}.
        if (mRequestFrameRate > 0) {
        	if (put(requestObject, "rate", mRequestFrameRate) == null) {
            	return RESULT_OTHER_ERROR;
        	}
        }
        // Unlike most commands, the timeout comes from the caller.
        return getResultCommand("heartBeat", requestObject, timeOutMilliseconds);
    }
    
    /**
     * Liveviewを開始します
     *
     * @param inUdpLiveViewImagePort 
     * 受信するUDPポート。0以下の場合は送信しません
     * 
     * @return 
     * カメラの応答結果
     */
    public int startLive(int inUdpLiveViewImagePort) {
    	JSONObject requestObject = new JSONObject();
        if (put(requestObject, "rate", mRequestFrameRate) == null) {
        	return RESULT_OTHER_ERROR;
        }
        // A port of zero or below omits "port", so the request carries only "rate" and possibly
        // "ip".
        if (inUdpLiveViewImagePort > 0) {
        	if (put(requestObject, "port", inUdpLiveViewImagePort) == null) {
            	return RESULT_OTHER_ERROR;
        	}
        }
        if (mLocalAddress != null) {
        	if (put(requestObject, "ip", mLocalAddress) == null) {
            	return RESULT_OTHER_ERROR;
        	}
        }
        return getResultCommand("startLive", requestObject, TIMEOUT);
    }
    
    /**
     * Liveviewを停止します
     */
    public int endLive() {
    	// An empty object still goes out as the POST body "{}".
    	JSONObject requestObject = new JSONObject();
        return getResultCommand("endLive", requestObject, TIMEOUT);
    }

    /**
     * カメラの設定を取得します
     */
    public int camSetting(CamSetting outSetting) {
    	// Fills outSetting from the reply and returns the camera's resp, or RESULT_OTHER_ERROR
    	// when the reply is missing or malformed.
    	JSONObject requestObject = new JSONObject();
        JSONObject responseObject = commandWithPOST("camSetting", requestObject, TIMEOUT);
        
        if (responseObject == null) {
        	Log.e(TAG, "camSetting: responseObject is null.");
        	return RESULT_OTHER_ERROR;
        }
        
        // Defaults are reset before parsing so keys absent from the reply read as zero rather than
        // keeping values from an earlier call.
        outSetting.mRecMode = 0;
        outSetting.mStill.mPastMode = 0;
        outSetting.mStill.mZoomMode = 0;
        outSetting.mStill.mDelayMode = 0;
        outSetting.mStill.mFlashMode = 0;
        outSetting.mMovie.mPastMode = 0;
        outSetting.mMovie.mZoomMode = 0;
        outSetting.mMovie.mDelayMode = 0;
        outSetting.mMovie.mFlashMode = 0;
        outSetting.mZoom = 0;
        outSetting.mDelay = 0;
        outSetting.mFlash = 0;
        outSetting.mLiveviewType = 0;
        // Unlike the other fields, "fullmiere" defaults to 1 when the camera leaves it out.
        outSetting.mFullmiereMode = 1;
        
        // A key present but not readable as an int aborts the remaining parsing; fields copied
        // before it keep their new values while the method returns RESULT_OTHER_ERROR.
        try {
        	if (responseObject.has("rec-mode")) {
        		outSetting.mRecMode = responseObject.getInt("rec-mode");
        	}
        	// "still" and "movie" are nested objects with the same four keys, each copied into its
        	// own Modes holder.
        	if (responseObject.has("still")) {
            	JSONObject theModes = responseObject.getJSONObject("still");
            	if (theModes.has("past-mode")) {
            		outSetting.mStill.mPastMode = theModes.getInt("past-mode");
            	}
            	if (theModes.has("zoom-mode")) {
            		outSetting.mStill.mZoomMode = theModes.getInt("zoom-mode");
            	}
            	if (theModes.has("delay-mode")) {
            		outSetting.mStill.mDelayMode = theModes.getInt("delay-mode");
            	}
            	if (theModes.has("flash-mode")) {
            		outSetting.mStill.mFlashMode = theModes.getInt("flash-mode");
            	}
        	}
        	if (responseObject.has("movie")) {
            	JSONObject theModes = responseObject.getJSONObject("movie");
            	if (theModes.has("past-mode")) {
            		outSetting.mMovie.mPastMode = theModes.getInt("past-mode");
            	}
            	if (theModes.has("zoom-mode")) {
            		outSetting.mMovie.mZoomMode = theModes.getInt("zoom-mode");
            	}
            	if (theModes.has("delay-mode")) {
            		outSetting.mMovie.mDelayMode = theModes.getInt("delay-mode");
            	}
            	if (theModes.has("flash-mode")) {
            		outSetting.mMovie.mFlashMode = theModes.getInt("flash-mode");
            	}
        	}
        	if (responseObject.has("zoom")) {
            	outSetting.mZoom = responseObject.getInt("zoom");
        	}
        	if (responseObject.has("delay")) {
            	outSetting.mDelay = responseObject.getInt("delay");
        	}
        	if (responseObject.has("flash")) {
            	outSetting.mFlash = responseObject.getInt("flash");
        	}
        	if (responseObject.has("liveview-type")) {
            	outSetting.mLiveviewType = responseObject.getInt("liveview-type");
        	}
        	if (responseObject.has("fullmiere")) {
            	outSetting.mFullmiereMode = responseObject.getInt("fullmiere");
        	}
        	// "resp" is read last, so a reply with settings but no "resp" still fills outSetting
        	// yet returns RESULT_OTHER_ERROR.
        	return responseObject.getInt("resp");

		} catch (Exception e) {
			Log.e(TAG, "responseObject.getXXX failed. " + e);
		}
        
		return RESULT_OTHER_ERROR;
	}

    /**
     * カメラの状態を取得します
     */
    public int camStatus(CamStatus outStatus) {
    	// Same pattern as camSetting: reset defaults, copy present keys, then return "resp".
    	JSONObject requestObject = new JSONObject();
        JSONObject responseObject = commandWithPOST("camStatus", requestObject, TIMEOUT);
        
        if (responseObject == null) {
        	Log.e(TAG, "camStatus: responseObject is null.");
        	return RESULT_OTHER_ERROR;
        }
        
        outStatus.mZoom = 0;
        outStatus.mDelay = 0;
        outStatus.mFlash = false;
        outStatus.mLatestThumb = false;
        outStatus.mLatestImage = false;
        outStatus.mContDone = false;
        outStatus.mWaitMsg = 0;
        
        try {
        	if (responseObject.has("zoom")) {
            	outStatus.mZoom = responseObject.getInt("zoom");
        	}
        	if (responseObject.has("delay")) {
            	outStatus.mDelay = responseObject.getInt("delay");
        	}
        	if (responseObject.has("flash")) {
        		// Integer flags become booleans by comparing with zero, e.g. "flash":2 gives true
        		// and "flash":0 gives false.
        		outStatus.mFlash = responseObject.getInt("flash") != 0;
        	}
        	if (responseObject.has("latest-thumb")) {
        		outStatus.mLatestThumb = responseObject.getInt("latest-thumb") != 0;
        	}
        	if (responseObject.has("latest-image")) {
        		outStatus.mLatestImage = responseObject.getInt("latest-image") != 0;
        	}
        	if (responseObject.has("cont-done")) {
        		outStatus.mContDone = responseObject.getInt("cont-done") != 0;
        	}
        	if (responseObject.has("wait-msg")) {
        		outStatus.mWaitMsg = responseObject.getInt("wait-msg");
        	}
        	return responseObject.getInt("resp");

		} catch (Exception e) {
			Log.e(TAG, "responseObject.getXXX failed. " + e);
		}
        
		return RESULT_OTHER_ERROR;
	}

    /**
     * 動画データのヘッダ情報を取得します
     */
    public int getMovieInfo(MovieInfo outMovieInfo) {
    	// Copies the movie header fields from the hyphenated reply keys into the matching
    	// MovieInfo fields, e.g. "frame-rate" into vsl_frame_rate.
    	JSONObject requestObject = new JSONObject();
        JSONObject responseObject = commandWithPOST("getMovieInfo", requestObject, TIMEOUT);
        
        if (responseObject == null) {
        	Log.e(TAG, "getMovieInfo: responseObject is null.");
        	return RESULT_OTHER_ERROR;
        }
        
        // Numeric fields default to 0 and text fields to "" so keys missing from the reply never
        // leave nulls behind.
        outMovieInfo.vsl_frame_rate = 0;
        outMovieInfo.vss_video_width = 0;
        outMovieInfo.vss_video_height = 0;
        outMovieInfo.vsl_bit_rate = 0;
        outMovieInfo.vsl_frame_num = 0;
        outMovieInfo.auc_start_time = "";
        outMovieInfo.auc_hand = "";
        outMovieInfo.auc_direction = "";
        outMovieInfo.vss_rotation = 0;
        outMovieInfo.vss_elevation_angle = 0;
        
        try {
        	if (responseObject.has("frame-rate")) {
            	outMovieInfo.vsl_frame_rate = responseObject.getInt("frame-rate");
        	}
        	if (responseObject.has("video-width")) {
            	outMovieInfo.vss_video_width = responseObject.getInt("video-width");
        	}
        	if (responseObject.has("video-height")) {
            	outMovieInfo.vss_video_height = responseObject.getInt("video-height");
        	}
        	if (responseObject.has("bit-rate")) {
            	outMovieInfo.vsl_bit_rate = responseObject.getInt("bit-rate");
        	}
        	if (responseObject.has("frame-num")) {
            	outMovieInfo.vsl_frame_num = responseObject.getInt("frame-num");
        	}
        	if (responseObject.has("start-time")) {
            	outMovieInfo.auc_start_time = responseObject.getString("start-time");
        	}
        	if (responseObject.has("hand")) {
            	outMovieInfo.auc_hand = responseObject.getString("hand");
        	}
        	if (responseObject.has("direction")) {
            	outMovieInfo.auc_direction = responseObject.getString("direction");
        	}
        	if (responseObject.has("rotation")) {
            	outMovieInfo.vss_rotation = responseObject.getInt("rotation");
        	}
        	if (responseObject.has("elevation-angle")) {
            	outMovieInfo.vss_elevation_angle = responseObject.getInt("elevation-angle");
        	}
        	// As in camSetting, a missing "resp" after successful copying still yields
        	// RESULT_OTHER_ERROR.
        	return responseObject.getInt("resp");

		} catch (Exception e) {
			Log.e(TAG, "responseObject.getXXX failed. " + e);
		}
        
		return RESULT_OTHER_ERROR;
	}

	/**
     * カメラモードを設定します.
     * @param mode カメラモード ({@link #CAMMODE_STILL CAMMODE_STILL},  {@link #CAMMODE_MOVIE CAMMODE_MOVIE})
     * @return {Result}
     */
    public int camMode(int mode) {
    	JSONObject requestObject = new JSONObject();
        // The mode is not checked against CAMMODE_STILL or CAMMODE_MOVIE before sending.
        if (put(requestObject, "mode", mode) == null) {
        	return RESULT_OTHER_ERROR;
        }
        return getResultCommand("camMode", requestObject, TIMEOUT);
    }
	
    /**
     * カメラのシャッターを操作するコマンドです. <br>
     * 
     * @param action
     * ( {@link #ACTION_EXECUTE}, {@link #ACTION_CANCEL} )
     * @return
     * カメラの応答結果
     */
    public int shutter(int action) {
    	JSONObject requestObject = new JSONObject();
        // The action is sent as given, e.g. ACTION_EXECUTE posts {"action":1}.
        if (put(requestObject, "action", action) == null) {
        	return RESULT_OTHER_ERROR;
        }
    	return getResultCommand("shutter", requestObject, TIMEOUT);
    }

    /**
     * 動画の録画を開始します.
     * @return {Result}
     */
    public int startRecMovie() {
    	JSONObject requestObject = new JSONObject();
    	// Posts an empty object and returns the camera's resp.
    	return getResultCommand("startRecMovie", requestObject, TIMEOUT);
    }
    
    /**
     * 動画の録画を終了します. 
     * @return カメラの応答結果
     */
    public int endRecMovie() {
    	JSONObject requestObject = new JSONObject();
    	// Posts an empty object and returns the camera's resp.
    	return getResultCommand("endRecMovie", requestObject, TIMEOUT);
    }

    /**
     * カメラのフォーカス箇所を設定するコマンドです <br>
     * @param xpos
     * X方向の位置
     * @param ypos
     * Y方向の位置
     * @return
     * カメラの応答結果
     */
     public int focus(int xpos, int ypos) {
    	 JSONObject requestObject = new JSONObject();
	     // The || short-circuits, so "ypos" is never added when adding "xpos" fails.
	     if (put(requestObject, "xpos", xpos) == null || put(requestObject, "ypos", ypos) == null) {
	     	return RESULT_OTHER_ERROR;
	 	  }
	     return getResultCommand("focus", requestObject, TIMEOUT);
     }
     
     /**
      * カメラのズームを変化させるコマンドです。
      * 
      * @param speed
 	   * ZOOMSPEED_STOP = 0;  
 	   * ZOOMSPEED_SLOW_WIDE = -1; 
 	   * ZOOMSPEED_FAST_WIDE = -2; 
 	   * ZOOMSPEED_SLOW_TELE = 1; 
 	   * ZOOMSPEED_FAST_TELE = 2; 
       * @return
       * カメラの応答結果
       */
     public int zoom(int speed) {
    	 JSONObject requestObject = new JSONObject();
         // The sign of speed picks the direction and its size the rate, e.g. -2 is fast toward
         // wide; the value is sent without checking.
         if (put(requestObject, "speed", speed) == null) {
         	return RESULT_OTHER_ERROR;
         }
    	 return getResultCommand("zoom", requestObject, TIMEOUT);
     }

     /**
      * カメラのタイマーを設定変更するコマンドです。<br>
      * @param delay
      * タイマーの設定値
      * @return
      * カメラの応答結果
      */
     public int timer(int delay) {
    	 JSONObject requestObject = new JSONObject();
         // The delay is passed through unchecked as "delay".
         if (put(requestObject, "delay", delay) == null) {
         	return RESULT_OTHER_ERROR;
         }
    	return getResultCommand("timer", requestObject, TIMEOUT);
     }

     /**
      * カメラのフラッシュをコントロールするコマンドです。
      * 
      * 
      * @param on
      */
     public int flash(boolean on) {
    	 // Maps true to 1 and false to 0 and delegates to the int overload.
    	 return flash(on ? 1 : 0);
     }
     
     /**
      * Lets callers send flash values other than 0 and 1, which the boolean overload cannot
      * express.
      */
     public int flash(int inValue) {
    	 JSONObject requestObject = new JSONObject();
         if (put(requestObject, "flash", inValue) == null) {
          	return RESULT_OTHER_ERROR;
         }
    	 return getResultCommand("flash", requestObject, TIMEOUT);
     }

     /**
      * カメラ上のpushを終了します
      * @param cause
      * 終了要因
      * @return
      * カメラの応答結果
      */
     public int endPush(int cause) {
    	JSONObject requestObject = new JSONObject();
        // Posts {"cause":n} and returns the camera's resp.
        if (put(requestObject, "cause", cause) == null) {
        	return RESULT_OTHER_ERROR;
        }
        return getResultCommand("endPush", requestObject, TIMEOUT);
     }
     
     /**
      * プッシュを待機します
      */
     public int waitPush() {
    	 JSONObject requestObject = new JSONObject();
    	 // Posts an empty object with the normal timeout and returns the camera's resp.
    	 return getResultCommand("waitPush", requestObject, TIMEOUT);
     }

     /**
      * プッシュ型インターフェースで取得したファイルリストです
      */
     public static class PushList {
    	 /**
    	  * Byte length of the raw getPushList response body, not the number of files.
    	  */
    	 int mLength;
    	 /**
    	  * File names from the reply's "files" array, in array order.
    	  */
    	 List<String> mFilePaths;
     }

     /**
      * プッシュ型インターフェースで目的のファイルリストを取得します
      * @param outList
      * @return {Result} 
      */
     public int getPushList(PushList outList) {
    	 // Uses the long timeout because the request may stay open while the camera prepares the
    	 // list.
    	 ExJSONObject responseObject = commandWithGET("getPushList", LONG_TIMEOUT);
    	
         if (responseObject == null) {
         	Log.e(TAG, "getPushList: responseObject is null.");
         	return RESULT_OTHER_ERROR;
         }

         // A new list replaces any earlier one; if parsing fails midway, names added before the
         // bad entry remain in it.
         outList.mFilePaths = new ArrayList<String>();
         outList.mLength = responseObject.mLength;

         // getImageList reports its outcome with HTTP status numbers, so only SC_OK is mapped to
         // RESULT_OK and every other value to RESULT_OTHER_ERROR.
         if (getImageList(responseObject, outList.mFilePaths) == HttpStatus.SC_OK) {
             return CameraService.RESULT_OK;
         }

         return RESULT_OTHER_ERROR;
     }

     /**
      * プッシュ型のファイル転送の進捗を通知します
      * @param inType
      * ファイルタイプ
      * @param inFileName
      * ファイル名
      * @param inSize
      * サイズ
      * @return
      * カメラの応答結果
      */
     public int progressPush(int inType, String inFileName, int inSize) {
    	 JSONObject requestObject = new JSONObject();
         // All three keys are required; the first failing put stops the chain and nothing is sent.
         if (put(requestObject, "type", inType) == null
        		 || put(requestObject, "name", inFileName) == null
        		 || put(requestObject, "size", inSize) == null) {
         	return RESULT_OTHER_ERROR;
         }

         // Uses the long timeout, as the other push-transfer calls do.
         return getResultCommand("progressPush", requestObject, LONG_TIMEOUT);
     }

     /**
      * カメラ上のサムネイルファイルを1つ取得します
      * @param inFileName
      * ファイル名
      * @return {サムネイルの画像データ、失敗時はnull}
     */
     public byte[] getThumbnail(String inFileName) {
    	 // The name is URL-encoded into a "file" query parameter; the whole thumbnail is returned
    	 // in memory, or null on failure.
    	 return getImageCommand("getThumbnail", inFileName, LONG_TIMEOUT);
     }

     /**
      * 受信したエンティティを処理するハンドラです
      */
     public interface EntityHandler {
    	 /**
    	  * Called only for 200 responses; returning true marks the transfer as successful, and an
    	  * exception thrown here counts as false.
    	  */
    	 public boolean handleEntity(HttpUriRequest request, HttpEntity entity);
     }

     /**
      * カメラ上の画像データを取得します
      * @param inFileName
      * @param handler
      * @return {boolean} 
      */
     public boolean getImage(String inFileName, EntityHandler handler) {
    	 // Streams the body to the handler instead of buffering it, and returns false on non-200
    	 // status, transport failure or a false handler result.
    	 return getImageCommand("getImage", inFileName, handler, LONG_TIMEOUT);
     }

     /**
      * カメラから配信可能なファイルリストを取得します
      * @return {JSONObject} 
      */
     public JSONObject getList() {
    	 // Returns the parsed reply without validating it, or null on any failure.
    	 return commandWithGET("getList", LONG_TIMEOUT);
     }
    
     /**
      * Unlike getResultCommand, reads "resp" as text; a missing "resp" logs and returns null.
      */
     private String getStringCommand(String functionName, int timeout) {
         JSONObject responseObject = commandWithGET(functionName, timeout);
         
         if (responseObject == null) {
         	Log.e(TAG, functionName + ": responseObject is null.");
         	return null;
         }
         
     	try {
             return responseObject.getString("resp");

 		} catch (Exception e) {
 			Log.e(TAG, "responseObject.getString failed. " + e);
 		}
         
 		return null;
     }
     
     /**
      * Shared POST path for the commands whose only result is the integer "resp"; the three
      * distinct failure cases all collapse into RESULT_OTHER_ERROR.
      */
     public int getResultCommand(String functionName, JSONObject requestObject, int timeOutMilliseconds) {
         JSONObject responseObject = commandWithPOST(functionName, requestObject, timeOutMilliseconds);
         
         if (responseObject == null) {
         	Log.e(TAG, functionName + ": responseObject is null.");
         	return RESULT_OTHER_ERROR;
         }
         
     	try {
             return responseObject.getInt("resp");

 		} catch (Exception e) {
 			Log.e(TAG, "responseObject.getXXX failed. " + e);
 		}
         
 		return RESULT_OTHER_ERROR;
     }

     /**
      * Buffers the whole entity into a byte array via a local handler and returns it, or null when
      * the request or buffering fails.
      */
     private byte[] getImageCommand(String functionName, String inFileName, int timeOutMilliseconds) 
     {
    	 final class ImageResponseHandler implements EntityHandler 
    	 {
    		 public byte[] mImageBytes;

            @Override
            public boolean handleEntity(HttpUriRequest request, HttpEntity entity) {
                boolean result = false;
                try {
                	// OutOfMemoryError is an Error, not an Exception, so it needs its own catch
                	// for an oversized image to return null instead of ending the thread.
                	mImageBytes = EntityUtils.toByteArray(entity);
                    result = true;

                } catch (OutOfMemoryError e) {
                    Log.e(TAG, "EntityUtils.toByteArray failed. " + e);

                } catch (Exception e) {
                    Log.e(TAG, "EntityUtils.toByteArray failed. " + e);
                }
                return result;
            }
        }

    	 ImageResponseHandler handler = new ImageResponseHandler();
        // mImageBytes is only read after a true result, so a failed transfer never returns stale
        // or partial bytes.
        if (getImageCommand(functionName, inFileName, handler, timeOutMilliseconds)){
            return handler.mImageBytes;
        }
        return null;
    }
    
    private boolean getImageCommand(String functionName, String inFileName, EntityHandler handler, int timeOutMilliseconds) {
        // Builds the same /camlink/ URL as the JSON commands; a null file name sends the request
        // with no query string.
        String uri = getUri(functionName);
        if (inFileName != null) {
        	String enc;
        	try {
        		// URLEncoder turns spaces into plus signs and escapes reserved characters, e.g. "a
        		// b.jpg" becomes "a+b.jpg".
        		enc = URLEncoder.encode(inFileName, "UTF-8");
        	} catch (Exception e) {
        		Log.e(TAG, "URLEncoder.encode failed. " + e);
        		return false;
        	}
            uri += "?file=" + enc;
        }

        HttpGet request = new HttpGet(uri);

        // The handler runs inside execute while the connection is still open, so the entity can be
        // read before the client is shut down.
        Boolean result = execute(request, new ResponseHandler<Boolean>() {
            @Override
            public Boolean handleResponse(HttpResponse response) {
                if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
                    Log.e(TAG, "URI="+request.getURI()+" StatusCode="+response.getStatusLine().getStatusCode());
                    return false;
                    
                } else {
                    try {
                    	return handler.handleEntity(request, response.getEntity());
                        
                    } catch (Exception e) {
                        Log.e(TAG, "handler.handleResponse failed. "+e);
                    }
                    return false;
                }
            }
        }, timeOutMilliseconds);
        
        // execute returns null on transport failure, which this maps to false.
        return result != null ? result : false;
    }

    /**
     * Handles one accepted notification connection on a pool thread: reads one request, replies
     * once and closes the socket.
     */
    private class HTTPSession implements Runnable {
        private Socket mSocket;

        public HTTPSession(Socket socket) {
            mSocket = socket;
        }

        @Override
        public void run() {
        	threadMain();
        }

        private void threadMain() {
            DefaultHttpServerConnection conn = new DefaultHttpServerConnection();
            try {
            	try {
            		// If binding fails the method returns at once, but the finally block still
            		// shuts the connection down.
            		conn.bind(mSocket, new BasicHttpParams());
            	} catch (Exception e) {
            		Log.e(TAG, "mConn.bind failed. " + e);
            		return;
            	}

            	// Zero means handleRequest already replied, so a second response is never written
            	// on the same connection.
            	int code = handleRequest(conn);
            	if (code != 0) {
            		sendResponse(conn, code);
            	}
            	
            } finally {
            	// Closing happens in finally so each accepted socket is released whether handling
            	// succeeded, failed or returned early.
            	try {
                    conn.shutdown();
                } catch (Exception e) {
                    Log.e(TAG, "conn.shutdown failed. " + e);
                }
            }
        }
        
        // Returns 0 when the response has already been handled, otherwise the status code to send.
        private int handleRequest(DefaultHttpServerConnection conn) {
        	String requestEntityStr;
	        HttpRequest request = null;
        	try {
                request = conn.receiveRequestHeader();
                conn.receiveRequestEntity((HttpEntityEnclosingRequest) request);
                
            } catch (Exception e) {
                Log.e(TAG, "conn.receiveXXX failed. "+e);
                return HttpStatus.SC_INTERNAL_SERVER_ERROR;
            }
        	
        	RequestLine requestLine = request.getRequestLine();
        	String theUri = requestLine.getUri();
        	
        	{
        		// Headers are joined one per line into a single string for debug output.
        		String headerStr = new String();
        		Header[] headers = request.getAllHeaders();
        		for (Header theHeader : headers) {
        			headerStr += "\n  ";
        			headerStr += theHeader.getName() + ":" + theHeader.getValue();
        		}
        		debug_l(TAG, "headers=" + headerStr);
        	}
        	
        	{
        		HttpEntity theRequestEntity = ((HttpEntityEnclosingRequest) request).getEntity();
        		
        		try {
        			// The body is read in full as a string; any failure here is answered with 400
        			// before the URI is examined.
        			requestEntityStr = EntityUtils.toString(theRequestEntity);
        			Log.v(TAG, "<<< "
        				+ requestLine.getMethod() + " "
        				+ requestLine.getProtocolVersion() + " "
        				+ theUri + " "
        				+ requestEntityStr);
                } catch (Exception e) {
                    Log.e(TAG, "EntityUtils.toString failed. "+e);
                    return HttpStatus.SC_BAD_REQUEST;
                }
        	}

        	// Stays 0 on every path that sends its own 200, and becomes non-zero only for an
        	// unknown URI.
        	int code = 0;
        	JSONObject requestObject;
        	int cause;
        	
            // The body is optional here, but when present it must be JSON with an integer "cause"
            // or the camera gets 400; onTerminate takes no argument, so the cause only decides
            // whether the request is accepted.
            if (theUri.equals("/camlink/terminate")) {
        		if (requestEntityStr != null && requestEntityStr.length() > 0) {
            		try {
            			requestObject = new JSONObject(requestEntityStr);
                    } catch (Exception e) {
                    	Log.e(TAG, "new JSONObject failed. "+e);
                    	return HttpStatus.SC_BAD_REQUEST;
                    }

            		try {
            			cause = requestObject.getInt("cause");
                    } catch (Exception e) {
                    	Log.e(TAG, "requestObject.getInt(\"cause\") failed. "+e);
                    	return HttpStatus.SC_BAD_REQUEST;
                    }
        		}
        		
        		// The 200 goes out before the callback so the camera's request completes however
        		// long the subclass takes.
        		sendResponse(conn, HttpStatus.SC_OK);
            	onTerminate();
        		
            } else if (theUri.equals("/camlink/startShutter")) {
        		// Unlike terminate, a body is required, e.g. {"countdown":3} calls
        		// onStartShutter(3), while an empty body or a missing integer gets 400.
        		if (requestEntityStr == null || requestEntityStr.length() == 0) {
        			Log.e(TAG, "requestEntityStr is empty. "+requestEntityStr);
        			return HttpStatus.SC_BAD_REQUEST;
        		}

        		try {
        			requestObject = new JSONObject(requestEntityStr);
                } catch (Exception e) {
                	Log.e(TAG, "new JSONObject failed. "+e);
                	return HttpStatus.SC_BAD_REQUEST;
                }

        		int countdown = 0;
        		try {
        			countdown = requestObject.getInt("countdown");
                } catch (Exception e) {
                	Log.e(TAG, "requestObject.getInt(\"cause\") failed. "+e);
                	return HttpStatus.SC_BAD_REQUEST;
                }
        		
        		sendResponse(conn, HttpStatus.SC_OK);
            	onStartShutter(countdown);

            } else if (theUri.equals("/camlink/stopShutter") || theUri.equals("/camlink/stopRecMovie") || theUri.equals("/camlink/stopPush")) {
        		// These three notifications share the same required {"cause":n} body and differ
        		// only in which callback is called after the 200.
        		if (requestEntityStr == null || requestEntityStr.length() == 0) {
        			Log.e(TAG, "requestEntityStr is empty. "+requestEntityStr);
        			return HttpStatus.SC_BAD_REQUEST;
        		}

        		try {
        			requestObject = new JSONObject(requestEntityStr);
                } catch (Exception e) {
                	Log.e(TAG, "new JSONObject failed. "+e);
                	return HttpStatus.SC_BAD_REQUEST;
                }

        		try {
        			cause = requestObject.getInt("cause");
                } catch (Exception e) {
                	Log.e(TAG, "requestObject.getInt(\"cause\") failed. "+e);
                	return HttpStatus.SC_BAD_REQUEST;
                }
        		
        		sendResponse(conn, HttpStatus.SC_OK);
        		if (theUri.equals("/camlink/stopShutter")) {
        			onStopShutter(cause);
                } else if (theUri.equals("/camlink/stopRecMovie")) {
                	onStopRecMovie(cause);
                } else if (theUri.equals("/camlink/stopPush")) {
                	onStopPush(cause);
                }
        		
            } else if (theUri.equals("/camlink/startPush")) {
            	List<String> fileNames = null;
        		requestObject = null;
        		// The body is optional; an empty body leaves requestObject null and background
        		// false.
        		if (requestEntityStr != null && requestEntityStr.length() > 0) {
            		try {
            			requestObject = new JSONObject(requestEntityStr);
                    } catch (Exception e) {
                    	Log.e(TAG, "new JSONObject failed. "+e);
                    	return HttpStatus.SC_BAD_REQUEST;
                    }
        		}

        		boolean background = false;
        		if (requestObject != null) {
        			try {
        				// Only the exact value 1 enables background, e.g. {"background":2} or a
        				// missing key leaves it false, and read errors are ignored.
        				if (requestObject.getInt("background") == 1) {
        					background = true;
        				}
        				
        			} catch (Exception e) {
        			}
        		}
        		
        		sendResponse(conn, HttpStatus.SC_OK);
        		onStartPush(fileNames, background);

            } else if (theUri.equals("/camlink/closePush")) {
        		// Accepted without looking at the body.
        		sendResponse(conn, HttpStatus.SC_OK);
            	onClosePush();
        		
            } else {
            	// Any other path is answered with 405 by threadMain after this returns.
            	code = HttpStatus.SC_METHOD_NOT_ALLOWED;
            }

            return code;
        }

        /**
         * Writes a status line plus a JSON body whose "resp" is 0 for 200 and -2 for every other
         * status.
         */
        private void sendResponse(DefaultHttpServerConnection conn, int code) {
            final String reason;
            int result = -2;
            // Statuses outside the listed cases keep their numeric code but get the reason text
            // "Internal Server Error".
            switch (code) {
            case HttpStatus.SC_OK:
            	reason = "OK";
            	result = RESULT_OK;
            	break;

            case HttpStatus.SC_BAD_REQUEST:
            	reason = "Bad Request";
            	break;

            case HttpStatus.SC_FORBIDDEN:
            	reason = "Forbidden";
            	break;

            case HttpStatus.SC_METHOD_NOT_ALLOWED:
            	reason = "Method Not Allowed";
            	break;

            default:
            	reason = "Internal Server Error";
                break;
            }
            
            HttpResponse response = new BasicHttpResponse(HttpVersion.HTTP_1_1, code, reason);

            StringEntity responseEntity = null;
            try {
            	// For 200 the body is {"resp":0}; for 400 it is {"resp":-2}.
            	String theString = "{\"resp\":"+result+"}";
            	responseEntity = new StringEntity(theString, HTTP.UTF_8);
            	Log.v(TAG, ">>> "+theString);
        		
            } catch (Exception e) {
                Log.e(TAG, "conn.sendResponseHeader failed. "+e);
            }

            if (responseEntity != null) {
                response.setEntity(responseEntity);
            }

            // Send failures are only logged; threadMain closes the connection afterwards in either
            // case.
            try {
                conn.sendResponseHeader(response);
                conn.sendResponseEntity(response);
                
            } catch (Exception e) {
                Log.e(TAG, "conn.sendXXX failed. "+e);
            }
        }

        private void debug_l(String tag, String msg) {
        }
    }

    /**
     * Runs one accept thread that hands each incoming socket to a fixed pool, which handles the
     * requests.
     */
    private class HttpServer {
        /**
         * Cleared by stop before it closes the socket, so the exception accept throws when the
         * socket closes is not logged as an error.
         */
        private boolean mLogAcceptError;
        private ServerSocket mSocket;

       private static final boolean USE_EXECUTORS = true;
       /**
        * At most two notifications are handled at once; further connections wait in the pool's
        * queue.
        */
       private static final int NUM_OF_THREADS = 2;
       /**
        * Built once with the server; after stop shuts it down it is not recreated.
        */
       private final ExecutorService mExecutorService = Executors.newFixedThreadPool(NUM_OF_THREADS);

        private Thread mThread;

    	public HttpServer() {
    	}

    	/**
    	 * Re-arms error logging, then binds the port; a bind failure leaves mThread unset and
    	 * returns without listening.
    	 */
    	private void start(int port) {
            try {
                mLogAcceptError = true;
                mSocket = new ServerSocket(port);
            } catch (Exception e) {
                Log.e(TAG, "HttpServer new ServerSocket failed. " + e);
               return;
            }

            mThread = new Thread() {
               @Override
               public void run() {
                   Socket socket;
                   // The loop ends on the first accept exception, which is how stop ends it by
                   // closing the socket.
                   while (true) {
                       try {
                           socket = mSocket.accept();

                       } catch (Exception e) {
                    	   if (mLogAcceptError) {
                               Log.e(TAG, "HttpServer.mSocket.accept failed. "+e);
                    	   }
                           break;
                       }
                       
                       HTTPSession theHTTPSession = new HTTPSession(socket);
                       // Each connection gets its own HTTPSession, so no request state is shared
                       // between connections.
                       if (mExecutorService != null) {
                          mExecutorService.execute(theHTTPSession);
                       }
                   }
               }
           };
           // Raised priority so incoming connections are accepted promptly while other threads are
           // busy.
           mThread.setPriority(Thread.MAX_PRIORITY);
           mThread.start();
       }

        /**
         * Order matters: clearing the flag first silences the expected accept error, closing the
         * socket unblocks accept, pool shutdown lets queued sessions finish without taking new
         * ones, and join waits for the accept thread to exit.
         */
        private void stop() {
            try {
            	mLogAcceptError = false;
                mSocket.close();
            } catch (Exception e) {
            	Log.e(TAG, "HttpServer.mSocket.close failed. " + e);
           }
            
            try {
                if (mExecutorService != null) {
                   mExecutorService.shutdown();
                }
            } catch (Exception e) {
               Log.e(TAG, "ExecutorService.shutdown() failed. " + e);
            }

            try {
            	mThread.join();
           } catch (Exception e) {
               Log.e(TAG, "HttpServer.mThread.join failed. " + e);
           }
        }
    }

	// http execute
	private static class ExJSONObject extends JSONObject {
		/**
		 * Counts bytes before UTF-8 decoding, e.g. a body of nine characters holding one two-byte
		 * character gives 10.
		 */
		public int mLength;
		
		public ExJSONObject(String string, int len) throws JSONException {
			super(string);
			mLength = len;
		}
	}
      
    /**
     * The URI is left unset here; command fills it in along with the JSON content type.
     */
    private ExJSONObject commandWithGET(String functionName, int timeOutMilliseconds) {
        HttpGet request = new HttpGet();
        
        Log.v(TAG, ">> "+functionName);
        return command(functionName, request, timeOutMilliseconds);
    }

    /**
     * Serializes the request object and sends it as a UTF-8 entity; a failure to build the entity
     * returns null without sending.
     */
    private ExJSONObject commandWithPOST(String functionName, JSONObject requestObject, int timeOutMilliseconds) {
        HttpPost request = new HttpPost();

        StringEntity entity;
        String requestObjectStr = requestObject.toString();
        
        try {
			entity = new StringEntity(requestObjectStr, HTTP.UTF_8);
		} catch (Exception e) {
			Log.e(TAG, "new StringEntity failed. "+e);
			return null;
		}
        request.setEntity(entity);
        
        Log.v(TAG, ">> "+functionName+" "+requestObjectStr);
        return command(functionName, request, timeOutMilliseconds);
    }

    /**
     * Sets the URI and a JSON Content-Type on either method, then parses a 200 reply into an
     * ExJSONObject; any other status or an unparsable body yields null.
     */
    private ExJSONObject command(String functionName, HttpRequestBase request, int timeOutMilliseconds) {
        URI uri;
        try {
            uri = new URI(getUri(functionName));

        } catch (Exception e) {
        	Log.e(TAG, "new URI failed. "+e);
            return null;
        }

        request.setURI(uri);
        request.setHeader("Content-Type", "application/json");

        return execute(request, new ResponseHandler<ExJSONObject>() {
            @Override
            public ExJSONObject handleResponse(HttpResponse response) {
                ExJSONObject responseObject = null;
                if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
                    Log.e(TAG, "cmd="+functionName+" StatusCode="+response.getStatusLine().getStatusCode());
                } else {
                    HttpEntity entity = response.getEntity();
                    try {
                    	// The body is read as bytes and decoded explicitly as UTF-8 so the byte
                    	// count can be kept alongside the parsed object.
                    	byte[] entityBytes = EntityUtils.toByteArray(entity);
                    	String entityStr = new String(entityBytes, "UTF-8");

                        Log.v(TAG, "<< "+functionName+" "+entityStr);
                        responseObject = new ExJSONObject(entityStr, entityBytes.length);

                    } catch (Exception e) {
                        Log.e(TAG, "EntityUtils.toString or new JSONObject failed. "+e);
                    }
                }
                
                return responseObject;
            }
        }, timeOutMilliseconds);
    }

    /**
     * A new client is made per call with the same value for connect and read timeouts, e.g. 5000
     * ms for both, and its connection manager is shut down in finally so no connection outlives
     * the request; any exception returns null.
     */
    private <T> T execute(HttpUriRequest request, ResponseHandler<T> responseHandler, int timeOutMilliseconds) {
        HttpClient client = new CustomHttpClient(mContext, mPort);
        HttpParams params = client.getParams();
        HttpConnectionParams.setConnectionTimeout(params, timeOutMilliseconds);
        HttpConnectionParams.setSoTimeout(params, timeOutMilliseconds);
        
        try {
            return client.execute(request, responseHandler);

        } catch (Exception e) {
            Log.e(TAG, "DefaultHttpClient.execute(" + request.getURI() + ") failed. " + e);
            return null;
            
        } finally {
            client.getConnectionManager().shutdown();
        }
    }

    private String getUri(String functionName) {
        return "http://" + mRemoteAddress + ":" + mPort + "/camlink/" + functionName;
    }

    /**
     * Turns org.json's checked exception into a null return so callers can test one value; on
     * success it returns the same object it was given.
     */
    private static <T> JSONObject put(JSONObject jsonObject, String name, T value) {
    	try {
    		return jsonObject.put(name, value);
            
    	} catch (Exception e) {
    		Log.e(TAG, "JSONObject.put failed. "+e);
	    	return null;
    	}
    }
    
    /**
     * Validates a file-list reply and appends its names, returning SC_OK or SC_BAD_REQUEST as an
     * internal status rather than sending it.
     */
    private int getImageList(JSONObject jsonObject, List<String> fileNames) {
        int images;
        try {
        	// "images" is required and must be an integer.
        	images = jsonObject.getInt("images");
        } catch (Exception e) {
        	Log.e(TAG, "get \"images\" failed. "+e);
        	return HttpStatus.SC_BAD_REQUEST;
        }
        
        JSONArray files = null; 
        try {
            files = jsonObject.getJSONArray("files");
        } catch (Exception e) {
        	Log.i(TAG, "get \"files\" failed. "+e);
        }
        
        // A missing "files" array is accepted only when images is zero or less, e.g. images 0
        // gives SC_OK with an empty list.
        if (files == null) {
        	if (images > 0) {
        		Log.e(TAG, "files is null, but images="+images+".");
        		return HttpStatus.SC_BAD_REQUEST;
        	}
        	return HttpStatus.SC_OK;
        }

        // The count must match exactly, e.g. images 2 with a one-entry array is rejected before
        // any name is added.
        if (files.length() != images) {
        	Log.e(TAG, "images("+images+") != file.length("+files.length()+").");
    		return HttpStatus.SC_BAD_REQUEST;
        }

        for (int i = 0; i < files.length(); i++) {
        	String fileName;
        	try {
                fileName = files.getJSONObject(i).getString("name");
                
	        } catch (Exception e) {
	        	Log.e(TAG, "get \"name\" failed. "+e);
	        	return HttpStatus.SC_BAD_REQUEST;
	        }

        	// Entries must be objects with a non-empty "name"; the first bad entry stops the loop
        	// with earlier names already added.
        	if (fileName.length() == 0) {
        		Log.e(TAG, "\"name\" in files is empty. index="+i);
        		return HttpStatus.SC_BAD_REQUEST;
        	}
        	fileNames.add(fileName);
        }
        
        return HttpStatus.SC_OK;
    }

	private static void debug(String tag, String msg) {
		Log.v(tag, msg);
	}

    /**
     * Callbacks run on a server pool thread after the 200 has been sent, not on the caller's or UI
     * thread.
     */
    protected abstract void onTerminate();

    /**
     * Receives the "countdown" value from the camera's startShutter notification.
     */
    protected abstract void onStartShutter(int countdown);

    /**
     * The cause values come straight from the notification body and are not checked against the
     * CAUSE constants.
     */
    protected abstract void onStopShutter(int cause);

    protected abstract void onStopRecMovie(int cause);

    /**
     * background is true only when the notification carried "background":1.
     */
    protected abstract void onStartPush(List<String> fileNames, boolean background);

    protected abstract void onStopPush(int cause);

    protected abstract void onClosePush();
    

    /**
     * Settings holder filled by camSetting, where missing keys read as zero and mFullmiereMode as
     * 1.
     */
    public static class CamSetting {
    	public int mRecMode;
    	public Modes mStill = new Modes();
    	public Modes mMovie = new Modes();
    	public int mZoom;
    	public int mDelay;
    	public int mFlash;
    	public int mLiveviewType;
    	public int mFullmiereMode;
    	
    	/**
    	 * True for the four multi record modes, i.e. values 2, 4, 6 and 8; every other value,
    	 * including 9 for golf, gives false.
    	 */
    	public boolean isRecModeMulti() {
    		if (mRecMode == kRecMode_PremiumAeMulti || mRecMode == kRecMode_ApertureAeMulti
    			|| mRecMode == kRecMode_ShutterSpeedAeMulti || mRecMode == kRecMode_ManualAeMulti)
    		{
    			return true;
    		}
    		return false;
    	}
    	
    	/**
    	 * Per-mode flags read from the "still" and "movie" objects of the camSetting reply.
    	 */
    	public static class Modes {
        	public int mPastMode;
        	public int mZoomMode;
        	public int mDelayMode;
        	public int mFlashMode;        
        }
    	
    	// Liveview Type
    	public static final int LIVEVIEW_TYPE_DEFAULT = 0;
    	public static final int LIVEVIEW_TYPE_MOVIE = 1;
    	public static final int LIVEVIEW_TYPE_STILL = 2;
    	
        // ZoomMode
    	public static final int ZOOM_MODE_FAST_DISABLE = 0;
    	public static final int ZOOM_MODE_FAST_ENABLE = 1;
    	public static final int ZOOM_MODE_KEY_DISABLE = 2;

    	// #define CASIO_LINK_REC_MODE_PREMIUM_AUTO_PRO            0
    	public static final int kRecMode_PremiumAutoPro = 0;
    	// #define CASIO_LINK_REC_MODE_PREMIUM_AE                  1
    	public static final int kRecMode_PremiumAe = 1;
    	// #define CASIO_LINK_REC_MODE_PREMIUM_AE_MULTI            2
    	public static final int kRecMode_PremiumAeMulti = 2;
    	// #define CASIO_LINK_REC_MODE_APERTURE_AE                 3
    	public static final int kRecMode_ApertureAe = 3;
    	// #define CASIO_LINK_REC_MODE_APERTURE_AE_MULTI           4
    	public static final int kRecMode_ApertureAeMulti = 4;
    	// #define CASIO_LINK_REC_MODE_SHUTTER_SPEED_AE            5
    	public static final int kRecMode_ShutterSpeedAe = 5;
    	// #define CASIO_LINK_REC_MODE_SHUTTER_SPEED_AE_MULTI      6
    	public static final int kRecMode_ShutterSpeedAeMulti = 6;
    	// #define CASIO_LINK_REC_MODE_MANUAL_AE                   7
    	public static final int kRecMode_ManualAe = 7;
    	// #define CASIO_LINK_REC_MODE_MANUAL_AE_MULTI             8
    	public static final int kRecMode_ManualAeMulti = 8;
    	// #define CASIO_LINK_REC_MODE_GOLF                        9
    	public static final int kRecMode_Golf = 9;
     }

    /**
     * Status holder filled by camStatus; its booleans come from non-zero integers in the reply.
     */
    public static class CamStatus {
    	public int mZoom;
    	public int mDelay;
    	public boolean mFlash;
    	public boolean mLatestThumb;
    	public boolean mLatestImage;
    	public boolean mContDone;
    	public int mWaitMsg;
    }

    /**
     * Movie header holder filled by getMovieInfo; text fields default to "" and numbers to 0 when
     * the reply omits them.
     */
    public static class MovieInfo {
    	public int vsl_frame_rate;
    	public int vss_video_width;
    	public int vss_video_height;
    	public int vsl_bit_rate;
    	public int vsl_frame_num;
    	public String auc_start_time;
    	public String auc_hand;
    	public String auc_direction;
    	public int vss_rotation;
    	public int vss_elevation_angle;
    }
}
