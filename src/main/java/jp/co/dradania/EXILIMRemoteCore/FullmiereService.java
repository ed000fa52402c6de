package jp.co.dradania.EXILIMRemoteCore;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import com.talbeza.android.fullmieredummy.collabo.IFullmiereCallback;
import com.talbeza.android.fullmieredummy.collabo.IFullmiereService;

import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class FullmiereService {
	public static final String kFULLMIERE_ACTION_ADDRESS = "address";
	public static final String kFULLMIERE_ACTION_STARTED = "started";
	public static final String kFULLMIERE_ACTION_FINISHED = "finished";
	public static final String kFULLMIERE_ACTION_CONNSTATUS = "conn_status";

	private static final String kFULLMIERE_ACTION_ENABLE = "enable";
	private static final String kFULLMIERE_ACTION_CONNECT = "connect";
	private static final String kFULLMIERE_ACTION_DISCONNECT = "disconnect";
	private static final String kFULLMIERE_ACTION_STOP = "stop";
	private static final String kFULLMIERE_ACTION_GET = "get";
	private static final String kFULLMIERE_ACTION_SET = "set";
	private static final String kFULLMIERE_ACTION_LIST = "list";
	private static final String kFULLMIERE_ACTION_SHOW = "show";

	private static final String kFULLMIERE_CMD_VERSION = "version";
	public static final String kFULLMIERE_CMD_MEASURE = "measure";
	private static final String kFULLMIERE_CMD_CLUB = "club";
	private static final String kFULLMIERE_CMD_SWING = "swing";
	public static final String kFULLMIERE_CMD_CLUB_MAN = "man";
	public static final String kFULLMIERE_CMD_CLUB_WOMAN = "woman";

	private static final String kFULLMIERE_VERSION = "v1";

	// android communication manager
	private static final String TAG = "FullmiereService";
	private Activity mActivity;
	private IFullmiereService mIFullmiereService;
	/**
	 * new Handler() binds to the Looper of the thread that builds this object, so that thread
	 * needs a Looper and runs every posted callback.
	 */
	private Handler mHandler = new Handler();

	// command/response callback
	private int mCommandID = 1;
	/**
	 * Together with mWaitCommand this holds the one outstanding request; each new request
	 * overwrites both, so a late reply to an earlier request is dropped.
	 */
	private int mWaitCommandID = 0;
	private String mWaitCommand = "";
	/**
	 * One callback per command name; registering the same command again replaces the earlier
	 * callback.
	 */
	private HashMap<String, ResponseCallback> mResponseFuncTable = new HashMap<String, ResponseCallback>();
	/**
	 * Keyed by the command path segment of an incoming event URI.
	 */
	private HashMap<String, EventCallback> mEventFuncTable = new HashMap<String, EventCallback>();

	// callback stub receives Fullmiere responses and events
	// It post main thread to execute callback
	private IFullmiereCallback mCallbackStub = new IFullmiereCallback.Stub() {

		// These fields are reused by every parse; response and receiveEvent are synchronized on
		// the stub, so only one parse fills them at a time.
		int mCode = -1;
		String mVersion;
		String mQuery;
		String mCommand;
		String mAction;
		String mRecvCommandID;
		String mMsg = "";
		List<String> mSegments;
		Uri mUri;
		JSONObject mRespObject;

		// Returns false when the message is not for version v1 or its JSON can't be read.
		private boolean parse(final String uri) {
			Log.d(TAG, "URI:" + uri);
			mUri = Uri.parse(uri);
			mVersion = mUri.getHost(); // only V1 is accepted
			mQuery = mUri.getEncodedQuery();
			mSegments = mUri.getPathSegments();
			mRecvCommandID = mUri.getLastPathSegment();
			Log.e(TAG, "Response:Ver=" + mVersion + " Query=" + mQuery + " ID=" + mRecvCommandID );

			if (mVersion.compareTo(kFULLMIERE_VERSION) != 0) {
				Log.e(TAG, "Fail: Version=" + mVersion);
				return false;
			}

			// get command and action
			mCommand = mSegments.get(0);
			// The path is expected to hold at least the command and the action, as the first and
			// second segments.
			mAction = mSegments.get(1);

			try {
				// parse JSON code and message
				mRespObject = new JSONObject(mQuery);
				mCode = mRespObject.getInt(kFULLMIERE_FIELD_CODE);
				mMsg = mRespObject.getString(kFULLMIERE_FIELD_MSG);
				Log.e(TAG, "Response: Command=" + mCommand + " Action:"
						+ mAction + " Code=" + mCode + " Msg=" + mMsg + " JSON="
						+ mRespObject);

			} catch (JSONException e) {
				e.printStackTrace();
				return false;
			}
			return true;
		}

		public synchronized void response(String uri) throws RemoteException {
			Log.d(TAG, "Recv Response");
			if (!parse(uri)) {
				return;
			}
			final String theRecvCommandID = mRecvCommandID, theCommand = mCommand, theAction = mAction, theMsg = mMsg;
			final int theCode = mCode;
			final JSONObject theRespObject = mRespObject;

			// Binder calls arrive on a binder thread; posting moves the callback onto the thread
			// that owns mHandler. The posted task gets this message's values, since the next
			// message's parse overwrites the stub's fields.
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					// For example, after a request sent with id 3, mWaitCommandID is 3, so a reply
					// carrying id 2 is logged and ignored.
					if (mWaitCommandID != Integer.parseInt(theRecvCommandID)) {
						Log.e(TAG, "Fail Response: WaitID=" + mWaitCommandID);
						return;
					} else if (mWaitCommand.compareTo(theCommand) != 0) {
						Log.e(TAG, "Fail Response: command=" + theCommand);
						return;
					}

					// execute response callback
					if (mResponseFuncTable.containsKey(theCommand) == true) {
						ResponseCallback cb = mResponseFuncTable.get(theCommand);
						cb.callback(theAction, theCode, theMsg, theRespObject);
					} else {
						Log.e(TAG, "No Response callback");
					}
				}
			});

		}

		// Events skip the id and command check and go to whatever callback is registered for their
		// command, whether or not a request is outstanding.
		public synchronized void receiveEvent(final String uri) throws RemoteException {
			Log.d(TAG, "Recv Event");
			if (!parse(uri)) {
				return;
			}
			final String theCommand = mCommand, theAction = mAction, theMsg = mMsg;
			final int theCode = mCode;
			final JSONObject theRespObject = mRespObject;

			mHandler.post(new Runnable() {
				@Override
				public void run() {
					if (mEventFuncTable.containsKey(theCommand) == true) {
						EventCallback eb = mEventFuncTable.get(theCommand);
						eb.callback(theAction, theCode, theMsg, theRespObject);
					} else {
						Log.e(TAG, "No Event callback");
					}
				}
			});
		}
	};

	// connects to fullmiere service
	private ServiceConnection mServiceConnection = new ServiceConnection() {
		// Registering the stub lets the service call response and receiveEvent. Until this runs,
		// mIFullmiereService is null and every request returns false.
		public void onServiceConnected(ComponentName inName, IBinder inService) {
			Log.i(TAG, "onServiceConnected");

			// Initialize Fullmiere Service
			mIFullmiereService = IFullmiereService.Stub.asInterface(inService);
			try {
				mIFullmiereService.registerCallback(mCallbackStub);
			} catch (RemoteException e) {
				Log.e(TAG, "Fail registerCallback");
				e.printStackTrace();
			}
		}

		// Clearing the field afterwards makes later requests fail at once instead of calling a
		// dead binder.
		public void onServiceDisconnected(ComponentName inName) {
			try {
				Log.i(TAG, "onServiceDisconnected");
				mIFullmiereService.unregisterCallback(mCallbackStub);
			} catch (RemoteException e) {
				Log.e(TAG, "Fail unregisterCallback");
				e.printStackTrace();
			}
			mIFullmiereService = null;
		}
	};

	private static final String kFULLMIERE_FIELD_CODE = "code";
	private static final String kFULLMIERE_FIELD_MSG = "msg";

	public enum State {
		IDLE, READY, RUNNING
	};

	/**
	 * Gets the reply's action segment, its code and msg fields, and the whole parsed JSON object.
	 */
	public static interface ResponseCallback {
		void callback(String action, int code, String msg, JSONObject object);
	}

	public static interface EventCallback {
		void callback(String action, int code, String msg, JSONObject object);
	}

	public FullmiereService(Activity inActivity) {
		mActivity = inActivity;
	}

	/**
	 * Always returns true; an existing callback for the same event is replaced.
	 */
	public boolean registerEventCallback(String event, EventCallback callback) {
		Log.e(TAG, "Register event callback for event:" + event);
		mEventFuncTable.put(event, callback);
		return true;
	}

	public boolean registerResponseCallback(String command,
			ResponseCallback callback) {
		Log.e(TAG, "Register response callback for command:" + command);
		mResponseFuncTable.put(command, callback);
		return true;
	}

	public void bindFullmiereService() {
		if (mActivity == null || mServiceConnection == null) {
			Log.e(TAG, "Fail bindService (no activityor service connection)");
			return;
		}

		// Initialize and open Fullmiere Service
		final Intent theIntent = new Intent(IFullmiereService.class.getName());
		theIntent.setPackage(mActivity.getPackageName());

		// bind service
		final boolean isSuccess = mActivity.bindService(theIntent,
				mServiceConnection, Context.BIND_AUTO_CREATE);

		// A true result only means binding has started; the interface becomes usable later, in
		// onServiceConnected.
		if (isSuccess) {
			Log.i(TAG, "ok bindService");
		} else {
			Log.e(TAG, "Fail bindService");
		}

	}

	/**
	 * This nulls both the connection and the activity. A second call does nothing, and a later
	 * bindFullmiereService fails its null check, so this object can't be bound again.
	 */
	public void unbindFullmiereService() {
		if (mServiceConnection != null) {
			mActivity.unbindService(mServiceConnection);
			mServiceConnection = null;
			mActivity = null;
		}
	}

	private String makeUriString(String command, String action,
			JSONObject queryObject) {
		String uri = null;
		if (mIFullmiereService != null) {
			uri = "exilimfullmiere" + "://" + kFULLMIERE_VERSION + "/" + command + "/"
					+ action + "/" + mCommandID;
			if (queryObject != null) {
				String queryObjectStr = queryObject.toString();
				uri += "?" + queryObjectStr;
				Log.v(TAG, ">> " + uri + " " + queryObjectStr);
			} else {
				Log.v(TAG, ">> " + uri);
			}
		}
		return uri;
	}

	private boolean request(String command, String action,
			JSONObject queryObject, ResponseCallback callback) {
		// The URI takes the current mCommandID before the increment below, so the id it carries
		// equals the mWaitCommandID set here.
		String uri = makeUriString(command, action, queryObject);
		if (mIFullmiereService != null) {

			mWaitCommand = command;
			mWaitCommandID = mCommandID;
			// The counter advances on every attempt made while connected, even when the remote
			// call then throws.
			mCommandID++; // NOTE: check run out

			try {
				// This replaces the callback for the whole command, so a later request with the
				// same command redirects replies meant for an earlier one.
				registerResponseCallback(command, callback);
				return mIFullmiereService.request(uri);

			} catch (RemoteException e) {
				Log.e(TAG, "Exception at Fullmiere request URI:" + uri);
				e.printStackTrace();
			}
		}
		Log.e(TAG, "Fail Fullmiere service command:" + command);
		return false;
	}

	/**
	 * JSONObject.put returns the same object on success. Returning null on any exception lets
	 * callers chain puts with && and stop at the first failure.
	 */
	private static <T> JSONObject put(JSONObject object, String name, T value) {
		JSONObject result = null;

		try {
			result = object.put(name, value);
		} catch (Exception e) {
			Log.e(TAG, "JSONObject.put failed. " + e);
		}

		return result;
	}

	public boolean reqVersion(ResponseCallback callback) {
		JSONObject queryObject = new JSONObject();
		// The request is sent only when both fields were added; otherwise the partial query is
		// logged and false is returned.
		if (put(queryObject, "ver", "1") != null
				&& put(queryObject, "package_name", "jp.co.dradania.exilim_remote.golf.hogehoge") != null) {
			return request(kFULLMIERE_CMD_VERSION, kFULLMIERE_ACTION_GET,
					queryObject, callback);
		}

		Log.e(TAG, "Fail reqVersion:" + queryObject.toString());
		return false;
	}

	/**
	 * Builds a URI string without sending it, with swing as both command and action. It returns
	 * null when not connected or when a put fails. It doesn't advance mCommandID, so the id it
	 * carries is the one the next request will use.
	 */
	public String getSwingShowIntentStr(int inSwingID, String inVideoPath, CameraService.MovieInfo inMovieInfo) {
		JSONObject queryObject = new JSONObject();

		if (put(queryObject, "swing_id", inSwingID) != null
				&& put(queryObject, "video_path", inVideoPath) != null
				&& put(queryObject, "frame_rate", inMovieInfo.vsl_frame_rate)  != null
				&& put(queryObject, "video_witdh", inMovieInfo.vss_video_width)  != null
				&& put(queryObject, "video_height", inMovieInfo.vss_video_height)  != null
				&& put(queryObject, "bitrate", inMovieInfo.vsl_bit_rate)  != null
				&& put(queryObject, "frame_num", inMovieInfo.vsl_frame_num)  != null
				&& put(queryObject, "start_time", inMovieInfo.auc_start_time)  != null
				&& put(queryObject, "hand", inMovieInfo.auc_hand)  != null
				&& put(queryObject, "direction", inMovieInfo.auc_direction)  != null
				&& put(queryObject, "rotation", inMovieInfo.vss_rotation)  != null) {
			return makeUriString(kFULLMIERE_CMD_SWING, kFULLMIERE_CMD_SWING, queryObject);
		}

		Log.e(TAG, "Fail getSwingShowIntentUri:" + queryObject.toString());
		return null;
	}


	/**
	 * With no query object, the URI has no "?" part.
	 */
	public boolean reqClubGet(ResponseCallback inCallback) {
		return request(kFULLMIERE_CMD_CLUB, kFULLMIERE_ACTION_GET, null,
				inCallback);
	}

	public boolean reqClubSet(String inName, String inClub_id, int inClub_type, String hand,
			String inSex, int inShot_type, ResponseCallback inCallback) {
		JSONObject queryObject = new JSONObject();

		if (put(queryObject, "name", inName) != null
				&& put(queryObject, "club_id", inClub_id) != null
				&& put(queryObject, "club_type", inClub_type) != null
				&& put(queryObject, "hand", hand) != null
				&& put(queryObject, "sex", inSex )  != null
				&& put(queryObject, "shot_type", inShot_type)  != null) {
			return request(kFULLMIERE_CMD_CLUB, kFULLMIERE_ACTION_SET,
					queryObject, inCallback);
		}

		Log.e(TAG, "Fail reqClubList:" + queryObject.toString());
		return false;
	}

	public boolean reqClubList(String inSex, ResponseCallback inCallback) {
		JSONObject queryObject = new JSONObject();

		// Only the "sex" field is sent; a failed put returns false before any id is used.
		if (put(queryObject, "sex", inSex) == null) {
			Log.e(TAG, "Fail reqClubList:" + queryObject.toString());
			return false;
		}

		return request(kFULLMIERE_CMD_CLUB, kFULLMIERE_ACTION_LIST,
				queryObject, inCallback);
	}

	/**
	 * Every measure request registers under the same "measure" key, so each call replaces the
	 * response callback of the one before.
	 */
	public boolean reqMeasureEnable( ResponseCallback inCallback) {
		return request(kFULLMIERE_CMD_MEASURE, kFULLMIERE_ACTION_ENABLE, null,
				inCallback);
	}

	public boolean reqMeasureConnect(ResponseCallback inCallback) {
		return request(kFULLMIERE_CMD_MEASURE, kFULLMIERE_ACTION_CONNECT, null,
				inCallback);
	}

	public boolean reqMeasureDisconnect(ResponseCallback inCallback) {
		return request(kFULLMIERE_CMD_MEASURE, kFULLMIERE_ACTION_DISCONNECT, null,
				inCallback);
	}

	public boolean reqMeasureStop(ResponseCallback inCallback) {
		return request(kFULLMIERE_CMD_MEASURE, kFULLMIERE_ACTION_STOP, null,
				inCallback);
	}
}
