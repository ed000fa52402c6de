/*
 * Shows the photos and videos that a connected camera pushes to the phone, as a grid of cells with
 * thumbnails, progress bars and status text, and then offers follow-up actions. onCreate builds
 * the grid adapter and registers a notification listener. When a push starts, the listener either
 * runs a PhotoReceiver, whose download thread reports through PresentationHandler callbacks that
 * move onto the UI thread to add or refresh cells, or starts a background service and listens for
 * its broadcasts. When the download ends, PhotoReceiver.complete either waits for the next push or
 * disconnects, then finishes the activity or shows an ActionPanel. While dialogs are open, the
 * inherited flags mPreventFinishOnPause and mIgnoreNetworkDisconnected are raised, and they are
 * lowered again when the dialogs close.
 */
package jp.co.dradania.EXILIMRemote;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.ColorFilter;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import jp.co.dradania.EXILIMRemote.ImageDownloader.Image;

public class ReceivePhotoActivity extends CameraActivity {
    private final String TAG = "ReceivePhotoActivity";
    private ArrayAdapter<Image> mAdapter;
    /**
     * True only when the launching intent's "type" extra is exactly "diff". It switches the start
     * message, shows the spinner, and on success makes the activity finish without asking the
     * user.
     */
    private boolean mIsTransferTypeDiff;
    /**
     * Pixel width of one grid column, computed as screen width divided by column count in
     * adjustToOrientation. getView reads it only when it inflates a new cell.
     */
    private int mGridWidth;
    /**
     * Non-null only while the non-cancelable waiting dialog is on screen; dismissWaitingAlert sets
     * it back to null.
     */
    private AlertDialog mWaitingAlertDialog;
    private ActionPanel mActionPanel;
    /**
     * Receiver for background-service broadcasts. Any previous one is unregistered before it is
     * replaced, and the latest one is unregistered in onDestroy.
     */
    private BroadcastReceiver mBroadcastReceiver;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setTitle(LocalizedString.getString("Receive Photo"));
        setContentView(R.layout.activity_receive_photo);
        
        final Intent theIntent = getIntent();
        if (theIntent != null) {
            mIsTransferTypeDiff = theIntent.getStringExtra("type").equals("diff");
        }

