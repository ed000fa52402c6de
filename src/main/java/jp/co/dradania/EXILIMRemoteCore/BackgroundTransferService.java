/*
 * Downloads images in the background and re-arms itself with an alarm so that the work repeats.
 * startServiceFromActivity and scheduleNext build an intent through intentForService that carries
 * the command, URL and interval as extras. onHandleIntent reads these extras back on the
 * IntentService worker thread, broadcasts progress, and calls execTask. execTask fetches and
 * registers images through ImageDownloader, then calls scheduleNext to set an RTC_WAKEUP alarm
 * that starts the service again. stopServiceFromActivity cancels that alarm by building an equal
 * PendingIntent.
 */
package jp.co.dradania.EXILIMRemoteCore;

import android.app.AlarmManager;
import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.os.Handler;
import android.util.Log;
import android.widget.Toast;

import java.util.List;

import jp.co.dradania.EXILIMRemoteCore.ImageDownloader.Image;

/**
 * BackgroundTransferServiceクラス。
 */
public  class BackgroundTransferService
extends IntentService  {

    /**
     * コンストラクタ。
     */
    public BackgroundTransferService() {
        // The name labels the single worker thread on which IntentService handles queued intents
        // one at a time.
        super("BackgroundTransferService");
    }

    /**
     * インテントを処理します。
     * 
     * @param inIntent インテント。
     */
    @Override
    protected void onHandleIntent(Intent inIntent) {
        try {
            // A null intent does nothing at all: no toast, no broadcast, no task and no next
            // alarm.
            if (inIntent != null) {
                // These keys must match the ones in intentForService character for character,
                // including the full-width space in the Command and URL keys.
                String theCommand = inIntent.getStringExtra("BackgroundTransferService\u3000Command");
                String theURL = inIntent.getStringExtra("BackgroundTransferService\u3000URL");
                // An intent without the interval extra falls back to 60 seconds, which happens
                // whenever the interval given to intentForService was 0 or negative.
                long theNextIntervalSec = inIntent.getLongExtra("BackgroundTransferService NextInterval", DefaultNextIntervalSec);

                // mHandler is created when the service is constructed on the main thread, so
                // posting to it shows the toast there instead of on the worker thread.
                mHandler.post(new DisplayToast("サービスを開始しました。"));

                // Listeners get a progress "start", a start message, the task, a finish message
                // and then "end". An exception in execTask skips the last two broadcasts.
                sendBroadcastMessage(BroadcastProgress, "start");
                sendBroadcastMessage(BroadcastMessage, "処理を始めます。");
                execTask(theCommand, theURL, theNextIntervalSec);
                sendBroadcastMessage(BroadcastMessage, "処理が終わりました。");
                sendBroadcastMessage(BroadcastProgress, "end");
            }
        } catch (Exception e)  {
            // Any exception ends this run without scheduling the next one, which stops the
            // repeating cycle.
            e.printStackTrace();
        }
    }

    /**
     * サービスを終了します。
     */
    @Override
    public void onDestroy()  {
        super.onDestroy();
        Log.d(TAG, "onDestroy");
    }

    /**
     * アクティビティからサービスを開始します。
     * 
     * @param inContextWrapper コンテクスト
     * @param inCommand コマンド
     * @param inURL URL
     * @param inNextIntervalSec 次の処理までの間隔（秒）
     */
    public static void startServiceFromActivity(ContextWrapper inContextWrapper,
                                                String inCommand,
                                                String inURL,
                                                long inNextIntervalSec) {
        if (inContextWrapper != null) {
            Intent theIntentForService = intentForService(inContextWrapper, inCommand, inURL, inNextIntervalSec);
            if (theIntentForService != null) {
                // This starts a run at once. Later runs come only from the alarms that execTask
                // sets.
                inContextWrapper.startService(theIntentForService);
            }
        }
    }

    /**
     * アクティビティからサービスを終了します。
     * 
     * @param inContextWrapper コンテクスト
     */
    public static void stopServiceFromActivity(ContextWrapper inContextWrapper) {
        if (inContextWrapper != null) {
            // The cancel intent has no extras. PendingIntent matching ignores extras, so it still
            // matches the alarm that scheduleNext set for the same component.
            Intent theIntentForService = intentForService(inContextWrapper, null, null, 0);
            if (theIntentForService != null) {
                // Request code 0 and FLAG_UPDATE_CURRENT are the same as in scheduleNext, which is
                // what makes the two PendingIntents equal.
                PendingIntent thePendingIntent = PendingIntent.getService(inContextWrapper.getBaseContext(), 0, theIntentForService, PendingIntent.FLAG_UPDATE_CURRENT);
                AlarmManager theAlarmManager = (AlarmManager)inContextWrapper.getSystemService(Context.ALARM_SERVICE);
                if (theAlarmManager != null) {
                    // Only the pending alarm is removed. A run already in progress finishes, and
                    // if it reaches scheduleNext it sets a new alarm.
                    theAlarmManager.cancel(thePendingIntent);
                }
            }
        }
    }

    /**
     * 次の処理をスケジューリングします。
     * 
     * @param inContextWrapper コンテクスト
     * @param inCommand コマンド
     * @param inURL URL
     * @param inNextIntervalSec 次の処理までの間隔（秒）
     */
    public static void scheduleNext(ContextWrapper inContextWrapper,
                                    String inCommand,
                                    String inURL,
                                    long inNextIntervalSec) {
        // A null context gives a null intent here, so nothing is scheduled.
        Intent theIntentForService = intentForService(inContextWrapper, inCommand, inURL, inNextIntervalSec);
        if (theIntentForService != null) {
            if (inContextWrapper != null) {
                PendingIntent theAlarmSender = PendingIntent.getService(inContextWrapper.getBaseContext(), 0, theIntentForService, PendingIntent.FLAG_UPDATE_CURRENT);
                AlarmManager theAlarmManager = (AlarmManager)inContextWrapper.getSystemService(Context.ALARM_SERVICE);
                if (theAlarmManager != null) {
                    long theNow = System.currentTimeMillis();
                    // The delay is seconds times 1000 added to wall-clock time. For example, 60
                    // seconds fires 60000 ms from now. Because the PendingIntent is reused, a
                    // newer alarm replaces the pending one.
                    theAlarmManager.set(AlarmManager.RTC_WAKEUP, theNow + (1000 * inNextIntervalSec), theAlarmSender);
                }
            }
        }
    }

    /**
     * 処理を実行します。
     * @param inCommand コマンド
     * @param inURL URL
     * @param inNextSecs 処理間隔時間（秒）
     */
    private void execTask(String inCommand, String inURL, long inNextSecs) {
        Log.i(TAG, "execTask(" + inCommand + ", " + inURL + ", " + inNextSecs + ")");

        // This assumes the application object is a RemoteApp. Otherwise the cast throws, and
        // onHandleIntent catches the exception.
        RemoteApp theRemoteApp = (RemoteApp)getApplicationContext();
        if (theRemoteApp != null) {
            ImageDownloader theImageDownloader = new ImageDownloader(theRemoteApp, new PresentationHandler(), true);
            List<String> theFileNames = null;
            List<ImageDownloader.Image> theImages = theImageDownloader.getImages(theFileNames, false);
            // When no image list comes back, no next alarm is set, so the periodic cycle ends
            // here.
            if (theImages != null) {
                theImageDownloader.registImages(theImages, this);

                // 次回のリクエストをスケジューリング
                scheduleNext(this, inCommand, inURL, inNextSecs);
            }
        }
    }

    /**
     * サービスを指定するインテントを生成します。
     * 
     * @param inContextWrapper コンテクスト
     * @param inCommand コマンド
     * @param inURL URL
     * @param inNextIntervalSec 次の処理までの間隔（秒）
     * @return サービスを指定するインテント
     */
    private static Intent intentForService(ContextWrapper inContextWrapper,
                                           String inCommand,
                                           String inURL,
                                           long inNextIntervalSec) {
        Intent theIntentForService = null;
        if (inContextWrapper != null) {
            theIntentForService = new Intent(inContextWrapper.getBaseContext(), BackgroundTransferService.class);
            if (inCommand != null) {
                theIntentForService.putExtra("BackgroundTransferService\u3000Command", inCommand);
            }
            if (inURL != null) {
                theIntentForService.putExtra("BackgroundTransferService\u3000URL", inURL);
            }
            // A zero or negative interval is left out of the intent, so the receiving run uses the
            // 60-second default.
            if (inNextIntervalSec > 0) {
                theIntentForService.putExtra("BackgroundTransferService NextInterval", inNextIntervalSec);
            }
        }
        return theIntentForService;
    }

    /**
     * ブロードキャストメッセージを送信します。
     *
     * @param inKey キー
     * @param inMessage メッセージ
     */
    private void sendBroadcastMessage(String inKey, String inMessage) {
        // The intent only has an action and one extra named by inKey, so receivers filter on
        // BroadcastAction and then check which key is present.
        Intent theBroadcastIntent = new Intent();
        theBroadcastIntent.putExtra(inKey, inMessage);
        theBroadcastIntent.setAction(BroadcastAction);
        getBaseContext().sendBroadcast(theBroadcastIntent);
    }

    /**
     * DisplayToast実装クラス。
     */
    private class DisplayToast implements Runnable {
        public DisplayToast(String inText){
            mText = inText;
        }

        @Override
        public void run() {
            // The toast uses the application context because it may still be showing after this
            // service has been destroyed.
            Toast.makeText(getApplicationContext(), mText, Toast.LENGTH_SHORT).show();
        }

        String mText;
    }

    /**
     * ImageDownloader.PresentationHandler実装クラス。
     */
    private class PresentationHandler implements ImageDownloader.PresentationHandler {
        @Override
        public boolean isCanceled() {
            // Always returning false means the downloader is never asked to stop from here. The
            // other callbacks only log.
            return false;
        }
        @Override
        public void add(Image inImage) {
            Log.i(TAG, "PresentationHandler.add(Image)");
        }
        @Override
        public void start(int inNumTargets) {
            Log.i(TAG, "PresentationHandler.start(" + inNumTargets + ")");
        }
        @Override
        public void start(Image inImage, int inIndex) {
            Log.i(TAG, "PresentationHandler.start(Image, " + inIndex + ")");
        }
        @Override
        public void update(Image inImage) {
        }
        @Override
        public void done(Image inImage) {
            Log.i(TAG, "PresentationHandler.done(Image)");
        }
        @Override
        public void done(int inResult, int inNumSucceeded) {
            Log.i(TAG, "PresentationHandler.done(" + inResult + ", " + inNumSucceeded + ")");
        }
    }

    /**
     * 次の実行までの間隔（秒）のデフォルト値。
     */
    public static final int DefaultNextIntervalSec = 60;

    /**
     * ブロードキャストするアクション。
     */
    public static final String BroadcastAction = "BroadcastAction";

    /**
     * ブロードキャストするメッセージ。
     */
    public static final String BroadcastMessage = "BroadcastMessage";

    /**
     * ブロードキャストする処理状態を示す値。
     */
    public static final String BroadcastProgress = "BroadcastProgress";

    /**
     * Handler。
     */
    private Handler mHandler = new Handler();

    /**
     * タグ。
     */
    private static final String TAG = "BackgroundTransferService";
}
