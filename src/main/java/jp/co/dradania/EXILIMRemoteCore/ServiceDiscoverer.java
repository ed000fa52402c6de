/*
 * Discovers mDNS/DNS-SD services on the Wi-Fi network through JmDNS and keeps a list of resolved
 * ones for registered listeners. open() takes the Wi-Fi address, acquires a multicast lock,
 * creates JmDNS and registers one listener per service type. JmDNS then reports each service as
 * added (queued, with a timer re-requesting its info every 5 seconds), resolved (moved into the
 * list) or removed (dropped from both). Every change to the list calls each registered
 * OnServiceListChangedListener. close() empties both lists, notifies listeners, removes the JmDNS
 * listeners, closes JmDNS and releases the lock, so a later open() starts afresh.
 */
package jp.co.dradania.EXILIMRemoteCore;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.util.Log;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import javax.jmdns.JmDNS;
import javax.jmdns.ServiceEvent;
import javax.jmdns.ServiceInfo;
import javax.jmdns.ServiceListener;

/**
 * mDNS/DNS-SD discoverer class
 */
public class ServiceDiscoverer {
    private static final String TAG = "ServiceDiscoverer";
    
    private WifiManager     mWifiManager;
    /**
     * Created and acquired in open(); while held, the Wi-Fi driver passes multicast packets, which
     * mDNS replies need to reach JmDNS.
     */
    private WifiManager.MulticastLock   mMulticastLock;
    
    // The type of service to discover.
    private String[] mServiceTypes;
    
    /**
     * Non-null exactly while opened; open(), close() and requestServiceInfo() use it as the opened
     * flag.
     */
    private JmDNS mJmdns;
    /**
     * Keeps the per-type listeners from being added or removed twice for mServiceTypes.
     */
    private boolean mServiceListenerAdded;
    
    /**
     * The pending-resolution queue is locked in these callbacks because the timer thread iterates
     * it at the same time.
     */
    private ServiceListener mRemoteViewServiceListener = new ServiceListener() {
        
        @Override
        public void serviceAdded(ServiceEvent event) {
            Log.v(TAG, "Service added     : " + event.getName());
            // Services without an info object are not queued, so they are never re-requested.
            if (event.getInfo() != null) {
                addToInResolving(event);
            }
        }
        
        @Override
        public void serviceRemoved(ServiceEvent event) {
            Log.v(TAG, "Service removed   : " + event.getName());
            // Pending resolution is dropped first so the timer stops asking for it, then the entry
            // is removed from the list by name.
            removeFromInResolving(event);
            if (event.getInfo() != null) {
                removeService(event.getInfo());
            }
        }
        
        @Override
        public void serviceResolved(ServiceEvent event) {
            Log.v(TAG, "Service resolved  : " + event.getName());
            // Once resolved, the service no longer needs re-requesting; it is then added to or
            // replaced in the list.
            removeFromInResolving(event);
            if (event.getInfo() != null) {
                addService(event.getInfo());
            }
        }
    };
    
    /**
     * Service list changed event listener
     */
    public interface OnServiceListChangedListener {
        public void onServiceListChanged();
    }
    
    private List<OnServiceListChangedListener> mListeners = new ArrayList<OnServiceListChangedListener>();
    
    // discovered services
    private ArrayList<ServiceInfo>  mServices           = new ArrayList<ServiceInfo>();
    
    // services waiting for resolution, re-requested periodically by mTimerTask
    private ArrayList<ServiceInfo>  mServicesInResolving= new ArrayList<ServiceInfo>();
    
    /**
     * One timer serves the whole object; close() cancels only the task, so a later open can
     * schedule a new one on the same timer.
     */
    private Timer mTimer                                = new Timer();
    /**
     * Non-null while a periodic re-request is scheduled; the first queued service creates it.
     */
    private TimerTask mTimerTask;
    