        // The layout resource is 0 because getView inflates receive_photo_list_item itself and
        // never relies on ArrayAdapter's default inflation.
        mAdapter = new ArrayAdapter<Image>(this, 0) {
            @Override
            public View getView(int inPosition, View inConvertView, ViewGroup inParent) {
                // Only newly inflated cells get sized here; a recycled view keeps the size it had
                // when it was created. adjustToOrientation sets the adapter again so that cells
                // are rebuilt with the new width.
                if (inConvertView == null) {
                    LayoutInflater theInflater =
                        (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    inConvertView = theInflater.inflate(R.layout.receive_photo_list_item, null);

                    View theImageView = inConvertView.findViewById(R.id.imageView);
                    ViewGroup.LayoutParams theParams = theImageView.getLayoutParams();
                    int theLeftMargin = 0, theRightMargin = 0, theTopMargin = 0, theBottomMargin = 0;
                    if (theParams instanceof ViewGroup.MarginLayoutParams) {
                        theLeftMargin = ((ViewGroup.MarginLayoutParams) theParams).leftMargin;
                        theRightMargin = ((ViewGroup.MarginLayoutParams) theParams).rightMargin;
                        theTopMargin = ((ViewGroup.MarginLayoutParams) theParams).topMargin;
                        theBottomMargin = ((ViewGroup.MarginLayoutParams) theParams).bottomMargin;
                    }
                    // Fits the image view, plus its horizontal margins, into one column and gives
                    // it a 4:3 shape. Example: a 1080 px portrait screen gives mGridWidth 540;
                    // with 8 px margins on each side the width is 524 and the height is 524*3/4 =
                    // 393.
                    theParams.width = mGridWidth - (theLeftMargin + theRightMargin);
                    theParams.height = theParams.width * 3 / 4;

                    theImageView.requestLayout();
                }

                final Image theImage = getItem(inPosition);
                // A progress maximum of 0 marks an item whose transfer has not started yet; its
                // cell shows the veil and the "Waiting..." title.
                final boolean theIsWaiting = (theImage.mProgressMax == 0);
                // 結果が -1 以外（転送中を含む）は未成功
                final boolean theIsNotSucceeded = (theImage.getResult() != -1);
                // A result of 0 means the transfer is still running. Together with the rule above:
                // -1 is success, 0 is in progress, and any other value is a finished failure.
                final boolean theIsInProgress = (theImage.getResult() == 0);

                ImageView theBitmapView = (ImageView) inConvertView.findViewById(R.id.bitmapView);
                theBitmapView.setImageBitmap(theImage.mThumbnail);
                ColorFilter theFilter = null;
                // Waiting items and failed items are drawn in grayscale. Example: result 0 keeps
                // the colour; result 3 (not 0, not -1) turns it gray.
                if (theIsWaiting || (!theIsInProgress && theIsNotSucceeded)) {
                    ColorMatrix theMatrix = new ColorMatrix();
                    theMatrix.setSaturation(0);
                    theFilter = new ColorMatrixColorFilter(theMatrix);
                }
                // A null filter is also applied on purpose, to clear any grayscale left on a
                // recycled cell.
                theBitmapView.setColorFilter(theFilter);

                View theVeilView = inConvertView.findViewById(R.id.veilView);
                theVeilView.setVisibility(theIsWaiting ? View.VISIBLE: View.INVISIBLE);

                View theVideoIcon = inConvertView.findViewById(R.id.videoIcon);
                theVideoIcon.setVisibility(theImage.mIsVideo ? View.VISIBLE : View.INVISIBLE);

                TextView theTitleView = (TextView) inConvertView.findViewById(R.id.titleView);
                theTitleView.setText(theIsWaiting ? LocalizedString.getString("Waiting...") : theImage.mFileName);

                ProgressBar theProgressBar = (ProgressBar) inConvertView.findViewById(R.id.progressBar);
                theProgressBar.setVisibility(theIsInProgress ? View.VISIBLE : View.INVISIBLE);
                if (theIsInProgress) {
                    // A negative maximum means the size is unknown, so the bar spins instead of
                    // showing a fraction.
                    if (theImage.mProgressMax >= 0) {
                        theProgressBar.setIndeterminate(false);
                        theProgressBar.setMax(theImage.mProgressMax);
                    } else {
                        theProgressBar.setIndeterminate(true);
                    }
                    theProgressBar.setProgress(theImage.getProgress());
                }

                TextView theMessageView = (TextView) inConvertView.findViewById(R.id.messageView);
                // The message line stays hidden unless some text was set for an unsuccessful item.
                boolean theVisible = false;
                if (theIsNotSucceeded) {
                    String theMessage = null;
                    if (theMessage != null) {
                        theMessageView.setText(theMessage);
                        theVisible = true;
                    }
                }
                theMessageView.setVisibility(theVisible ? View.VISIBLE : View.INVISIBLE);

                return inConvertView;
            }
        };
        getImageGridView().setAdapter(mAdapter);

        TextView theMessageView = (TextView) findViewById(R.id.messageView);
        // The hint differs by transfer type: diff transfers are processed in the camera first,
        // while ordinary pushes wait for the camera to send.
        theMessageView.setText(LocalizedString.getString(isTransferTypeDiff() ? "Please wait a moment, processing image in camera." : "Wait for send images from camera."));

        TextView theConnectionStatusTextView = (TextView) findViewById(R.id.connectionStatusTextView);
        theConnectionStatusTextView.setText(LocalizedString.getString("Connecting"));

        // The spinner shows only for diff transfers. setImages and addImage hide it as soon as the
        // first content arrives.
        setVisibilityActivityIndicator(isTransferTypeDiff());

        // The device icon and name are filled in only when a camera service exists; otherwise the
        // layout defaults stay.
        CameraService theCameraService = mApplicationContext.getCameraService();
        if (theCameraService != null) {
            CameraConnectionManager theCameraConnectionManager = mApplicationContext.getCameraConnectionManager();
            setDevice(theCameraConnectionManager.getIcon(), theCameraConnectionManager.getName());
        }

        // runOnUiThread runs the update at once here because onCreate is already on the UI thread.
        setStatusToIdle();

        setNotificationListener(new NotificationListener() {
            private PhotoReceiver mPhotoReceiver;
            private PhotoReceiverViaService mPhotoReceiverViaService;

            public void onTerminate() {
                disconnect();
            }

            // A background push goes through BackgroundTransferService and broadcasts; a
            // foreground push downloads the listed files directly. Both branches report that the
            // push was accepted.
            public boolean onStartPush(List<String> inFileList, boolean isBackgroundTransfer) {
                if (isBackgroundTransfer){
                    // BackgroundTransferService 経由で受信する
                    if (mBroadcastReceiver != null) {
                        unregisterReceiver(mBroadcastReceiver);
                    }
                    mPhotoReceiverViaService = new PhotoReceiverViaService(ReceivePhotoActivity.this);
                    mBroadcastReceiver = mPhotoReceiverViaService.setupBroadcastReceiverToActivity();
                    mPhotoReceiverViaService.start();
                }else {
                    // フォアグラウンドでの連続受信
                    mPhotoReceiver = new PhotoReceiver(ReceivePhotoActivity.this);
                    mPhotoReceiver.start(inFileList);
                }
                return true;
            };

            // Stops whichever receivers have been created. Both can exist if pushes of both kinds
            // happened during this activity's life.
            public void onStopPush(int inResult) {
                if (mPhotoReceiver != null) {
                    mPhotoReceiver.stop();
                }
                if (mPhotoReceiverViaService != null) {
                    mPhotoReceiverViaService.stop();
                }
            };
        });
    }
    
