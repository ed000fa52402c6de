package jp.co.dradania.EXILIMRemoteCore;

import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowNetworkInfo;

/** Host side: a network reports its type name as a device does ("WIFI", "MOBILE"); Robolectric's own gives null. */
@Implements(NetworkInfo.class)
public class HostNetworkInfo extends ShadowNetworkInfo {
	@Implementation
	protected String getTypeName() {
		return getType() == ConnectivityManager.TYPE_WIFI ? "WIFI" : "MOBILE";
	}
}
