/*
 * Shows the camera's live view and lets the user shoot remotely from it: touch-to-focus, zoom,
 * still shutter and movie recording with self-timer countdowns, flash and self-timer pickers, the
 * past-mode button, saving the camera's latest image to the phone, and the FullmiereService
 * swing-measurement flow. onCreate builds one inner helper per control, and each helper finds its
 * own views; the helpers then call each other directly and share mCamSetting, mCamStatus and
 * mMovieInfo. CamSettingScanner reads the camera settings once and CamStatusScanner polls the
 * status every second; both push the results into the helpers, whose update methods recompute
 * which views are enabled and visible. Camera commands run on worker threads handed to
 * Util.startAndJoin, with failures sent to onError, while view changes are posted through
 * runOnUiThread. onResume starts the live stream, location updates and scanners, and onPause stops
 * them in roughly the reverse order.
 */
package jp.co.dradania.EXILIMRemoteCore;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ConfigurationInfo;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.opengl.GLSurfaceView;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.Arrays;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

public class LiveViewActivity extends CameraActivity {
    private final static String TAG = "LiveViewActivity";
    /**
     * Bit flags passed to the correctViewValue methods of SelfTimerSwitch and LedLightSwitch to
     * say which mode change triggered the correction. The still/movie switch passes the first bit
     * and the past button passes the second. None (zero) lets correctViewValue update the cached
     * setting without sending a command to the camera.
     */
    private final static int kModeSelectorMask_None = 0;
    private final static int kModeSelectorMask_ByStillMovieMode = 0x01;
    private final static int kModeSelectorMask_ByPastOnOffMode = 0x02;
    /**
     * Delay value that SelfTimerSwitch maps to and from the "SelfTimer_Triple" dialog item.
     * SelfTimer.start does not count it down as given: any delay of this size or more is replaced
     * by SELF_TIMER_DELAY ticks.
     */
    private final static int SELF_TIMER_TRIPLE = 100;
    /**
     * Delay for the 10-second self-timer item. It is also the value the TR-series toggle sends
     * when switched on, and the countdown length used in place of SELF_TIMER_TRIPLE.
     */
    private final static int SELF_TIMER_DELAY = 10;

    /**
     * Set by the notification listener in Shutter when the network drops or the camera asks to
     * terminate. It is read when the completion alert closes, so the activity finishes only after
     * the user has seen the save result.
     */
    private boolean mTerminated;
    private SurfaceView mLiveView;
    /**
     * Only one of these two is set in onCreate, depending on whether the layout's live view is a
     * GLSurfaceView. getLiveViewImageRectProvider picks whichever is non-null to map touches into
     * image coordinates.
     */
    private SurfaceHolder.Callback mSurfaceHolderCallback;
    private GLSurfaceView.Renderer mGLSurfaceViewRenderer;
    /**
     * Overlay shown together with the thumbnail, message and progress views by
     * GetRecent.setImageViewVisibility, covering the live view while an image is fetched or a
     * blackout is emulated.
     */
    private View mLiveViewHider;
    private SelfTimerSwitch mSelfTimerSwitch;
    private LedLightSwitch mLedLightSwitch;
    private PhotographingModeIcon mPhotographingModeIcon;
    private ZoomButtons mZoomButtons;
    private PastButton mPastButton;
    private Shutter mShutter;
    private GetRecent mGetRecent;
    // Fullmiereボタン関連 Start
    private FullmiereButton mFullmiereButton;
    // Fullmiereボタン関連 End
    private GpsLabel mGpsLabel;
    /**
     * Camera settings filled by CamSettingScanner through cameraService.camSetting. The flash and
     * self-timer switches also write mDelay and mFlash here after a successful command, so it
     * serves as the local copy of the camera's current choice.
     */
    private CameraService.CamSetting mCamSetting = new CameraService.CamSetting();
    private CamSettingScanner mCamSettingScanner;
    /**
     * Camera status refreshed every second by CamStatusScanner. Shutter, GetRecent and PastButton
     * read mWaitMsg, mLatestImage, mLatestThumb and mContDone from it to decide what is enabled,
     * and the TR-series toggles read mDelay and mFlash.
     */
    private CameraService.CamStatus mCamStatus = new CameraService.CamStatus();
	/**
	 * Filled by RecentGetter.sendCommand just before the latest movie is downloaded in Fullmiere
	 * capture mode, then read when the download completes to build the intent string.
	 */
	private CameraService.MovieInfo mMovieInfo = new CameraService.MovieInfo();
    private CamStatusScanner mCamStatusScanner;
    /**
     * Both are cleared by Shutter.setActive while a shot, countdown or recording is active.
     * onPrepareOptionsMenu reads the first to grey out the menu, and focus reads the second to
     * drop focus requests.
     */
    private boolean mOptionsMenuEnabled = true;
    private boolean mFocusEnabled = true;
    // Fullmiereボタン関連 Start
    private FullmiereService mFullmiereService;
    /**
     * Set to IDLE by initFullmiereService before the service is bound, so
     * updateFullmiereServiceState always has a state to switch on.
     */
    private FullmiereService.State mFullmiereState;

    private FullmiereClubButton mFullmiereClubButton;
    /**
     * Set true by the swing button. Shutter.update then hides the shutter button,
     * FullmiereClubButton.update shows the club button, and RecentGetter fetches movie info and
     * hands the saved file to FullmiereService instead of showing the completion alert.
     */
    private boolean mFullmiereCaptureMode = false;

	/**
	 * Holds the most recent dialog shown by showFullmiereAlertDialog or
	 * showFullmiereAlertDialogWithCancel; the cancel listeners reset it to null.
	 */
	private Dialog mAlertDialog;
    // Fullmiereボタン関連 End
    @Override
    public void onConfigurationChanged(Configuration inConfig) {
        // Rotation is handled here rather than by recreating the activity, so the zoom spacer
        // width and the placement of the photographing-mode icon must be recomputed for the new
        // orientation.
        super.onConfigurationChanged(inConfig);
        adjustToOrientation(inConfig);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Adds a single menu entry; onOptionsItemSelected does not check which item was picked and
        // always opens the option dialog.
        menu.add(LocalizedString.getString("Option"));
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Greys out every item while Shutter has marked a shot or recording as active, so the
        // options cannot change mid-capture.
        for (int i = 0; i < menu.size(); ++i) {
            menu.getItem(i).setEnabled(mOptionsMenuEnabled);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        showOptionDialog();
        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setTitle(LocalizedString.getString("Live View"));

        boolean result = false;
        // Before API 11 the custom title bar must be requested before setContentView. The result
        // is kept because the title layout can be applied only if the request succeeded. On API 11
        // and later the action bar's custom view is used instead.
        if (Build.VERSION.SDK_INT < 11) {
            result = requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        }
        setContentView(R.layout.activity_live_view);
        if (Build.VERSION.SDK_INT < 11) {
            if (result) {
                getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.live_view_title);
            }
        } else {
            ActionBar ab = getActionBar();
            if (ab != null) {
                ab.setCustomView(R.layout.live_view_device);
                ab.setDisplayShowCustomEnabled(true);
            }
        }

        // The left title text may be absent from the inflated layouts, so it is filled only when
        // found.
        TextView tl = (TextView)findViewById(R.id.title_left_text);
        if (tl != null) {
            tl.setText(getTitle());
        }

        mLiveViewHider = findViewById(R.id.liveViewHider);
        // Each helper constructor finds its own views and installs listeners. The listeners reach
        // the other helpers only when they fire, so construction order matters only where a
        // constructor calls another object directly.
        mSelfTimerSwitch = new SelfTimerSwitch();
        mLedLightSwitch = new LedLightSwitch();
        mPhotographingModeIcon = new PhotographingModeIcon();
        mZoomButtons = new ZoomButtons();
        mPastButton = new PastButton();
        mShutter = new Shutter();
        mGetRecent = new GetRecent();
        mGpsLabel = new GpsLabel();
        // Fullmiereボタン関連 Start
        initFullmiereService();
        mFullmiereClubButton = new FullmiereClubButton();
        mFullmiereButton = new FullmiereButton();
        // Fullmiereボタン関連 End

        LiveViewManager liveViewManager = mApplicationContext.getLiveViewManager();
        // Without a LiveViewManager no stream is attached and no touch-to-focus listener is
        // installed, and mLiveView is not looked up.
        if (liveViewManager != null) {
            mLiveView = (SurfaceView)findViewById(R.id.liveView);

            // The layout's live view may be a GLSurfaceView or a plain SurfaceView. The GL path
            // picks a GLES 2 renderer when the device reports at least major version 2 in the
            // upper 16 bits of reqGlEsVersion and the API level allows setEGLContextClientVersion
            // (API 8); otherwise it falls back to a GLES 1 renderer. Either way the renderer is
            // kept so it can serve as the ImageRectProvider.
            if (mLiveView instanceof GLSurfaceView) {
                ActivityManager am = (ActivityManager)getSystemService(Context.ACTIVITY_SERVICE);
                ConfigurationInfo info = am.getDeviceConfigurationInfo();
                Log.i(TAG, "info.getGlEsVersion()=" + info.getGlEsVersion());
                if (Build.VERSION.SDK_INT >= 8 && info.reqGlEsVersion >= 0x00020000) {
                    ((GLSurfaceView)mLiveView).setEGLContextClientVersion(2);
                    mGLSurfaceViewRenderer = liveViewManager.getGLSurfaceViewRenderer(2);
                    ((GLSurfaceView)mLiveView).setRenderer(mGLSurfaceViewRenderer);
                    Log.i(TAG, "use GLSurfaceView(GLES 2).");
                } else {
                    if (Build.VERSION.SDK_INT >= 8) {
                        ((GLSurfaceView)mLiveView).setEGLContextClientVersion(1);
                    }
                    mGLSurfaceViewRenderer = liveViewManager.getGLSurfaceViewRenderer(1);
                    ((GLSurfaceView)mLiveView).setRenderer(mGLSurfaceViewRenderer);
                    Log.i(TAG, "use GLSurfaceView(GLES 1).");
                }
            } else {
                // A plain SurfaceView receives frames through the manager's holder callback, which
                // also serves as the ImageRectProvider for touch mapping.
                mSurfaceHolderCallback = liveViewManager.getSurfaceHolderCallback();
                mLiveView.getHolder().addCallback(mSurfaceHolderCallback);
                Log.i(TAG, "use SurfaceView.");
            }
            // Converts a touch into image pixel coordinates: the point is clamped to the drawn
            // image rectangle, offset by its top-left and divided by the display scale. For
            // example, with an image rect whose left is 100 and top is 50, and a scale of 2.0, a
            // touch at (300, 250) becomes (100, 100), and a touch at x = 40 is clamped to 100 and
            // gives ix = 0.
            mLiveView.setOnTouchListener(new View.OnTouchListener() {
                // Last image point sent to focus; (-1, -1) means none.
                private Point mLastPoint = new Point(-1, -1);

                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    boolean result = false;
                    switch (event.getAction()) {
                      case MotionEvent.ACTION_DOWN:
                          // DOWN resets the last point and then falls through into the MOVE
                          // handling, so both actions share the clamping and scaling code.
                          mLastPoint.x = mLastPoint.y = -1;
                      case MotionEvent.ACTION_MOVE:
                          {
                              float x = event.getX();
                              float y = event.getY();
                              LiveViewManager.ImageRectProvider provider = getLiveViewImageRectProvider();
                              RectF imageRect = provider.getImageRect();
                              if (x < imageRect.left) {
                                  x = imageRect.left;
                              } else if (x > imageRect.right) {
                                  x = imageRect.right;
                              }
                              if (y < imageRect.top) {
                                  y = imageRect.top;
                              } else if (y > imageRect.bottom) {
                                  y = imageRect.bottom;
                              }
                              PointF scale = provider.getImageScale();
                              int ix = (int)((x - imageRect.left) / scale.x);
                              int iy = (int)((y - imageRect.top) / scale.y);
                              // Only DOWN sends a focus request; MOVE is mapped but ignored.
                              // Because DOWN resets mLastPoint to -1 just before and the clamped
                              // point is not left of or above the rect, a positive scale makes
                              // every DOWN differ from the stored point.
                              if (event.getAction() == MotionEvent.ACTION_DOWN
                                      && (ix != mLastPoint.x || iy != mLastPoint.y)) {
                                  focus(ix, iy);
                                  mLastPoint.x = ix;
                                  mLastPoint.y = iy;
                              }
                              // Returning true for DOWN and MOVE consumes the gesture so later
                              // events of the same touch keep arriving here; other actions return
                              // false.
                              result = true;
                          }
                          break;
                    }
                    return result;
                }
            });
        }

        // On API 14 and later, when the device has no permanent menu key the spacer is given 48dp
        // of height; otherwise its height is set to 0.
        int waySaverMarginInPix = 0;
        if (Build.VERSION.SDK_INT >= 14) {
            ViewConfiguration vc = ViewConfiguration.get(this);
            if (! vc.hasPermanentMenuKey()) {
                waySaverMarginInPix = (int)Util.dipToPix(48.0f, this);
            }
        }
        View spacer = findViewById(R.id.spacer);
        ViewGroup.LayoutParams params = spacer.getLayoutParams();
        params.height = waySaverMarginInPix;
        spacer.setLayoutParams(params);

