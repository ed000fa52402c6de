/*
 * Finds a camera without mDNS by querying a fixed host over HTTP. start runs an AsyncTask that
 * builds a CameraService for that host, asks for its API version and then its camera name, and
 * derives a service name plus TYP and MDL entries from that name. onPostExecute stores the result
 * in mParams and passes it to notifyService, which reports it only when the completion accepts it
 * as connectable. stop reports loss and drops the task; a non-null mTask makes start do nothing.
 */
package jp.co.dradania.EXILIMRemoteCore;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import java.util.HashMap;
import java.util.List;

import javax.jmdns.ServiceInfo;

public class CameraServiceDiscovererViaHttp implements ICameraServiceDiscoverer {

    private static final String TAG = CameraServiceDiscovererViaHttp.class.getSimpleName();

    /**
     * Name given to the probing CameraService; a successful probe replaces it in the reported
     * service with the camera's own name.
     */
    private static final String DUMMY_SERVICE_NAME = "TR15-XXXXXX";
    // The camera's fixed address; the system properties "camera.ip" and "camera.port" point a run elsewhere.
    private static final String CAMERA_IP = System.getProperty("camera.ip", "192.168.100.2");
    private static final int CAMERA_PORT = Integer.getInteger("camera.port", 80);

    private final ICameraServiceDiscovererCompletion mCompletion;
    /**
     * Passed unchanged to each CameraService the task builds.
     */
    private final int mAppHttpdPort;

    private final Context mContext;

    private ExamineTask mTask;

    /**
     * Result of the last successful probe. It starts empty, so notifyService reports nothing until
     * a probe succeeds, and stop clears mServiceName to mark that nothing is reported.
     */
    private Params mParams = new Params();

    /**
     * Holds one probe's result: name, address and port are copied from the CameraService, and the
     * TYP and MDL entries go into mInfo.
     */
    private static class Params {

        String mServiceName;
        String mRemoteAddress;
        int mPort;
        HashMap<String, String> mInfo;

        String mApiVersion;
        String mCamName;

        Params() {
            this(null);
        }

        Params(CameraService inCameraService) {
            if (inCameraService != null) {
                mServiceName = inCameraService.getServiceName();
                mRemoteAddress = inCameraService.getRemoteAddress();
                mPort = inCameraService.getPort();
            }
            mInfo = new HashMap<String, String>();
        }

        void setTYP(String inValue) {
            if (inValue != null) {
                mInfo.put("TYP", inValue);
            }
        }

        void setMDL(String inValue) {
            if (inValue != null) {
                mInfo.put("MDL", inValue);
            }
        }

        /**
         * Wraps the stored fields as a jmDNS ServiceInfo of the remote-view type, with weight and
         * priority 0, so isConnectableService can judge it like a discovered service.
         */
        ServiceInfo getServiceInfo() {
            return ServiceInfo.create(CameraServiceDiscoverer.REMOTE_VIEW_SERVICE_TYPE,
                    mServiceName, mPort, 0, 0, mInfo);
        }
    }

    public CameraServiceDiscovererViaHttp(final Context inContext, final int inAppHttpdPort,
            final ICameraServiceDiscovererCompletion inCompletion) {
        mContext = inContext;
        mAppHttpdPort = inAppHttpdPort;
        mCompletion = inCompletion;
    }

    @Override
    public void start() {
        createTask();
    }

    @Override
    public void stop(boolean join) {
        // Loss is reported only if something had been reported; clearing mServiceName first makes
        // a second stop silent.
        if (mParams.mServiceName != null) {
            mParams.mServiceName = null;
            mCompletion.onServiceLost();
        }
        cancelTask();
        // Dropping mTask lets a later start create a new task.
        disposeTask();
    }

    @Override
    public void notifyService() {
        if (mParams.mServiceName != null) {
            ServiceInfo theServiceInfo = mParams.getServiceInfo();
            // The same connectable check the mDNS path applies to discovered services.
            if (mCompletion.isConnectableService(theServiceInfo)) {
                mCompletion.onServiceFound(theServiceInfo.getName(), mParams.mRemoteAddress,
                        theServiceInfo.getPort(), mParams.mInfo);
            }
        }
    }

    private void createTask() {
        if (mTask == null) {
            // Every task probes the same fixed name, host and port.
            mTask = new ExamineTask(DUMMY_SERVICE_NAME, CAMERA_IP, CAMERA_PORT, mAppHttpdPort,
                    mContext);
            mTask.execute("");
            Log.v(TAG, "Did create task");
        } else {
            Log.w(TAG, "Task is already exists: " + mTask);
        }
    }

    private void disposeTask() {
        if (mTask != null) {
            mTask = null;
            Log.v(TAG, "Did dispose task");
        }
    }

    private void cancelTask() {
        // Only a task in the RUNNING state is cancelled; cancel(true) also interrupts its
        // background thread, and onCancelled then runs instead of onPostExecute.
        if (mTask != null && mTask.getStatus() == AsyncTask.Status.RUNNING) {
            mTask.cancel(true);
            Log.d(TAG, "Did cancel task");
        }
    }

    /**
     * A null result from a failed probe leaves the previous mParams in place; in both cases mTask
     * is cleared so that start can probe again.
     */
    private void onCompletion(final Params inParams) {
        if (inParams != null) {
            mParams = inParams;
            notifyService();
        }

        disposeTask();
    }

    /**
     * The anonymous CameraService subclass overrides its event callbacks with empty bodies, so
     * events during the probe have no effect.
     */
    private class ExamineTask extends AsyncTask<String, Integer, Params> {

        private static final String TAG = "ExamineExistence";

        private CameraService mCameraService;

        ExamineTask(final String inName, final String inIpAddress, final int inPort,
                final int inAppHttpdPort, final Context inContext) {
            mCameraService = new CameraService(inName, inIpAddress, inPort, inAppHttpdPort,
                    inContext) {

                @Override
                protected void onStopShutter(int cause) {
                }

                @Override
                protected void onStopRecMovie(int cause) {
                }

                @Override
                protected void onStopPush(int cause) {
                }

                @Override
                protected void onTerminate() {
                }

                @Override
                protected void onStartShutter(int countdown) {
                }

                @Override
                protected void onStartPush(List<String> fileNames, boolean background) {
                }

                @Override
                protected void onClosePush() {
                }
            };
        }

        @Override
        protected Params doInBackground(String... params) {
            try {
                Params theParams = new Params(mCameraService);
                if (!isCancelled()) {
                    theParams.mApiVersion = mCameraService.getApiVersion();
                }
                if (theParams.mApiVersion != null && !isCancelled()) {
                    theParams.mCamName = mCameraService.getCamName();
                }
                if (theParams.mCamName != null && !isCancelled()) {
                    // set service name
                    theParams.mServiceName = theParams.mCamName;

                    // set TYP
                    theParams.setTYP(theParams.mCamName.substring(0, 2));

                    // set MDL
                    int theIndex = theParams.mCamName.lastIndexOf('-');
                    if (theIndex != -1) {
                        theParams.setMDL(theParams.mCamName.substring(0, theIndex));
                    }
                    return theParams;
                }
            } catch (Exception e) {
                Log.e(TAG, "Exception caught in doInBackground", e);
            }
            return null;
        }

        @Override
        protected void onCancelled() {
            Log.v(TAG, "onCancelled");
            mCameraService = null;
        }

        @Override
        protected void onPostExecute(Params result) {
            // The CameraService reference is dropped after either outcome.
            mCameraService = null;
            onCompletion(result);
        }
    }
}