    /**
     * constructor.
     * @param context A context object
     */
    public ServiceDiscoverer(final Context context) {
        // If this is null, no address is found, so JmDNS creation in open() fails and open()
        // returns false.
        mWifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        if (mWifiManager == null) {
            Log.e(TAG, "getSystemService(WIFI_SERVICE) failed.");
        }
    }

    /*
     * (non-Javadoc)
     * @see java.lang.Object#finalize()
     */
    @Override
    protected void finalize() throws Throwable {
        // Releases JmDNS and the multicast lock if the object is collected while still open.
        close();
        super.finalize();
    }

    /**
     * Open jmdns and start discovering the given service types.
     * 
     * @param serviceTypes
     * @return false if jmdns could not be created
     */
    public boolean open(final String[] serviceTypes) {
        // Repeat calls return true without changing service types or re-registering listeners.
        if (mJmdns != null) {
            // already opened.
            return true;
        }

        InetAddress inetAddress = null;
        if (mWifiManager != null) {
            inetAddress = Util.getWifiIpAddress(mWifiManager);
            
            Log.i(TAG, "inetAddress=" + inetAddress);

            mMulticastLock = mWifiManager.createMulticastLock(TAG + "_MulticastLock");
            if (mMulticastLock == null) {
                Log.e(TAG, "createMulticastLock failed.");
            }
            else {
                mMulticastLock.acquire();
                if (!mMulticastLock.isHeld()) {
                    Log.e(TAG, "can't acquire multicast lock.");
                }
            }
        }
        
        mServiceTypes = serviceTypes;
        
        try {
            // The Wi-Fi address is both the interface and the host name; if no address was
            // obtained, getHostAddress() throws and the catch returns false.
            mJmdns = JmDNS.create(inetAddress, inetAddress.getHostAddress());
        }
        catch (Throwable t) {
            Log.e(TAG, "JmDNS.create() failed. " + t);
            // close() releases the lock only with jmdns open, so it is released here.
            if (mMulticastLock != null && mMulticastLock.isHeld()) {
                mMulticastLock.release();
            }
            return false;
        }
        
        // If jmDNS was opened successfully,
        // Add service listener
        if (mJmdns != null) {
            // Listeners are added only on the first successful open after construction or close().
            if (!mServiceListenerAdded) {
                for (String type : mServiceTypes) {
                    mJmdns.addServiceListener(type, mRemoteViewServiceListener);
                }
                mServiceListenerAdded = true;
            }
        }
        
        return true;
    }
    
    /**
     * Close jmdns.
     */
    public void close() {
        if (mJmdns != null) {
            
            // Pending requests are cancelled before JmDNS closes, and listeners are notified with
            // the emptied list so they drop stale entries.
            clearServicesInResolving();
            mServices.clear();
            onServiceListChanged();
            
            if (mServiceListenerAdded) {
                // remove service listener
                for (String type : mServiceTypes) {
                    // Uses the same types passed to open(), so each listener removed matches one
                    // added.
                    mJmdns.removeServiceListener(type, mRemoteViewServiceListener);
                }
                mServiceListenerAdded = false;
            }
            
            try {
                mJmdns.close();
            }
            catch (Exception e) {
                Log.e(TAG, "JmDNS.close() failed. " + e);
            }
            // Cleared so open() can reopen and the timer task skips requests.
            mJmdns = null;
            
            // The reference is dropped only when the lock was held; open() creates a new lock in
            // either case.
            if (mMulticastLock != null &&  mMulticastLock.isHeld()) {
                mMulticastLock.release();
                mMulticastLock = null;
            }
        }
    }
    
    /**
     * Get list of discoverd services.
     * 
     * @return list of services.
     */
    public List<ServiceInfo> getServices() {
    	// Returns the live list rather than a copy; it changes as services resolve or disappear.
    	return mServices;
    }
    
    /**
     * Register a listener and notify it of the current list.
     * 
     * @param listener
     */
    public void addOnServiceListChangedListener(OnServiceListChangedListener listener) {
        mListeners.add(listener);
        // Notifies every registered listener, not just the new one, so the new one sees the
        // current list at once.
        onServiceListChanged();
    }
    