        // The device name and the settings scanner need a camera service. TR-series cameras get no
        // CamSettingScanner, so mCamSettingScanner stays null and the mode icon is hidden. Code
        // that reads the scanner checks for null or runs only on non-TR paths.
        CameraService cameraService = mApplicationContext.getCameraService();
        if (cameraService != null) {
            TextView tv = (TextView)findViewById(R.id.deviceNameView);
            if (tv != null) {
                CameraConnectionManager theCCM = mApplicationContext.getCameraConnectionManager();
                tv.setText(theCCM.getName());
            }

            if (! isCameraSeriesTR()) {
                mCamSettingScanner = new CamSettingScanner();
            } else {
                mPhotographingModeIcon.hideIcon();
            }
        }
        // The status scanner is created in every case, because onResume and onPause call it
        // without a null check.
        mCamStatusScanner = new CamStatusScanner();
    }

    @Override
    protected void onDestroy() {
        // Unbinds the service bound in initFullmiereService; termFullmiereService skips this when
        // the service was never created.
        super.onDestroy();
        // Fullmiereボタン関連 Start
        termFullmiereService();
        // Fullmiereボタン関連 End
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The configuration may have changed while paused, so the orientation-dependent layout is
        // refreshed before the stream restarts.
        adjustToOrientation(getResources().getConfiguration());
        if (mLiveView instanceof GLSurfaceView) {
            ((GLSurfaceView)mLiveView).onResume();
        }
        LiveViewManager liveViewManager = mApplicationContext.getLiveViewManager();
        if (liveViewManager != null) {
            liveViewManager.startLive();
        }
        mApplicationContext.getLocationUpdater().start();
        // CamSettingScanner.start schedules its single read only while its timer is null, and that
        // timer is never cleared, so settings are read at most once per activity instance.
        if (mCamSettingScanner != null) {
            mCamSettingScanner.start();
        }
        mCamStatusScanner.start();
    }

    @Override
    protected void onPause() {
        // Stops any shutter countdown or recording before the status polling, location updates and
        // stream are torn down, so no shot is left running while the activity is hidden.
        mShutter.stop();
        mCamStatusScanner.stop();
        mApplicationContext.getLocationUpdater().stop();
        LiveViewManager liveViewManager = mApplicationContext.getLiveViewManager();
        if (liveViewManager != null) {
            liveViewManager.endLive();
        }
        if (mLiveView instanceof GLSurfaceView) {
            ((GLSurfaceView)mLiveView).onPause();
        }
        super.onPause();
    }

    @Override
    protected void disconnect() {
        // Ends the live stream before the base class disconnects, so the stream is not left
        // reading from a closed connection.
        LiveViewManager liveViewManager = mApplicationContext.getLiveViewManager();
        if (liveViewManager != null) {
            liveViewManager.endLive();
        }
        super.disconnect();
    }

    // Fullmiereボタン関連 Start
    private void updateFullmiereServiceState(FullmiereService.State inState) {
        synchronized(this) {
            switch (mFullmiereState) {
              case IDLE:
                  switch (inState) {
                    case IDLE:
                        break;
                    case READY:
                        break;
                    case RUNNING:
                        break;
                  }
                  break;
              case READY:
                  switch (inState) {
                    case IDLE:
                    case READY:
                        // TODO: 元のLiveView画面へ戻る
Log.d(TAG, "TODO:元のLiveView画面へ戻る");
                        break;
                    case RUNNING:
                        break;
                  }
                  break;
              case RUNNING:
                  switch (inState) {
                    case IDLE:
                        break;
                    case READY:
                        break;
                    case RUNNING:
                        break;
                  }
                  break;
            }
        }
    }

    /**
     * Creates and binds the service, then registers one callback for "measure" events. Each event
     * carries an action name and a code and is handled on the UI thread. "conn_status" code 201
     * opens the swing-wait dialog, "started" code 200 clicks the shutter to begin capture, and
     * "finished" code 200 clicks it again to end capture. Other codes for conn_status (apart from
     * 101), started, address and finished open an error dialog.
     */
    private void initFullmiereService() {
        mFullmiereService = new FullmiereService(this);
        mFullmiereState = FullmiereService.State.IDLE;
        mFullmiereService.bindFullmiereService();
        mFullmiereService.registerEventCallback("measure", new FullmiereService.EventCallback() {
            @Override
            public void callback(final String inAction, final int inCode, final String inMsg, JSONObject respListObject) {
                Log.i(TAG, "List Club: " + respListObject);
                // The service may call back on another thread, so dialog and shutter work is
                // posted to the UI thread.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // compareTo returns 0 only for equal strings, so each branch matches one
                        // exact action name.
                        if (inAction.compareTo("conn_status") == 0) {
                            if (inCode == 101) {
                                Log.i(TAG, "FM:センサーとの通信接続中");
                            }
                            else if (inCode == 201) {
	                            Log.i(TAG, "FM:センサーとの通信接続完了");

	                            //swing wait
	                            showFullmiereAlertDialogWithCancel("FM_Swing Press button", new DialogInterface.OnCancelListener() {
									@Override
									public void onCancel(DialogInterface dialog) {
										mAlertDialog = null;
										mFullmiereService.reqMeasureStop(new FullmiereService.ResponseCallback() {
											@Override
											public void callback(String inAction, int inCode, String inMsg, JSONObject respListObject) {
												if (inCode == 200) {
													Log.i(TAG, "FM:スイング測定中止");
												} else {
													showFullmiereAlertDialog(inCode, inMsg);
												}
											}
							            });
										// TODO: 元のLiveView画面へ戻る
										Log.d(TAG, "TODO:元のLiveView画面へ戻る");									
									}								
	                            });
                            }
                            else {
                                // alert dialog
                            	showFullmiereAlertDialog(inCode, inMsg);
                            }
                        }
                        else if (inAction.compareTo("started") == 0) {
                            if (inCode == 200) {
                                Log.i(TAG, "FM:測定開始");

	                            //swing start
	                            showFullmiereAlertDialogWithCancel("FM_Swing Hold still", null);
	                            
	                            // The shutter is idle at this point, so the click runs
	                            // Shutter._start, which records a movie when movie mode is
	                            // selected and otherwise fires the still shutter.
	                            mShutter.click();
                            }
                            else {
                                // alert dialog
                            	showFullmiereAlertDialog(inCode, inMsg);
                            }
                        }
                        else if (inAction.compareTo("address") == 0) {
                            if (inCode == 200) {
                                Log.i(TAG, "FM:アドレス検出完了");
                            }
                            else {
                                // alert dialog
                        		showFullmiereAlertDialog(inCode, inMsg);
                            }
                        }
                        else if (inAction.compareTo("finished") == 0) {
                            if (inCode == 200) {
                                Log.i(TAG, "FM:スイング測定完了");

                            	// The shutter is active from the "started" click, so this second
                            	// click goes to Shutter._stop and ends the capture.
                            	mShutter.click();
                            }
                            else {
                                // alert dialog
                            	showFullmiereAlertDialog(inCode, inMsg);
                            }
                        }
                    }
                });
            }
        });
    }

    private void termFullmiereService() {
        if (mFullmiereService != null) {
            mFullmiereService.unbindFullmiereService();
        }
    }
    // Fullmiereボタン関連 End

    private class GetRecent {
        private Context mContext;
        private View mGetRecentButton;
        private GetRecentThumbnailView mThumbnailView;
        private TextView mMessageView;
        private ProgressBar mProgressBar;
        /**
         * Separate disable flags let RecentGetter and Shutter each block the button without
         * re-enabling what the other has blocked; update combines them.
         */
        private boolean mDisabledByRecentGetter;
        private boolean mDisabledByShutter;
        /**
         * mIsWaitMessage records that a wait message is shown. mIsWaitMessageIsForced marks a
         * message that only a forced clear may remove, so the per-second status poll cannot hide
         * the forced "Recording movie.." text.
         */
        private boolean mIsWaitMessage;
        private boolean mIsWaitMessageIsForced;

        @SuppressWarnings("deprecation")
        public GetRecent() {
            mContext = LiveViewActivity.this;
            mGetRecentButton = findViewById(R.id.getRecentButton);
            mGetRecentButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // A new RecentGetter runs per click; it disables the shutter controls and
                        // this button itself until it finishes.
                        RecentGetter recentGetter = new RecentGetter(LiveViewActivity.this);
                        recentGetter.start();
                    }
                });
            mThumbnailView = (GetRecentThumbnailView)findViewById(R.id.thumbnailView);
            mMessageView = (TextView)findViewById(R.id.messageView);
            mProgressBar = (ProgressBar)findViewById(R.id.progressBar);
            // The thumbnail view is given the progress bar it works with.
            mThumbnailView.mProgressBar = mProgressBar;
            // The overlay starts hidden so the live view is visible on first show.
            setImageViewVisibility(View.INVISIBLE);
        }

        public void setEnabledByRecentGetter(boolean inIsEnabled) {
            mDisabledByRecentGetter = ! inIsEnabled;
            update();
        }

        public void setEnabledByShutter(boolean inIsEnabled) {
            mDisabledByShutter = ! inIsEnabled;
            update();
        }

        /**
         * Only liveview type 0x02 hides the button, and this class never shows it again
         * afterwards.
         */
        public void setVisibilityWithCamSetting(final int inLiveviewType) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (inLiveviewType == 0x02) {
                        mGetRecentButton.setVisibility(View.GONE);
                    }
                }
            });
        }

        /**
         * On TR cameras the button needs both latest-thumbnail and latest-image flags. Other
         * cameras also need no continuous-shot completion pending (mContDone false) and no wait
         * message, and in the golf app outside golf photographing mode the last shot must have
         * been a still. For example, a non-TR camera with mWaitMsg 1 keeps the button disabled
         * even when both latest flags are true.
         */
        public void update() {
            runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        boolean isEnabledWithStatus = false;
                        if (isCameraSeriesTR()) {
                            isEnabledWithStatus = mCamStatus.mLatestThumb && mCamStatus.mLatestImage;
                        } else {
							isEnabledWithStatus = ! mCamStatus.mContDone;
							isEnabledWithStatus &= mCamStatus.mWaitMsg == 0;
							isEnabledWithStatus &= mCamStatus.mLatestThumb && mCamStatus.mLatestImage;
							// Fullmiereボタン関連 Start
	                        if (mApplicationContext.isGolfApp() && ! isGolfPhotographingMode()) {
	                            isEnabledWithStatus = isEnabledWithStatus && ! mShutter.lastShutterIsMovie();
	                        }
	                        // Fullmiereボタン関連 End
                        }
                        mGetRecentButton.setEnabled(! mDisabledByRecentGetter && ! mDisabledByShutter && isEnabledWithStatus);
                    }
                });
        }

        /**
         * Hides the live view and shows the overlay with the given thumbnail; emulateBlackout
         * passes null to get a blank overlay. The message text is set but the message and progress
         * bar stay hidden until setProgress shows them.
         */
        public void enableGetRecentView(Bitmap inThumb) {
            mLiveView.setVisibility(View.INVISIBLE);
            mThumbnailView.setImageBitmap(inThumb);
            mMessageView.setText(LocalizedString.getString("fmtRecentImageCopying", LocalizedString.getString("RecentImage")));
            setImageViewVisibility(View.VISIBLE);
            mMessageView.setVisibility(View.INVISIBLE);
            mProgressBar.setVisibility(View.INVISIBLE);
        }

        /**
         * Restores the live view after inDelay milliseconds. The Timer fires on its own thread, so
         * the view changes are posted back to the UI thread; emulateBlackout uses 150 ms and
         * RecentGetter 500 ms.
         */
        public void disableGetRecentView(int inDelay) {
            new Timer().schedule(new TimerTask() {
                    @Override
                    public void run() {
                        runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    setImageViewVisibility(View.INVISIBLE);
                                    mLiveView.setVisibility(View.VISIBLE);
                                }
                            });
                    }
                }, inDelay);
        }

        /**
         * A null image shows an indeterminate bar, used before any image is known. Otherwise the
         * bar is determinate, and a SUCCEEDED image is drawn full whatever progress it last
         * reported: with mProgressMax 100 and progress 97, a succeeded image shows 100.
         */
        public void setProgress(ImageDownloader.Image inImage) {
            mProgressBar.setVisibility(View.VISIBLE);
            mMessageView.setVisibility(View.VISIBLE);
            if (inImage == null) {
                mProgressBar.setIndeterminate(true);
            } else {
                mProgressBar.setIndeterminate(false);
                mProgressBar.setMax(inImage.mProgressMax);
                int progress = inImage.getProgress();
                if (inImage.getResult() == ImageDownloader.Image.SUCCEEDED) {
                    progress = inImage.mProgressMax;
                }
                mProgressBar.setProgress(progress);
            }
        }

        /**
         * Maps the download result to a message; any result other than the four listed gets the
         * generic failure text. While the alert is showing, the base-class flags keep a pause or
         * network drop from closing the activity. On dismissal the flags are cleared, the caller's
         * action runs, and the activity finishes if termination arrived meanwhile.
         */
        public void showCompletionAlert(int inResult, final Runnable inOnDismissAction) {
            mProgressBar.setVisibility(View.INVISIBLE);
            mMessageView.setVisibility(View.INVISIBLE);
            String message;
            switch (inResult) {
                case ImageDownloader.Image.CANCELED:
                    message = LocalizedString.getString("Cancel to save last image");
                    break;
                case ImageDownloader.Image.SUCCEEDED:
                    message = LocalizedString.getString("Last image saved");
                    break;
                case ImageDownloader.Image.STORAGE_FULL:
                    message = LocalizedString.getString("Disk full");
                    break;
                case ImageDownloader.Image.NO_STORAGE:
                    message = LocalizedString.getString("Fail to access SD card.");
                    break;
                default:
                    message = LocalizedString.getString("Fail to save last image");
                    break;
            }
            AlertDialog dialog = new AlertDialog.Builder(mContext)
                .setMessage(message)
                .setNeutralButton(LocalizedString.getString("OK"), null)
                .show();
            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface inDialog) {
                        mPreventFinishOnPause = false;
                        mIgnoreNetworkDisconnected = false;
                        if (inOnDismissAction != null) {
                            inOnDismissAction.run();
                        }
                        if (mTerminated) {
                            finish();
                        }
                    }
                });
            // Set right after show(), in the same UI-thread turn, so the flags are in place before
            // the dismiss listener can run.
            mPreventFinishOnPause = true;
            mIgnoreNetworkDisconnected = true;
        }

        /**
         * A non-null message hides the live view and shows the text, and a forced one locks it. A
         * null clears the message only if the call is forced or no forced message is pending. For
         * example, after startOrStopLiveIfNeed(false) sets a forced message, CamStatusScanner's
         * per-second setWaitMessage(null, false) leaves it, and only the forced clear from
         * startOrStopLiveIfNeed(true) removes it.
         */
        public void setWaitMessage(final String inMessage, final boolean isForced) {
            Log.d(TAG, "setWaitMessage(" + inMessage + ", forced=" + isForced + ")");
            runOnUiThread(new Runnable() {
                    @Override
                	public void run() {
                        if (inMessage != null) {
                            mLiveView.setVisibility(View.INVISIBLE);
                            mMessageView.setText(inMessage);
                            mMessageView.setVisibility(View.VISIBLE);
                            mIsWaitMessage = true;
                            if (isForced) {
                                mIsWaitMessageIsForced = true;
                            }
                        } else if (isForced || ! mIsWaitMessageIsForced) {
                            // The message text is cleared only when this class put up the wait
                            // message, so a message shown for an image copy is not wiped by a
                            // status poll.
                            if (mIsWaitMessage) {
                                mMessageView.setText("");
                                mMessageView.setVisibility(View.INVISIBLE);
                            }
                            mLiveView.setVisibility(View.VISIBLE);
                            mIsWaitMessage = false;
                            if (isForced) {
                                mIsWaitMessageIsForced = false;
                            }
                        }
                	}
                });
        }

        /**
         * The four overlay views are always shown and hidden together.
         */
        private void setImageViewVisibility(int inVisibility) {
            mLiveViewHider.setVisibility(inVisibility);
            mThumbnailView.setVisibility(inVisibility);
            mMessageView.setVisibility(inVisibility);
            mProgressBar.setVisibility(inVisibility);
        }
    }

    /**
     * Runs one "save latest image" session against the download base class. start disables the
     * other controls, downloads the latest file on a worker thread through getImages, reporting
     * progress through PresentationHandler, and then asks whether to save. Saving goes through
     * GetLocation, which may wait for a location fix before registImages. complete then shows the
     * result or, in Fullmiere capture mode, passes the movie on. Every other end path runs
     * mResumeOtherAction.
     */
    private static class RecentGetter extends ImageDownloader.Handler<LiveViewActivity> {
        private final static String TAG = "RecentGetter";
        private ImageDownloader.Image mImage;
        private PresentationHandler mPresentationHandler = new PresentationHandler();
        private boolean mLocationEnabled;
        private Dialog mConfirmDialog;
        /**
         * Re-enables the shutter controls and this feature's button, then hides the overlay after
         * 500 ms so the user briefly sees the final state.
         */
        private Runnable mResumeOtherAction = new Runnable() {
                @Override
                public void run() {
                    setOthersEnabled(true);
                    mActivity.mGetRecent.disableGetRecentView(500);
                }
            };

        public RecentGetter(LiveViewActivity inActivity) {
            super(inActivity, false);
        }

        @Override
        protected void resumeActivity() {
            setOthersEnabled(false);
            enableGetRecentView();
            setProgress(mImage);
        }

        @Override
        protected void complete(final boolean inIsCanceled) {
            if (mActivity == null) {
                return;
            }
            mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (! mPaused) {
                            if (mImage != null) {

                            	// Fullmiereボタン関連 Start
                                if (! inIsCanceled) {

                                	// In Fullmiere capture mode the result opens in Fullmiere
                                	// instead of the completion alert, with the path the movie was saved to.
                                	// mMovieInfo was filled by sendCommand before the download started.
                                	if (mApplicationContext.isGolfApp() && mActivity.mFullmiereCaptureMode) {
	                                    // The intent string combines the downloaded file's local
	                                    // path with the movie info fetched before the download.
	                                    String intent = mActivity.mFullmiereService.getSwingShowIntentStr(0, mImage.mLocalPath, mActivity.mMovieInfo);
	                                    FullmiereLauncher.launchWithUri(mActivity, intent, new DialogInterface.OnDismissListener() {
	                                        @Override
	                                        public void onDismiss(DialogInterface dialog) {
	                                                Log.i(TAG, "Launch Fullmiere onDismiss:");
	                                        }
	                                    }, mApplicationContext.getNetworkStateChecker());

                                	} else {

                                        mActivity.mGetRecent.showCompletionAlert(mImage.getResult(), mResumeOtherAction);
	                                }
                                }
                            	// Fullmiereボタン関連 End	
                            } else {
                                // The outer runnable already runs on the UI thread, so this posts
                                // the resume action again rather than running it inline.
                                if (mActivity != null) {
                                    mActivity.runOnUiThread(mResumeOtherAction);
                                }
                            }
                        }
                    }
                });
        }

        public void start() {
            // Disabling is posted to the UI thread, while the download itself starts on the new
            // thread below.
            mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        setOthersEnabled(false);
                    }
                });
            // Geo tagging is decided once per session from the preference and the updater, so a
            // change during the download does not affect this save.
            mLocationEnabled = AppPreferences.getGeoTagState(mActivity) && mApplicationContext.getLocationUpdater().isLocationEnable();
            Thread thread = new Thread() {
                    @Override
                    public void run() {
                        // Fullmiereボタン関連 Start
                        String str = "latest";
                    	if (mApplicationContext.isGolfApp()) {
                            if (mActivity.mShutter.lastShutterIsMovie()) {
                                str = "latest.mov";
                            } else {
                                str = "latest.jpg";
                            }

	                        // In capture mode the movie info is fetched first, so mMovieInfo is
	                        // filled before complete builds the intent string.
	                        if (mActivity.mFullmiereCaptureMode) {
	                            sendCommand();
	                        }
                    	}
                        // Fullmiereボタン関連 End
                        getImages(Arrays.asList(str), mPresentationHandler);
                        // The save prompt is posted once getImages has returned on this worker
                        // thread.
                        mActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    showConfirmDialog();
                                }
                            });
                    }
                };
            thread.start();
        }

        @Override
        public void pauseActivity(CameraActivity inActivity) {
            if (mConfirmDialog != null) {
                mConfirmDialog.cancel();
            }
            super.pauseActivity(inActivity);
        }
        /**
         * Routes download events to the overlay. add keeps the image and shows its thumbnail, and
         * each start, update or done event refreshes the progress bar. The count-only start passes
         * null to get an indeterminate bar.
         */
        private class PresentationHandler extends ImageDownloader.Handler<LiveViewActivity>.PresentationHandler {
            @Override
            public void add(ImageDownloader.Image inImage) {
                mImage = inImage;
                if (mActivity != null) {
                    mActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                enableGetRecentView();
                            }
                        });
                }
            }

            @Override
            public void start(int inCount) {
                setProgress(null);
            }

            @Override
            public void start(ImageDownloader.Image inImage, int inCount) {
                setProgress(inImage);
            }

            @Override
            public void done(ImageDownloader.Image inImage) {
                setProgress(inImage);
            }

            @Override
            public void update(ImageDownloader.Image inImage) {
                setProgress(inImage);
            }
        }

        /**
         * Three outcomes: back-cancel and Cancel both end the session through acceptsCancel, and
         * Save starts GetLocation. Each handler resets mConfirmDialog first, so pauseActivity does
         * not cancel a dialog that is already closed.
         */
        private void showConfirmDialog() {
            mConfirmDialog = new AlertDialog.Builder(mActivity)
                .setMessage(LocalizedString.getString("fmtConfirmToSaveRecentImage", LocalizedString.getString("RecentImage")))
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                       @Override
                       public void onCancel(DialogInterface inDialog) {
                           mConfirmDialog = null;
                           acceptsCancel();
                       }
                   })
                .setNegativeButton(LocalizedString.getString("Cancel"), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface inDialog, int inWhich) {
                            mConfirmDialog = null;
                            acceptsCancel();
                        }
                    })
                .setPositiveButton(LocalizedString.getString("Save"), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface inDialog, int inWhich) {
                            mConfirmDialog = null;
                            new GetLocation().get();
                        }
                    })
                .show();
        }

        /**
         * Detaches from the download, then either disconnects and finishes if the activity was
         * paused meanwhile, or re-enables the controls and hides the overlay.
         */
        private void acceptsCancel() {
            dissociate();
            if (mPaused) {
                disconnectAndFinish();
            } else if (mActivity != null) {
                mActivity.runOnUiThread(mResumeOtherAction);
            }
        }

        /**
         * Shows the overlay only once an image has been reported by PresentationHandler.add.
         */
        private void enableGetRecentView() {
            if (mActivity != null && mImage != null) {
                mActivity.mGetRecent.enableGetRecentView(mImage.mThumbnail);
            }
        }

        /**
         * Drives only the RecentGetter-side disable flags of GetRecent and Shutter, so any block
         * set by the shutter itself stays in place.
         */
        private void setOthersEnabled(boolean inIsEnabled) {
            if (mActivity != null) {
                mActivity.mGetRecent.setEnabledByRecentGetter(inIsEnabled);
                mActivity.mShutter.setShutterStaffEnabledByRecentGetter(inIsEnabled);
            }
        }

        private void setProgress(final ImageDownloader.Image inImage) {
            if (mActivity != null) {
                mActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            mActivity.mGetRecent.setProgress(inImage);
                        }
                    });
            }
        }

        /**
         * Reads movie info into the activity's shared mMovieInfo on a separate thread; a non-zero
         * result is reported through onError and the fields keep whatever the call left in them.
         */
        private void sendCommand() {
            Thread thread = new Thread() {
                    @Override
                    public void run() {
                        CameraService cameraService = mApplicationContext.getCameraService();
                        if (cameraService != null) {
                            int result = cameraService.getMovieInfo(mActivity.mMovieInfo);
                            if (result != 0) {
                                mActivity.onError("getMovieInfo", result);
                            }
                        }
                    }
                };
            Util.startAndJoin(thread);
        }

        /**
         * Waits, if needed, for a valid location before saving. mAbort stops the wait; mNoSave
         * additionally skips the save, while mAbort alone means "save without a geo tag".
         */
        private class GetLocation {
            private boolean mAbort;
            private boolean mNoSave;

            public void get() {
                // Flags are reset per call because the same session could reach this again.
                mAbort = false;
                mNoSave = false;
                // The wait dialog appears only when geo tagging is wanted and no fix is available
                // yet. waitLocationBeValid uses that dialog's presence to decide whether to poll.
                if (mLocationEnabled && ! mApplicationContext.getLocationUpdater().isLocationValid()) {
                    showWaitDialog();
                }

                Thread thread = new Thread() {
                        @Override
                        public void run() {
                            // Without geo tagging the image is registered at once. With it,
                            // registration happens only if the wait ends in a valid fix or the
                            // user chose to save without a tag; otherwise the session is canceled.
                            if (! mLocationEnabled || waitLocationBeValid()) {
                                registImages();
                            } else {
                                acceptsCancel();
                            }
                        }
                    };
                startDownloadThread(thread);
            }

            /**
             * Abort and back-cancel set both flags, so nothing is saved. "Save image without geo
             * tag" sets only mAbort, so the save continues untagged.
             */
            private void showWaitDialog() {
                mConfirmDialog = new AlertDialog.Builder(mActivity)
                    .setMessage(LocalizedString.getString("Determining location"))
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface inDialog) {
                                mConfirmDialog = null;
                                mAbort = mNoSave = true;
                            }
                        })
                    .setNegativeButton(LocalizedString.getString("Abort save"), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface inDialog, int inWhich) {
                                mConfirmDialog = null;
                                mAbort = mNoSave = true;
                            }
                        })
                    .setPositiveButton(LocalizedString.getString("Save image without geo tag"), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface inDialog, int inWhich) {
                                mConfirmDialog = null;
                                mAbort = true;
                            }
                        })
                    .show();
            }

            /**
             * Polls every 100 ms only if the wait dialog existed on entry. On abort, geo tagging
             * is switched off and the method returns true to save untagged or false to skip,
             * leaving the image without a location. When a fix arrives the dialog is dismissed.
             * Whenever the method falls through, the current location is set on the image. For
             * example, pressing "Save image without geo tag" after 2 seconds returns true after
             * about 20 polls with no location set.
             */
            private boolean waitLocationBeValid() {
                boolean result = true;
                if (mConfirmDialog != null) {
                    while (! mApplicationContext.getLocationUpdater().isLocationValid()) {
                        if (mAbort) {
                            mLocationEnabled = false;
                            if (! mNoSave) {
                                return result;
                            }
                            return false;
                        }
                        Util.sleep(100);
                    }
                    mConfirmDialog.dismiss();
                }
                if (mImage != null) {
                    mImage.setLocation(mApplicationContext.getLocationUpdater().getLocation());
                }
                return result;
            }
        }
    }

    /**
     * Owns the shutter button and the still/movie switch. _start and _stop send shutter or
     * recording commands, and camera notifications arrive through the NotificationListener
     * installed here. Self-timer countdowns run locally in SelfTimer. Per-source disable flags and
     * mActive feed update, which also sets the enabled state of the self-timer, flash, zoom,
     * get-recent and past controls.
     */
    private class Shutter {
        private ImageView mButton;
        private MySwitch mStillMovieSwitch;
        private SelfTimer mSelfTimer = new SelfTimer();
        /**
         * True from the start of a shot, countdown or recording until it stops. setActive copies
         * it into mOtherDisabled and clears the options menu and focus flags.
         */
        private boolean mActive;
        private boolean mOtherDisabled;
        private boolean mMovieSelected;
        private boolean mShutterButtonDisabledByShutter;
        private boolean mShutterButtonDisabledByRecentGetter;
        private boolean mStillMovieSwitchDisabledByShutter;
        private boolean mStillMovieSwitchDisabledByRecentGetter;
        /**
         * Set when a stop arrives with a memory-full cause. PastButton.update reads it to keep the
         * past button disabled.
         */
        private boolean mShutterButtonDisabledByNoCapacity;
        /**
         * Set when the camera reports that recording stopped with a non-zero cause, and cleared
         * when a recording starts. While set, update treats the shutter as inactive and lifts the
         * shutter-side disables.
         */
        private boolean mIsReceivedStopRecMovie;
        /**
         * True only once recording has actually begun, after any countdown, and it decides whether
         * the recording animation runs.
         */
        private boolean mRecMovieStarted;
        private TextView mOnScreenTextView;
        /**
         * Records whether the last capture was a movie. RecentGetter picks the .mov or .jpg name
         * from it, and GetRecent.update uses it in the golf app.
         */
        private boolean mLastShutterIsMovie;

        @SuppressWarnings("deprecation")
        public Shutter() {
            mButton = (ImageView)findViewById(R.id.shutterButton);
            mStillMovieSwitch = (MySwitch)findViewById(R.id.stillMovieSwitch);
            mOnScreenTextView = (TextView)findViewById(R.id.onScreenTextView);
            mOnScreenTextView.setVisibility(View.INVISIBLE);
            // Acts only when the checked state differs from the current selection. If a recording
            // is in progress it is marked inactive and setCamMode ends it before switching modes.
            // On non-TR cameras the flash and self-timer choices are then corrected for the new
            // mode.
            mStillMovieSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton inButton, boolean inIsChecked) {
                        if (inIsChecked != isMovieSelected()) {
                            boolean stopRecMovie = isMovieSelected() && mActive;
                            if (stopRecMovie) {
                                setActive(false);
                            }
                            setCamMode(inIsChecked, stopRecMovie);
                            if (! isCameraSeriesTR()) {
                                mLedLightSwitch.correctViewValue(kModeSelectorMask_ByStillMovieMode);
                                mSelfTimerSwitch.correctViewValue(kModeSelectorMask_ByStillMovieMode);
                            }
                        }
                    }
                });
            // Disables the still/movie switch for the duration of the shot, then starts or stops
            // depending on mActive. The lock is the listener object itself, so it orders only
            // clicks delivered to this listener.
            mButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        synchronized (this) {
                            setStillMovieSwitchEnabledByShutter(false);
                            update();
                            if (! mActive) {
                                _start();
                            } else {
                                _stop();
                            }
                        }
                    }
                });
            // Camera notifications for this activity. A terminate cancels any running download and
            // disconnects, or finishes directly when no download handler exists. Shutter and
            // recording stops also report memory, folder, flash and temperature causes as errors.
            setNotificationListener(new NotificationListener() {
                    @Override
                    public void onNetworkDisconnected() {
                        mTerminated = true;
                        super.onNetworkDisconnected();
                    }

                    @Override
                    public void onTerminate() {
                        mTerminated = true;
                        ImageDownloader.Handler<?> idHandler = mApplicationContext.getImageDownloadHandler();
                        if (idHandler != null) {
                            idHandler.cancel(true, false);
                            disconnect();
                        } else {
                            finish();
                        }
                    }

                    @Override
                    public void onStartShutter(int inCountdown) {
                        onStartShutterWithCountdown(inCountdown);
                    }

                    @Override
                    public void onStopShutter(int inCause) {
                        Shutter.this.onStopShutter(true, inCause);
                        postProcess("stopShutter", inCause);
                    }

                    @Override
                    public void onStopRecMovie(int inCause) {
                        Shutter.this.onStopRecMovie(inCause);
                        postProcess("stopRecMovie", inCause);
                    }

                    // Maps four stop causes to their result codes for onError; any other cause,
                    // including 0, is not reported.
                    private void postProcess(String inCommand, int inCause) {
                        int errorCode = 0;
                        switch (inCause) {
                          case CameraService.CAUSE_MEMORY_FULL:
                              errorCode = CameraService.RESULT_MEMORY_FULL;
                              break;
                          case CameraService.CAUSE_DCIM_FOLDER_OVERFLOW:
                              errorCode = CameraService.RESULT_DCIM_FOLDER_OVERFLOW;
                              break;
                          case CameraService.CAUSE_FAIL_FLASH:
                              errorCode = CameraService.RESULT_FAIL_FLASH;
                              break;
                          case CameraService.CAUSE_FAIL_TEMPERATURE:
                              errorCode = CameraService.RESULT_FAIL_TEMPERATURE;
                              break;
                        }
                        if (errorCode != 0) {
                            onError(inCommand, errorCode);
                        }
                    }
                });
        }

        public boolean click() {
            // performClick returns false when the button has no click listener; a missing button
            // also gives false.
            return (mButton == null) ? false : mButton.performClick();
        }

        public boolean isMovieSelected() {
            return mMovieSelected;
        }

        public boolean lastShutterIsMovie() {
            return mLastShutterIsMovie;
        }

        public boolean isShutterButtonDisabledByNoCapacity() {
            return mShutterButtonDisabledByNoCapacity;
        }

        /**
         * Used by onPause; stops only when something is active, so an idle pause sends no command.
         */
        public void stop() {
            if (mActive) {
                _stop();
            }
        }

        public void setShutterStaffEnabledByShutter(boolean inIsEnabled) {
Log.d(TAG, "setShutterStaffEnabledByShutter(" + inIsEnabled + ")");
            setShutterButtonEnabledByShutter(inIsEnabled);
            setStillMovieSwitchEnabledByShutter(inIsEnabled);
            update();
        }

        public void setShutterStaffEnabledByRecentGetter(boolean inIsEnabled) {
            setShutterButtonEnabledByRecentGetter(inIsEnabled);
            setStillMovieSwitchEnabledByRecentGetter(inIsEnabled);
            update();
        }

        /**
         * Liveview type 0x01 selects movie mode and every other value selects still mode.
         */
        public void configureShutterButtonCamSetting(final int inLiveviewType) {
            runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        boolean movieSelect = false;
                        if (inLiveviewType == 0x01 || inLiveviewType == 0x02) {
                            if (inLiveviewType == 0x01) {
                                movieSelect = true;
                            } else {
                                movieSelect = false;
                            }
                        }
                        selectMovie(movieSelect);
                    }
                });
        }

        /**
         * Record mode 0x09, the same value isGolfPhotographingMode checks, hides the still/movie
         * switch for good.
         */
        public void setVisibilityWithCamSetting(final int inRecMode) {
            runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (inRecMode == 0x09) {
                            mStillMovieSwitch.setVisibility(View.GONE);
                        }
                    }
                });
        }

        @SuppressWarnings("deprecation")
        private void _start() {
            if (isMovieSelected()) {
                startRecMovie();
            } else {
                startShutter();
            }
        }

        /**
         * Stopping a movie ends recording inside the Shutter lock on the UI thread and keeps the
         * shutter button disabled until onStopRecMovie re-enables it. Stopping a still sends
         * shutter action 0 and, on success, treats it as a user stop with no cause.
         */
        private void _stop() {
            if (isMovieSelected()) {
                runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            synchronized (Shutter.this) {
                                stopRecMovie();
                                setShutterButtonEnabledByShutter(false);
                                update();
                            }
                        }
                    });
            } else {
                stopShutter();
            }
        }

        /**
         * Action 1 starts the shutter; onStartShutter runs on the worker thread only after the
         * camera returned 0.
         */
        private void startShutter() {
            shutter(1, new Runnable() {
                    @Override
                    public void run() {
                        onStartShutter();
                    }
                });
        }

        private void stopShutter() {
            shutter(0, new Runnable() {
                    @Override
                    public void run() {
                        onStopShutter(true, 0);
                    }
                });
        }

        /**
         * Runs the shutter command on a new thread. A failure goes to onError, and the completion
         * runnable runs on that same thread only on success.
         */
        private void shutter(final int inAction, final Runnable inOnCompletedThread) {
            Thread thread = new Thread() {
                    @Override
                    public void run() {
                        CameraService cameraService = mApplicationContext.getCameraService();
                        if (cameraService != null) {
                            int result = cameraService.shutter(inAction);
                            if (result != 0) {
                                onError("shutter", result);
                            } else if (inOnCompletedThread != null) {
                                inOnCompletedThread.run();
                            }
                        }
                    }
                };
            Util.startAndJoin(thread);
        }

        /**
         * On success onStartRecMovie marks the shutter active; a failure leaves the state
         * unchanged and reports the error.
         */
        private void startRecMovie() {
            Thread thread = new Thread() {
                    @Override
                    public void run() {
                        CameraService cameraService = mApplicationContext.getCameraService();
                        if (cameraService != null) {
                            int result = cameraService.startRecMovie();
                            if (result != 0) {
                                onError("startRecMovie", result);
                            } else {
                                onStartRecMovie();
                            }
                        }
                    }
                };
            Util.startAndJoin(thread);
        }

        private void stopRecMovie() {
            Thread thread = new Thread() {
                    @Override
                    public void run() {
                        CameraService cameraService = mApplicationContext.getCameraService();
                        if (cameraService != null) {
                            int result = cameraService.endRecMovie();
                            if (result != 0) {
                                onError("endRecMovie", result);
                            }
                        }
                    }
                };
            Util.startAndJoin(thread);
        }

        /**
         * Mode 1 is movie and 0 is still. When a recording must stop first and ending it fails,
         * the mode is not changed. RESULT_STILL_MOVIE_MODE_ERROR is not reported, and in that case
         * the selection is left as it was.
         */
        private void setCamMode(final boolean inSelectMovie, final boolean inStopRecMovie) {
            Thread thread = new Thread() {
                    @Override
                    public void run() {
                        int camMode = inSelectMovie ? 1 : 0;
                        CameraService cameraService = mApplicationContext.getCameraService();
                        if (cameraService != null) {
                            if (inStopRecMovie) {
                                int result = cameraService.endRecMovie();
                                if (result != 0) {
                                    onError("endRecMovie", result);
                                    return;
                                }
                            }
                            int result = cameraService.camMode(camMode);
                            if (result != 0) {
                                if (result != CameraService.RESULT_STILL_MOVIE_MODE_ERROR) {
                                    onError("camMode", result);
                                }
                            } else {
                                selectMovie(inSelectMovie);
                            }
                        }
                    }
                };
            Util.startAndJoin(thread);
        }

        /**
         * update runs after every selection change so the button image and the dependent controls
         * follow the mode.
         */
        private void selectMovie(boolean inIsSelected) {
            mMovieSelected = inIsSelected;
            update();
        }

        @SuppressWarnings("deprecation")
        private void onStartShutter() {
            if (isCameraDelay()) {
                if (isCameraSeriesTR()) {
                    setActive(true);
                    startTimer(new Runnable() {
                            @Override
                            public void run() {
                                onStopShutter(false, 0);
                            }
                        }, SelfTimer.kNotSpecifyCountdown);
                }
            } else {
                if (mPastButton.isInPastMultiMode()) {
                    mPastButton.turnOffPastMode();
                }
                mLastShutterIsMovie = false;
                emulateBlackout();
                setShutterButtonEnabledByShutter(false);
            }
            setStillMovieSwitchEnabledByShutter(false);
            update();
        }

        @SuppressWarnings("deprecation")
        private void onStartShutterWithCountdown(final int inCountdown) {
            if (isMovieSelected()) {
                setActive(true);
                if (isCameraDelay()) {
                    mRecMovieStarted = false;
                    startTimer(new Runnable() {
                            @Override
                            public void run() {
                                stopTimer();
                                // The lock here is the TimerTask's runnable, not the Shutter.
                                synchronized (this) {
                                    mRecMovieStarted = true;
                                    mIsReceivedStopRecMovie = false;
                                    mLastShutterIsMovie = true;
                                    startOrStopLiveIfNeed(false);
                                    update();
                                }
                            }
                        }, inCountdown);
                }
            } else {
                if (isCameraDelay()) {
                    setActive(true);
                    startTimer(new Runnable() {
                            @Override
                            public void run() {
                                onStopShutter(false, 0);
                            }
                        }, inCountdown);
                }
            }
            setStillMovieSwitchEnabledByShutter(false);
            update();
        }

        /**
         * inNeedStopTimer true means a user or camera stop: the switch is re-enabled, and the
         * shutter button too when no delay is set. False means the countdown reached zero: a
         * blackout is shown and the button stays disabled. Both the memory-full cause and the
         * memory-full result code set the no-capacity flag.
         */
        private void onStopShutter(boolean inNeedStopTimer, int inCause) {
            setActive(false);
            stopTimer();
            if (inNeedStopTimer) {
                setStillMovieSwitchEnabledByShutter(true);
                if (getCamDelay() == 0) {
                    setShutterButtonEnabledByShutter(true);
                }
            } else {
                mLastShutterIsMovie = false;
                emulateBlackout();
                setShutterButtonEnabledByShutter(false);
            }
            if (inCause == CameraService.CAUSE_MEMORY_FULL || inCause == CameraService.RESULT_MEMORY_FULL) {
                mShutterButtonDisabledByNoCapacity = true;
            }
            update();
        }

        /**
         * Without a delay recording counts as started at once and golf mode hides the live view;
         * with a delay that waits for the countdown started by onStartShutterWithCountdown.
         */
        private void onStartRecMovie() {
            synchronized (this) {
                setActive(true);
                if (! isCameraDelay()) {
                    mRecMovieStarted = true;
                    mIsReceivedStopRecMovie = false;
                    mLastShutterIsMovie = true;
                    startOrStopLiveIfNeed(false);
                }
                setStillMovieSwitchEnabledByShutter(false);
                update();
            }
        }

        @SuppressWarnings("deprecation")
        private void onStopRecMovie(int inCause) {
            stopTimer();
            Util.sleep(100);
            synchronized (this) {
                if (inCause != 0) {
                    mIsReceivedStopRecMovie = true;
                }
                setActive(false);
                mRecMovieStarted = false;
                startOrStopLiveIfNeed(true);
                setShutterStaffEnabledByShutter(true);
                update();
            }
        }

        private void startTimer(Runnable inOnStop, int inCountdown) {
            mSelfTimer.start(inOnStop, inCountdown);
        }

        private void stopTimer() {
            mSelfTimer.cancel();
        }

        private boolean isStartedTimer() {
            return mSelfTimer.isStarted();
        }

        /**
         * TR cameras report the delay in status, others in settings; any positive value counts as
         * a delayed shot.
         */
        private boolean isCameraDelay() {
            return getCamDelay() > 0;
        }

        private int getCamDelay() {
            return isCameraSeriesTR() ? mCamStatus.mDelay : mCamSetting.mDelay;
        }

        /**
         * Everything tied to an active capture is toggled together: shutter state, the other
         * controls, the options menu and touch focus.
         */
        private void setActive(boolean inActive) {
            mActive = inActive;
            mOtherDisabled = inActive;
            mOptionsMenuEnabled = ! inActive;
            mFocusEnabled = ! inActive;
        }

        private void setShutterButtonEnabledByShutter(boolean inIsEnabled) {
            mShutterButtonDisabledByShutter = ! inIsEnabled;
        }

        private void setShutterButtonEnabledByRecentGetter(boolean inIsEnabled) {
            mShutterButtonDisabledByRecentGetter = ! inIsEnabled;
        }

        private void setStillMovieSwitchEnabledByShutter(boolean inIsEnabled) {
            mStillMovieSwitchDisabledByShutter = ! inIsEnabled;
        }

        private void setStillMovieSwitchEnabledByRecentGetter(boolean inIsEnabled) {
            mStillMovieSwitchDisabledByRecentGetter = ! inIsEnabled;
        }

        /**
         * Recomputes the button image and the enabled state of every capture-related control on
         * the UI thread. A movie that is selected and active shows the recording animation, which
         * starts only after recording has really begun; otherwise the image shows the rec,
         * recording or shutter icon. A stop-with-cause notice overrides the active state and the
         * shutter-side disables.
         */
        private void update() {
            runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        boolean isActive = mActive;
                        if (mIsReceivedStopRecMovie) {
                            isActive = false;
                        }
                        if (isMovieSelected() && isActive) {
                            mButton.setImageResource(R.drawable.recording_animation);
                            if (mRecMovieStarted) {
                                ((AnimationDrawable)mButton.getDrawable()).start();
                            }
                        } else {
                            int drawableResId =
                                isMovieSelected() ?
                                (isActive ? R.drawable.recording : R.drawable.rec) :
                                R.drawable.shutter;
                            mButton.setImageResource(drawableResId);
                        }
                        boolean isInWaitMsg = mCamStatus.mWaitMsg != 0;
                        boolean isInPastMultiMode = mPastButton.isInPastMultiMode();
                        boolean shutterButtonDisabledByShutter = mShutterButtonDisabledByShutter;
                        boolean stillMovieSwitchDisabledByShutter = mStillMovieSwitchDisabledByShutter;
                        boolean otherDisabled = mOtherDisabled;
                        boolean isStartedTimer = isStartedTimer();
                        if (mIsReceivedStopRecMovie) {
                            shutterButtonDisabledByShutter = false;
                            stillMovieSwitchDisabledByShutter = false;
                            otherDisabled = false;
                        }
                        mButton.setEnabled(! (
                                                  shutterButtonDisabledByShutter
                                                  ||
                                                  mShutterButtonDisabledByRecentGetter
                                                  ||
                                                  isInWaitMsg));
                        mStillMovieSwitch.setEnabled(! (
                                                            stillMovieSwitchDisabledByShutter
                                                            ||
                                                            mStillMovieSwitchDisabledByRecentGetter
                                                            ||
                                                            isInWaitMsg
                                                            ||
                                                            isInPastMultiMode));
                        // The self-timer and flash switches lock during any capture, wait message,
                        // disabled still/movie switch or running countdown.
                        boolean isModeSwitchEnable = (! (
                                                             otherDisabled
                                                             ||
                                                             isInWaitMsg
                                                             ||
                                                             stillMovieSwitchDisabledByShutter
                                                             ||
                                                             mStillMovieSwitchDisabledByRecentGetter
                                                             ||
                                                             isStartedTimer));
                        // Zoom is blocked during a still capture, a wait message or a countdown,
                        // but stays usable while a movie records. For example, with movie
                        // selected, active and no timer, zoom stays enabled unless the golf rule
                        // below applies.
                        boolean isZoomButtonsEnable = ((! isMovieSelected() && mOtherDisabled) || isInWaitMsg || isStartedTimer ) ? false : true;
                        // In golf photographing mode zoom is also blocked while a movie records,
                        // and in Fullmiere capture mode the shutter button is hidden so the swing
                        // events drive it.
                        if (mApplicationContext.isGolfApp()) {
                            isZoomButtonsEnable = isZoomButtonsEnable && ! (isGolfPhotographingMode() && (isMovieSelected() && isActive));
                            // Fullmiereボタン関連 Start
                            if (mFullmiereCaptureMode) {
                                mButton.setVisibility(View.INVISIBLE);
                            } else {
                                mButton.setVisibility(View.VISIBLE);
                            }
                            // Fullmiereボタン関連 End
                        }
                        mSelfTimerSwitch.setEnabled(isModeSwitchEnable);
                        mLedLightSwitch.setEnabled(isModeSwitchEnable);
                        mZoomButtons.setEnabled(isZoomButtonsEnable);
                        mGetRecent.setEnabledByShutter((mOtherDisabled || isInWaitMsg) ? false : true);
                        mPastButton.update();
                    }
                });
        }

        /**
         * Counts down in one-second ticks on a Timer thread, starting at once. The starting count
         * is the camera delay, with SELF_TIMER_TRIPLE and above replaced by SELF_TIMER_DELAY,
         * unless inCountdown is 0 or more. The on-stop runnable runs on the tick where the count
         * is 0. For example, a delay of 10 shows 10 down to 3, hides the number for 2, 1 and 0,
         * and fires on the eleventh tick.
         */
        class SelfTimer {
            public final static int kNotSpecifyCountdown = -1;
            private Timer mTimer;
            private int mCount;

            public void start(final Runnable inOnStop, int inCountdown) {
                // Cancelling first keeps a single timer alive, so a restart does not leave two
                // countdowns ticking.
                cancel();
                int delay = getCamDelay();
                if (delay >= SELF_TIMER_TRIPLE) {
                    delay = SELF_TIMER_DELAY;
                }
                mCount = delay;
                if (inCountdown >= 0) {
                    mCount = inCountdown;
                }
                mTimer = new Timer();
                mTimer.schedule(new TimerTask() {
                        @Override
                        public void run() {
                            showTimerCount(mCount, (mCount >= 3));
                            if ((mCount == 0) && (inOnStop != null)) {
                                inOnStop.run();
                            }
                            --mCount;
                        }
                    }, 0, 1000);
            }

            /**
             * Hides the count when the timer goes away; isStarted relies on mTimer being reset to
             * null here.
             */
            public void cancel() {
                if (mTimer != null) {
                    mTimer.cancel();
                    mTimer = null;
                    showTimerCount(0, false);
                }
            }

            public boolean isStarted() {
                return mTimer != null;
            }
        }

        private void showTimerCount(final int inCount, final boolean inIsVisible) {
            runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The count is shown only while the shutter is active and the caller asks
                        // for it; otherwise the view is GONE.
                        mOnScreenTextView.setVisibility(mActive && inIsVisible ? View.VISIBLE : View.GONE);
                        mOnScreenTextView.setText(Integer.toString(inCount));
                    }
                });
        }

        /**
         * Briefly covers the live view with a blank overlay for 150 ms to mimic the shutter
         * blackout.
         */
        private void emulateBlackout() {
            runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mGetRecent.enableGetRecentView(null);
                        mGetRecent.disableGetRecentView(150);
                    }
                });
        }
    }

    /**
     * Toggles past mode. The on/off state is the Boolean tag on the button, and each change
     * updates the animation and sends a focus request. Turning on also starts a 10-second timer
     * that turns the mode off again. Each change corrects the flash and self-timer choices and
     * refreshes the shutter controls.
     */
    private class PastButton {
        private ImageView mButton;
        private Timer mTimer;
        private final static long kPastButtonTimerMilliSec = 10000;

        public PastButton() {
            mButton = (ImageView)findViewById(R.id.pastButton);
            // The tag must be set before isInPastMultiMode is first called, because getButtonTag
            // unboxes it and a null tag would throw NullPointerException.
            setVisible(false);
            setButtonTag(false);
            mButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Turning on sends focus(-2, -2) and arms the auto-off timer; turning off
                        // cancels the timer and sends focus(-1, -1).
                        if (toggleAnimatingPastButton()) {
                            startPastButtonTimer(kPastButtonTimerMilliSec);
                            focus(-2, -2);
                        } else {
                            stopPastButtonTimer();
                            focus(-1, -1);
                        }
                        mLedLightSwitch.correctViewValue(kModeSelectorMask_ByPastOnOffMode);
                        mSelfTimerSwitch.correctViewValue(kModeSelectorMask_ByPastOnOffMode);
                        mShutter.update();
                    }
                });
        }

        public boolean isInPastMultiMode() {
            return getButtonTag();
        }

        public void setVisible(final boolean inIsVisible) {
            runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mButton.setVisibility(inIsVisible ? View.VISIBLE : View.INVISIBLE);
                    }
                });
        }

        /**
         * Toggles rather than clearing, so it must only run while the mode is on: onStartShutter
         * checks first, and the auto-off timer is canceled whenever a click turns the mode off.
         * The timer is stopped on the calling thread, while the toggle is posted to the UI thread.
         */
        public void turnOffPastMode() {
            runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        toggleAnimatingPastButton();
                        mLedLightSwitch.correctViewValue(kModeSelectorMask_ByPastOnOffMode);
                        mSelfTimerSwitch.correctViewValue(kModeSelectorMask_ByPastOnOffMode);
                        mShutter.update();
                    }
                });
            stopPastButtonTimer();
        }

        /**
         * The past button is disabled in movie mode, after a memory-full stop, while either
         * shutter-button disable flag is set, and while the camera shows a wait message.
         */
        public void update() {
            runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mButton.setEnabled(! (
                                                 mShutter.isMovieSelected()
                                                 ||
                                                 mShutter.isShutterButtonDisabledByNoCapacity()
                                                 ||
                                                 mShutter.mShutterButtonDisabledByShutter
                                                 ||
                                                 mShutter.mShutterButtonDisabledByRecentGetter
                                                 ||
                                                 mCamStatus.mWaitMsg != 0));
                    }
                });
        }

        private boolean toggleAnimatingPastButton() {
            if (! getButtonTag()) {
                setButtonTag(true);
                startAnimating();
            } else {
                setButtonTag(false);
                stopAnimating();
            }
            return getButtonTag();
        }

        /**
         * One-shot timer that turns past mode off and sends focus(-1, -1) from the timer thread
         * after inDelay milliseconds.
         */
        private void startPastButtonTimer(long inDelay) {
            stopPastButtonTimer();
            mTimer = new Timer();
            mTimer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        turnOffPastMode();
                        focus(-1, -1);
                    }
                }, inDelay);
        }

        private void stopPastButtonTimer() {
            if (mTimer != null) {
                mTimer.cancel();
                mTimer = null;
            }
        }

        private void startAnimating() {
            mButton.setImageResource(R.drawable.pastbutton_animation);
            ((AnimationDrawable)mButton.getDrawable()).start();
        }

        private void stopAnimating() {
            mButton.setImageResource(R.drawable.past_button_state);
        }

        private boolean getButtonTag() {
            return (Boolean)mButton.getTag();
        }

        private void setButtonTag(boolean inValue) {
            mButton.setTag(Boolean.valueOf(inValue));
        }
    }

    /**
     * Wide and tele buttons send a zoom speed while held and 0 on release: -1 and +1 for the
     * normal buttons, -2 and +2 for the fast ones. TR cameras hide the fast buttons and keep the
     * long labels; other cameras switch to the short W and T labels.
     */
    private class ZoomButtons {
        private TextView mWFastButton;
        private TextView mWButton;
        private TextView mTButton;
        private TextView mTFastButton;

        @SuppressWarnings("deprecation")
        public ZoomButtons() {
            mWButton = (TextView)findViewById(R.id.w_button);
            mWButton.setText(LocalizedString.getString("To wide"));
            // The wide arrow sits to the right of the text and the tele arrow to the left, both
            // sized from the button's text size.
            mWButton.setCompoundDrawablesWithIntrinsicBounds(null, null, getArrow(mWButton.getTextSize(), true), null);
            mWButton.setOnTouchListener(new ZoomButtonOnTouchListener(-1));

            mTButton = (TextView)findViewById(R.id.t_button);
            mTButton.setText(LocalizedString.getString("To Tele"));
            mTButton.setCompoundDrawablesWithIntrinsicBounds(getArrow(mTButton.getTextSize(), false), null, null, null);
            mTButton.setOnTouchListener(new ZoomButtonOnTouchListener(+1));

            mWFastButton = (TextView)findViewById(R.id.w_fast_button);
            mTFastButton = (TextView)findViewById(R.id.t_fast_button);
            if (! isCameraSeriesTR()) {
                mWButton.setText(LocalizedString.getString("W"));
                mTButton.setText(LocalizedString.getString("T"));
                if (mWFastButton != null) {
                    mWFastButton.setCompoundDrawablesWithIntrinsicBounds(null, null, getArrowForFast(mWFastButton.getTextSize(), true), null);
                    mWFastButton.setOnTouchListener(new ZoomButtonOnTouchListener(-2));
                }
                if (mTFastButton != null) {
                    mTFastButton.setCompoundDrawablesWithIntrinsicBounds(getArrowForFast(mTFastButton.getTextSize(), false), null, null, null);
                    mTFastButton.setOnTouchListener(new ZoomButtonOnTouchListener(+2));
                }
            } else {
                if (mWFastButton != null) {
                    mWFastButton.setVisibility(View.GONE);
                }
                if (mTFastButton != null) {
                    mTFastButton.setVisibility(View.GONE);
                }
            }
        }

        /**
         * Zoom mode 0x01 shows the fast buttons. 0x02 hides the fast buttons and the normal ones,
         * and any other value hides only the fast buttons.
         */
        public void setVisibleForZoomButtons(final int inZoomMode) {
            final boolean visible = (inZoomMode == 0x01);
            runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (mWFastButton != null) {
                            mWFastButton.setVisibility(visible ? View.VISIBLE : View.GONE);
                        }
                        if (mTFastButton != null) {
                            mTFastButton.setVisibility(visible ? View.VISIBLE : View.GONE);
                        }
                        if (inZoomMode == 0x02) {
                            if (mWButton != null) {
                                mWButton.setVisibility(View.GONE);
                            }
                            if (mTButton != null) {
                                mTButton.setVisibility(View.GONE);
                            }
                        }
                    }
                });
        }

        public void setEnabled(boolean inIsEnabled) {
            if (mWFastButton != null) {
                mWFastButton.setEnabled(inIsEnabled);
            }
            mWButton.setEnabled(inIsEnabled);
            mTButton.setEnabled(inIsEnabled);
            if (mTFastButton != null) {
                mTFastButton.setEnabled(inIsEnabled);
            }
        }

        /**
         * In landscape the spacer is half the display width minus half the zoom button width: a
         * 1280-pixel display with 160-pixel buttons gives 640 - 80 = 560. In portrait it is a
         * fixed 30dp.
         */
        public void adjustToConfiguration(Configuration inConfig) {
            @SuppressWarnings("deprecation")
            Display display = getWindowManager().getDefaultDisplay();
            int displayWidth;
            // Display.getSize is only available from API 13; older devices use the deprecated
            // getWidth.
            if (Build.VERSION.SDK_INT >= 13) {
                Point displaySize = new Point();
                display.getSize(displaySize);
                displayWidth = displaySize.x;
            } else {
                displayWidth = display.getWidth();
            }
            int buttonWidth = mWButton.getLayoutParams().width;
            View zoomSpacer = findViewById(R.id.zoomSpacer);
            ViewGroup.LayoutParams params = zoomSpacer.getLayoutParams();
            params.width = (inConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) ?
                (displayWidth / 2 - buttonWidth / 2) :
                (int)Util.dipToPix(30, LiveViewActivity.this);
            zoomSpacer.setLayoutParams(params);
        }

        /**
         * Draws a single white chevron with round caps into a bitmap of (2 * margin + 0.8 * font)
         * by (2 * margin + font) pixels, where the margin is half the 4dp stroke. For a 40-pixel
         * font and an 8-pixel stroke (margin 4), the bitmap is 40 by 48 and the left arrow runs
         * from (36, 4) to (4, 24) to (36, 44).
         */
        private Drawable getArrow(final float inFontSizeInPixel, final boolean inIsLeftSide) {
            float arrowWidth = inFontSizeInPixel * 0.8f;
            float arrowHeight = inFontSizeInPixel;
            float arrowThickness = Util.dipToPix(4.0f, LiveViewActivity.this);
            float margin = arrowThickness / 2.0f;
            int imageWidth = (int)((2 * margin) + inFontSizeInPixel);

            Bitmap bitmap = Bitmap.createBitmap((int)((2 * margin) + arrowWidth)/*width*/,
                                                (int)((2 * margin) + arrowHeight)/*height*/,
                                                Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            canvas.drawARGB(0, 0, 0, 0);
            Paint paint = new Paint();
            paint.setAntiAlias(true);
            paint.setARGB(255, 255, 255, 255);
            paint.setStrokeWidth(arrowThickness);
            paint.setStrokeCap(Paint.Cap.ROUND);
            paint.setStrokeJoin(Paint.Join.ROUND);
            float bx, ex;
            float by, my, ey;
            bx = ex = margin;
            bx += arrowWidth;
            by = margin;
            my = margin + arrowHeight / 2.0f;
            ey = margin + arrowHeight;
            // The left-side arrow points left with its tip at the left margin; the other case
            // mirrors it to point right.
            if (inIsLeftSide) {
                canvas.drawLine(bx, by, ex, my, paint);
                canvas.drawLine(ex, my, bx, ey, paint);
            } else {
                canvas.drawLine(ex, by, bx, my, paint);
                canvas.drawLine(bx, my, ex, ey, paint);
            }
            return new BitmapDrawable(bitmap);
        }

        // Draws a double arrow for the fast zoom buttons
        private Drawable getArrowForFast(float inFontSizeInPixel, boolean inIsLeftSide) {
            float arrowWidth = inFontSizeInPixel * 0.8f;
            float arrowHeight = inFontSizeInPixel;
            float arrowThickness = Util.dipToPix(4.0f, LiveViewActivity.this);
            float margin = arrowThickness / 2.0f;
            int imageWidth = (int)((2 * margin) + inFontSizeInPixel);

            Bitmap bitmap = Bitmap.createBitmap((int)((2 * inFontSizeInPixel) + (2 * margin))/*width*/,
                                                (int)((2 * margin) + arrowHeight)/*height*/,
                                                Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            canvas.drawARGB(0, 0, 0, 0);
            Paint paint = new Paint();
            paint.setAntiAlias(true);
            paint.setARGB(255, 255, 255, 255);
            paint.setStrokeWidth(arrowThickness);
            paint.setStrokeCap(Paint.Cap.ROUND);
            paint.setStrokeJoin(Paint.Join.ROUND);
            float bx, ex;
            float by, my, ey;
            bx = ex = margin;
            bx += arrowWidth;
            by = margin;
            my = margin + arrowHeight / 2.0f;
            ey = margin + arrowHeight;
            if (inIsLeftSide) {
                ex += inFontSizeInPixel * 0.2f;
                bx += inFontSizeInPixel * 0.2f;
                canvas.drawLine(bx, by, ex, my, paint);
                canvas.drawLine(ex, my, bx, ey, paint);
                ex += inFontSizeInPixel;
                bx += inFontSizeInPixel;
                canvas.drawLine(bx, by, ex, my, paint);
                canvas.drawLine(ex, my, bx, ey, paint);
            } else {
                canvas.drawLine(ex, by, bx, my, paint);
                canvas.drawLine(bx, my, ex, ey, paint);
                ex += inFontSizeInPixel;
                bx += inFontSizeInPixel;
                canvas.drawLine(ex, by, bx, my, paint);
                canvas.drawLine(bx, my, ex, ey, paint);
            }
            return new BitmapDrawable(bitmap);
        }

        /**
         * mUpped makes sure a press sends zoom 0 only once, whether the finger is lifted, the
         * gesture is canceled or the touch leaves the button. Returning false lets the view keep
         * its own pressed-state handling.
         */
        private class ZoomButtonOnTouchListener implements View.OnTouchListener {
            private int mSpeed;
            private boolean mUpped;

            public ZoomButtonOnTouchListener(int inSpeed) {
                mSpeed = inSpeed;
            }

            protected void onDown() {
                zoom(mSpeed);
                mUpped = false;
            }

            protected void onUp() {
                if (! mUpped) {
                    zoom(0);
                    mUpped = true;
                }
            }

            @Override
            public boolean onTouch(View v, MotionEvent e) {
                switch (e.getAction()) {
                  case MotionEvent.ACTION_DOWN:
                      onDown();
                      break;
                  case MotionEvent.ACTION_UP:
                  case MotionEvent.ACTION_CANCEL:
                      onUp();
                      break;
                  case MotionEvent.ACTION_MOVE:
                      // Moving outside the button's bounds stops zooming, even though the finger
                      // is still down.
                      if (! new Rect(0, 0, v.getWidth(), v.getHeight()).contains((int)e.getX(), (int)e.getY())) {
                          onUp();
                      }
                      break;
                }
                return false;
            }

            private void zoom(final int inSpeed) {
                Thread thread = new Thread() {
                        @Override
                        public void run() {
                            CameraService cameraService = mApplicationContext.getCameraService();
                            if (cameraService != null) {
                                int result = cameraService.zoom(inSpeed);
                                if (result != 0) {
                                    onError("zoom", result);
                                }
                            }
                        }
                    };
                Util.startAndJoin(thread);
            }
        }
    }

    private void adjustToOrientation(Configuration inConfig) {
        mZoomButtons.adjustToConfiguration(inConfig);
        mPhotographingModeIcon.adjustToConfiguration(inConfig);
    }

    /**
     * TR cameras get self-timer and LED check boxes that send commands and update the toolbar
     * toggles; on other cameras those boxes are hidden and the geo-tag box gets a 120-pixel bottom
     * margin. The geo-tag box can be changed only while location updates are enabled, and its
     * change writes the preference.
     */
    private void showOptionDialog() {
        Context context = getWindow().getContext();
        boolean isCameraSeriesTR = isCameraSeriesTR();
        Dialog dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.live_view_option);

        CompoundButton button = (CompoundButton)dialog.findViewById(R.id.selfTimerCheckBox);
        if (isCameraSeriesTR) {
            button.setText(LocalizedString.getString("SelfTimer"));
            // The checked state is set before the listener is attached, so opening the dialog
            // sends no command.
            button.setChecked(mSelfTimerSwitch.getState());
            button.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        mSelfTimerSwitch.setState(isChecked, true);
                    }
                });
        } else {
            button.setVisibility(View.INVISIBLE);
        }

        button = (CompoundButton)dialog.findViewById(R.id.ledLightCheckBox);
        if (isCameraSeriesTR) {
            button.setText(LocalizedString.getString("LED light"));
            button.setChecked(mLedLightSwitch.getState());
            button.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        mLedLightSwitch.setState(isChecked, true);
                    }
                });
        } else {
            button.setVisibility(View.INVISIBLE);
        }

        button = (CompoundButton)dialog.findViewById(R.id.geoTagCheckBox);
        button.setText(LocalizedString.getString("Add GEO tag to image"));
        if (mApplicationContext.getLocationUpdater().isLocationEnable()) {
            button.setEnabled(true);
            // The geo-tag box is also initialized before its listener is added, so showing the
            // dialog does not write the preference.
            button.setChecked(AppPreferences.getGeoTagState(LiveViewActivity.this));
        } else {
            button.setEnabled(false);
            button.setChecked(false);
        }
        button.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    AppPreferences.setGeoTagState(isChecked, LiveViewActivity.this);
                }
            });
        button.setEnabled(mApplicationContext.getLocationUpdater().isLocationEnable());
        if (! isCameraSeriesTR) {
            LinearLayout.LayoutParams p = (LinearLayout.LayoutParams)button.getLayoutParams();
            p.setMargins(0, 0, 0, 120);
            button.setLayoutParams(p);
        }
        dialog.show();
    }

    /**
     * Reads the camera settings once, on a Timer thread, and pushes them to the self-timer, flash,
     * mode icon, past and zoom controls. The golf app also configures the shutter, get-recent and
     * Fullmiere controls from them.
     */
    @SuppressWarnings("deprecation")
    private class CamSettingScanner {
        private Timer mTimer;

        public void start() {
            if (mTimer == null) {
                mTimer = new Timer();
                mTimer.schedule(new TimerTask() {
                        @Override
                        public void run() {
                            camSetting();
                        }
                    }, 0);
            }
        }

        /**
         * Picks the movie or still mode table based on the current shutter selection; the flash
         * and self-timer checks read their allowed-value bits from it.
         */
        public CameraService.CamSetting.Modes getModesInCamSetting() {
            return (mShutter.isMovieSelected()) ? mCamSetting.mMovie : mCamSetting.mStill;
        }

        private void camSetting() {
            CameraService cameraService = mApplicationContext.getCameraService();
            if (cameraService != null) {
                int result = cameraService.camSetting(mCamSetting);
                // A non-zero result leaves every control as it is, and because the scan never
                // repeats, it stays that way.
                if (result == 0) {
                    mSelfTimerSwitch.setViewValue(mCamSetting.mDelay);
                    mLedLightSwitch.setViewValue(mCamSetting.mFlash);
                    mPhotographingModeIcon.setViewState(mCamSetting.mRecMode);
                    mPastButton.setVisible((getModesInCamSetting().mPastMode == 0x01));
                    mZoomButtons.setVisibleForZoomButtons(getModesInCamSetting().mZoomMode);
                    if (mApplicationContext.isGolfApp()) {
                        mShutter.configureShutterButtonCamSetting(mCamSetting.mLiveviewType);
                        mShutter.setVisibilityWithCamSetting(mCamSetting.mRecMode);
                        mGetRecent.setVisibilityWithCamSetting(mCamSetting.mLiveviewType);

                        // Fullmiereボタン関連 Start
                        mFullmiereClubButton.setVisibleForClubButton(mCamSetting.mFullmiereMode == 0x01);
                        mFullmiereButton.setVisible(mCamSetting.mFullmiereMode == 0x01);
                        // Fullmiereボタン関連 End
                    }
                    Log.i(TAG, "LiveviewType=" + mCamSetting.mLiveviewType);
                }
            }
        }
    }

    /**
     * Polls camera status every second on a Timer thread. It re-enables the shutter when a latest
     * image exists or, on non-TR cameras, when a continuous shot has finished. On non-TR cameras
     * the wait-message code becomes on-screen text; any other code passes null, which clears the
     * text unless a forced message is held.
     */
    private class CamStatusScanner {
        private Timer mTimer;
        private boolean mFirstTime;

        public void start() {
            if (mTimer == null) {
                // mFirstTime lets the first successful poll after each start copy the TR camera's
                // self-timer and flash state into the toggles; later polls leave them to the user.
                mFirstTime = true;
                mTimer = new Timer();
                mTimer.schedule(new TimerTask() {
                        @Override
                        public void run() {
                            camStatus();
                        }
                    }, 0, 1000);
            }
        }

        public void stop() {
            if (mTimer != null) {
                mTimer.cancel();
                mTimer = null;
            }
        }

        private void camStatus() {
            CameraService cameraService = mApplicationContext.getCameraService();
            if (cameraService != null) {
                int result = cameraService.camStatus(mCamStatus);
                if (result == 0) {
                    if (mFirstTime) {
                        mFirstTime = false;
                        if (isCameraSeriesTR()) {
                            mSelfTimerSwitch.setViewState(mCamStatus.mDelay != 0);
                            mLedLightSwitch.setViewState(mCamStatus.mFlash);
                        }
                    }
                    boolean isEnableShutterButton = mCamStatus.mLatestImage;

                    mGetRecent.update();

                    isEnableShutterButton |= !isCameraSeriesTR() && mCamStatus.mContDone;

                    if (isEnableShutterButton) {
                        mShutter.setShutterStaffEnabledByShutter(true);
                    }

                    if (! isCameraSeriesTR()) {
                        String message = null;
                        switch (mCamStatus.mWaitMsg) {
                          case 1:
                              message = LocalizedString.getString("Please wait a moment, processing image in camera.");
                              break;
                          case 2:
                              message = LocalizedString.getString("Recording movie..");
                              break;
                          case 3:
                              message = LocalizedString.getString("Processing image..");
                              break;
                        }
                        mGetRecent.setWaitMessage(message, false);
                        mPastButton.update();
                        mShutter.update();
                    }
                	mGpsLabel.update();
                }
            }
        }
    }

    /**
     * On non-TR cameras the self-timer button opens a four-item picker: 10 s, 2 s, triple and off.
     * Disabled items are greyed out, and a choice is sent as a delay value. On TR cameras it is a
     * toggle that sends SELF_TIMER_DELAY or 0. Saved per-mode values let correctViewValue restore
     * a choice when the still/movie or past mode changes back.
     */
    private class SelfTimerSwitch {
        /**
         * Sentinel meaning "nothing saved yet"; -100 is not a value the picker produces.
         */
        private static final int kSavedSelfTimerValueNone = -100;
        private CompoundButton mButton;
        private int mSavedSelfTimerValueForStill = kSavedSelfTimerValueNone;
        private int mSavedSelfTimerValueForMovie = kSavedSelfTimerValueNone;
        private AlertDialog mAlertDialog;

        @SuppressWarnings("deprecation")
        public SelfTimerSwitch() {
            mButton = (CompoundButton)findViewById(R.id.selfTimerToggleButton);
            if (! isCameraSeriesTR()) {
                mButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            String[] itemStrings = new String[] {
                                LocalizedString.getString("SelfTimer_10s"),
                                LocalizedString.getString("SelfTimer_2s"),
                                LocalizedString.getString("SelfTimer_Triple"),
                                LocalizedString.getString("SelfTimer_Off")
                            };
                            SelfTimerSwitchModesAdapter adapter =
                                new SelfTimerSwitchModesAdapter(
                                    LiveViewActivity.this,
                                    android.R.layout.simple_list_item_single_choice,
                                    android.R.id.text1,
                                    itemStrings);
                            // The picker opens on the item matching the current delay, and a
                            // choice sends the matching delay and closes the dialog.
                            mAlertDialog =
                                (
                                    new AlertDialog.Builder(LiveViewActivity.this)
                                ).setTitle(LocalizedString.getString("SelfTimer")).setSingleChoiceItems(
                                    adapter,
                                    itemNoFromDelayValue(mCamSetting.mDelay),
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(
                                            DialogInterface inDialog,
                                            int inWhichItem) {
                                            sendCommand(delayValueFromItemNo(inWhichItem), true);
                                            mAlertDialog.dismiss();
                                        }
                                    }
                                ).show();
                        }
                    });
            } else {
                mButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                            setState(isChecked, false);
                        }
                    });
            }
        }

        public void setEnabled(boolean inIsEnabled) {
            mButton.setEnabled(inIsEnabled);
        }

        public boolean getState() {
            return mCamStatus.mDelay > 0;
        }

        /**
         * Maps on and off to SELF_TIMER_DELAY and 0. On success the status copy is updated;
         * inResponse also sets the toggle, which the option dialog needs because the toolbar
         * toggle did not start the change.
         */
        public void setState(final boolean inValue, final boolean inResponse) {
            final int delay = inValue ? SELF_TIMER_DELAY : 0;
            Thread thread = new Thread() {
                    @Override
                    public void run() {
                        CameraService cameraService = mApplicationContext.getCameraService();
                        if (cameraService != null) {
                            int result = cameraService.timer(delay);
                            if (result != 0) {
                                onError("timer", result);
                            } else {
                                mCamStatus.mDelay = delay;
                                if (inResponse) {
                                    setViewState(delay != 0);
                                }
                            }
                        }
                    }
                };
            Util.startAndJoin(thread);
        }

        /**
         * On success the local setting copy is updated, and inResponse redraws the icon so it
         * shows the value the camera accepted.
         */
        private void sendCommand(final int inDelay, final boolean inResponse) {
            Thread thread = new Thread() {
                    @Override
                    public void run() {
                        CameraService cameraService = mApplicationContext.getCameraService();
                        if (cameraService != null) {
                            int result = cameraService.timer(inDelay);
                            if (result != 0) {
                                onError("timer", result);
                            } else {
                                mCamSetting.mDelay = inDelay;
                                if (inResponse) {
                                    setViewValue(inDelay);
                                }
                            }
                        }
                    }
                };
            Util.startAndJoin(thread);
        }

        public void setViewState(final boolean inValue) {
            runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mButton.setChecked(inValue);
                    }
                });
        }

        public void setViewValue(final int inDelay) {
            runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        setIconWithItemNo(itemNoFromDelayValue(inDelay));
                    }
                });
        }

        /**
         * Recomputes the delay after a mode change. Entering past mode saves the still value and
         * forces 0; leaving it restores the saved still value. Entering movie mode saves the still
         * value and restores the movie one, or uses 0 when the current item is not allowed.
         * Entering still mode saves the movie value and restores the still one. A changed value
         * updates mCamSetting and, unless the mask is none, is sent. For example, a still delay of
         * 2 whose item is not allowed in movie mode becomes 0, and switching back restores 2.
         */
        public void correctViewValue(final int inModeSelectorMask) {
            runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        int current = mCamSetting.mDelay;
                        int update = current;
                        if ((inModeSelectorMask & kModeSelectorMask_ByPastOnOffMode) != 0) {
                            if(mPastButton.isInPastMultiMode()) {
                                mSavedSelfTimerValueForStill = current;
                                update = 0;
                            } else {
                                if (mSavedSelfTimerValueForStill != kSavedSelfTimerValueNone) {
                                    update = mSavedSelfTimerValueForStill;
                                }
                            }
                        }
                        if ((inModeSelectorMask & kModeSelectorMask_ByStillMovieMode) != 0) {
                            if (mShutter.isMovieSelected()) {
                                mSavedSelfTimerValueForStill = current;
                                if (mSavedSelfTimerValueForMovie != kSavedSelfTimerValueNone) {
                                    update = mSavedSelfTimerValueForMovie;
                                } else {
                                    if (! isIconEnabled(itemNoFromDelayValue(current))) {
                                        update = 0;
                                    }
                                }
                            } else {
                                mSavedSelfTimerValueForMovie = current;
                                if (mSavedSelfTimerValueForStill != kSavedSelfTimerValueNone) {
                                    update = mSavedSelfTimerValueForStill;
                                }
                            }
                        }

Log.i(TAG, "correctViewValue() delay: " + current + " => " + update);
                        if (update != current) {
                            mCamSetting.mDelay = update;
                            if (inModeSelectorMask != kModeSelectorMask_None) {
                                sendCommand(update, true);
                            }
                        }
                    }
                });
        }

        /**
         * Maps delay to picker index: 0 to 3 (off), 2 to 1, SELF_TIMER_DELAY to 0 and
         * SELF_TIMER_TRIPLE to 2. Any other value falls to index 0.
         */
        private int itemNoFromDelayValue(int inDelay) {
            int result = 0;
            switch (inDelay) {
              case 0:
                  result = 3;
                  break;
              case 2:
                  result = 1;
                  break;
              case SELF_TIMER_DELAY:
                  result = 0;
                  break;
              case SELF_TIMER_TRIPLE:
                  result = 2;
                  break;
            }
            return result;
        }

        /**
         * Inverse of itemNoFromDelayValue; an unknown index gives delay 0.
         */
        private int delayValueFromItemNo(int inItemNo) {
            int result = 0;
            switch (inItemNo) {
                case 3:
                    result = 0;
                    break;
                case 1:
                    result = 2;
                    break;
                case 0:
                    result = SELF_TIMER_DELAY;
                    break;
                case 2:
                    result = SELF_TIMER_TRIPLE;
                    break;
            }
            return result;
        }

        private int resIDFromItemNo(int inItemNo) {
            int result = 0;
            switch (inItemNo) {
              case 3:
                  result = R.drawable.selftimer_off_state;
                  break;
              case 1:
                  result = R.drawable.selftimer_2s_state;
                  break;
              case 0:
                  result = R.drawable.selftimer_state;
                  break;
              case 2:
                  result = R.drawable.selftimer_triple_state;
                  break;
            }
            return result;
        }

        private void setIconWithItemNo(int inItemNo) {
            mButton.setBackgroundResource(resIDFromItemNo(inItemNo));
        }

        /**
         * Bits of the mode table's mDelayMode allow each item: 0x01 off, 0x02 10 s, 0x04 2 s, 0x08
         * triple, and every item except off also needs past mode off. For example, mDelayMode 0x05
         * with past mode off allows off and 2 s only.
         */
        public boolean isIconEnabled(int inItemNo) {
            boolean result  = false;
            int all = mCamSettingScanner.getModesInCamSetting().mDelayMode;
            boolean isPastOnOffModeOff = ! mPastButton.isInPastMultiMode();
            switch (inItemNo) {
              case 3:
                  result = ((all & 0x01) != 0);
                  break;
              case 0:
                  result = ((all & 0x02) != 0) && isPastOnOffModeOff;
                  break;
              case 1:
                  result = ((all & 0x04) != 0) && isPastOnOffModeOff;
                  break;
              case 2:
                  result = ((all & 0x08) != 0) && isPastOnOffModeOff;
                  break;
            }
            return result;
        }

        /**
         * Styles each picker row with the theme's primary text colour and, when the item is not
         * allowed, the theme's disabled alpha. From API 11 on this is view alpha; before that it
         * is a dark grey background with alpha on the text colours. Each row also gets its item
         * icon.
         */
        public class SelfTimerSwitchModesAdapter extends ArrayAdapter<String> {
            public SelfTimerSwitchModesAdapter(
                Context inContext,
                int inResourceId,
                int inTextViewResourceId,
                String[] inStrings) {
                super(inContext, inResourceId, inTextViewResourceId, inStrings);
            }

            @SuppressLint("Override")
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View v = super.getView(position, convertView, parent);

                TextView tv = (TextView)v.findViewById(android.R.id.text1);
                if (tv != null) {
                    TypedValue typedValue = new TypedValue();
                    if (getContext().getTheme().resolveAttribute(
                            android.R.attr.textColorPrimary,
                            typedValue,
                            true)) {
                        @SuppressWarnings("deprecation")
                        int color = getContext().getResources().getColor(typedValue.resourceId);
                        if (getContext().getTheme().resolveAttribute(
                                android.R.attr.disabledAlpha,
                                typedValue,
                                true)) {
                            if (Build.VERSION.SDK_INT >= 11) {
                                tv.setTextColor(color);
                                tv.setAlpha(isEnabled(position) ? 1f : typedValue.getFloat());
                            } else {
                                tv.setBackgroundColor(Color.DKGRAY);
                                if (isEnabled(position)) {
                                    tv.setTextColor(color);
                                } else {
                                    ColorStateList colors =
                                        tv.getTextColors().withAlpha(
                                            (int)(
                                                typedValue.getFloat() * 255.0f));
                                    tv.setTextColor(colors);
                                }
                            }
                        }
                        setLeftIconToTextView(tv, resIDFromItemNo(position));
                    }
                }
                return v;
            }

            /**
             * ListView does not treat rows as selectable when this returns false, so items not
             * allowed in the current mode cannot be picked.
             */
            @Override
            public boolean isEnabled(int inItemNo) {
                return isIconEnabled(inItemNo);
            }
        }
    }

    /**
     * Same pattern as SelfTimerSwitch for flash. Non-TR cameras get a four-item picker (auto, off,
     * on, red-eye reduction) whose index maps to a protocol value; TR cameras get an on/off toggle
     * sent as a boolean. Per-mode saved values are restored by correctViewValue.
     */
    private class LedLightSwitch {
        private static final int kSavedLedLightValueNone = -100;
        private CompoundButton mButton;
        private int mSavedLedLightValueForStill = kSavedLedLightValueNone;
        private int mSavedLedLightValueForMovie = kSavedLedLightValueNone;
        private AlertDialog mAlertDialog;

        @SuppressWarnings("deprecation")
        public LedLightSwitch() {
            mButton = (CompoundButton)findViewById(R.id.ledLightToggleButton);
            if (! isCameraSeriesTR()) {
                mButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            String[] itemStrings = new String[] {
                                LocalizedString.getString("Flash_Auto"),
                                LocalizedString.getString("Flash_Off"),
                                LocalizedString.getString("Flash_On"),
                                LocalizedString.getString("Flash_RedEyeReduction")
                            };
                            // This adapter is built without a text-view id, so the single-choice
                            // row's root view is used as the text; looking up text1 in getView
                            // returns that same view.
                            LedLightModesAdapter adapter =
                                new LedLightSwitch.LedLightModesAdapter(
                                    LiveViewActivity.this,
                                    android.R.layout.simple_list_item_single_choice,
                                    itemStrings);
                            mAlertDialog =
                                (
                                    new AlertDialog.Builder(LiveViewActivity.this)
                                ).setTitle(LocalizedString.getString("Flash")).setSingleChoiceItems(
                                    adapter,
                                    itemNoFromProtocolEnum(mCamSetting.mFlash),
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(
                                            DialogInterface inDialog,
                                            int inWhichItem) {
                                            sendCommand(protocolEnumFromItemNo(inWhichItem), true);
                                            mAlertDialog.dismiss();
                                        }
                                    }
                                ).show();
                        }
                    });
            } else {
                mButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                            setState(isChecked, false);
                        }
                    });
            }
        }

        public void setEnabled(boolean inIsEnabled) {
            mButton.setEnabled(inIsEnabled);
        }

        /**
         * TR-series flash state comes straight from the status copy that setState updates.
         */
        public boolean getState() {
            return mCamStatus.mFlash;
        }

        /**
         * Sends the boolean form of the flash command used by TR cameras; on success the status
         * copy is updated and, with inResponse, the toggle.
         */
        public void setState(final boolean inValue, final boolean inResponse) {
            Thread thread = new Thread() {
                @Override
                public void run() {
                    CameraService cameraService = mApplicationContext.getCameraService();
                    if (cameraService != null) {
                        int result = cameraService.flash(inValue);
                        if (result != 0) {
                            onError("flash", result);
                        } else {
                            mCamStatus.mFlash = inValue;
                            if (inResponse) {
                                setViewState(inValue);
                            }
                        }
                    }
                }
            };
            Util.startAndJoin(thread);
        }

        /**
         * Sends the protocol value form of the flash command; on success the setting copy and the
         * icon follow it.
         */
        private void sendCommand(final int inFlash, final boolean inResponse) {
            Thread thread = new Thread() {
                @Override
                public void run() {
                    CameraService cameraService = mApplicationContext.getCameraService();
                    if (cameraService != null) {
                        int result = cameraService.flash(inFlash);
                        if (result != 0) {
                            onError("flash", result);
                        } else {
                            mCamSetting.mFlash = inFlash;
                            if (inResponse) {
                                setViewValue(inFlash);
                            }
                        }
                    }
                }
            };
            Util.startAndJoin(thread);
        }

        public void setViewState(final boolean inValue) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mButton.setChecked(inValue);
                }
            });
        }

        public void setViewValue(final int inFlash) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    setIconWithItemNo(itemNoFromProtocolEnum(inFlash));
                }
            });
        }

        /**
         * Same correction as the self-timer version, using flash values: past mode and disallowed
         * movie values force protocol 0, which maps to the off item. For example, red-eye (3) in
         * still mode when the movie table lacks bit 0x08 becomes 0 on switching to movie, and the
         * saved 3 returns on switching back to still.
         */
        public void correctViewValue(final int inModeSelectorMask) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    int current = mCamSetting.mFlash;
                    int update = current;
                    if ((inModeSelectorMask & kModeSelectorMask_ByPastOnOffMode) != 0) {
                        if (mPastButton.isInPastMultiMode()) {
                            mSavedLedLightValueForStill = current;
                            update = 0;
                        } else {
                            if (mSavedLedLightValueForStill != kSavedLedLightValueNone) {
                                update = mSavedLedLightValueForStill;
                            }
                        }
                    }
                    if ((inModeSelectorMask & kModeSelectorMask_ByStillMovieMode) != 0) {
                        if (mShutter.isMovieSelected()) {
                            mSavedLedLightValueForStill = current;
                            if (mSavedLedLightValueForMovie != kSavedLedLightValueNone) {
                                update = mSavedLedLightValueForMovie;
                            } else {
                                if (! isIconEnabled(itemNoFromProtocolEnum(current))) {
                                    update = 0;
                                }
                            }
                        } else {
                            mSavedLedLightValueForMovie = current;
                            if (mSavedLedLightValueForStill != kSavedLedLightValueNone) {
                                update = mSavedLedLightValueForStill;
                            }
                        }
                    }

