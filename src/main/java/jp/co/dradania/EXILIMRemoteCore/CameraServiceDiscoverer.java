/*
 * Watches mDNS announcements for the two remote-view service types and reports one camera at a
 * time to the completion callback, as found or lost. start and stop only hand a request to a
 * private worker thread, which opens or closes the ServiceDiscoverer and attaches or detaches the
 * list-change listener. The listener picks a service, and notifyServiceFound resolves its first
 * IPv4 host address and records its name, address, port and TYP/MDL properties. A non-null mName
 * means a service is currently reported, and notifyServiceLost clears it before calling
 * onServiceLost.
 */
package jp.co.dradania.EXILIMRemoteCore;

import android.content.Context;
import android.util.Log;

import java.net.InetAddress;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import javax.jmdns.ServiceInfo;

public class CameraServiceDiscoverer implements ICameraServiceDiscoverer {
    /**
     * Full mDNS type strings in the local domain; only the two remote-view types in mServiceTypes
     * are browsed by this class.
     */
    public static final String IMAGE_PUSH_SERVICE_TYPE = "_image-push._tcp.local.";
    public static final String REMOTE_VIEW_SERVICE_TYPE_OLD = "_remote_view._tcp.local.";
    public static final String REMOTE_VIEW_SERVICE_TYPE = "_remote-view._tcp.local.";
    public static final String REMOTE_SHUTTER_SERVICE_TYPE = "_remote-shutter._tcp.local.";
    public static final String GUPIX_SERVICE_TYPE = "gucam-http._tcp.local.";
    public static final String HTTP_SERVICE_TYPE = "_http._tcp.local.";

    /**
     * Passed to ServiceDiscoverer.open when the worker starts discovery, so both the hyphen and
     * the underscore spelling of the remote-view type are browsed.
     */
    public static final String[] mServiceTypes = {
            REMOTE_VIEW_SERVICE_TYPE, REMOTE_VIEW_SERVICE_TYPE_OLD};

    /**
     * Length of InetAddress.getAddress() for an IPv4 address; IPv6 addresses give 16 bytes and are
     * passed over by notifyServiceFound.
     */
    public static final int IPADDRESS_BYTES_COUNT = 4; // IPv4

    private static final String TAG = "CameraServiceDiscoverer";

    private ICameraServiceDiscovererCompletion mCompletion;
    private ServiceDiscoverer mServiceDiscoverer;
    /**
     * Written by the worker thread after open or close returns; notifyService and waitRequest read
     * it to learn whether discovery is actually running.
     */
    private boolean mServiceDiscoveryStarted;

    /**
     * Runs on each change of the discovered list. With nothing reported, it reports the first
     * service the completion accepts. With a service reported, it looks for that same name,
     * address and port; if that service is gone, it reports loss and then falls back to the first
     * entry in the list.
     */
    private ServiceDiscoverer.OnServiceListChangedListener mListener = new ServiceDiscoverer.OnServiceListChangedListener() {

        @Override
        public void onServiceListChanged() {
            boolean theFound = false;
            List<ServiceInfo> theServices = mServiceDiscoverer.getServices();
            int i;
            for (i = 0; i < theServices.size(); ++i) {
                final ServiceInfo theService = theServices.get(i);
                // While nothing is reported, the list is scanned in order for the first service
                // that isConnectableService accepts.
                if (mName == null) {
                    if (mCompletion.isConnectableService(theService)) {
                        // function is invoked for the first discovered service
                        notifyServiceFound(theService);
                        return;
                    }
                } else {
                    if (equalsFoundedTo(theService)) {
                        theFound = true;
                        break;
                    }
                }
            }

            // Example: A was reported and the list is now [B, C] with B connectable, so
            // onServiceLost fires and then onServiceFound fires for B. When nothing was reported,
            // notifyServiceLost does nothing because mName is already null.
            if (!theFound) {
                notifyServiceLost();

                if (theServices.size() > 0 && mCompletion.isConnectableService(theServices.get(0))) {
                    notifyServiceFound(theServices.get(0));
                }
            }
        }
    };

    /**
     * Details of the reported service; equalsFoundedTo uses mName, mAddress and mPort to recognise
     * the service again in a later list.
     */
    private String mName;
    private String mAddress;
    private int mPort;
    private HashMap<String, String> mInfo;

    private ProcessRequestThread mThread;

    /**
     * The worker thread starts at once but waits in waitRequest until start asks for discovery.
     */
    public CameraServiceDiscoverer(Context context, ICameraServiceDiscovererCompletion completion) {
        mThread = new ProcessRequestThread();

        mCompletion = completion;
        mServiceDiscoverer = new ServiceDiscoverer(context);

        mThread.start();
    }

    @Override
    public void start() {
        // Only records the request and wakes the worker, so discovery opens on that thread and
        // callbacks can arrive after start returns.
        mThread.doRequest(true);
    }

    @Override
    public void stop(boolean join) {
        // Loss is reported right away on the caller's thread, before the worker gets to close
        // discovery.
        notifyServiceLost();

        mThread.doRequest(false);
    }