    /**
     * Unregister a listener.
     * 
     * @param listener
     */
    public void removeOnServiceListChangedListener(OnServiceListChangedListener listener) {
        mListeners.remove(listener);
    }

    /**
     * Handler of service list changed.
     * 
     * after set service list, call this method.
     * and run services changed on services changed listener which registered.
     */
    private void onServiceListChanged() {
        // Listeners run on whichever thread changed the list: a JmDNS callback, the caller of
        // close(), or the caller of addOnServiceListChangedListener().
        for (OnServiceListChangedListener listener : mListeners) {
            listener.onServiceListChanged();
        }
        
    }
    
    private void requestServiceInfo(final String type, final String name) {
        if (mJmdns!=null) {
            try {
                // Not persistent, with a 5000 ms timeout; the result arrives through
                // serviceResolved, not as a return value.
                mJmdns.requestServiceInfo(type, name, false, 5000);
            }
            catch (Throwable t) {
            	Log.e(TAG, "requestServiceInfo(" + name + ") thrown. " + t);
            }
        }
    }
    
    /**
     * add service info to service list.
     * 
     * @param info
     */
    private void addService(ServiceInfo info) {
        // Services are keyed by name: a resolved service already listed is replaced in place (list
        // [A, B], B resolves again, B stays at index 1, size 2), a new one is appended, and
        // listeners are notified once either way.
        boolean found = filter(info);
        for (int i = 0; i < mServices.size(); i++) {
        	ServiceInfo oInfo = mServices.get(i);
            if (oInfo.getName().equals(info.getName())) {
                if (found) {
                    mServices.set(i, info);
                } else {
                    mServices.remove(oInfo);
                }
                onServiceListChanged();
                return;
            }
        }
        if (found) {
            mServices.add(info);
            onServiceListChanged();
        }
    }

    /**
     * remove service info from list.
     * 
     * @param info
     */
    private void removeService(ServiceInfo info) {
        // Only the first entry with the same name is removed; an unknown name leaves the list
        // alone with no notification.
        for (int i = 0; i < mServices.size(); i++) {
        	ServiceInfo oInfo = mServices.get(i);
            if (oInfo.getName().equals(info.getName())) {
                mServices.remove(oInfo);
                onServiceListChanged();
                return;
            }
        }
    }

    
    /**
     * Decide whether a service is kept in the list; all services are accepted.
     * 
     * @param info
     * @return true
     */
    private boolean filter(ServiceInfo info) {
        return true;
    }
    
    private void clearServicesInResolving() {
        // Cancelling stops future runs; the queue is cleared only here, under the same lock the
        // task uses.
        if (mTimerTask != null) {
            mTimerTask.cancel();
            mTimerTask = null;
            synchronized (mServicesInResolving) {
                mServicesInResolving.clear();
            }
        }
    }

    private void addToInResolving(ServiceEvent event) {
        synchronized (mServicesInResolving) {
            mServicesInResolving.add(event.getInfo());
        }
        
        // A single task serves all pending services; it stays scheduled after the queue empties,
        // iterating nothing, until close() cancels it.
        if (mTimerTask == null) {
            mTimerTask = new TimerTask() {
                @Override
                public void run() {
                    synchronized (mServicesInResolving) {
                        for (ServiceInfo info : mServicesInResolving) {
                            requestServiceInfo(info.getType(), info.getName());
                        }
                    }
                }
            };
            // First run after 500 ms, then every 5000 ms, matching the request timeout.
            mTimer.schedule(mTimerTask, 500, 5000);
        }
    }

    private void removeFromInResolving(ServiceEvent event) {
        synchronized (mServicesInResolving) {
            for (ServiceInfo info : mServicesInResolving) {
                // Matching is by name; the break is needed because removing inside a for-each and
                // continuing would throw ConcurrentModificationException.
                if (info.getName().equals(event.getName())) {
                    mServicesInResolving.remove(info);
                    break;
                }
            }
        }
    }
}