Log.i(TAG, "correctViewValue() flash: " + current + " => " + update);
                    if (update != current) {
                        mCamSetting.mFlash = update;
                        if (inModeSelectorMask != kModeSelectorMask_None) {
                            sendCommand(update, true);
                        }
                    }
                }
            });
        }

        /**
         * Protocol 1 is the first item (auto) and protocol 0 the second (off); 2 and 3 keep their
         * positions, and an unknown value falls to index 0.
         */
        private int itemNoFromProtocolEnum(int inProtocolEnum) {
            int result = 0;
            switch (inProtocolEnum) {
                case 1:
                    result = 0;
                    break;
                case 0:
                    result = 1;
                    break;
                case 2:
                    result = 2;
                    break;
                case 3:
                    result = 3;
                    break;
            }
            return result;
        }

        private int protocolEnumFromItemNo(int inItemNo) {
            int result = 0;
            switch (inItemNo) {
                case 0:
                    result = 1;
                    break;
                case 1:
                    result = 0;
                    break;
                case 2:
                    result = 2;
                    break;
                case 3:
                    result = 3;
                    break;
            }
            return result;
        }

        private int resIDFromItemNo(int inItemNo) {
            int result = 0;
            switch (inItemNo) {
              case 0:
                  result = R.drawable.flash_auto_state;
                  break;
              case 1:
                  result = R.drawable.flash_off_state;
                  break;
              case 2:
                  result = R.drawable.flash_on_state;
                  break;
              case 3:
                  result = R.drawable.flash_redeye_reduction_state;
                  break;
            }
            return result;
        }

        private void setIconWithItemNo(int inItemNo) {
            mButton.setBackgroundResource(resIDFromItemNo(inItemNo));
        }

        /**
         * mFlashMode bits allow items: 0x01 off, 0x02 auto, 0x04 on, 0x08 red-eye. Every item
         * except off also needs past mode off.
         */
        public boolean isIconEnabled(int inItemNo) {
            boolean result  = false;
            int all = mCamSettingScanner.getModesInCamSetting().mFlashMode;
            boolean isPastOnOffModeOff = ! mPastButton.isInPastMultiMode();
            switch (inItemNo) {
              case 0:
                  result = ((all & 0x02) != 0) && isPastOnOffModeOff;
                  break;
              case 1:
                  result = ((all & 0x01) != 0);
                  break;
              case 2:
                  result = ((all & 0x04) != 0) && isPastOnOffModeOff;
                  break;
              case 3:
                  result = ((all & 0x08) != 0) && isPastOnOffModeOff;
                  break;
            }
            return result;
        }

        public class LedLightModesAdapter extends ArrayAdapter<String> {
            public LedLightModesAdapter(
                Context inContext,
                int inTextViewResourceId,
                String[] inStrings) {
                super(inContext, inTextViewResourceId, inStrings);
            }

            @SuppressLint("Override")
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View v = super.getView(position, convertView, parent);

                TextView tv = (TextView)v.findViewById(android.R.id.text1);
                if (tv != null) {
                    TypedValue typedValue = new TypedValue();
                    if (getContext().getTheme().resolveAttribute(
                            android.R.attr.textColorPrimary,
                            typedValue,
                            true)) {
                        @SuppressWarnings("deprecation")
                        int color = getContext().getResources().getColor(typedValue.resourceId);
                        if (getContext().getTheme().resolveAttribute(
                                android.R.attr.disabledAlpha,
                                typedValue,
                                true)) {
                            if (Build.VERSION.SDK_INT >= 11) {
                                tv.setTextColor(color);
                                tv.setAlpha(isEnabled(position) ? 1f : typedValue.getFloat());
                            } else {
                                tv.setBackgroundColor(Color.DKGRAY);
                                if (isEnabled(position)) {
                                    tv.setTextColor(color);
                                } else {
                                    ColorStateList colors =
                                        tv.getTextColors().withAlpha(
                                            (int)(
                                                typedValue.getFloat() * 255.0f));
                                    tv.setTextColor(colors);
                                }
                            }
                        }
                        setLeftIconToTextView(tv, resIDFromItemNo(position));
                    }
                }
                return v;
            }

            @Override
            public boolean isEnabled(int inItemNo) {
                return isIconEnabled(inItemNo);
            }
        }
    }

    /**
     * Shows the recording-mode icon in the content area in portrait and in the title bar in
     * landscape. TR cameras have both hidden in onCreate and adjustToConfiguration leaves them
     * alone.
     */
    private class PhotographingModeIcon {
        private ImageView mImageView;
        private ImageView mImageViewInTitleBar;

        public PhotographingModeIcon() {
            mImageView = (ImageView)findViewById(R.id.photographingModeImageView);
            mImageViewInTitleBar = (ImageView)findViewById(R.id.photographingModeImageViewInTitleBar);
        }

        public void adjustToConfiguration(Configuration inConfig) {
            if (inConfig != null && ! isCameraSeriesTR()) {
                if (inConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
                    mImageView.setVisibility(View.INVISIBLE);
                    mImageViewInTitleBar.setVisibility(View.VISIBLE);
                } else if (inConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
                    mImageView.setVisibility(View.VISIBLE);
                    mImageViewInTitleBar.setVisibility(View.INVISIBLE);
                }
            }
        }

        public void hideIcon() {
            mImageView.setVisibility(ImageView.INVISIBLE);
            mImageViewInTitleBar.setVisibility(ImageView.INVISIBLE);
        }

        /**
         * Record modes 0 to 9 select an icon; any other value is logged and the first icon is
         * kept.
         */
        public void setViewState(final int inPhotographingMode) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    int result = R.drawable.pm_premium_auto_pro;
                    switch (inPhotographingMode) {
                      case 0:
                          result = R.drawable.pm_premium_auto_pro;
                          break;
                      case 1:
                          result = R.drawable.pm_premium_ae;
                          break;
                      case 2:
                          result = R.drawable.pm_premium_ae_multi;
                          break;
                      case 3:
                          result = R.drawable.pm_aperture_ae;
                          break;
                      case 4:
                          result = R.drawable.pm_aperture_ae_multi;
                          break;
                      case 5:
                          result = R.drawable.pm_shutter_speed_ae;
                          break;
                      case 6:
                          result = R.drawable.pm_shutter_speed_ae_multi;
                          break;
                      case 7:
                          result = R.drawable.pm_manual_ae;
                          break;
                      case 8:
                          result = R.drawable.pm_manual_ae_multi;
                          break;
                      case 9:
                          result = R.drawable.pm_bsgolf;
                          break;
                      default:
                          Log.e(TAG, "PhotographingModeIcon.run(" + inPhotographingMode + ") unknown mode.");
                          break;
                    }
                    mImageView.setImageResource(result);
                    mImageViewInTitleBar.setImageResource(result);
                }
            });
        }
    }

    /**
     * Shows the chosen golf club and lets the user pick one from the fixed list of club names. A
     * click asks the service for its club list, then opens a single-choice dialog on the saved
     * index. setViewValue asks the service for its current club and stores the returned club_id as
     * the index when the reply arrives.
     */
    private class FullmiereClubButton {
        private static final int kSavedSelectedClubNone = -1;
        private TextView mClubButton;
        private AlertDialog mAlertDialog;
        private final String[] theStrings =
            new String[] {
            LocalizedString.getString("Club_1W"),
            LocalizedString.getString("Club_3W"),
            LocalizedString.getString("Club_4W"),
            LocalizedString.getString("Club_5W"),
            LocalizedString.getString("Club_7W"),
            LocalizedString.getString("Club_9W"),
            LocalizedString.getString("Club_11W"),
            LocalizedString.getString("Club_13W"),
            LocalizedString.getString("Club_2UT"),
            LocalizedString.getString("Club_3UT"),
            LocalizedString.getString("Club_4UT"),
            LocalizedString.getString("Club_5UT"),
            LocalizedString.getString("Club_6UT"),
            LocalizedString.getString("Club_3I"),
            LocalizedString.getString("Club_4I"),
            LocalizedString.getString("Club_5I"),
            LocalizedString.getString("Club_6I"),
            LocalizedString.getString("Club_7I"),
            LocalizedString.getString("Club_8I"),
            LocalizedString.getString("Club_9I"),
            LocalizedString.getString("Club_PW"),
            LocalizedString.getString("Club_AW"),
            LocalizedString.getString("Club_SW")
        };

        /**
         * Index into theStrings, or -1 for no club; the dialog opens with this item checked.
         */
        private int mSavedSelectedClub = kSavedSelectedClubNone;

        public FullmiereClubButton() {
            mClubButton = (TextView)findViewById(R.id.club_button);
            setViewValue(mSavedSelectedClub);
            mClubButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
        			// TODO: exec fullmiere
        			Log.d(TAG, "TODO:wara exec fullmiere");
                	// The picker appears only after the service replies; the reply's list is
                	// logged but the dialog always offers theStrings.
                	mFullmiereService.reqClubList("man", new FullmiereService.ResponseCallback() {
                        @Override
                        public void callback(final String inAction, final int inCode, final String inMsg, final JSONObject respListObject) {
                            Log.i(TAG, "List Club: " + respListObject);
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    FullmiereClubAdapter adapter =
                                        new FullmiereClubAdapter(
                                            LiveViewActivity.this,
                                            android.R.layout.simple_list_item_single_choice,
                                            android.R.id.text1,
                                            theStrings);
                                    mAlertDialog =
                                        (
                                                new AlertDialog.Builder(LiveViewActivity.this)
                                        ).setTitle(LocalizedString.getString("Select Club")).setSingleChoiceItems(
                                            adapter,
                                            mSavedSelectedClub,
                                            new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface inDialog, int inWhichItem) {
                                                    mSavedSelectedClub = inWhichItem;
                                                    setViewValue(mSavedSelectedClub);
                                                    mAlertDialog.dismiss();
                                                }
                                             }).show();
                                      }
                                });
                            }
                    });
                }
            });
        }

        public void setVisibleForClubButton(final boolean inIsVisible) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                	if (mClubButton != null) {
	                    mClubButton.setVisibility(inIsVisible ? View.VISIBLE : View.GONE);
                	}
                }
            });
        }

        /**
         * The club_id reply arrives through the callback and overwrites mSavedSelectedClub then.
         * The text shown now depends on the argument: -1 shows the "Select Club" prompt, and any
         * other value shows the name at the saved index.
         */
        public void setViewValue(final int inSelectedClub) {
            Log.d(TAG, "TODO:wara selected club: " + inSelectedClub);
            if (mFullmiereService != null) {
                mFullmiereService.reqClubGet(new FullmiereService.ResponseCallback() {
                    @Override
                    public void callback(final String inAction, final int inCode, final String inMsg, JSONObject respListObject) {
                        Log.i(TAG, "Get Club: " + respListObject);
                        try {
                            mSavedSelectedClub = Integer.parseInt((String) respListObject.get("club_id"));
                        } catch (NumberFormatException e) {
                            e.printStackTrace();
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                });
            }
            if (inSelectedClub != kSavedSelectedClubNone) {
                mClubButton.setText(theStrings[mSavedSelectedClub]);
            } else {
                mClubButton.setText(LocalizedString.getString("Select Club"));
            }
        }

        public void update() {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The club button is shown only in the golf app while Fullmiere capture mode
                    // is on.
                    if (mApplicationContext.isGolfApp() && mFullmiereCaptureMode) {
                        mClubButton.setVisibility(View.VISIBLE);
                    } else {
                        mClubButton.setVisibility(View.INVISIBLE);
                    }
                }
            });
        }

        /**
         * Same text styling as the other pickers, without an icon. isEnabled is not overridden, so
         * every row is selectable and drawn at full alpha.
         */
        public class FullmiereClubAdapter extends ArrayAdapter<String> {
            public FullmiereClubAdapter(
                    Context inContext,
                    int inResourceId,
                    int inTextViewResourceId,
                    String[] inStrings) {
                super(inContext, inResourceId, inTextViewResourceId, inStrings);
            }

            @SuppressLint("Override")
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View v = super.getView(position, convertView, parent);

                TextView tv = (TextView)v.findViewById(android.R.id.text1);
                if (tv != null) {
                    TypedValue typedValue = new TypedValue();
                    if (getContext().getTheme().resolveAttribute(
                            android.R.attr.textColorPrimary,
                            typedValue,
                            true)) {
                        @SuppressWarnings("deprecation")
                        int color = getContext().getResources().getColor(typedValue.resourceId);
                        if (getContext().getTheme().resolveAttribute(
                                android.R.attr.disabledAlpha,
                                typedValue,
                                true)) {
                            if (Build.VERSION.SDK_INT >= 11) {
                                tv.setTextColor(color);
                                tv.setAlpha(isEnabled(position) ? 1f : typedValue.getFloat());
                            } else {
                                tv.setBackgroundColor(Color.DKGRAY);
                                if (isEnabled(position)) {
                                    tv.setTextColor(color);
                                } else {
                                    ColorStateList colors =
                                        tv.getTextColors().withAlpha(
                                            (int)(
                                                typedValue.getFloat() * 255.0f));
                                    tv.setTextColor(colors);
                                }
                            }
                        }
                    }
                }
                return v;
            }
       }
    }

    /**
     * The swing button enters Fullmiere capture mode: it stops the live view in golf photographing
     * mode, shows the prepare dialog, and sends the version, measure-enable and measure-connect
     * requests in a row. Replies other than 200 to enable and connect show an error dialog; later
     * progress arrives through the "measure" callback registered in initFullmiereService.
     */
    private class FullmiereButton {
        private ImageView mSwingButton;

        public FullmiereButton() {
            mSwingButton = (ImageView)findViewById(R.id.fullmiereButton);
            mSwingButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // TODO: exec fullmiere
                    Log.d(TAG, "TODO:wara exec fullmiere");

                    //swing prepair
                    mFullmiereCaptureMode = true;
                    startOrStopLiveIfNeed(false);

                    showFullmiereAlertDialogWithCancel("FM_Swing Prepair", null);
                    mFullmiereService.reqVersion(new FullmiereService.ResponseCallback() {
                        @Override
                        public void callback(final String inAction, final int inCode, final String inMsg, final JSONObject respListObject) {
                            Log.i(TAG, "Get Verison: " + respListObject);
                        }
                    });
                    mFullmiereService.reqMeasureEnable(new FullmiereService.ResponseCallback() {
                        @Override
                        public void callback(final String inAction, final int inCode, final String inMsg, final JSONObject respListObject) {
                            Log.i(TAG, "Get reqMeasureEnable: " + respListObject);
                            if (inCode != 200) {
                                // alert dialog
                            	showFullmiereAlertDialog(inCode, inMsg);
                            }
                        }
                    });
                    mFullmiereService.reqMeasureConnect(new FullmiereService.ResponseCallback() {
                        @Override
                        public void callback(final String inAction, final int inCode, final String inMsg, final JSONObject respListObject) {
                            Log.i(TAG, "Get reqMeasureEnable: " + respListObject);
                            if (inCode != 200) {
                                // alert dialog
                            	showFullmiereAlertDialog(inCode, inMsg);
                            }
                        }
                    });
                }
            });
        }

        public void setVisible(final boolean inIsVisible) {
            runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mSwingButton.setVisibility(inIsVisible ? View.VISIBLE : View.INVISIBLE);
                    }
                });
        }

        /**
         * The swing button is hidden while capture mode is on in the golf app and shown otherwise.
         */
        public void update() {
            runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (mApplicationContext.isGolfApp() && mFullmiereCaptureMode) {
                            mSwingButton.setVisibility(View.INVISIBLE);
                        } else {
	                        mSwingButton.setVisibility(View.VISIBLE);
                        }
                    }
                });
        }
    }

    /**
     * Drops the request while a capture is active. Coordinates are image pixels from the touch
     * listener, or the fixed pairs sent by the past button.
     */
    private void focus(final int inXpos, final int inYpos) {
        if (mFocusEnabled) {
            Thread thread = new Thread() {
                    @Override
                    public void run() {
                        CameraService cameraService = mApplicationContext.getCameraService();
                        if (cameraService != null) {
                            int result = cameraService.focus(inXpos, inYpos);
                            if (result != 0) {
                                onError("focus", result);
                            }
                        }
                    }
                };
            Util.startAndJoin(thread);
        }
    }

    private void onError(String inCommand, int inResult) {
        mApplicationContext.onError(inCommand, inResult);
    }


    /**
     * The GL renderer or the holder callback must implement ImageRectProvider, otherwise the cast
     * throws ClassCastException. The renderer wins when both are set.
     */
    private LiveViewManager.ImageRectProvider getLiveViewImageRectProvider() {
        return (mGLSurfaceViewRenderer != null ?
                (LiveViewManager.ImageRectProvider)mGLSurfaceViewRenderer :
                (LiveViewManager.ImageRectProvider)mSurfaceHolderCallback);
    }

    /**
     * Acts only in golf photographing mode. Hiding stops the stream and shows a forced "Recording
     * movie.." message; showing restarts it and force-clears that message, which the status poll
     * cannot clear on its own.
     */
    private void startOrStopLiveIfNeed(boolean isShowLive) {
        if (isGolfPhotographingMode()) {
            if (isShowLive) {
                LiveViewManager liveViewManager = mApplicationContext.getLiveViewManager();
                if (liveViewManager != null) {
                    liveViewManager.startLive();
                }
                mGetRecent.setWaitMessage(null, true);
            } else {
                LiveViewManager liveViewManager = mApplicationContext.getLiveViewManager();
                if (liveViewManager != null) {
                    liveViewManager.endLive();
                }
                mGetRecent.setWaitMessage(LocalizedString.getString("Recording movie.."), true);
            }
        }
    }

    private boolean isGolfPhotographingMode() {
        // Golf photographing mode is record mode 0x09 in the golf app; the same value hides the
        // still/movie switch.
        return mApplicationContext.isGolfApp() && mCamSetting.mRecMode == 0x09;
    }

    private boolean isCameraSeriesTR() {
        return mApplicationContext.getCameraConnectionManager().isCameraSeriesTR();
    }

    @SuppressWarnings("deprecation")
    private void setLeftIconToTextView(final TextView inTextView, int inResId) {
        if (inTextView != null) {
            Drawable icon = getResources().getDrawable(inResId);
            if (icon != null) {
                // The icon is drawn at 80% of its size: a 60 by 60 icon becomes 48 by 48, with 30
                // pixels of padding before the text.
                icon.setBounds(0, 0, icon.getIntrinsicWidth() * 8 / 10, icon.getIntrinsicHeight() * 8 / 10);
                inTextView.setCompoundDrawables(icon, null, null, null);
                inTextView.setCompoundDrawablePadding(30);
            }
        }
    }

    // Fullmiere関連 Start
    private void showFullmiereAlertDialogWithCancel(String inMsg, DialogInterface.OnCancelListener inOnCancelListener) {
    	// Without a caller listener, cancel only clears mAlertDialog. The message is a
    	// localization key. Each call stores the new dialog in mAlertDialog, and the earlier
    	// dialog is not dismissed here.
    	if (inOnCancelListener == null) {
	        inOnCancelListener = new DialogInterface.OnCancelListener() {
	            @Override
	            public void onCancel(DialogInterface inDialog) {
	            	mAlertDialog = null;

					// TODO: 元のLiveView画面へ戻る
					Log.d(TAG, "TODO:元のLiveView画面へ戻る");
	            }
	        };
    	}
        mAlertDialog = (new AlertDialog.Builder(LiveViewActivity.this))
        	.setMessage(LocalizedString.getString(inMsg))
        	.setOnCancelListener(inOnCancelListener)
        	.show();
    }

    private void showFullmiereAlertDialog(int inCode, String inMsg) {
        // Code 200 is treated as success and shows nothing, so callers can pass every reply
        // through unchanged.
        if (inCode != 200) {
        	mAlertDialog = (new AlertDialog.Builder(LiveViewActivity.this)).setMessage(LocalizedString.getString(inMsg)).show();
        }
    }
    // Fullmiere関連 End

    private class GpsLabel {
        View mGpsLabel;
        GpsLabel() {
            mGpsLabel = findViewById(R.id.gpsLabel);
        }
        /**
         * Shows the GPS label only when the geo-tag preference is on, location updates are enabled
         * and the current fix is valid; CamStatusScanner calls this each second.
         */
        void update() {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    boolean isShowGpsLabel;
                    boolean isLocationEnabled = AppPreferences.getGeoTagState(LiveViewActivity.this) && mApplicationContext.getLocationUpdater().isLocationEnable();
                    if (isLocationEnabled && mApplicationContext.getLocationUpdater().isLocationValid()) {
                        isShowGpsLabel = true;
                    } else {
                        isShowGpsLabel = false;
                    }
                    mGpsLabel.setVisibility(isShowGpsLabel ? View.VISIBLE : View.GONE);
                }
            });
        }
    }

}