    @Override
    public void notifyService() {
        // Sends the stored service again; nothing is sent before discovery has started or while no
        // service is reported.
        if (mServiceDiscoveryStarted && mName != null) {
            mCompletion.onServiceFound(mName, mAddress, mPort, mInfo);
        }
    }

    /**
     * Runs open and close of the ServiceDiscoverer on one thread. The requested state is kept in
     * mIsRequestStart under this thread's monitor, and run acts only when it differs from
     * mServiceDiscoveryStarted, so repeated start or stop requests collapse into one transition.
     */
    private class ProcessRequestThread extends Thread {
        private boolean mIsRequestStart;
        private boolean mDone;

        /**
         * Overwrites the request rather than queueing it. If start is followed by stop before the
         * worker wakes, only the stop remains, and discovery is never opened.
         */
        public synchronized void doRequest(boolean isRequestStart) {
            mIsRequestStart = isRequestStart;
            this.notify();
        }

        @Override
        protected void finalize() throws Throwable {
            // TODO: finalize maybe will not be invoked
            Log.e(TAG, "ProcessRequestThread.finalize:");
            // mDone is set under the monitor, and notify wakes a waiting loop so that run can exit
            // before join.
            synchronized (this) {
                mDone = true;
                this.notify();
            }
            try {
                this.join();
            } catch (Exception e) {
                Log.e(TAG, "join failed. " + e);
            }
            super.finalize();
        }

        private synchronized boolean isRequestStart() {
            return mIsRequestStart;
        }

        private synchronized void waitRequest() {
            try {
                // The request is compared again under the monitor, so a request made after the
                // check in run is not missed.
                if (mIsRequestStart == mServiceDiscoveryStarted && !mDone) {
                    this.wait();
                }
            } catch (Exception e) {
                Log.e(TAG, "wait failed. " + e);
            }
        }

        @Override
        public void run() {
            // Each pass makes at most one transition and then checks again, so a request that
            // arrives during open or close is handled on the next pass.
            while (!mDone) {
                if (isRequestStart() && !mServiceDiscoveryStarted) {
                    Log.i(TAG, "start request.");
                    // Open comes before the listener is added, and on stop the listener is removed
                    // before close, so the listener is attached only while the discoverer is open.
                    mServiceDiscoverer.open(mServiceTypes);
                    mServiceDiscoverer
                            .addOnServiceListChangedListener(mListener);
                    mServiceDiscoveryStarted = true;
                    Log.i(TAG, "started.");
                } else if (!isRequestStart() && mServiceDiscoveryStarted) {
                    Log.i(TAG, "stop request.");
                    mServiceDiscoverer
                            .removeOnServiceListChangedListener(mListener);
                    mServiceDiscoverer.close();
                    mServiceDiscoveryStarted = false;
                    Log.i(TAG, "stopped.");
                } else {
                    waitRequest();
                }
            }
        }
    }

    /**
     * If no host address parses to a 4-byte address, nothing new is recorded and no callback is
     * made. Host addresses that fail to parse are skipped.
     */
    private void notifyServiceFound(final ServiceInfo theService) {
        mAddress = null;
        for (String theAddress : theService.getHostAddresses()) {
            Log.i(TAG, "service found: address=" + theAddress);

            InetAddress theInet = null;
            try {
                theInet = InetAddress.getByName(theAddress);
            } catch (Exception e) {
                Log.e(TAG, "InetAddress.getByName failed. " + e);
                continue;
            }

            // Example: for an IPv6 entry followed by an IPv4 one, the first gives 16 bytes and is
            // skipped, and the second gives 4 and is kept.
            if (theInet.getAddress().length == IPADDRESS_BYTES_COUNT) {
                // save IPv4 address
                mAddress = theAddress;
                break;
            }
        }

        if (mAddress != null) {
            mName = theService.getName();
            mPort = theService.getPort();

            // Only the TYP and MDL text properties are copied; absent ones are left out of the map
            // rather than stored as null.
            String theTYP = theService.getPropertyString("TYP");
            String theMDL = theService.getPropertyString("MDL");
            mInfo = new HashMap<String, String>();
            if (theTYP != null) {
                mInfo.put("TYP", theTYP);
            }
            if (theMDL != null) {
                mInfo.put("MDL", theMDL);
            }

            mCompletion.onServiceFound(mName, mAddress, mPort, mInfo);
        }
    }

    /**
     * Guarded by mName so that onServiceLost fires once per reported service, even when both stop
     * and the listener call this method.
     */
    private void notifyServiceLost() {
        if (mName != null) {
            mName = null;
            mCompletion.onServiceLost();
        }
    }

    /**
     * All three must match: name, port, and one of the host addresses. A service that reappears on
     * another port or address therefore counts as lost.
     */
    private boolean equalsFoundedTo(ServiceInfo theService) {
        if (theService.getName().equals(mName)
                && Arrays.asList(theService.getHostAddresses()).contains(mAddress)
                && theService.getPort() == mPort) {
            return true;
        } else {
            return false;
        }
    }
}
