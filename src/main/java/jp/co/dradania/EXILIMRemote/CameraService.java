package jp.co.dradania.EXILIMRemote;

import android.os.Build;
import android.util.Log;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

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
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicHttpResponse;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class CameraService {
    private static final String TAG = "CameraService";
    
    /**
     * Timeouts in milliseconds. execute applies each one as both the connect timeout and the
     * socket read timeout; LONG_TIMEOUT (five minutes) is used for push lists, thumbnails, images
     * and file lists.
     */
    public static final int SHORT_TIMEOUT = 5000;
    public static final int TIMEOUT = 5000;
    public static final int LONG_TIMEOUT = 300000;
    
    /**
     * Codes from RESULT_OK down to RESULT_FAIL_TEMPERATURE arrive in the camera's "resp" field and
     * are passed back unchanged. RESULT_OTHER_ERROR is what this class returns itself when
     * building, sending or parsing a request fails.
     */
    public static final int RESULT_OK = 0;
    public static final int RESULT_BUSY = -1;
    public static final int RESULT_LIVEVIEW_IMAGEPUSH_MODE_ERROR = -2;
    public static final int RESULT_STILL_MOVIE_MODE_ERROR = -3;
    public static final int RESULT_MEMORY_FULL = -4;
    public static final int RESULT_DCIM_FOLDER_OVERFLOW = -5;
    public static final int RESULT_FAIL_FLASH = -8;
    public static final int RESULT_FAIL_TEMPERATURE = -9;
    public static final int RESULT_OTHER_ERROR = -1000;
    public static final int RESULT_TIMEOUT = -1001;
    public static final int RESULT_ILLEGAL_CAMERA = -1002;
    public static final int RESULT_ILLEGAL_MODE = -1003;
    
    /**
     * Cause values sent in the "cause" field by disconnect and endPush. The camera sends the same
     * field in its stop requests, which are passed on to onStopShutter, onStopRecMovie and
     * onStopPush.
     */
    public static final int CAUSE_NORMAL = 0;
    public static final int CAUSE_CANCEL = 1;
    public static final int CAUSE_SLEEP = 2;
    public static final int CAUSE_KILL = 3;
    public static final int CAUSE_OFF = 4;
    public static final int CAUSE_MEMORY_FULL = 4;
    public static final int CAUSE_DCIM_FOLDER_OVERFLOW = 5;
    public static final int CAUSE_FAIL_FLASH = 8;
    public static final int CAUSE_FAIL_TEMPERATURE = 9;
    
    public static final int CAMMODE_STILL = 0;
    public static final int CAMMODE_MOVIE = 1;
    
    public static final String LATEST_PHOTO_NAME = "latest";
    
    public static final int ACTION_CANCEL = 0;
    public static final int ACTION_EXECUTE = 1;
    
    /**
     * Speeds for zoom(). The sign picks the direction (negative is wide, positive is tele) and the
     * size picks slow or fast; 0 stops.
     */
    public static final int ZOOMSPEED_FAST_WIDE = -2;
    public static final int ZOOMSPEED_SLOW_WIDE = -1;
    public static final int ZOOMSPEED_STOP = 0;
    public static final int ZOOMSPEED_SLOW_TELE = 1;
    public static final int ZOOMSPEED_FAST_TELE = 2;
    
    /**
     * Values for the "type" field of progressPush.
     */
    public static final int TYPE_FILE_LIST = 0;
    public static final int TYPE_THUMBNAIL = 1;
    public static final int TYPE_IMAGE = 2;
    
    public static final String PUSH_TYPE_DIFF = "diff";
    public static final String PUSH_TYPE_USERSEL = "usersel";

    public static final int MAX_FRAME_RATE = 30;
    
    public static final String MODE_BULLET = "bullet";
    
    public static final String MODE_LIVE = "live";
    
    /**
     * Port the local HttpServer binds to. connect sends the same port so the camera knows where to
     * send its requests.
     */
    public static final int kHTTPServerPort = 8080;
    
    public static final String MODE_PUSH = "push";
    
    /**
     * UDP port sent to the camera by startLive, and only when a local address is known.
     */
    public static final int kUDPLiveImagePort = 54321;
    
    private String mServiceName;
    
    private String mRemoteAddress;
    
    private int mPort;

    /**
     * Null until setLocalAddress is called; while null, connect and startLive leave the "ip" field
     * out.
     */
    private String mLocalAddress;
    
    /**
     * Sent as "rate" by startLive every time, and by sendHeartBeat only while it is greater than
     * 0.
     */
    private int mRequestFrameRate = MAX_FRAME_RATE;
    
    /**
     * Created together with the service but does not listen until startHttpServer is called.
     */
    private HttpServer mHttpServer = new HttpServer();
    
    /**
     * Only stores the target; no network traffic happens until a command method is called.
     */
    public CameraService(String serviceName, String remoteAddress, int port){
        mServiceName = serviceName;
        mRemoteAddress = remoteAddress;
        mPort = port;
    }
    
    public void logInfo(){
        Log.i(TAG, "remoteAddress=" + mRemoteAddress + " port=" + mPort);
        
        if (mLocalAddress != null) {
            Log.i(TAG, "localAddress=" + mLocalAddress);
        }
    }
    
    public void setLocalAddress(String localAddress){
        mLocalAddress = localAddress;
    }
    
    public String getServiceName(){
        return mServiceName;
    }

    public String getRemoteAddress(){
        return mRemoteAddress;
    }
    
    /**
     * Returns the string in the reply's "resp" field, or null if the request or the parse fails.
     */
    public String getApiVersion(){
        return getStringCommand("getApiVersion", TIMEOUT);
    }
    
    public String getCamName(){
        return getStringCommand("getCamName", TIMEOUT);
    }
    
    /**
     * Sends no file parameter. Returns the raw response body, or null on a non-200 status, a
     * transport error or running out of memory.
     */
    public byte[] getCamIcon(){
        return getImageCommand("getCamIcon", null, TIMEOUT);
    }
    
    /**
     * If the port cannot be bound, the error is logged and no accept thread is started.
     */
    public void startHttpServer(){
        mHttpServer.start(kHTTPServerPort);
    }
    
    /**
     * Closing the socket makes the pending accept fail, which ends the accept thread, and then
     * this call waits for that thread to finish. If start never succeeded, both steps throw on
     * null fields and the errors are only logged.
     */
    public void stopHttpServer(){
        mHttpServer.stop();
    }
    
    public int getRequestFrameRate(){
        return mRequestFrameRate;
    }
    
    public void setRequestFrameRate(int requestFrameRate){
        mRequestFrameRate = requestFrameRate;
    }
    
    /**
     * Uses the device name from android.os.Build as the name reported to the camera.
     */
    public int connect(String[] result){
        return connect(Build.DEVICE, result);
    }
    
    /**
     * result must have room for two entries. result[1] is reset to "". On RESULT_OK, result[0]
     * gets the reply's "mode" and result[1] its optional "type". On RESULT_BUSY, result[0] gets
     * the reply's "name". With any other code result[0] is left as it was, and if the request
     * fails entirely nothing in result is touched.
     */
    public int connect(String localName, String[] result){
        JSONObject requestObject = new JSONObject();
        if (put(requestObject, "name", localName) == null) {
            return RESULT_OTHER_ERROR;
        }
        {
            if (put(requestObject, "port", kHTTPServerPort) == null) {
                return RESULT_OTHER_ERROR;
            }

            if (mLocalAddress != null) {
                if (put(requestObject, "ip", mLocalAddress) == null) {
                    return RESULT_OTHER_ERROR;
                }
            }
        }
        
        int resultCode = RESULT_OTHER_ERROR;
        JSONObject responseObject = commandWithPOST("connect", requestObject, TIMEOUT);
        if (responseObject == null) {
            Log.e(TAG, "connect: responseObject is null.");
        }
        else {
            try {
                // Cleared before parsing, so callers see "" whenever the reply has no "type".
                result[1] = "";
                
                resultCode = responseObject.getInt("resp");
                
                switch (resultCode){
                case RESULT_BUSY:
                    result[0] = responseObject.getString("name");
                    break;
                case RESULT_OK:
                    result[0] = responseObject.getString("mode");
                    if (responseObject.has("type")) {
                        result[1] = responseObject.getString("type");
                    }
                    break;
                default:
                    break;
                }
            }
            catch (Exception e) {
                Log.e(TAG, "responseObject.getXXX failed. " + e);
                resultCode = RESULT_OTHER_ERROR;
            }
        }
        return resultCode;
    }
    
    public int disconnect(int cause){
        JSONObject requestObject = new JSONObject();
        return (put(requestObject, "cause", cause) == null) ? RESULT_OTHER_ERROR :
            getResultCommand("disconnect", requestObject, TIMEOUT);
    }
    
    /**
     * The caller chooses the timeout. With a frame rate of 0 or less the body is just {}, so no
     * rate is sent.
     */
    public int sendHeartBeat(int timeout){
        JSONObject requestObject = new JSONObject();
        if (mRequestFrameRate > 0) {
            if (put(requestObject, "rate", mRequestFrameRate) == null) {
                return RESULT_OTHER_ERROR;
            }
        }
        return getResultCommand("heartBeat", requestObject, timeout);
    }
    
    /**
     * Unlike the heartbeat, "rate" is always sent here, even when it is 0 or negative.
     */
    public int startLive(){
        JSONObject requestObject = new JSONObject();
        {
            if (put(requestObject, "rate", mRequestFrameRate) == null) {
                return RESULT_OTHER_ERROR;
            }

            if (mLocalAddress != null) {
                if (put(requestObject, "ip", mLocalAddress) == null) {
                    return RESULT_OTHER_ERROR;
                }
                
                if (put(requestObject, "port", kUDPLiveImagePort) == null) {
                    return RESULT_OTHER_ERROR;
                }
            }
        }
        return getResultCommand("startLive", requestObject, TIMEOUT);
    }
    
    public int endLive(){
        JSONObject requestObject = new JSONObject();
        return getResultCommand("endLive", requestObject, TIMEOUT);
    }
    
    /**
     * Holder filled by camSetting. mStill and mMovie keep separate mode sets, and the top-level
     * fields carry the current zoom, delay and flash values.
     */
    public static class CamSetting {
        public static class Modes {
            public int mPastMode;
            public int mZoomMode;
            public int mDelayMode;
            public int mFlashMode;
        }
        
        public static final int kRecMode_PremiumAutoPro = 0;
        public static final int kRecMode_PremiumAe = 1;
        public static final int kRecMode_PremiumAeMulti = 2;
        public static final int kRecMode_ApertureAe = 3;
        public static final int kRecMode_ApertureAeMulti = 4;
        public static final int kRecMode_ShutterSpeedAe = 5;
        public static final int kRecMode_ShutterSpeedAeMulti = 6;
        public static final int kRecMode_ManualAe = 7;
        public static final int kRecMode_ManualAeMulti = 8;
        
        public int mRecMode;
        public Modes mStill = new Modes();
        public Modes mMovie = new Modes();
        public int mZoom;
        public int mDelay;
        public int mFlash;
        
        /**
         * True only for the four Multi record modes, which have the values 2, 4, 6 and 8.
         */
        public boolean isRecModeMulti(){
            return (mRecMode == kRecMode_PremiumAeMulti
                || mRecMode == kRecMode_ApertureAeMulti
                || mRecMode == kRecMode_ShutterSpeedAeMulti
                || mRecMode == kRecMode_ManualAeMulti);
        }
    }
    
    /**
     * Posts an empty object and copies the reply into the caller's holder. If there is no reply,
     * the holder is left untouched.
     */
    public int camSetting(final CamSetting camSetting){
        int resultCode = RESULT_OTHER_ERROR;
        JSONObject requestObject = new JSONObject();
        JSONObject responseObject = commandWithPOST("camSetting", requestObject, TIMEOUT);
        if (responseObject == null) {
            Log.e(TAG, "camSetting: responseObject is null.");
        }
        else {
            // Every field is zeroed first, so a key missing from the reply reads as 0 instead of
            // keeping a value from an earlier call.
            camSetting.mRecMode = 0;
            camSetting.mStill.mPastMode = 0;
            camSetting.mStill.mZoomMode = 0;
            camSetting.mStill.mDelayMode = 0;
            camSetting.mStill.mFlashMode = 0;
            camSetting.mMovie.mPastMode = 0;
            camSetting.mMovie.mZoomMode = 0;
            camSetting.mMovie.mDelayMode = 0;
            camSetting.mMovie.mFlashMode = 0;
            camSetting.mZoom = 0;
            camSetting.mDelay = 0;
            camSetting.mFlash = 0;
            
            // If a field has the wrong type, getInt throws, the fields after it stay 0, and the
            // method returns RESULT_OTHER_ERROR.
            try {
                if (responseObject.has("rec-mode")) {
                    camSetting.mRecMode = responseObject.getInt("rec-mode");
                }
                
                if (responseObject.has("still")) {
                    JSONObject modesObject = responseObject.getJSONObject("still");
                    if (modesObject.has("past-mode")) {
                        camSetting.mStill.mPastMode = modesObject.getInt("past-mode");
                    }
                    
                    if (modesObject.has("zoom-mode")) {
                        camSetting.mStill.mZoomMode = modesObject.getInt("zoom-mode");
                    }
                    
                    if (modesObject.has("delay-mode")) {
                        camSetting.mStill.mDelayMode = modesObject.getInt("delay-mode");
                    }
                    
                    if (modesObject.has("flash-mode")) {
                        camSetting.mStill.mFlashMode = modesObject.getInt("flash-mode");
                    }
                }
                
                if (responseObject.has("movie")) {
                    JSONObject modesObject = responseObject.getJSONObject("movie");
                    if (modesObject.has("past-mode")) {
                        camSetting.mMovie.mPastMode = modesObject.getInt("past-mode");
                    }
                    
                    if (modesObject.has("zoom-mode")) {
                        camSetting.mMovie.mZoomMode = modesObject.getInt("zoom-mode");
                    }
                    
                    if (modesObject.has("delay-mode")) {
                        camSetting.mMovie.mDelayMode = modesObject.getInt("delay-mode");
                    }
                    
                    if (modesObject.has("flash-mode")) {
                        camSetting.mMovie.mFlashMode = modesObject.getInt("flash-mode");
                    }
                }
                
                if (responseObject.has("zoom")) {
                    camSetting.mZoom = responseObject.getInt("zoom");
                }
                
                if (responseObject.has("delay")) {
                    camSetting.mDelay = responseObject.getInt("delay");
                }
                
                if (responseObject.has("flash")) {
                    camSetting.mFlash = responseObject.getInt("flash");
                }
                
                // Read last. A reply without "resp" still fills the holder but returns
                // RESULT_OTHER_ERROR.
                resultCode = responseObject.getInt("resp");
            }
            catch (Exception e) {
                Log.e(TAG, "responseObject.getXXX failed. " + e);
                resultCode = RESULT_OTHER_ERROR;
            }
        }
        return resultCode;
    }
    
    /**
     * Holder filled by camStatus. The boolean fields come from integer flags in the reply.
     */
    public static class CamStatus {
        public int mZoom;
        public int mDelay;
        public boolean mFlash;
        public boolean mLatestThumb;
        public boolean mLatestImage;
        public boolean mContDone;
        public boolean mWaitMsg;
    }
    
    /**
     * Works like camSetting: all fields are reset, then each key is copied if present, and "resp"
     * is read last.
     */
    public int camStatus(final CamStatus camStatus){
        int resultCode = RESULT_OTHER_ERROR;
        JSONObject requestObject = new JSONObject();
        JSONObject responseObject = commandWithPOST("camStatus", requestObject, TIMEOUT);
        if (responseObject == null) {
            Log.e(TAG, "camStatus: responseObject is null.");
        }
        else {
            camStatus.mZoom = 0;
            camStatus.mDelay = 0;
            camStatus.mFlash = false;
            camStatus.mLatestThumb = false;
            camStatus.mLatestImage = false;
            camStatus.mContDone = false;
            camStatus.mWaitMsg = false;
            
            try {
                if (responseObject.has("zoom")) {
                    camStatus.mZoom = responseObject.getInt("zoom");
                }
                
                if (responseObject.has("delay")) {
                    camStatus.mDelay = responseObject.getInt("delay");
                }
                
                if (responseObject.has("flash")) {
                    // Any nonzero value counts as true; for example "flash":2 gives mFlash = true.
                    camStatus.mFlash = (responseObject.getInt("flash") != 0);
                }
                
                if (responseObject.has("latest-thumb")) {
                    camStatus.mLatestThumb = (responseObject.getInt("latest-thumb") != 0);
                }
                
                if (responseObject.has("latest-image")) {
                    camStatus.mLatestImage = (responseObject.getInt("latest-image") != 0);
                }
                
                if (responseObject.has("cont-done")) {
                    camStatus.mContDone = (responseObject.getInt("cont-done") != 0);
                }
                
                if (responseObject.has("wait-msg")) {
                    camStatus.mWaitMsg = (responseObject.getInt("wait-msg") != 0);
                }
                
                resultCode = responseObject.getInt("resp");
            }
            catch (Exception e) {
                Log.e(TAG, "responseObject.getXXX failed. " + e);
                resultCode = RESULT_OTHER_ERROR;
            }
        }
        return resultCode;
    }

    /**
     * mode is sent as given, for example CAMMODE_STILL or CAMMODE_MOVIE; no range check happens
     * here.
     */
    public int camMode(int mode){
        JSONObject requestObject = new JSONObject();
        return (put(requestObject, "mode", mode) == null) ? RESULT_OTHER_ERROR :
            getResultCommand("camMode", requestObject, TIMEOUT);
    }
    
    /**
     * action is sent as given, for example ACTION_CANCEL or ACTION_EXECUTE.
     */
    public int shutter(int action){
        JSONObject requestObject = new JSONObject();
        return (put(requestObject, "action", action) == null) ? RESULT_OTHER_ERROR :
            getResultCommand("shutter", requestObject, TIMEOUT);
    }

    public int startRecMovie(){
        JSONObject requestObject = new JSONObject();
        return getResultCommand("startRecMovie", requestObject, TIMEOUT);
    }
    
    public int endRecMovie(){
        JSONObject requestObject = new JSONObject();
        return getResultCommand("endRecMovie", requestObject, TIMEOUT);
    }
    
    /**
     * Sends the coordinates as-is, with no range check or scaling here.
     */
    public int focus(int xpos, int ypos){
        JSONObject requestObject = new JSONObject();
        return (put(requestObject, "xpos", xpos) == null ||
                put(requestObject, "ypos", ypos) == null) ?
            RESULT_OTHER_ERROR : getResultCommand("focus", requestObject, TIMEOUT);
    }
    
    public int zoom(int speed){
        JSONObject requestObject = new JSONObject();
        return (put(requestObject, "speed", speed) == null) ?
            RESULT_OTHER_ERROR : getResultCommand("zoom", requestObject, TIMEOUT);
    }
    
    public int timer(int delay){
        JSONObject requestObject = new JSONObject();
        return (put(requestObject, "delay", delay) == null) ? RESULT_OTHER_ERROR :
            getResultCommand("timer", requestObject, TIMEOUT);
    }
    
    /**
     * Maps true to 1 and false to 0 before sending.
     */
    public int flash(boolean flash){
        return flash(flash ? 1 : 0);
    }
    
    public int flash(int flash){
        JSONObject requestObject = new JSONObject();
        return (put(requestObject, "flash", flash) == null) ? RESULT_OTHER_ERROR :
            getResultCommand("flash", requestObject, TIMEOUT);
    }

    public int endPush(int cause){
        JSONObject requestObject = new JSONObject();
        return (put(requestObject, "cause", cause) == null) ? RESULT_OTHER_ERROR :
            getResultCommand("endPush", requestObject, TIMEOUT);
    }
    
    public int waitPush(){
        JSONObject requestObject = new JSONObject();
        return getResultCommand("waitPush", requestObject, TIMEOUT);
    }
    
    /**
     * Filled by getPushList. mLength is the byte length of the reply body, not the number of
     * files.
     */
    public static class PushList {
        int mLength;
        List<String> mFilePaths;
    }
    
    /**
     * The reply's "resp" field is not read. The result depends only on whether getImageList
     * accepts the "images"/"files" structure. A new list is assigned on every call that gets a
     * reply, so if an entry is bad, the list holds the names added before it.
     */
    public int getPushList(PushList pushList){
        int result = RESULT_OTHER_ERROR;
        ExJSONObject responseObject = commandWithGET("getPushList", LONG_TIMEOUT);
        if (responseObject == null) {
            Log.e(TAG, "getPushList: responseObject is null.");
        }
        else {
            pushList.mFilePaths = new ArrayList<String>();
            pushList.mLength = responseObject.mLength;
            int resultCode = getImageList(responseObject, pushList.mFilePaths);
            result = (resultCode == HttpStatus.SC_OK) ? CameraService.RESULT_OK : RESULT_OTHER_ERROR;
        }
        return result;
    }
    
    /**
     * type is one of the TYPE_* values; the file path goes in as "name" and the byte count as
     * "size".
     */
    public int progressPush(int type, String filePath, int size){
        JSONObject requestObject = new JSONObject();
        return (put(requestObject, "type", type) == null ||
                put(requestObject, "name", filePath) == null ||
                put(requestObject, "size", size) == null) ? RESULT_OTHER_ERROR :
            getResultCommand("progressPush", requestObject, LONG_TIMEOUT);
    }
    
    /**
     * Returns the whole thumbnail in memory, or null on any failure.
     */
    public byte[] getThumbnail(String filePath){
        return getImageCommand("getThumbnail", filePath, LONG_TIMEOUT);
    }
    
    /**
     * Streams the image into the caller's handler instead of buffering it here. Returns false on a
     * non-200 status, a transport error or a handler failure.
     */
    public boolean getImage(String filePath, EntityHandler handler){
        return getImageCommand("getImage", filePath, handler, LONG_TIMEOUT);
    }

    /**
     * Returns the parsed reply so the caller can read it, or null on a non-200 status, a transport
     * error or unparsable JSON.
     */
    public JSONObject getList(){
        return commandWithGET("getList", LONG_TIMEOUT);
    }
    
    private String getStringCommand(String command, int timeout){
        String result = null;
        ExJSONObject responseObject = commandWithGET(command, timeout);
        if (responseObject == null) {
            Log.e(TAG, command + ": responseObject is null.");
        }
        else {
            try {
                result = responseObject.getString("resp");
            }
            catch (Exception e) {
                Log.e(TAG, "responseObject.getString failed. " + e);
            }
        }
        return result;
    }
    
    /**
     * Shared path for most commands: POST the body and return the reply's "resp" integer. A
     * missing or non-integer "resp" gives RESULT_OTHER_ERROR.
     */
    public int getResultCommand(String command, JSONObject requestObject, int timeout){
        int resultCode = RESULT_OTHER_ERROR;
        JSONObject responseObject = commandWithPOST(command, requestObject, timeout);
        if (responseObject == null) {
            Log.e(TAG, command + ": responseObject is null.");
        }
        else {
            try {
                resultCode = responseObject.getInt("resp");
            }
            catch (Exception e) {
                Log.e(TAG, "responseObject.getXXX failed. " + e);
            }
        }
        return resultCode;
    }
    
    /**
     * Wraps the streaming variant with a handler that reads the whole entity into a byte array.
     */
    private byte[] getImageCommand(final String command, final String filePath, final int timeout){
        final class ImageResponseHandler implements EntityHandler{
            public byte[] mImageBytes;
            
            public boolean handleEntity(HttpUriRequest request, HttpEntity entity){
                boolean result = false;
                try {
                    mImageBytes = EntityUtils.toByteArray(entity);
                    result = true;
                }
                catch (OutOfMemoryError e) {
                    Log.e(TAG, "EntityUtils.toByteArray failed. " + e);
                }
                catch (Exception e) {
                    Log.e(TAG, "EntityUtils.toByteArray failed. " + e);
                }
                return result;
            }
        }
        
        ImageResponseHandler responseHandler = new ImageResponseHandler();
        boolean result = getImageCommand(command, filePath, responseHandler, timeout);
        // mImageBytes is used only when the handler reported success, so a half-read buffer is
        // never returned.
        return result ? responseHandler.mImageBytes : null;
    }
    
    /**
     * The file path is form-encoded and appended as a query; for example "DIR/A B.JPG" becomes
     * "?file=DIR%2FA+B.JPG". A non-200 status returns false without calling the handler.
     */
    private boolean getImageCommand(final String command, String filePath, final EntityHandler handler, final int timeout){
        boolean result = false;
        String uriStr = getUri(command);
        if (filePath != null) {
            String encodedName;
            try {
                encodedName = URLEncoder.encode(filePath, "UTF-8");
            }
            catch (Exception e) {
                Log.e(TAG, "URLEncoder.encode failed. " + e);
                return result;
            }
            uriStr += "?file=" + encodedName;
        }
        final HttpGet request = new HttpGet(uriStr);
        Boolean responseResult = execute(request, new ResponseHandler<Boolean>(){
            public Boolean handleResponse(HttpResponse response){
                boolean result;
                debug(TAG, "StatusCode=" + response.getStatusLine().getStatusCode());
                if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
                    result = false;
                }
                else {
                    do {
                        try {
                            // An exception thrown by the handler is caught and turned into false,
                            // so it does not reach execute.
                            result = handler.handleEntity(request, response.getEntity());
                        }
                        catch (Exception e) {
                            Log.e(TAG, "handler.handleResponse failed. " + e);
                            result = false;
                        }
                    } while (false);
                }
                return result;
            }
         }, timeout);
        // execute returns null when the request itself failed, and that is treated as false.
        result = (responseResult != null) ? responseResult : false;
        return result;
    }
    
    /**
     * The URI is left empty here; command sets it.
     */
    private ExJSONObject commandWithGET(String command, int timeout){
        HttpGet request = new HttpGet();
        return command(command, request, timeout);
    }
    
    /**
     * Serialises the request object as a UTF-8 body; for example disconnect(CAUSE_CANCEL) sends
     * {"cause":1}.
     */
    private ExJSONObject commandWithPOST(String command, JSONObject requestObject, int timeout){
        HttpPost request = new HttpPost();
        StringEntity entity;
        String requestObjectStr = requestObject.toString();
        try {
            entity = new StringEntity(requestObjectStr, "UTF-8");
        }
        catch (Exception e) {
            Log.e(TAG, "new StringEntity failed. " + e);
            return null;
        }
        request.setEntity(entity);
        return command(command, request, timeout);
    }

    /**
     * Sets the /camlink URI and a JSON Content-Type on both GET and POST. A non-200 status, an
     * unreadable body or invalid JSON all return null, and callers log null and report failure.
     */
    private ExJSONObject command(final String command, HttpRequestBase request, int timeout){
        URI uri;
        try {
            uri = new URI(getUri(command));
        }
        catch (Exception e) {
            Log.e(TAG, "new URI failed. " + e);
            return null;
        }
        request.setURI(uri);
        request.setHeader("Content-Type","application/json");
        
        ExJSONObject responseObject = execute(request, new ResponseHandler<ExJSONObject>(){
            public ExJSONObject handleResponse(HttpResponse response){
                ExJSONObject result = null;
                
                debug(TAG, "command=" + command + " StatusCode=" + response.getStatusLine().getStatusCode());
                if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                    HttpEntity entity = response.getEntity();
                    try {
                        byte[] responseBytes = EntityUtils.toByteArray(entity);
                        
                        String responseStr = new String(responseBytes, "UTF-8");
                        debug(TAG, "command=" + command + " entityStr=" + responseStr);
                        // The length is the byte count, so a body with multi-byte UTF-8 characters
                        // gives a larger mLength than the string's length.
                        result = new ExJSONObject(responseStr, responseBytes.length);
                    }
                    catch (Exception e) {
                        Log.e(TAG, "EntityUtils.toString or new JSONObject failed. " + e);
                    }
                }
                return result;
            }
        }, timeout);
        
        return responseObject;
    }
    
    /**
     * Builds a new client for each call and applies timeout to both connecting and reading. Any
     * exception from the client or the handler is logged and gives null. The finally block shuts
     * the connections down even on failure.
     */
    private <T> T execute(HttpUriRequest request, ResponseHandler<T> responseHandler, int timeout){
        T result = null;

        HttpClient httpClient = new DefaultHttpClient();

        HttpParams params = httpClient.getParams();
        HttpConnectionParams.setConnectionTimeout(params, timeout);
        HttpConnectionParams.setSoTimeout(params, timeout);
        
        try {
            result = httpClient.execute(request, responseHandler);
        }
        catch (Exception e) {
            Log.e(TAG, "DefaultHttpClient.execute(" + request.getURI() + ") failed. " + e);
        }
        finally {
            // When HttpClient instance is no longer needed, shut down the
            // connection manager to ensure immediate deallocation of all
            // system resources
            httpClient.getConnectionManager().shutdown();
        }
        
        return result;
    }
    
    private String getUri(String command){
        return "http://" + mRemoteAddress + ":" + mPort + "/camlink/" + command;
    }
    
    /**
     * Has an empty body, so debug messages are dropped, although callers still build their
     * argument strings.
     */
    private static void debug(String tag, String msg) {
    }
    
    /**
     * Called only for 200 responses, from inside execute and before its connection manager shuts
     * down. The entity must therefore be consumed inside handleEntity.
     */
    public static interface EntityHandler{
        public boolean handleEntity(HttpUriRequest request, HttpEntity httpEntity);
    }
    
    /**
     * On success returns the same object, because JSONObject.put returns the object itself. If put
     * throws, the error is logged and null is returned; callers check for null and abort the
     * command.
     */
    private static <T> JSONObject put(JSONObject object, String name, T value){
        JSONObject result;
        try {
            result = object.put(name, value);
        }
        catch (Exception e) {
            Log.e(TAG, "JSONObject.put failed. " + e);
            result = null;
        }
        return result;
    }
    
    /**
     * A parsed reply that also keeps the byte length of the body it came from, which getPushList
     * passes on.
     */
    private static class ExJSONObject extends JSONObject {
        public int mLength;

        public ExJSONObject(String str, int length) throws JSONException {
            super(str);
            mLength = length;
        }
    }
    
    /**
     * Returns an HTTP-style code: SC_OK when the list is valid, otherwise SC_BAD_REQUEST. For
     * example, images 2 with two named files adds both and gives SC_OK; images 2 with one file
     * fails; images 0 with no "files" key gives SC_OK and an empty list.
     */
    private int getImageList(JSONObject jsonObject, List<String> files){
        int resultCode = HttpStatus.SC_BAD_REQUEST;

        int imagesNum;
        try {
            imagesNum = jsonObject.getInt("images");
        }
        catch (Exception e) {
            Log.e(TAG, "get \"images\" failed. " + e);
            return resultCode;
        }

        // "files" may be missing; only a missing "images" integer fails at once.
        JSONArray jsonArray = null;
        try {
            jsonArray = jsonObject.getJSONArray("files");
        }
        catch (Exception e) {
            Log.i(TAG, "get \"files\" failed. " + e);
            jsonArray = null;
        }
        
        // The block runs once, so break can jump straight to the return with the code set so far.
        do {
            if (jsonArray == null) {
                // A missing array is accepted only when "images" is 0 or negative.
                if (imagesNum > 0) {
                    Log.e(TAG, "files is null, but images=" + imagesNum + ".");
                }
                else {
                    resultCode = HttpStatus.SC_OK;
                }
                break;
            }
            
            if (jsonArray.length() != imagesNum) {
                Log.e(TAG, "images(" + imagesNum + ") != file.length(" + jsonArray.length() + ").");
                break;
            }
            
            for (int i = 0; i < jsonArray.length(); i++){
                String filePath;
                try {
                    JSONObject fileObject = jsonArray.getJSONObject(i);
                    filePath = fileObject.getString("name");
                }
                catch (Exception e) {
                    Log.e(TAG, "get \"name\" failed. " + e);
                    // Names added before the bad entry stay in files.
                    return resultCode;
                }
                
                if (filePath.length() == 0) {
                    Log.e(TAG, "\"name\" in files is empty. index=" + i);
                    return resultCode;
                }
                
                files.add(filePath);
            }
            
            resultCode = HttpStatus.SC_OK;
        } while (false);
        
        return resultCode;
    }
    
    /**
     * Called on a session thread after the 200 reply has been sent, with the "countdown" integer
     * from the camera's request.
     */
    protected abstract void onStartShutter(int countdown);
    
    /**
     * backgroundMode is true only when the request's "background" equals 1; a missing or
     * non-integer value counts as 0.
     */
    protected abstract void onStartPush(List<String> filePaths, boolean backgroundMode);
    
    /**
     * Receives the "cause" integer from /camlink/stopShutter, after the 200 reply.
     */
    protected abstract void onStopShutter(int cause);
    
    /**
     * Receives the "cause" integer from /camlink/stopRecMovie, after the 200 reply.
     */
    protected abstract void onStopRecMovie(int cause);
    
    /**
     * Receives the "cause" integer from /camlink/stopPush, after the 200 reply.
     */
    protected abstract void onStopPush(int cause);
    
    /**
     * Called after a /camlink/closePush request has been answered; any request body is ignored.
     */
    protected abstract void onClosePush();
    
    /**
     * Called after /camlink/terminate has been answered. The optional "cause" is checked but not
     * passed on.
     */
    protected abstract void onTerminate();
    
    /**
     * One listening socket plus one accept thread. Each accepted connection is handed to a new
     * HTTPSession.
     */
    private class HttpServer{
        private ServerSocket mSocket;
        private Thread mThread;
        /**
         * Tells an expected close done by stop apart from a real accept failure, so only the real
         * failure is logged.
         */
        private boolean mLogAcceptError;

        private void start(final int port){
            do {
                try {
                    // Set to true again on every start, so errors after an earlier stop are logged
                    // again.
                    mLogAcceptError = true;
                    mSocket = new ServerSocket(port);
                }
                catch (Exception e) {
                    Log.e(TAG, "HttpServer new ServerSocket failed. " + e);
                    break;
                }
                
                mThread = new Thread(){
                    public void run(){
                        // The loop ends at the first accept failure, including the one caused when
                        // stop closes the socket.
                        while (true){
                            Socket socket;
                            try {
                                socket = mSocket.accept();
                            }
                            catch (Exception e) {
                                if (mLogAcceptError) {
                                    Log.e(TAG, "HttpServer.mSocket.accept failed. " + e);
                                }
                                break;
                            }
                            // Each connection gets its own thread, so the accept loop never waits
                            // for a request to be handled.
                            new HTTPSession(socket);
                        }
                    }
                };
                mThread.start();
            } while (false);
        }
        
        /**
         * The flag is cleared before the close so the accept exception that follows is not logged.
         * join waits only for the accept thread, not for session threads still running.
         */
        private void stop(){
            do {
                try {
                    mLogAcceptError = false;
                    mSocket.close();
                }
                catch (Exception e) {
                    Log.e(TAG, "HttpServer.mSocket.close failed. " + e);
                }
                
                try {
                    mThread.join();
                }
                catch (Exception e) {
                    Log.e(TAG, "HttpServer.mThread.join failed. " + e);
                }
            } while (false);
        }
    }
    
    /**
     * Handles exactly one request per connection on its own thread, then shuts the connection
     * down.
     */
    private class HTTPSession{
        private Socket mSocket;
        
        /**
         * mSocket is assigned before the thread starts, so threadMain always sees it.
         */
        public HTTPSession(Socket socket){
            mSocket = socket;
            
            new Thread(){
                public void run(){
                    threadMain();
                }
            }.start();
        }
        
        /**
         * Binds the socket, handles one request, sends the returned status unless it is 0, and
         * shuts the connection down in finally even if binding or handling fails.
         */
        private void threadMain(){
            DefaultHttpServerConnection conn = new DefaultHttpServerConnection();
            try {
                do {
                    try {
                        conn.bind(mSocket, new BasicHttpParams());
                    }
                    catch (Exception e) {
                        Log.e(TAG, "mConn.bind failed. " + e);
                        break;
                    }
                    int resultCode = handleRequest(conn);
                    // 0 means the request has already been answered
                    if (resultCode != 0) {
                        sendResponse(conn, resultCode);
                    }
                } while (false);
            }
            finally {
                try {
                    conn.shutdown();
                }
                catch (Exception e) {
                    Log.e(TAG, "conn.shutdown failed. " + e);
                }
            }
        }
        
        /**
         * Reads the request, rejects peers other than the camera, and dispatches on the exact
         * path. For a known path with a valid body it sends 200 itself, calls the matching
         * callback, and returns 0. Every other outcome returns an HTTP status for threadMain to
         * send.
         */
        private int handleRequest(DefaultHttpServerConnection conn){
            int resultCode;
            HttpRequest request;
            try {
                request = conn.receiveRequestHeader();
                // A request that carries no entity fails this cast and gets a 500 reply.
                conn.receiveRequestEntity((HttpEntityEnclosingRequest)request);
            }
            catch (Exception e) {
                Log.e(TAG, "conn.receiveXXX failed. " + e);
                return HttpStatus.SC_INTERNAL_SERVER_ERROR;
            }
            
            // Checked only after the request has been read; any peer that does not match the
            // camera's address gets 403 and no callback is called.
            if (!isFromRemoteAddress()) {
                Log.e(TAG, "Http request from unexpected address: " + mSocket.getInetAddress());
                return HttpStatus.SC_FORBIDDEN;
            }
            
            RequestLine requestLine = request.getRequestLine();
            String uri = requestLine.getUri();
            
            debug_l(TAG, "method=" + requestLine.getMethod());
            debug_l(TAG, "protocol version=" + requestLine.getProtocolVersion());
            debug_l(TAG, "uri=" + uri);

            // Used only by debug_l, which discards it.
            String headers = new String();
            for (Header header : request.getAllHeaders()){
                headers += "\n  ";
                headers += header.getName() + ":" + header.getValue();
            }
            debug_l(TAG, "headers=" + headers);
            
            {
                HttpEntity entity = ((HttpEntityEnclosingRequest)request).getEntity();
                String requestEntityStr;
                try {
                    requestEntityStr = EntityUtils.toString(entity);

                    debug_l(TAG, "entity=" + requestEntityStr);
                }
                catch (Exception e) {
                    Log.e(TAG, "EntityUtils.toString failed. " + e);
                    return HttpStatus.SC_BAD_REQUEST;
                }
                
                Log.i(TAG, "Http request: URI=" + uri);
                // The body is optional here. If a body is present it must be JSON with an integer
                // "cause", otherwise the reply is 400.
                if (uri.equals("/camlink/terminate")) {
                    if (requestEntityStr != null && requestEntityStr.length() > 0) {
                        JSONObject requestObject;
                        try {
                            requestObject = new JSONObject(requestEntityStr);
                        }
                        catch (Exception e) {
                            Log.e(TAG, "new JSONObject failed. " + e);
                            return HttpStatus.SC_BAD_REQUEST;
                        }
                        
                        try {
                            requestObject.getInt("cause");
                        }
                        catch (Exception e) {
                            Log.e(TAG, "requestObject.getInt(\"cause\") failed. " + e);
                            return HttpStatus.SC_BAD_REQUEST;
                        }
                    }
                    
                    resultCode = HttpStatus.SC_OK;
                    // The 200 is written before the callback runs, so the camera gets its answer
                    // no matter what onTerminate does.
                    sendResponse(conn, resultCode);
                    
                    onTerminate();
                }
                else if (uri.equals("/camlink/startShutter")) {
                    // startShutter needs a body with an integer "countdown"; an empty body or a
                    // missing field gives 400.
                    if (requestEntityStr == null || requestEntityStr.length() == 0) {
                        Log.e(TAG, "requestEntityStr is empty. " + requestEntityStr);
                        return HttpStatus.SC_BAD_REQUEST;
                    }
                    
                    JSONObject requestObject;
                    try {
                        requestObject = new JSONObject(requestEntityStr);
                    }
                    catch (Exception e) {
                        Log.e(TAG, "new JSONObject failed. " + e);
                        return HttpStatus.SC_BAD_REQUEST;
                    }
                    
                    int countdown;
                    try {
                        countdown = requestObject.getInt("countdown"); 
                    }
                    catch (Exception e) {
                        Log.e(TAG, "requestObject.getInt(\"cause\") failed. " + e);
                        return HttpStatus.SC_BAD_REQUEST;
                    }
                    
                    resultCode = HttpStatus.SC_OK;
                    sendResponse(conn, resultCode);
                    
                    onStartShutter(countdown);
                }
                else if (uri.equals("/camlink/stopShutter") ||
                         uri.equals("/camlink/stopRecMovie") ||
                         uri.equals("/camlink/stopPush")) {
                    // The three stop paths share the same parsing and need an integer "cause". The
                    // path is checked again below to pick the callback.
                    if (requestEntityStr == null || requestEntityStr.length() == 0) {
                        Log.e(TAG, "requestEntityStr is empty. " + requestEntityStr);
                        return HttpStatus.SC_BAD_REQUEST;
                    }
                    
                    JSONObject requestObject;
                    try {
                        requestObject = new JSONObject(requestEntityStr);
                    }
                    catch (Exception e) {
                        Log.e(TAG, "new JSONObject failed. " + e);
                        return HttpStatus.SC_BAD_REQUEST;
                    }
                    
                    int cause;
                    try {
                        cause = requestObject.getInt("cause"); 
                    }
                    catch (Exception e) {
                        Log.e(TAG, "requestObject.getInt(\"cause\") failed. " + e);
                        return HttpStatus.SC_BAD_REQUEST;
                    }
                    
                    resultCode = HttpStatus.SC_OK;
                    sendResponse(conn, resultCode);
                    
                    if (uri.equals("/camlink/stopShutter")) {
                        onStopShutter(cause);
                    }
                    else if (uri.equals("/camlink/stopRecMovie")) {
                        onStopRecMovie(cause);
                    }
                    else if (uri.equals("/camlink/stopPush")) {
                        onStopPush(cause);
                    }
                }
                else if (uri.equals("/camlink/startPush")) {
                    List<String> filePaths = null;
                    JSONObject requestObject = null;

                    // The body is optional. An empty body leaves requestObject null, so background
                    // stays 0, but malformed JSON gives 400.
                    if (requestEntityStr != null && requestEntityStr.length() > 0) {
                        try {
                            requestObject = new JSONObject(requestEntityStr);
                        }
                        catch (Exception e) {
                            Log.e(TAG, "new JSONObject failed. " + e);
                            return HttpStatus.SC_BAD_REQUEST;
                        }
                    }

                    int background = 0;
                    if (requestObject != null) {
                        try {
                            background = requestObject.getInt("background"); 
                        }
                        catch (Exception e) {
                        }
                    }
                    
                    resultCode = HttpStatus.SC_OK;
                    sendResponse(conn, resultCode);
                    
                    onStartPush(filePaths, background == 1);
                }
                else if (uri.equals("/camlink/closePush")) {
                    resultCode = HttpStatus.SC_OK;
                    sendResponse(conn, resultCode);
                    
                    onClosePush();
                }
                else {
                    return HttpStatus.SC_METHOD_NOT_ALLOWED;
                }
            }
            
            return 0;
        }
        
        /**
         * Maps a status to its reason phrase and a JSON body: 200 sends {"resp":0} and every other
         * code sends {"resp":-2}. For example 403 gives "HTTP/1.1 403 Forbidden" with {"resp":-2}.
         */
        private void sendResponse(DefaultHttpServerConnection conn, int resultCode){
            String reasonPhrase;
            int code;
            switch (resultCode){
            case HttpStatus.SC_OK:
                reasonPhrase = "OK";
                code = 0;
                break;
            case HttpStatus.SC_BAD_REQUEST:
                reasonPhrase = "Bad Request";
                code = -2;
                break;
            case HttpStatus.SC_FORBIDDEN:
                reasonPhrase = "Forbidden";
                code = -2;
                break;
            case HttpStatus.SC_METHOD_NOT_ALLOWED:
                reasonPhrase = "Method Not Allowed";
                code = -2;
                break;
            case HttpStatus.SC_INTERNAL_SERVER_ERROR:
            default:
                reasonPhrase = "Internal Server Error";
                code = -2;
                break;
            }
            // Any status without a case of its own still keeps its number and is only given the
            // phrase "Internal Server Error".
            HttpResponse response = new BasicHttpResponse(HttpVersion.HTTP_1_1, resultCode, reasonPhrase);

            StringEntity entity = null;
            try {
                entity = new StringEntity("{\"resp\":" + code + "}", "UTF-8");
            }
            catch (Exception e) {
                Log.e(TAG, "conn.sendResponseHeader failed. " + e);
            }
            // If the body could not be built, the status line and headers are still sent without
            // it.
            if (entity != null) {
                response.setEntity(entity);
            }

            try {
                conn.sendResponseHeader(response);
                conn.sendResponseEntity(response);
            }
            catch (Exception e) {
                Log.e(TAG, "conn.sendXXX failed. " + e);
            }
        }

        /**
         * Resolves mRemoteAddress on each request, which may mean a DNS lookup for a host name,
         * and compares the result with the peer's address. A failed lookup counts as a mismatch.
         */
        private boolean isFromRemoteAddress(){
            try {
                InetAddress expected = InetAddress.getByName(mRemoteAddress);
                return expected.equals(mSocket.getInetAddress());
            }
            catch (Exception e) {
                Log.e(TAG, "InetAddress.getByName failed. " + e);
                return false;
            }
        }

        /**
         * Has an empty body, so the request-logging calls in handleRequest produce no output.
         */
        private void debug_l(String tag, String msg) {
        }
    }
}
