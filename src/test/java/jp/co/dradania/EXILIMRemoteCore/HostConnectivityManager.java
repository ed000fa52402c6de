package jp.co.dradania.EXILIMRemoteCore;

import android.net.ConnectivityManager;
import android.net.Network;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowConnectivityManager;

/** Host side: binding the process to a network succeeds, as on a device; Robolectric's native stub refuses it. */
@Implements(ConnectivityManager.class)
public class HostConnectivityManager extends ShadowConnectivityManager {
	@Implementation
	protected static boolean setProcessDefaultNetwork(Network inNetwork) {
		return RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class).bindProcessToNetwork(inNetwork);
	}

	@Implementation
	protected static Network getProcessDefaultNetwork() {
		return RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class).getBoundNetworkForProcess();
	}
}
