/*
 * StandInSwingSensor: a plain stand-in for the swing-sensor app's bound service (an app we do not
 * have), for running and testing the golf variant of the app (jp.co.dradania.exilimremoteforgolf)
 * on this machine, in the app's process (Robolectric).
 *
 * It is an IFullmiereService.Stub. The host hands it to the app's bindService for the action
 * com.talbeza.android.fullmieredummy.collabo.IFullmiereService in the app's own package, as the
 * installed sensor app would. It keeps the IFullmiereCallback the app registers and answers every
 * request "exilimfullmiere://v1/<command>/<action>/<id>[?<json>]" through callback.response with
 * the same command, action and id and a raw JSON {"code":..,"msg":..[,...]} (200 = done):
 *   version/get       {"ver":"1"}
 *   measure/enable    sensor on
 *   measure/connect   sensor linked (needs enable), then the events conn_status 101 and 201
 *   measure/stop      a running swing is dropped;  measure/disconnect  link dropped
 *   club/list         {"clubs":[...]};  club/get  {"club_id":"<n>"};  club/set  takes club_id
 *   anything else     code 404
 * Events go through callback.receiveEvent("exilimfullmiere://v1/measure/<event>?<json>"):
 * pressButton() (the sensor's button) sends started 200, and finished 200 follows when the swing
 * ends, swingMillis later. Everything is sent one message per turn of the main looper, in order.
 *
 * Tests: StandInSwingSensor sensor = new StandInSwingSensor(1000);
 *   shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
 *       new Intent(IFullmiereService.class.getName()).setPackage(app.getPackageName()), name, sensor);
 *   sensor.requests(); sensor.isLinked(); sensor.pressButton();
 */
package standin;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.RemoteException;
import android.util.Log;

import com.talbeza.android.fullmieredummy.collabo.IFullmiereCallback;
import com.talbeza.android.fullmieredummy.collabo.IFullmiereService;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;
import java.util.Queue;

import org.json.JSONException;
import org.json.JSONObject;

public final class StandInSwingSensor extends IFullmiereService.Stub {
	private static final String TAG = "StandInSwingSensor";
	private static final String[] CLUBS = {"1W", "3W", "4W", "5W", "7W", "9W", "11W", "13W", "2UT", "3UT", "4UT", "5UT", "6UT",
		"3I", "4I", "5I", "6I", "7I", "8I", "9I", "PW", "AW", "SW"};

	private final Handler handler = new Handler(Looper.getMainLooper());
	private final Queue<Runnable> outbox = new ArrayDeque<>();
	private final List<String> requests = new ArrayList<>();
	private final long swingMillis;
	private IFullmiereCallback callback;
	private boolean enabled, linked, swinging;
	private String club = "0";

	public StandInSwingSensor(long swingMillis) {
		this.swingMillis = swingMillis;
	}

	/** The requests received, as "<command>/<action>", in order. */
	public synchronized List<String> requests() {
		return List.copyOf(requests);
	}

	public synchronized boolean isLinked() {
		return linked;
	}

	/** The sensor's button: the swing starts (event started), and ends swingMillis later (event finished). */
	public synchronized void pressButton() {
		if (!linked || swinging) throw new IllegalStateException(linked ? "swinging" : "not linked");
		swinging = true;
		event("started", 200, "Started");
		handler.postDelayed(() -> {
			synchronized (this) {
				if (!swinging) return;
				swinging = false;
				event("finished", 200, "Finished");
			}
		}, swingMillis);
	}

	// ---- IFullmiereService ----

	@Override
	public synchronized void registerCallback(IFullmiereCallback cb) {
		callback = cb;
	}

	@Override
	public synchronized void unregisterCallback(IFullmiereCallback cb) {
		if (callback != null && cb != null && callback.asBinder() == cb.asBinder()) callback = null;
	}

	@Override
	public synchronized boolean request(String payload) {
		Uri uri = Uri.parse(payload);
		List<String> path = uri.getPathSegments();
		if (!"v1".equals(uri.getHost()) || path.size() < 3) return false;
		String command = path.get(0), action = path.get(1);
		requests.add(command + "/" + action);
		String reply = "exilimfullmiere://v1/" + command + "/" + action + "/" + path.get(2) + "?";
		switch (command + "/" + action) {
		case "version/get":
			send(reply, json(200, "OK", "ver", "1"), false);
			break;
		case "measure/enable":
			enabled = true;
			send(reply, json(200, "OK"), false);
			break;
		case "measure/connect":
			if (!enabled) {
				send(reply, json(403, "Sensor not enabled"), false);
				break;
			}
			send(reply, json(200, "OK"), false);
			if (!linked) event("conn_status", 101, "Connecting");
			linked = true;
			event("conn_status", 201, "Connected");
			break;
		case "measure/stop":
			swinging = false;
			send(reply, json(200, "OK"), false);
			break;
		case "measure/disconnect":
			linked = swinging = false;
			send(reply, json(200, "OK"), false);
			break;
		case "club/list":
			send(reply, json(200, "OK", "clubs", new org.json.JSONArray(List.of(CLUBS))), false);
			break;
		case "club/get":
			send(reply, json(200, "OK", "club_id", club), false);
			break;
		case "club/set":
			try {
				club = new JSONObject(uri.getEncodedQuery()).getString("club_id");
				send(reply, json(200, "OK"), false);
			} catch (JSONException | NullPointerException e) {
				send(reply, json(400, "No club_id"), false);
			}
			break;
		default:
			send(reply, json(404, "Unknown request"), false);
		}
		return true;
	}

	// ---- to the app ----

	private void event(String name, int code, String msg) {
		send("exilimfullmiere://v1/measure/" + name + "?", json(code, msg), true);
	}

	/** Queues one message; each goes out in its own turn of the main looper, after what the previous one posted. */
	private void send(String uri, String json, boolean isEvent) {
		outbox.add(() -> {
			IFullmiereCallback cb;
			synchronized (this) {
				cb = callback;
			}
			if (cb == null) {
				Log.w(TAG, "no callback for " + uri + json);
				return;
			}
			try {
				if (isEvent) cb.receiveEvent(uri + json);
				else cb.response(uri + json);
			} catch (RemoteException e) {
				Log.w(TAG, "callback failed: " + e);
			}
		});
		if (outbox.size() == 1) handler.post(this::sendNext);
	}

	private void sendNext() {
		Runnable message;
		synchronized (this) {
			message = outbox.peek();
		}
		message.run();
		synchronized (this) {
			outbox.remove();
			if (!outbox.isEmpty()) handler.post(this::sendNext);
		}
	}

	private static String json(int code, String msg, Object... more) {
		try {
			JSONObject o = new JSONObject().put("code", code).put("msg", msg);
			for (int i = 0; i < more.length; i += 2) o.put((String) more[i], more[i + 1]);
			return o.toString();
		} catch (JSONException e) {
			throw new IllegalArgumentException(e);
		}
	}
}