    @Override
    protected void onDestroy() {
    	Log.i(TAG, "onDestroy:");
    	// Needed because the receiver was registered on this activity; a receiver left registered
    	// would outlive the activity.
    	if (mBroadcastReceiver != null) {
    		unregisterReceiver(mBroadcastReceiver);
    	}
		super.onDestroy();
	}

	@Override
    protected void onResume() {
        super.onResume();
        // The column count and cell width are recomputed on every resume as well as on each
        // configuration change.
        adjustToOrientation(getResources().getConfiguration());
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    public void onConfigurationChanged(Configuration inConfig) {
        super.onConfigurationChanged(inConfig);
        adjustToOrientation(inConfig);
    }

    private boolean isTransferTypeDiff() {
        return mIsTransferTypeDiff;
    }

    /**
     * Portrait uses 2 columns; landscape and an undefined orientation use 3. Example: a 1920 px
     * landscape width gives a column width of 1920/3 = 640.
     */
    private void adjustToOrientation(Configuration inConfig) {
        int theNumColumns = 0;
        switch (inConfig.orientation) {
        case Configuration.ORIENTATION_PORTRAIT:
            theNumColumns = 2;
            break;

        default:
            theNumColumns = 3;
            break;
        }
        getImageGridView().setNumColumns(theNumColumns);

        // 列幅は画面幅から算出する
        DisplayMetrics theMetrics = getResources().getDisplayMetrics();
        mGridWidth = theMetrics.widthPixels / theNumColumns;

        // Setting the same adapter again makes the grid rebuild its cells, so new cells get the
        // updated mGridWidth.
        getImageGridView().setAdapter(mAdapter);
    }

    /**
     * A null icon or null name leaves the matching view as it was.
     */
    private void setDevice(Bitmap inIcon, String inName) {
        if (inIcon != null) {
            ImageView theImageView = (ImageView) findViewById(R.id.deviceIconView);
            theImageView.setImageBitmap(inIcon);
        }

        if (inName != null) {
            TextView theTextView = (TextView) findViewById(R.id.deviceNameView);
            theTextView.setText(inName);
        }
    }

    /**
     * Replaces all cells with the given list and must run on the UI thread.
     * PhotoReceiver.resumeActivity uses it to redraw the progress made so far. A null list leaves
     * the grid empty, and the status then shows the count values passed in.
     */
    final void setImages(List<Image> inImages, int inCount, int inNumImages) {
        setMessageVisibility(View.INVISIBLE);
        setVisibilityActivityIndicator(false);

        Log.w(TAG, "mAdapter=" + mAdapter);
        Log.w(TAG, "images=" + inImages);
        mAdapter.clear();
        if (inImages != null) {
            for (Image theImage: inImages) {
                mAdapter.add(theImage);
            }
        }
        Log.w(TAG, "pass.");

        setStatusToProgress(inCount, inNumImages);
    }

    /**
     * Adds one cell. Only the first image (index 0) triggers an explicit refresh and a scroll;
     * later additions show up through the adapter's own change notification and do not move the
     * grid.
     */
    final void addImage(Image inImage) {
        setMessageVisibility(View.INVISIBLE);
        setVisibilityActivityIndicator(false);

        mAdapter.add(inImage);

        if (inImage.mIndex == 0) {
            updateImageView(inImage);
        }
    }

    /**
     * Redraws every visible cell from the current Image fields. With a non-null image, it also
     * scrolls that image's position into view.
     */
    final void updateImageView(Image inImage) {
        mAdapter.notifyDataSetChanged();

        if (inImage != null) {
            int theIndex = mAdapter.getPosition(inImage);
            scrollToVisible(theIndex);
        }
    }
    
    /**
     * The download thread calls this, so finish is posted to the UI thread.
     */
    private void finishOnUiThread() {
    	runOnUiThread(new Runnable() {
			public void run() {
		    	finish();
			}
    	});
    }

    /**
     * Shows the "Wait for images." status inside the "Status: %@" pattern.
     */
    private void setStatusToIdle() {
        runOnUiThread(new Runnable() {
            public void run() {
                setStatusText(LocalizedString.getString("Status: %@", LocalizedString.getString("Wait for images.")));
            }
        });
    }

    /**
     * Can be called from the download thread; the format gets the current item count and the
     * total.
     */
    private void setStatusToProgress(final int inCount, final int inNumImages) {
        runOnUiThread(new Runnable() {
            public void run() {
                setStatusText(LocalizedString.getString("fmtImagePushCopying", inCount, inNumImages));
            }
        });
    }

    private void setStatusToDone(final int inCount) {
        runOnUiThread(new Runnable() {
            public void run() {
                setStatusText(LocalizedString.getString("fmtImagePushComplete", inCount));
            }
        });
    }

    /**
     * Targets the centre hint text, looked up by id.
     */
    private void setMessageVisibility(int inVisibility) {
        View theMessageView = findViewById(R.id.messageView);
        theMessageView.setVisibility(inVisibility);
    }

    private void setVisibilityActivityIndicator(boolean inShow) {
        View theActivityIndicator = findViewById(R.id.activityIndicator);
        theActivityIndicator.setVisibility(inShow ? View.VISIBLE : View.GONE);
    }

    private GridView getImageGridView() {
        return (GridView) findViewById(R.id.imageGridView);
    }

    private void setStatusText(String inText) {
        TextView theView = (TextView) findViewById(R.id.connectionStatusTextView);
        theView.setText(inText);
    }

    /**
     * Posted to the main looper so the scroll runs after the pending adapter changes have been
     * laid out. Smooth scrolling is added only on API level 8 and later.
     */
    private void scrollToVisible(final int inPosition) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                GridView theGridView = getImageGridView();
                theGridView.setSelection(inPosition);

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
                    theGridView.smoothScrollToPosition(inPosition);
                }
            }
        });
    }

    /**
     * Maps the result code to a message through ImageDownloader.getMessage. While the alert is up,
     * pausing or losing the network must not close the activity; dismissing the alert clears both
     * flags and finishes.
     */
    private void showCompletionAlert(final int inResult, final int inNumImages) {
        runOnUiThread(new Runnable() {
            public void run() {
                String theMessage = ImageDownloader.getMessage(inResult);

                AlertDialog theDialog = new AlertDialog.Builder(ReceivePhotoActivity.this).setMessage(theMessage).setNeutralButton(LocalizedString.getString("OK"), null).show();
                theDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    public void onDismiss(DialogInterface inDialog) {
                        mPreventFinishOnPause = false;
                        mIgnoreNetworkDisconnected = false;
                        ReceivePhotoActivity.this.finish();
                    }
                });
                mPreventFinishOnPause = true;
                mIgnoreNetworkDisconnected = true;
            }
        });
    }

    /**
     * Any existing waiting dialog is closed first, so at most one is on screen. Because it cannot
     * be cancelled, it stays until closeWaitingAlert runs.
     */
    private void showWaitingAlert() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                dismissWaitingAlert();
                if (mWaitingAlertDialog == null) {
                    mWaitingAlertDialog = new AlertDialog.Builder(ReceivePhotoActivity.this).setTitle(LocalizedString.getString("Wait receive"))
                            .setMessage(LocalizedString.getString("If you disconnect Wi-Fi, release it with camera.")).setCancelable(false).show();
                }
            }
        });
    }

    private void closeWaitingAlert() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                dismissWaitingAlert();
            }
        });
    }

    /**
     * Must run on the UI thread. It clears the two inherited flags only when a dialog was actually
     * open.
     */
    private void dismissWaitingAlert() {
        if (mWaitingAlertDialog != null) {
            mWaitingAlertDialog.dismiss();
            mWaitingAlertDialog = null;
            mPreventFinishOnPause = false;
            mIgnoreNetworkDisconnected = false;
        }
    }

    /**
     * Calls the camera service's waitPush on its own thread and only logs a nonzero result. It
     * does nothing when no camera service exists.
     */
    private void waitPush() {
        Thread theThread = new Thread() {
            @Override
            public void run() {
                CameraService theCameraService = mApplicationContext.getCameraService();
                if (theCameraService != null) {
                    int theResult = theCameraService.waitPush();
                    if (theResult != 0) {
                        Log.e(TAG, "waitPush returns " + theResult);
                    }
                }
            }
        };
        Util.startAndJoin(theThread);
    }

    /**
     * Builds a new panel for each completed push, replacing the previous reference, and shows it
     * on the UI thread.
     */
    private void showActionPanel(final List<Image> inImages) {
        runOnUiThread(new Runnable() {
            public void run() {
                mActionPanel = new ActionPanel(inImages);
                if (mActionPanel != null) {
                    mActionPanel.show();
                }
            }
        });
    }

    /**
     * Called at the start of a new push so that a panel from the previous push does not stay on
     * screen.
     */
    private void closeActionPanel() {
        if (mActionPanel != null) {
            mActionPanel.dismiss();
        }
    }

    /**
     * Posted to the UI thread because PhotoReceiver.start may run elsewhere.
     */
    public void clearAllCell() {
        runOnUiThread(new Runnable() {
			
        	//　GridViewの表示内容を消去
			public void run() {
		        mAdapter.clear();
			}
		});
        
    }

    // 受信した画像を他アプリへ送信する
    private void sendToOtherApplication(List<Image> inImages) {
        // One item is shared with ACTION_SEND as a file URI built from its local path. Several
        // items use ACTION_SEND_MULTIPLE, preferring each item's stored Uri. An empty list builds
        // no intent and shows nothing.
        if (inImages != null) {
            Intent theIntent = null;
            if (inImages.size() == 1) {
                Image theImage = inImages.get(0);
                theIntent = new Intent(Intent.ACTION_SEND);
                if (theIntent != null) {
                    theIntent.setType(theImage.mIsVideo ? "video/mp4" : "image/jpeg");
                    theIntent.putExtra(Intent.EXTRA_SUBJECT, theImage.mFileName);
                    theIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(theImage.mLocalPath)));
                    theIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                }
            } else if (inImages.size() > 1) {
                ArrayList<Uri> theUriList = new ArrayList<Uri>();
                if (theUriList != null) {
                    boolean isAllJpeg = true;
                    boolean isAllVideo = true;
                    for (Image theImage : inImages) {
                        Log.i(TAG, "LocalPath=\"" + theImage.mLocalPath + "\", Uri=\"" + theImage.mUri + "\"");
                        theUriList.add(theImage.mUri != null ? theImage.mUri : Uri.fromFile(new File(theImage.mLocalPath)));
                        if (theImage.mIsVideo) {
                            isAllJpeg = false;
                        } else {
                            isAllVideo = false;
                        }
                    }
                    theIntent = new Intent(Intent.ACTION_SEND_MULTIPLE);
                    if (theIntent != null) {
                        String theMIMEType = "*/*";
                        if (isAllJpeg) {
                            theMIMEType = "image/jpeg";
                        } else if (isAllVideo) {
                            theMIMEType = "video/mp4";
                        }
                        Log.i(TAG, "MIMEType=\"" + theMIMEType + "\"");
                        theIntent.setType(theMIMEType);
                        theIntent.putExtra(Intent.EXTRA_SUBJECT, String.format("%d files", inImages.size()));
                        theIntent.putExtra(Intent.EXTRA_STREAM, theUriList);
                        theIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    }
                }
            }
            if (theIntent != null) {
                startActivity(Intent.createChooser(theIntent, LocalizedString.getString("Send to SNS")));
            }
        }
    }

    // 自アプリ以外に Intent を処理できる Activity があるか
    private boolean canHandleIntent(Intent inIntent) {
        // Returns false when no activity matches, or when the only match belongs to this app.
        // Example: matches are this app plus one other app, so the result is true.
        if (inIntent != null) {
            List<ResolveInfo> theActivities = getPackageManager().queryIntentActivities(inIntent, PackageManager.MATCH_DEFAULT_ONLY);
            if (theActivities.size() > 0) {
                if (theActivities.size() == 1) {
                    for (ResolveInfo theResolveInfo : theActivities) {
                        if (theResolveInfo.activityInfo.packageName.equals(getApplication().getPackageName())) {
                            return false;
                        }
                    }
                }
                return true;
            }
        }
        return false;
    }

    //
    // 管理ヘルパークラス
    //

    private class ActionPanel {
        /**
         * The images offered for sharing when the user picks the send item.
         */
        private List<Image> mImages;
        /**
         * The open action dialog; it is set to null when an item is chosen or dismiss runs.
         */
        private AlertDialog mAlertDialog;

        public ActionPanel(List<Image> inImages) {
            mImages = inImages;
        }

        /**
         * The item indices depend on the preference. With the preference on: 0 preview, 1 send, 2
         * quit. With it off: 0 send, 1 quit. The two switches below must keep the same order as
         * the list built here.
         */
        public void show() {
            final boolean isLaunchSceneApplication = AppPreferences.getIsLaunchSceneApplication(ReceivePhotoActivity.this);

            ArrayList<String> theArrayList = new ArrayList<String>();
            if (isLaunchSceneApplication) {
                theArrayList.add(LocalizedString.getString("Preview photo in Scene"));
            }
            theArrayList.add(LocalizedString.getString("Send to SNS"));
            theArrayList.add(LocalizedString.getString("Quit WiFi"));

            mAlertDialog = new AlertDialog.Builder(ReceivePhotoActivity.this).setTitle(LocalizedString.getString("Transfer complete")).setCancelable(false)
                    .setItems(theArrayList.toArray(new String[0]), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface inDialog, int inWhichItem) {
                            inDialog.dismiss();
                            mAlertDialog = null;

                            if (isLaunchSceneApplication) {
                                switch (inWhichItem) {
                                case 0:
                                    // The activity finishes only when the launcher's dialog is
                                    // dismissed; the camera link is dropped right away.
                                    SceneLauncher.launchWithReferer(ReceivePhotoActivity.this, "casio_exr_st", new DialogInterface.OnDismissListener() {
                                        public void onDismiss(DialogInterface inDialog) {
                                            preventFinish(false);
                                            finish();
                                        }
                                    }, mApplicationContext.getNetworkStateChecker());
                                    disconnect();
                                    break;

                                case 1:
                                    // The chooser is started before disconnecting, so the share
                                    // target still gets the files.
                                    sendToOtherApplication(mImages);
                                    preventFinish(false);
                                    disconnect();
                                    break;

                                case 2:
                                    preventFinish(false);
                                    finish();
                                    break;

                                default:
                                    break;
                                }
                            } else {
                                switch (inWhichItem) {
                                case 0:
                                    sendToOtherApplication(mImages);
                                    preventFinish(false);
                                    disconnect();
                                    break;

                                case 1:
                                    preventFinish(false);
                                    finish();
                                    break;

                                default:
                                    break;
                                }
                            }
                        }
                    }).show();
            // Raised after show and lowered by each menu choice, so pausing or losing the network
            // cannot end the activity while the panel waits for a choice.
            preventFinish(true);
        }

        public void dismiss() {
            if (mAlertDialog != null) {
                mAlertDialog.dismiss();
                mAlertDialog = null;
            }
        }

        /**
         * Both inherited flags always move together here.
         */
        private void preventFinish(boolean inPrevent) {
            ReceivePhotoActivity.this.mPreventFinishOnPause = inPrevent;
            ReceivePhotoActivity.this.mIgnoreNetworkDisconnected = inPrevent;
        }
    }

    //
    // プッシュ対応
    //
    static class PhotoReceiver extends ImageDownloader.Handler<ReceivePhotoActivity> {
        private static final String TAG = "PhotoReceiver";
        /**
         * Progress counters written by PresentationHandler on the download thread and read by
         * resumeActivity to rebuild the status line.
         */
        int mCount;
        int mNumImages;

        public PhotoReceiver(ReceivePhotoActivity inActivity) {
            super(inActivity, true);
        }

        /**
         * Clears old cells and closes any open action panel before the download thread starts, so
         * a new push begins with an empty grid.
         */
        public void start(final List<String> inFileList) {
            mActivity.clearAllCell();
            mActivity.closeActionPanel();

            startDownloadThread(new Thread() {
                @Override
                public void run() {
                    download(inFileList, new PresentationHandler());
                }
            });
        };

        /**
         * The downloader is suspended first so that it cannot change items while the grid is
         * rebuilt from mImages. It resumes only after setImages has run on the UI thread.
         */
        @Override
        protected void resumeActivity() {
            // ImageDownloader の画像転送を一時停止し、表示を反映してから再開させる
            if (mImageDownloader != null) {
                mImageDownloader.suspend();
                mActivity.runOnUiThread(new Runnable() {
                    public void run() {
                        // 一時停止するまでのGridViewの表示状態の反映(すべて消去then途中までの画像を再描画)
                        mActivity.setImages(mImages, mCount, mNumImages);
                        
                        mImageDownloader.resume();
                    }
                });
            }
        }
        
        /**
         * An ordinary push from a camera for which isCameraSeriesTR returns false keeps the
         * connection and waits for the next push; diff transfers and those cameras disconnect.
         * After that, nothing more happens unless the handler is not paused.
         */
        @Override
        protected void complete(boolean isError) {
            if (mActivity != null) {
                boolean isTransferPushTypeDiff = mActivity.isTransferTypeDiff();
                boolean isCameraSeriesTR = mApplicationContext.getCameraConnectionManager().isCameraSeriesTR();
                if (!isTransferPushTypeDiff && !isCameraSeriesTR) {
                    mActivity.waitPush();
                } else {
                    mActivity.disconnect();
                }
                if (!mPaused) {
                    mActivity.setStatusToDone(mNumImagesWasSucceeded);

                    // On success: a diff transfer finishes silently, a cancelled push finishes,
                    // and any other push shows the action panel. On error, only the done count is
                    // shown.
                    if (!isError) {
                        // 差分転送の場合は、ユーザに通知せずにActivityを終了する
                        if (isTransferPushTypeDiff) {
                            mActivity.finishOnUiThread();
                        } else {
							if (!mCancel) {
								mActivity.showActionPanel(mImages);    // ユーザに通知
							} else {
								// Activityの終了
								mActivity.finishOnUiThread();
							}
                        }
                    }
                }
            }
        }

        //
        // ヘルパークラス
        //
        class PresentationHandler extends ImageDownloader.Handler<ReceivePhotoActivity>.PresentationHandler {
            @Override
            public void add(final Image inImage) {
                if (mActivity != null) {
                    mActivity.runOnUiThread(new Runnable() {
                        public void run() {
                            mActivity.addImage(inImage);
                        }
                    });
                }
            }

            @Override
            public void start(int inNumImages) {
                // Starts a new batch: the total is stored and the count resets to 0, so the status
                // reads 0 of the total.
                mNumImages = inNumImages;
                mCount = 0;

                if (mActivity != null) {
                    mActivity.setStatusToProgress(mCount, mNumImages);
                }
            }

            @Override
            public void start(Image inImage, int inCount) {
                // The count comes from the downloader, and the status and the cell for this image
                // are refreshed.
                mCount = inCount;

                if (mActivity != null) {
                    mActivity.setStatusToProgress(mCount, mNumImages);
                }

                updateImageView(inImage);
            }

            @Override
            public void done(Image inImage) {
                updateImageView(inImage);
            }

            @Override
            public void update(Image inImage) {
                // Passes null so the cells redraw progress without scrolling the grid on every
                // update.
                updateImageView(null);
            }

            /**
             * Shared path that moves each refresh onto the UI thread. It is skipped when the
             * handler has no activity.
             */
            private void updateImageView(final Image inImage) {
                if (mActivity != null) {
                    mActivity.runOnUiThread(new Runnable() {
                        public void run() {
                            mActivity.updateImageView(inImage);
                        }
                    });
                }
            }

        }
    }

    //
    // プッシュ対応(Service経由)
    //
    static class PhotoReceiverViaService
    {
    	private static final String TAG = "PhotoReceiverViaService";
    	/**
    	 * The activity that registers the receiver and starts the service.
    	 */
    	private ReceivePhotoActivity mReceivePhotoActivity;
    	
    	public PhotoReceiverViaService(ReceivePhotoActivity inActivity) {
    		mReceivePhotoActivity = inActivity;
        }
    	/**
    	 * Listens for intents with the action "BroadcastAction". The caller must keep the returned
    	 * receiver so it can unregister it later.
    	 */
    	public BroadcastReceiver setupBroadcastReceiverToActivity() {
    		IntentFilter theIntentFilter = new IntentFilter("BroadcastAction");
    		BroadcastReceiver theBroadcastReceiver = getBroadcastReceiver();
    		mReceivePhotoActivity.registerReceiver(theBroadcastReceiver, theIntentFilter);
    		return theBroadcastReceiver;
    	}
    	
    	/**
    	 * Starts BackgroundTransferService from the activity with a command name, a URL and a mode
    	 * value.
    	 */
    	public void start() {
    		Log.i(TAG, "PhotoReceiverViaService.start()");

    			String theUrlString = "http://203.0.113.1:80/camlink/getApiVersion";
        		long theMode = 300;
        		
    			BackgroundTransferService.startServiceFromActivity(mReceivePhotoActivity, "TestCmd", theUrlString, theMode);
    		
    	}
    	
    	public void stop() {
    		Log.i(TAG, "PhotoReceiverViaService.stop()");
    	}

    	private BroadcastReceiver getBroadcastReceiver()
    	{
    		BroadcastReceiver theBroadcastReceiver = new BroadcastReceiver(){
    		@Override 
    		  public void onReceive( Context inContext, Intent inIntent )
    		  {
    	          // An intent carrying "BroadcastMessage" shows a toast. Any other intent is
    	          // treated as progress and only logged.
    	          Bundle theBundle = inIntent.getExtras();
    	          
    	          // キーからオブジェクトを取り出します。
    	          String theMessage = theBundle.getString("BroadcastMessage");
    		      if (theMessage!=null) {         	  
    	              Toast.makeText(inContext, "onReceive! " + theMessage, Toast.LENGTH_LONG).show();
    	          }else {
    	        	  String theProgress = theBundle.getString("BroadcastProgress");
    	        	  Log.i(TAG, "From BackgroundTransferService: " + theProgress);
    	          }
    	      }
    		};
    		return theBroadcastReceiver;
    	}
    }
}
