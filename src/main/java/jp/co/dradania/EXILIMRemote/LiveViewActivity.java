/*
 * Runs the camera's live view screen. The live image is drawn by a GL renderer or a SurfaceView
 * callback obtained from LiveViewManager, and taps on it become focus points. Inner helper classes
 * handle shooting, still/movie mode, zoom, self-timer, flash, past-shooting mode and copying the
 * latest image. onCreate builds the helpers, onResume starts live view, location updates and two
 * timer-driven scanners, and onPause stops them again. The scanners fill the shared mCamSetting
 * and mCamStatus from CameraService and push the values into the helpers, whose runOnUiThread
 * updates combine them with Shutter's disable flags to enable or disable each control. Control
 * commands run on threads handed to Util.startAndJoin, and nonzero results other than camMode's -3
 * go to onError.
 */
package jp.co.dradania.EXILIMRemote;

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

public class LiveViewActivity extends CameraActivity
{
    private static final String TAG = "LiveViewActivity";
    /**
     * Bit flags handed to the two correctViewValue methods to say which mode change triggered a
     * correction. ByPastOnOffMode comes from PastButton and ByStillMovieMode from the still/movie
     * switch; kModeSelectorMask_None would change the stored value without sending a command.
     */
    private static final int kModeSelectorMask_None = 0;
    private static final int kModeSelectorMask_ByStillMovieMode = 1;
    private static final int kModeSelectorMask_ByPastOnOffMode = 2;

    /**
     * Either a GLSurfaceView or a plain SurfaceView, depending on the layout. It stays null when
     * no LiveViewManager exists, and the instanceof checks in onCreate, onResume and onPause treat
     * that null as the non-GL case.
     */
    private SurfaceView mLiveView;
    private View mLiveViewHider;
    /**
     * onCreate assigns only one of these two, matching the view type; getLiveViewImageRectProvider
     * casts whichever is non-null to ImageRectProvider for touch mapping.
     */
    private SurfaceHolder.Callback mSurfaceHolderCallback;
    private GLSurfaceView.Renderer mGLSurfaceViewRenderer;
    /**
     * Shared camera state. The scanners fill these from the camera, and the switch classes write
     * single fields after a command succeeds, so both timer threads and the UI thread read and
     * write them.
     */
    private CameraService.CamSetting mCamSetting = new CameraService.CamSetting();
    private CameraService.CamStatus mCamStatus = new CameraService.CamStatus();
    private SelfTimerSwitch mSelfTimerSwitch;
    private LedLightSwitch mLedLightSwitch;
    private PhotographingModeIcon mPhotographingModeIcon;
    private ZoomButtons mZoomButtons;
    private Shutter mShutter;
    private PastButton mPastButton;
    /**
     * Package-private rather than private because the static RecentGetter reaches it through its
     * mActivity reference.
     */
    GetRecent mGetRecent;
    /**
     * Stays null on the TR series, where onCreate never creates it; code that dereferences it runs
     * only on non-TR paths.
     */
    private CamSettingScanner mCamSettingScanner;
    private CamStatusScanner mCamStatusScanner;
    // メニューの有効・無効/フォーカスの有効・無効
    // 撮影機能と共用しているが、撮影中でない時はメニュー/フォーカス操作が有効になっていてほしい
    private boolean mOptionsMenuEnabled = true;
    /**
     * Shutter.setActive clears this while a shot, countdown or recording is active, and focus()
     * then drops taps without contacting the camera.
     */
    private boolean mFocusEnabled = true;
    /**
     * The notification listener sets this when the network drops or the camera terminates. The
     * completion alert of a running image copy checks it on dismiss and finishes the activity
     * then.
     */
    private boolean mTerminated;
    /**
     * Delay value sent for the 10 s item and as the TR series "on" state. SelfTimer counts down
     * from it, one step per second, when the delay is SELF_TIMER_TRIPLE or larger.
     */
    private static final int SELF_TIMER_DELAY = 10;
    /**
     * Delay value sent for the triple item; SelfTimer.start replaces any delay at or above it by
     * SELF_TIMER_DELAY before counting.
     */
    private static final int SELF_TIMER_TRIPLE = 100;

    /**
     * Builds the title, the live view surface and every control helper, then creates the scanners.
     * Nothing is started here; onResume starts live view, location updates and polling.
     */
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setTitle(LocalizedString.getString("Live View"));

        boolean enable = false;
        // Below API 11 the custom title feature must be requested before setContentView, because
        // Window rejects feature requests once content is added. The result is kept so that the
        // title layout is installed only when the request was granted.
        if (Build.VERSION.SDK_INT < 11) {
            enable = requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        }

        setContentView(R.layout.activity_live_view);

        if (Build.VERSION.SDK_INT < 11) {
            if (enable)
                getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.live_view_title);
        } else {
            // From API 11 the action bar takes a custom view instead; getActionBar returns null
            // for themes without an action bar.
            ActionBar actionBar = getActionBar();
            if (actionBar != null) {
                actionBar.setCustomView(R.layout.live_view_device);
                actionBar.setDisplayShowCustomEnabled(true);
            }
        }
        // The null check lets this run with title layouts that lack this text view.
        TextView titleTextView = (TextView)findViewById(R.id.title_left_text);
        if (titleTextView != null)
            titleTextView.setText(getTitle());

        // Must be assigned before GetRecent is constructed, because GetRecent's constructor hides
        // this view through setImageViewVisibility.
        mLiveViewHider = findViewById(R.id.liveViewHider);

        // All helper fields are set here, before onResume starts the scanners, because the
        // scanners and the listeners installed by Shutter and PastButton call into the other
        // helpers.
        mSelfTimerSwitch = new SelfTimerSwitch();
        mLedLightSwitch = new LedLightSwitch();
        mPhotographingModeIcon = new PhotographingModeIcon();
        mZoomButtons = new ZoomButtons();
        mPastButton = new PastButton();
        mShutter = new Shutter();
        mGetRecent = new GetRecent();

        // Without a LiveViewManager no surface is set up and no tap-to-focus listener exists, but
        // the controls are still built.
        LiveViewManager liveViewManager = mApplicationContext.getLiveViewManager();
        if (liveViewManager != null) {
            mLiveView = (SurfaceView)findViewById(R.id.liveView);
            if (mLiveView instanceof GLSurfaceView) {
                ActivityManager activityManager = (ActivityManager)getSystemService(Context.ACTIVITY_SERVICE);
                ConfigurationInfo configurationInfo = activityManager.getDeviceConfigurationInfo();
                Log.i(TAG, "info.getGlEsVersion()=" + configurationInfo.getGlEsVersion());
                // reqGlEsVersion keeps the major version in its upper 16 bits, so 0x20000 means
                // OpenGL ES 2.0 or newer. setEGLContextClientVersion exists from API 8 and must be
                // called before setRenderer. The renderer requested from LiveViewManager matches
                // the chosen version.
                if (Build.VERSION.SDK_INT >= 8 &&
                        configurationInfo.reqGlEsVersion >= 0x20000) {
                    ((GLSurfaceView)mLiveView).setEGLContextClientVersion(2);
                    mGLSurfaceViewRenderer = liveViewManager.getGLSurfaceViewRenderer(2);
                    ((GLSurfaceView)mLiveView).setRenderer(mGLSurfaceViewRenderer);
                    Log.i(TAG, "use GLSurfaceView(GLES 2).");
                } else {
                    // Devices below ES 2.0 get a version-1 renderer; below API 8 the client
                    // version call is skipped and the GLSurfaceView default applies.
                    if (Build.VERSION.SDK_INT >= 8)
                        ((GLSurfaceView)mLiveView).setEGLContextClientVersion(1);
                    mGLSurfaceViewRenderer = liveViewManager.getGLSurfaceViewRenderer(1);
                    ((GLSurfaceView)mLiveView).setRenderer(mGLSurfaceViewRenderer);
                    Log.i(TAG, "use GLSurfaceView(GLES 1).");
                }
            } else {
                // A plain SurfaceView is driven through the holder callback instead of a renderer.
                mSurfaceHolderCallback = liveViewManager.getSurfaceHolderCallback();
                mLiveView.getHolder().addCallback(mSurfaceHolderCallback);
                Log.i(TAG, "use SurfaceView.");
            }

            // Tap-to-focus: converts the touch position from view pixels into live image pixels
            // and sends it to the camera.
            mLiveView.setOnTouchListener(new View.OnTouchListener() {
                // Reset to (-1, -1) on every ACTION_DOWN, so the first position of each gesture
                // always counts as new.
                private Point mLastPoint = new Point(-1, -1);
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    boolean consumed = false;
                    switch (event.getAction()) {
                        // Falls through into the ACTION_MOVE case so that a press is clamped and
                        // scaled the same way as a drag.
                        case MotionEvent.ACTION_DOWN: {
                            mLastPoint.x = -1;
                            mLastPoint.y = -1;
                        }
                        // fall through
                        case MotionEvent.ACTION_MOVE: {
                            float x = event.getX();
                            float y = event.getY();
                            LiveViewManager.ImageRectProvider provider = getLiveViewImageRectProvider();
                            RectF imageRect = provider.getImageRect();
                            // Touches outside the drawn image are pulled onto its edge, so the
                            // coordinates never go below zero. For example, x = 5 with
                            // imageRect.left = 40 becomes 40 and maps to xpos 0.
                            if (x < imageRect.left)
                                x = imageRect.left;
                            else if (x > imageRect.right)
                                x = imageRect.right;
                            if (y < imageRect.top)
                                y = imageRect.top;
                            else if (y > imageRect.bottom)
                                y = imageRect.bottom;
                            // Subtracting the image origin and dividing by the display scale gives
                            // image pixels. For example, x = 340, left = 40 and scale.x = 1.5 give
                            // xpos = 300 / 1.5 = 200.
                            PointF imageScale = provider.getImageScale();
                            int xpos = (int)((x - imageRect.left) / imageScale.x);
                            int ypos = (int)((y - imageRect.top) / imageScale.y);
                            // Only the press sends focus; drags are mapped and consumed but send
                            // no command.
                            if (event.getAction() == MotionEvent.ACTION_DOWN &&
                                    (xpos != mLastPoint.x || ypos != mLastPoint.y)) {
                                focus(xpos, ypos);
                                mLastPoint.x = xpos;
                                mLastPoint.y = ypos;
                            }
                            // Consuming ACTION_DOWN keeps the rest of the gesture coming to this
                            // listener; other actions such as UP return false.
                            consumed = true;
                            break;
                        }
                    }
                    return consumed;
                }
            });
        }

        // From API 14, devices without a hardware menu key get a 48 dip spacer; other devices and
        // older API levels get a zero-height spacer.
        int spacerHeight = 0;
        if (Build.VERSION.SDK_INT >= 14) {
            ViewConfiguration viewConfiguration = ViewConfiguration.get(this);
            if (!viewConfiguration.hasPermanentMenuKey())
                spacerHeight = (int)Util.dipToPix(48, this);
        }
        View spacerView = findViewById(R.id.spacer);
        ViewGroup.LayoutParams layoutParams = spacerView.getLayoutParams();
        layoutParams.height = spacerHeight;
        spacerView.setLayoutParams(layoutParams);

        // When a CameraService is present, the device name is shown. The TR series also hides the
        // photographing mode icon and gets no CamSettingScanner, so its settings are never read.
        CameraService cameraService = mApplicationContext.getCameraService();
        if (cameraService != null) {
            TextView deviceNameTextView = (TextView)findViewById(R.id.deviceNameView);
            if (deviceNameTextView != null) {
                CameraConnectionManager cameraConnectionManager = mApplicationContext.getCameraConnectionManager();
                deviceNameTextView.setText(cameraConnectionManager.getName());
            }
            if (isCameraSeriesTR()) {
                mPhotographingModeIcon.hideIcon();
            } else {
                mCamSettingScanner = new CamSettingScanner();
            }
        }
        // The status scanner is created for every camera series, even without a CameraService,
        // because camStatus checks for the service on each poll.
        mCamStatusScanner = new CamStatusScanner();
    }

    /**
     * Re-lays the zoom spacer and mode icon for the current orientation and resumes the GL thread
     * before live view restarts. It then starts location updates and the scanners.
     */
    protected void onResume()
    {
        super.onResume();

        adjustToOrientation(getResources().getConfiguration());

        if (mLiveView instanceof GLSurfaceView)
            ((GLSurfaceView)mLiveView).onResume();
        LiveViewManager liveViewManager = mApplicationContext.getLiveViewManager();
        if (liveViewManager != null)
            liveViewManager.startLive();

        mApplicationContext.getLocationUpdater().start();

        // CamSettingScanner.start does nothing while its timer is set, and nothing clears that
        // timer, so settings are read once per activity instance rather than on each resume.
        if (mCamSettingScanner != null)
            mCamSettingScanner.start();
        mCamStatusScanner.start();
    }

    /**
     * Stops an active shot or recording first, then status polling, location, live view and the GL
     * thread, in that order, and calls super.onPause last.
     */
    protected void onPause()
    {
        mShutter.stop();

        mCamStatusScanner.stop();

        mApplicationContext.getLocationUpdater().stop();

        LiveViewManager liveViewManager = mApplicationContext.getLiveViewManager();
        if (liveViewManager != null)
            liveViewManager.endLive();
        if (mLiveView instanceof GLSurfaceView)
            ((GLSurfaceView)mLiveView).onPause();

        super.onPause();
    }

    /**
     * Ends live view before the base class disconnects.
     */
    protected void disconnect()
    {
        LiveViewManager liveViewManager = mApplicationContext.getLiveViewManager();
        if (liveViewManager != null)
            liveViewManager.endLive();
        super.disconnect();
    }

    /**
     * Orientation changes handled in place re-run the same layout adjustment that onResume does.
     */
    public void onConfigurationChanged(Configuration inConfig)
    {
        super.onConfigurationChanged(inConfig);
        adjustToOrientation(inConfig);
    }

    /**
     * A single "Option" item; onOptionsItemSelected opens the option dialog for any selected item.
     */
    public boolean onCreateOptionsMenu(Menu menu)
    {
        menu.add(LocalizedString.getString("Option"));
        return true;
    }

    /**
     * Runs each time the menu is about to show, so the items follow mOptionsMenuEnabled, which
     * Shutter.setActive clears while shooting.
     */
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        for (int i = 0; i < menu.size(); i++)
            menu.getItem(i).setEnabled(mOptionsMenuEnabled);
        return true;
    }

    public boolean onOptionsItemSelected(MenuItem item)
    {
        showOptionDialog();
        return true;
    }

    private void adjustToOrientation(Configuration inConfig)
    {
        mZoomButtons.adjustToConfiguration(inConfig);
        mPhotographingModeIcon.adjustToConfiguration(inConfig);
    }

    /**
     * Builds a new option dialog on each call. The self-timer and LED check boxes work only on the
     * TR series. The geo tag check box is shown for every series but is usable only while location
     * is enabled.
     */
    private void showOptionDialog()
    {
        Context context = getWindow().getContext();
        final boolean isCameraSeriesTR = isCameraSeriesTR();
        Dialog dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.live_view_option);

        // Check box states come from mCamStatus. Changes call setState with inUpdate true, so the
        // toolbar toggle button follows the dialog.
        CompoundButton button = (CompoundButton)dialog.findViewById(R.id.selfTimerCheckBox);
        if (isCameraSeriesTR) {
            button.setText(LocalizedString.getString("SelfTimer"));
            button.setChecked(mSelfTimerSwitch.getState());
            button.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    mSelfTimerSwitch.setState(isChecked, true);
                }
            });
        } else {
            // INVISIBLE keeps the hidden box's space in the layout.
            button.setVisibility(View.INVISIBLE);
        }

        button = (CompoundButton)dialog.findViewById(R.id.ledLightCheckBox);
        if (isCameraSeriesTR) {
            button.setText(LocalizedString.getString("LED light"));
            button.setChecked(mLedLightSwitch.getState());
            button.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    mLedLightSwitch.setState(isChecked, true);
                }
            });
        }
        else {
            button.setVisibility(View.INVISIBLE);
        }

        button = (CompoundButton)dialog.findViewById(R.id.geoTagCheckBox);
        button.setText(LocalizedString.getString("Add GEO tag to image"));
        // With location disabled, the box is shown unchecked and greyed out without touching the
        // stored preference.
        if (mApplicationContext.getLocationUpdater().isLocationEnable()) {
            button.setEnabled(true);
            button.setChecked(AppPreferences.getGeoTagState(this));
        } else {
            button.setEnabled(false);
            button.setChecked(false);
        }
        // The listener writes the preference at once; there is no separate confirm step.
        button.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                AppPreferences.setGeoTagState(isChecked, LiveViewActivity.this);
            }
        });
        button.setEnabled(mApplicationContext.getLocationUpdater().isLocationEnable());
        // For non-TR cameras, where the two boxes above are invisible, the geo box gets a 120
        // pixel bottom margin; setMargins takes pixels.
        if (!isCameraSeriesTR) {
            LinearLayout.LayoutParams theLayoutParams = (LinearLayout.LayoutParams)button.getLayoutParams();
            theLayoutParams.setMargins(0, 0, 0, 120);
            button.setLayoutParams(theLayoutParams);
        }

        dialog.show();
    }

    /**
     * Ignored while mFocusEnabled is false. Otherwise the camera call runs in a thread given to
     * Util.startAndJoin, and a nonzero result is reported. PastButton also calls this with the
     * pairs (-2, -2) and (-1, -1).
     */
    private void focus(final int xpos, final int ypos)
    {
        if (mFocusEnabled)
            Util.startAndJoin(new Thread() {
                public void run() {
                    CameraService cameraService = mApplicationContext.getCameraService();
                    if (cameraService != null) {
                        int result = cameraService.focus(xpos, ypos);
                        if (result != 0)
                            onError("focus", result);
                    }
                }
            });
    }

    /**
     * Every camera command failure in this class comes through here with its command name.
     */
    private void onError(String command, int result)
    {
        mApplicationContext.onError(command, result);
    }

    /**
     * Prefers the GL renderer when one was created; the casts require LiveViewManager's renderer
     * and holder callback to implement ImageRectProvider. Only the touch listener calls this, and
     * that listener exists only when one of the two was set.
     */
    private LiveViewManager.ImageRectProvider getLiveViewImageRectProvider()
    {
        return (mGLSurfaceViewRenderer != null) ? ((LiveViewManager.ImageRectProvider)mGLSurfaceViewRenderer) :
                ((LiveViewManager.ImageRectProvider)mSurfaceHolderCallback);
    }

    private boolean isCameraSeriesTR()
    {
        CameraConnectionManager cameraConnectionManager = mApplicationContext.getCameraConnectionManager();
        return cameraConnectionManager.isCameraSeriesTR();
    }

    /**
     * Scales the icon to 80 percent of its intrinsic size, for example 40 x 40 to 32 x 32 pixels,
     * and places it left of the text with 30 pixels of padding. A null view or drawable leaves the
     * view unchanged.
     */
    private void setLeftIconToTextView(TextView inTextView, int inResId)
    {
        // 左サイドにアイコンを貼り付ける
        if (inTextView != null) {
            Drawable theIcon = getResources().getDrawable(inResId);
            if (theIcon != null) {
                theIcon.setBounds(0, 0, theIcon.getIntrinsicWidth() * 8 / 10, theIcon.getIntrinsicHeight() * 8 / 10);
                inTextView.setCompoundDrawables(theIcon, null, null, null);
                inTextView.setCompoundDrawablePadding(30);
            }
        }
    }

    /**
     * Owns the get-recent button and the overlay (hider, thumbnail, message and progress bar) that
     * covers the live view while the latest image is copied. RecentGetter drives the overlay, and
     * Shutter.emulateBlackout reuses it for a brief flash after a shot.
     */
    class GetRecent
    {
        /**
         * Two independent disable reasons. The button is enabled only when neither is set and the
         * camera status reports a latest image.
         */
        private boolean mDisabledByRecentGetter;
        private boolean mDisabledByShutter;
        /**
         * True only while setWaitMessage is showing a camera wait message, so setWaitMessage(null)
         * leaves the message view alone unless it set the text itself.
         */
        private boolean mIsWaitMessage;

        /**
         * These initializers run before the constructor body and rely on onCreate having called
         * setContentView before creating GetRecent.
         */
        private Context mContext = LiveViewActivity.this;
        private View mGetRecentButton = findViewById(R.id.getRecentButton);
        private GetRecentThumbnailView mThumbnailView;
        private TextView mMessageView;
        private ProgressBar mProgressBar;

        public GetRecent()
        {
            mGetRecentButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // Each click creates a fresh RecentGetter, which disables this button through
                    // setEnabledByRecentGetter while the copy runs.
                    new RecentGetter(LiveViewActivity.this).start();
                }
            });
            mThumbnailView = (GetRecentThumbnailView)findViewById(R.id.thumbnailView);
            mMessageView = (TextView)findViewById(R.id.messageView);
            mProgressBar = (ProgressBar)findViewById(R.id.progressBar);
            // The thumbnail view gets the progress bar reference directly.
            mThumbnailView.mProgressBar = mProgressBar;
            // The overlay starts hidden, so only the live view shows.
            setImageViewVisibility(View.INVISIBLE);
        }

        public void setEnabledByRecentGetter(boolean inIsEnabled)
        {
            mDisabledByRecentGetter = !inIsEnabled;
            update();
        }

        public void setEnabledByShutter(boolean inIsEnabled)
        {
            mDisabledByShutter = !inIsEnabled;
            update();
        }

        /**
         * Posted to the UI thread because the status scanner calls this from its timer thread.
         */
        public void update()
        {
            LiveViewActivity.this.runOnUiThread(new Runnable() {
                public void run() {
                    boolean latestBmp = false;

                    // 最新画像の取得ステータスを見て，ボタンの有効・無効を決める
                    if (isCameraSeriesTR()) {
                        // TR cameras need both the latest thumbnail and latest image flags. Other
                        // series also require that neither mContDone nor mWaitMsg is set.
                        latestBmp = mCamStatus.mLatestThumb && mCamStatus.mLatestImage;
                    } else {
                        latestBmp = !(mCamStatus.mContDone || mCamStatus.mWaitMsg) &&
                                    mCamStatus.mLatestThumb && mCamStatus.mLatestImage;
                    }
                    mGetRecentButton.setEnabled(
                            !mDisabledByRecentGetter && !mDisabledByShutter && latestBmp);
                }
            });
        }

        /**
         * Display the last taken image on the live view.
         * @param bm the last image thumbnail.
         */
        public void enableGetRecentView(Bitmap bm)
        {
            // Hides the live view and shows the thumbnail, keeping the message and progress hidden
            // until setProgress is called. bm is null when emulateBlackout uses this only to cover
            // the live view.
            mLiveView.setVisibility(View.INVISIBLE);
            mThumbnailView.setImageBitmap(bm);
            // The copying message is prepared here but appears only once setProgress makes the
            // message view visible.
            mMessageView.setText(LocalizedString.getString("fmtRecentImageCopying", LocalizedString.getString("RecentImage")));
            setImageViewVisibility(View.VISIBLE);
            mMessageView.setVisibility(View.INVISIBLE);
            mProgressBar.setVisibility(View.INVISIBLE);
        }

        /**
         * Hide the image view and show the live view again after a delay.
         * @param inMilliSeconds the delay in milliseconds
         */
        public void disableGetRecentView(int inMilliSeconds)
        {
            // Creates a new Timer for each call and posts the visibility change to the UI thread
            // after the delay; RecentGetter passes 0 and emulateBlackout passes 150.
            new Timer().schedule(new TimerTask() {
                @Override
                public void run() {
                    LiveViewActivity.this.runOnUiThread(new Runnable() {
                        public void run() {
                            setImageViewVisibility(View.INVISIBLE);
                            mLiveView.setVisibility(View.VISIBLE);
                        }
                    });
                }
            }, inMilliSeconds);
        }

        /**
         * Update the progress of the image downloading.
         * @param inImage the image that is downloading, or null for an indeterminate progress.
         */
        public void setProgress(ImageDownloader.Image inImage)
        {
            // A result of -1 fills the bar whatever the reported progress: with mProgressMax 100
            // and getProgress 73, the bar shows 100.
            mProgressBar.setVisibility(View.VISIBLE);
            mMessageView.setVisibility(View.VISIBLE);
            if (inImage == null) {
                mProgressBar.setIndeterminate(true);
            } else {
                mProgressBar.setIndeterminate(false);
                mProgressBar.setMax(inImage.mProgressMax);
                int progress = inImage.getProgress();
                if (inImage.getResult() == -1)
                    progress = inImage.mProgressMax;
                mProgressBar.setProgress(progress);
            }
        }

        /**
         * Show alert message about the image save result.
         * @param inResult the result of saving the image
         * @param inOnDismissAction the action run when the alert is dismissed
         */
        public void showCompletionAlert(int inResult, final Runnable inOnDismissAction)
        {
            // Hides the progress, picks a message by result code and shows an alert. Any code not
            // listed, including 0, gives the failure message.
            mProgressBar.setVisibility(View.INVISIBLE);
            mMessageView.setVisibility(View.INVISIBLE);
            String message = null;
            switch (inResult) {
                case -5:
                    message = LocalizedString.getString("Fail to access SD card.");
                    break;
                case -4:
                    message = LocalizedString.getString("Disk full");
                    break;
                case -2:
                    message = LocalizedString.getString("Cancel to save last image");
                    break;
                case -1:
                    message = LocalizedString.getString("Last image saved");
                    break;
                default:
                    message = LocalizedString.getString("Fail to save last image");
                    break;
            }
            // The neutral button has no listener of its own; closing through it or through Back
            // both reach the dismiss listener below.
            final AlertDialog alert = new AlertDialog.Builder(mContext)
                    .setMessage(message)
                    .setNeutralButton(LocalizedString.getString("OK"), null)
                    .show();
            // Dismissing clears the two base-class flags and runs the caller's action, which
            // RecentGetter passes as mResumeOtherAction. It then finishes the activity if
            // termination arrived during the copy.
            alert.setOnDismissListener(new DialogInterface.OnDismissListener() {
                public void onDismiss(DialogInterface dialog) {
                    mPreventFinishOnPause = false;
                    mIgnoreNetworkDisconnected = false;
                    if (inOnDismissAction != null)
                        inOnDismissAction.run();
                    if (mTerminated)
                        LiveViewActivity.this.finish();
                }
            });
            // Both base-class flags stay true exactly while this alert is showing; the dismiss
            // listener resets them.
            mPreventFinishOnPause = true;
            mIgnoreNetworkDisconnected = true;
        }

        /**
         * A non-null message hides the live view and shows the text; null restores the live view.
         * The status scanner calls this on every poll for non-TR cameras.
         */
        public void setWaitMessage(final String inMessage)
        {
            LiveViewActivity.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (inMessage != null) {
                        // メッセージ表示中はライブビューを隠す
                        mLiveView.setVisibility(View.INVISIBLE);
                        mMessageView.setText(inMessage);
                        mMessageView.setVisibility(View.VISIBLE);
                        mIsWaitMessage = true;
                    } else {
                        // メッセージを消してライブビューを戻す
                        if (mIsWaitMessage) {
                            mMessageView.setText("");
                            mMessageView.setVisibility(View.INVISIBLE);
                        }
                        mLiveView.setVisibility(View.VISIBLE);
                        mIsWaitMessage = false;
                    }
                }
            });
        }

        /**
         * The four views always share one visibility; callers then override the message and
         * progress views individually.
         */
        private void setImageViewVisibility(int inVisibility)
        {
            mLiveViewHider.setVisibility(inVisibility);
            mThumbnailView.setVisibility(inVisibility);
            mMessageView.setVisibility(inVisibility);
            mProgressBar.setVisibility(inVisibility);
        }
    }

    /**
     * Copies the camera's latest image to the phone. start disables the other controls and asks
     * for the "latest" image on a new thread. showConfirmDialog asks whether to save, GetLocation
     * optionally waits for a location fix before registImages, and complete shows the result. The
     * activity is reached through mActivity, which is checked for null before each use.
     */
    static class RecentGetter extends ImageDownloader.Handler<LiveViewActivity>
    {
        private static final String TAG = "RecentGetter";
        /**
         * PresentationHandler.add sets this once the download reports the image. It stays null
         * when no image came back, and complete then reports result 0.
         */
        ImageDownloader.Image mImage;
        /**
         * Geo tag choice taken once in start. It is cleared when the user aborts the location
         * wait, so saving goes on without a location.
         */
        boolean mLocationEnabled;
        /**
         * Holds whichever dialog is showing, the save confirmation or the location wait, and
         * pauseActivity cancels it. The Save button nulls it so waitLocationBeValid can tell
         * whether a wait dialog was opened.
         */
        Dialog mConfirmDialog;
        PresentationHandler mPresentationHandler = new PresentationHandler();
        // 他の操作部品を元に戻す
        Runnable mResumeOtherAction = new Runnable() {
            public void run() {
                setOthersEnabled(true);
                if (mActivity != null)
                    mActivity.mGetRecent.disableGetRecentView(0);
            }
        };

        /**
         * Waits for a valid location when geo tagging is on, then saves. The wait dialog's buttons
         * set mAbort and mNoSave on the UI thread, and the download thread polls them.
         */
        class GetLocation
        {
            boolean mAbort;
            boolean mNoSave;

            public void get()
            {
                // Reset for each save. A wait dialog is shown only when geo tagging is wanted and
                // the location is not yet valid.
                mAbort = false;
                mNoSave = false;
                if (mLocationEnabled && !mApplicationContext.getLocationUpdater().isLocationValid())
                    showWaitDialog();
                // On the download thread, a false result from waitLocationBeValid means the user
                // gave up saving; otherwise the image is registered.
                startDownloadThread(new Thread() {
                    public void run() {
                        if (mLocationEnabled && !waitLocationBeValid())
                            acceptsCancel();
                        else
                            registImages();
                    }
                });
            }

            /**
             * Cancel and "Abort save" both set mAbort and mNoSave, which drops the save; "Save
             * image without geo tag" sets only mAbort, so saving continues untagged.
             */
            private void showWaitDialog()
            {
                mConfirmDialog = new AlertDialog.Builder(mActivity)
                        .setMessage(LocalizedString.getString("Determining location"))
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog) {
                                mAbort = true;
                                mNoSave = true;
                            }
                        })
                        .setNegativeButton(LocalizedString.getString("Abort save"), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                mAbort = true;
                                mNoSave = true;
                            }
                        })
                        .setPositiveButton(LocalizedString.getString("Save image without geo tag"), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                mAbort = true;
                            }
                        })
                        .show();
            }

            /**
             * With a wait dialog, polls every 100 ms, with no time limit, until the location is
             * valid or the user answers; without one it goes straight to tagging. Returns false
             * only when the user chose not to save.
             */
            final boolean waitLocationBeValid()
            {
                if (mConfirmDialog != null) {
                    for (;;) {
                        if (mApplicationContext.getLocationUpdater().isLocationValid())
                            break;
                        // On abort the location flag is cleared, and the image is saved untagged
                        // unless mNoSave is set. The dialog has already closed through its own
                        // button or cancel.
                        if (mAbort) {
                            mLocationEnabled = false;
                            return !mNoSave;
                        }
                        Util.sleep(100);
                    }
                    mConfirmDialog.dismiss();
                }
                // Tags the image with the current location. This is reached after the wait
                // succeeds, or when no wait dialog was needed because the location was already
                // valid.
                if (mImage != null)
                    mImage.setLocation(mApplicationContext.getLocationUpdater().getLocation());
                return true;
            }
        }

        /**
         * Receives download progress from the base class's getImages and registImages and turns
         * each event into a progress update on the activity.
         */
        class PresentationHandler extends ImageDownloader.Handler<LiveViewActivity>.PresentationHandler
        {
            private PresentationHandler()
            {
                super();
            }

            /**
             * Records the image and shows its thumbnail on the UI thread.
             */
            @Override
            public void add(ImageDownloader.Image inImage)
            {
                mImage = inImage;
                if (mActivity != null)
                    mActivity.runOnUiThread(new Runnable() {
                        public void run() {
                            enableGetRecentView();
                        }
                    });
            }
            /**
             * The image count is ignored; progress starts as indeterminate.
             */
            @Override
            public void start(int inNumImages)
            {
                setProgress(null);
            }
            @Override
            public void start(ImageDownloader.Image inImage, int inCount)
            {
                setProgress(inImage);
            }
            @Override
            public void done(ImageDownloader.Image inImage)
            {
                setProgress(inImage);
            }
            @Override
            public void update(ImageDownloader.Image inImage)
            {
                setProgress(inImage);
            }
        }

        /**
         * Constructed on each click with the current activity; super receives the activity and
         * false.
         */
        public RecentGetter(LiveViewActivity activity)
        {
            super(activity, false);
        }

        public void start()
        {
            // Controls are disabled and progress shown before confirmation. The geo tag choice is
            // read once here. A new thread gets the latest image, then posts the confirm dialog
            // through runOnUiThread.
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    setOthersEnabled(false);
                    setProgress(null);
                }
            });

            // Both the stored preference and location availability must be on.
            mLocationEnabled = AppPreferences.getGeoTagState(mActivity) && mApplicationContext.getLocationUpdater().isLocationEnable();

            new Thread() {
                @Override
                public void run() {
                    // The confirmation is posted only after getImages returns, so it follows the
                    // thumbnail and progress updates.
                    getImages(Arrays.asList("latest"), mPresentationHandler);
                    if (mActivity != null)
                        mActivity.runOnUiThread(new Runnable() {
                            public void run() {
                                showConfirmDialog();
                            }
                        });
                }
            }.start();
        }

        /**
         * Cancelling the open dialog fires its cancel listener: for the confirmation that is
         * acceptsCancel, and for the wait dialog it aborts the save.
         */
        @Override
        public void pauseActivity(CameraActivity inActivity)
        {
            if (mConfirmDialog != null)
                mConfirmDialog.cancel();

            super.pauseActivity(inActivity);
        }

        /**
         * Rebuilds the copy UI on a newly attached activity: controls disabled, thumbnail shown,
         * and progress for mImage, or indeterminate progress when it is null.
         */
        @Override
        protected void resumeActivity()
        {
            setOthersEnabled(false);
            enableGetRecentView();
            setProgress(mImage);
        }

        /**
         * Shows the completion alert on the UI thread with the image's result, or 0 when no image
         * arrived. mActivity is checked again inside the runnable because it may change between
         * posting and running.
         */
        @Override
        protected void complete(final boolean errorOccured)
        {
            if (mActivity != null) {
                mActivity.runOnUiThread(new Runnable() {
                    public void run() {
                        int result = (mImage != null) ? mImage.getResult() : 0;
                        if (mActivity != null) {
                            mActivity.mGetRecent.showCompletionAlert(result, mResumeOtherAction);
                        } else {
                            mResumeOtherAction.run();
                        }
                    }
                });
            }
        }

        /**
         * Back or Cancel drops the copy. Save clears mConfirmDialog before GetLocation runs, so
         * the closed confirmation is not mistaken for a wait dialog.
         */
        final void showConfirmDialog()
        {
            mConfirmDialog = new AlertDialog.Builder(mActivity)
                    .setMessage(LocalizedString.getString("fmtConfirmToSaveRecentImage", LocalizedString.getString("RecentImage")))
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        public void onCancel(DialogInterface dialog) {
                            acceptsCancel();
                        }
                    })
                    .setNegativeButton(LocalizedString.getString("Cancel"), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            acceptsCancel();
                        }
                    })
                    .setPositiveButton(LocalizedString.getString("Save"), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            mConfirmDialog = null;
                            new GetLocation().get();
                        }
                    })
                    .show();
        }

        /**
         * Detaches from the download. A paused activity is disconnected and finished; otherwise
         * the controls are restored on the UI thread.
         */
        final void acceptsCancel()
        {
            dissociate();
            if (mPaused) {
                disconnectAndFinish();
            } else {
                if (mActivity != null)
                    mActivity.runOnUiThread(mResumeOtherAction);
            }
        }

        /**
         * Needs both an attached activity and a received image.
         */
        final void enableGetRecentView()
        {
            if (mActivity != null && mImage != null)
                mActivity.mGetRecent.enableGetRecentView(mImage.mThumbnail);
        }

        /**
         * Toggles the RecentGetter disable reasons on both GetRecent and Shutter, and each
         * recomputes its own enablement.
         */
        final void setOthersEnabled(boolean inIsEnabled)
        {
            if (mActivity != null) {
                mActivity.mGetRecent.setEnabledByRecentGetter(inIsEnabled);
                mActivity.mShutter.setShutterStaffEnabledByRecentGetter(inIsEnabled);
            }
        }

        /**
         * Posted to the UI thread, with mActivity checked again when the runnable runs.
         */
        private void setProgress(final ImageDownloader.Image inImage)
        {
            if (mActivity != null) {
                mActivity.runOnUiThread(new Runnable() {
                    public void run() {
                        if (mActivity != null)
                            mActivity.mGetRecent.setProgress(inImage);
                    }
                });
            }
        }
    }

    /**
     * Self-timer control with two behaviours. Non-TR cameras get a four-choice dialog whose choice
     * is sent as a delay value, kept in mCamSetting.mDelay and shown as the button background. TR
     * cameras get an on/off toggle kept in mCamStatus.mDelay.
     */
    private class SelfTimerSwitch {
        private AlertDialog mAlertDialog;
        /**
         * Sentinel meaning no value has been saved yet; real delays are 0 or positive.
         */
        private static final int kSavedSelfTimerValueNone = -100;
        /**
         * Delay remembered separately for still and movie mode, filled and restored by
         * correctViewValue.
         */
        private int mSavedSelfTimerValueForStill = kSavedSelfTimerValueNone;
        private int mSavedSelfTimerValueForMovie = kSavedSelfTimerValueNone;
        private CompoundButton mButton;

        public SelfTimerSwitch()
        {
            mButton = (CompoundButton)findViewById(R.id.selfTimerToggleButton);

            if (!isCameraSeriesTR()) {  // ＴＲシリーズでないとき
                mButton.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        // セルフタイマーの選択肢をダイアログで表示する
                        String[] theStrings = {
                                LocalizedString.getString("SelfTimer_10s"),
                                LocalizedString.getString("SelfTimer_2s"),
                                LocalizedString.getString("SelfTimer_Triple"),
                                LocalizedString.getString("SelfTimer_Off")
                        };
                        // Rows that the current camera mode forbids are greyed and unselectable,
                        // as decided by isIconEnabled.
                        SelfTimerSwitchModesAdapter theAdapter = new SelfTimerSwitchModesAdapter(
                                LiveViewActivity.this,                  // inContext:
                                android.R.layout.simple_list_item_single_choice, // inResourceId:
                                android.R.id.text1,                     // inTextViewResourceId:
                                theStrings);                            // inStrings:
                        mAlertDialog =
                                new AlertDialog.Builder(LiveViewActivity.this)
                                        .setTitle(LocalizedString.getString("SelfTimer"))
                                        .setSingleChoiceItems(
                                                theAdapter,         // inAdapter:(ListAdapter)
                                                itemNoFromDelayValue(mCamSetting.mDelay), // inCheckedItem:(int)
                                                new DialogInterface.OnClickListener() { // inListener:
                                                    public void onClick(DialogInterface inDialog, int inWhichItem) {
                                                        // Sends the chosen delay, updates the icon once the
                                                        // camera accepts it, then closes the dialog.
                                                        sendCommand(delayValueFromItemNo(inWhichItem), true);
                                                        mAlertDialog.dismiss();
                                                    }
                                                })
                                        .show();
                    }
                });
            } else {    // ＴＲシリーズ
                mButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
                    {
                        // inUpdate is false because the toggle already shows the new state.
                        setState(isChecked, false);
                    }
                });
            }
        }

        public void setEnabled(boolean inIsEnabled)
        {
            mButton.setEnabled(inIsEnabled);
        }

        public boolean getState()
        {
            // True for any positive status delay.
            return mCamStatus.mDelay > 0;
        }

        public void setState(final boolean inState, final boolean inUpdate)
        {
            // TR has only on and off: on sends SELF_TIMER_DELAY and off sends 0.
            final int value = inState ? SELF_TIMER_DELAY : 0;
            Util.startAndJoin(new Thread() {
                @Override
                public void run() {
                    CameraService cameraService = mApplicationContext.getCameraService();
                    if (cameraService != null) {
                        int result = cameraService.timer(value);
                        if (result != 0)
                            onError("timer", result);
                        else {
                            // The status and the view change only after the camera accepts the
                            // value; on failure the button keeps whatever state the user gave it.
                            mCamStatus.mDelay = value;
                            if (inUpdate)
                                setViewState(inState);
                        }
                    }
                }
            });
        }

        /**
         * Non-TR counterpart of setState: stores the delay in mCamSetting and updates the icon
         * only on success.
         */
        private void sendCommand(final int inDelay, final boolean inUpdate)
        {
            Util.startAndJoin(new Thread() {
                @Override
                public void run() {
                    CameraService cameraService = mApplicationContext.getCameraService();
                    if (cameraService != null) {
                        int result = cameraService.timer(inDelay);
                        if (result != 0)
                            onError("timer", result);
                        else {
                            mCamSetting.mDelay = inDelay;
                            if (inUpdate)
                                setViewValue(inDelay);
                        }
                    }
                }
            });
        }

        public void setViewState(final boolean inState)
        {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mButton.setChecked(inState);
                }
            });
        }

        public void setViewValue(final int inDelay)
        {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    setIconWithItemNo(itemNoFromDelayValue(inDelay));
                }
            });
        }

        /**
         * Adjusts the stored delay after a mode change and sends it when it changed. Entering past
         * mode saves the still value and forces 0; leaving restores it. Switching to movie saves
         * the still value and restores the movie one, or forces 0 when none was saved and the
         * current choice is not allowed. Switching back saves the movie value and restores the
         * still one.
         */
        public void correctViewValue(final int inModeSelectorMask)
        {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    int theCurValue = mCamSetting.mDelay;
                    int theNewValue = theCurValue;
                    if ((inModeSelectorMask & kModeSelectorMask_ByPastOnOffMode) != 0) {
                        if (mPastButton.isInPastMultiMode()) { // ON
                            // 保存
                            mSavedSelfTimerValueForStill = theCurValue;
                            theNewValue = 0;
                        } else { // OFF
                            // 復帰
                            if (mSavedSelfTimerValueForStill != kSavedSelfTimerValueNone)
                                theNewValue = mSavedSelfTimerValueForStill;
                        }
                    }
                    // Example: with a still delay of 2, a first switch to a movie mode whose
                    // mDelayMode lacks bit 0x04 sends 0. Switching back saves 0 for movie and
                    // restores 2.
                    if ((inModeSelectorMask & kModeSelectorMask_ByStillMovieMode) != 0) {
                        if (mShutter.isMovieSelected()) { // ON
                            // 保存
                            mSavedSelfTimerValueForStill = theCurValue;
                            // 復帰
                            if (mSavedSelfTimerValueForMovie != kSavedSelfTimerValueNone)
                                theNewValue = mSavedSelfTimerValueForMovie;
                            // 選べない値が残っている
                            else if (!isIconEnabled(itemNoFromDelayValue(theCurValue)))
                                theNewValue = 0;
                        } else { // OFF
                            // 保存
                            mSavedSelfTimerValueForMovie = theCurValue;
                            // 復帰
                            if (mSavedSelfTimerValueForStill != kSavedSelfTimerValueNone)
                                theNewValue = mSavedSelfTimerValueForStill;
                        }
                    }
                    Log.i(TAG, "correctViewValue() delay: " + theCurValue + " => " + theNewValue);
                    if (theNewValue != theCurValue) {
                        mCamSetting.mDelay = theNewValue;
                        // With kModeSelectorMask_None only the stored value would change; every
                        // caller here passes a mode bit, so each change is sent with inUpdate
                        // true.
                        if (inModeSelectorMask != kModeSelectorMask_None)
                            sendCommand(theNewValue, true);
                    }
                }
            });
        }

        // 選択肢の番号
        private static final int kSelfTimerSwitch_10s = 0;
        /**
         * Row numbers in dialog order: 10 s, 2 s, triple, off.
         */
        private static final int kSelfTimerSwitch_2s = 1;
        private static final int kSelfTimerSwitch_Triple = 2;
        private static final int kSelfTimerSwitch_Off = 3;

        /**
         * For example, delay 2 gives row 1 and delay 0 gives row 3.
         */
        private int itemNoFromDelayValue(int inDelay)
        {
            // An unknown delay maps to item 0 (10 s).
            int theItemNo = 0;
            switch (inDelay)
            {
                case 0:             theItemNo = kSelfTimerSwitch_Off;   break;
                case 2:             theItemNo = kSelfTimerSwitch_2s;    break;
                case SELF_TIMER_DELAY:  theItemNo = kSelfTimerSwitch_10s;   break;
                case SELF_TIMER_TRIPLE: theItemNo = kSelfTimerSwitch_Triple;break;
            }
            return theItemNo;
        }

        /**
         * Inverse mapping; an unknown row gives 0, which is off.
         */
        private int delayValueFromItemNo(int inItemNo)
        {
            int theDelay = 0;
            switch (inItemNo)
            {
                case kSelfTimerSwitch_Off:      theDelay = 0;               break;
                case kSelfTimerSwitch_2s:       theDelay = 2;               break;
                case kSelfTimerSwitch_10s:      theDelay = SELF_TIMER_DELAY;    break;
                case kSelfTimerSwitch_Triple:   theDelay = SELF_TIMER_TRIPLE;   break;
            }
            return theDelay;
        }

        /**
         * An unknown row gives resource id 0.
         */
        private int resIDFromItemNo(int inItemNo)
        {
            int theResId = 0;
            switch (inItemNo)
            {
                case kSelfTimerSwitch_Off:      theResId = R.drawable.selftimer_off_state;      break;
                case kSelfTimerSwitch_2s:       theResId = R.drawable.selftimer_2s_state;       break;
                case kSelfTimerSwitch_10s:      theResId = R.drawable.selftimer_state;          break;
                case kSelfTimerSwitch_Triple:   theResId = R.drawable.selftimer_triple_state;   break;
            }
            return theResId;
        }

        /**
         * The background resource carries the icon for the chosen row.
         */
        private void setIconWithItemNo(int inItemNo)
        {
            mButton.setBackgroundResource(resIDFromItemNo(inItemNo));
        }

        /**
         * Checks one bit of mDelayMode from the current still or movie modes: off 0x01, 10 s 0x02,
         * 2 s 0x04, triple 0x08. In past multi mode only off can be enabled; for example,
         * mDelayMode 0x05 outside past mode enables off and 2 s. Relies on mCamSettingScanner,
         * which exists only for non-TR cameras.
         */
        public boolean isIconEnabled(int inItemNo)
        {
            boolean isEnabled = false;
            int theValue = mCamSettingScanner.getModesInCamSetting().mDelayMode;
            int theMask = 0;
            boolean isNotPastMultiMode = !mPastButton.isInPastMultiMode();
            switch (inItemNo)
            {
                case kSelfTimerSwitch_Off:      theMask = 1;    // 0x01
                    isEnabled = (theValue & theMask) != 0;      break;
                case kSelfTimerSwitch_10s:
                    theMask = 2;    // 0x02
                    isEnabled = (theValue & theMask) != 0 && isNotPastMultiMode;    break;
                case kSelfTimerSwitch_2s:       theMask = 4;    // 0x04
                    isEnabled = (theValue & theMask) != 0 && isNotPastMultiMode;    break;
                case kSelfTimerSwitch_Triple:   theMask = 8;    // 0x08
                    isEnabled = (theValue & theMask) != 0 && isNotPastMultiMode;    break;
            }
            return isEnabled;
        }

        /**
         * Greys out the rows the camera does not allow and adds each row's icon. isEnabled also
         * makes disabled rows unclickable in the list.
         */
        public class SelfTimerSwitchModesAdapter extends ArrayAdapter<String> {

            public SelfTimerSwitchModesAdapter(Context inContext,
                                               int inResourceId,
                                               int inTextViewResourceId,
                                               String[] inStrings) {
                super(inContext, inResourceId, inTextViewResourceId, inStrings);
            }

            @Override
            public View getView(int inPosition, View inConvertView, ViewGroup inParent) {
                // super.getView may return a recycled row, so colour, alpha and icon are set
                // afresh on every call.
                View theView = super.getView(inPosition, inConvertView, inParent);
                // ビューは使い回されるのでアイコンもここで設定する
                TextView tv = (TextView) theView.findViewById(android.R.id.text1);
                if (tv != null) {
                    // The same TypedValue is reused, so the text colour must be read before the
                    // second lookup overwrites it with disabledAlpha.
                    TypedValue theTypedValue = new TypedValue();
                    // textColorPrimary の色と disabledAlpha の値を取得する
                    if (this.getContext().getTheme().resolveAttribute(
                            android.R.attr.textColorPrimary,
                            theTypedValue, true)) {
                        int theColor = this.getContext().getResources().getColor(theTypedValue.resourceId);
                        if (this.getContext().getTheme().resolveAttribute(
                                android.R.attr.disabledAlpha,
                                theTypedValue, true)) {
                            // API 11 and up fade the whole row with setAlpha. Older versions use a
                            // fixed dark background and fade only the text colour; for example,
                            // disabledAlpha 0.5 gives alpha (int)127.5 = 127.
                            if (Build.VERSION.SDK_INT >= 11) {
                                tv.setTextColor(theColor);
                                tv.setAlpha(isEnabled(inPosition) ? 1.0f : theTypedValue.getFloat());
                            } else {
                                tv.setBackgroundColor(0xff444444);
                                if (isEnabled(inPosition)) {
                                    tv.setTextColor(theColor);
                                } else {
                                    ColorStateList theColorStateList
                                        = tv.getTextColors().withAlpha((int)(theTypedValue.getFloat() * 255.0f));
                                    tv.setTextColor(theColorStateList);
                                }
                            }
                        }
                        // アイコンを差し込む
                        setLeftIconToTextView(tv, resIDFromItemNo(inPosition));
                    }
                }
                return theView;
            }

            /**
             * Delegates to isIconEnabled, so a row's state follows the current camera mode each
             * time the list asks.
             */
            @Override
            public boolean isEnabled(int inPosition) {
                return isIconEnabled(inPosition);
            }
        }
    }

    /**
     * Owns the shutter button, the still/movie switch and the countdown text, and holds the
     * central shooting state. mActive marks a shot, countdown or recording in progress. update()
     * combines separate disable flags from the shutter itself and from RecentGetter, and also sets
     * the enabled state of the other helpers' controls.
     */
    private class Shutter
    {
        private ImageView mButton;
        private MySwitch mStillMovieSwitch;
        private TextView mOnScreenTextView;
        /**
         * Drives setActive: while this is true, the menu, focus and the other controls are locked.
         */
        private boolean mActive;
        private SelfTimer mSelfTimer = new SelfTimer();
        /**
         * Changed only by selectMovie, after the camera accepts a mode change.
         */
        private boolean mMovieSelected;
        // 撮影ボタンを連打させなくするための仕掛け
        private boolean mShutterButtonDisabledByShutter;
        private boolean mShutterButtonDisabledByRecentGetter;
        // 動画記録が開始されたことを表す
        private boolean mRecMovieStarted;
        // 動画記録停止の通知を受けたことを表す
        private boolean mIsReceivedStopRecMovie;
        // 一時的に静止画/動画切り替えスイッチが使えないようにするための仕掛け
        private boolean mStillMovieSwitchDisabledByShutter;
        private boolean mStillMovieSwitchDisabledByRecentGetter;
        /**
         * Mirrors mActive through setActive; update() lets mIsReceivedStopRecMovie override it.
         */
        private boolean mOtherDisabled;

        public boolean isMovieSelected(){
            return mMovieSelected;
        }
        /**
         * onStopShutter sets this when the stop cause is 4 or -4, and PastButton.update keeps its
         * button disabled while it is set.
         */
        public boolean isShutterButtonDisabledByNoCapacity() { return mShutterButtonDisabledByNoCapacity; }
        private boolean mShutterButtonDisabledByNoCapacity;

        public Shutter()
        {
            mButton = (ImageView)findViewById(R.id.shutterButton);
            mStillMovieSwitch = (MySwitch)findViewById(R.id.stillMovieSwitch);
            mOnScreenTextView = (TextView)findViewById(R.id.onScreenTextView);
            mOnScreenTextView.setVisibility(View.INVISIBLE);

            // Ignores events that do not change the mode. Switching away while recording marks
            // shooting inactive and makes setCamMode end the recording before the mode command.
            // Non-TR cameras then correct flash and self-timer for the new mode.
            mStillMovieSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
                {
                    if (isChecked != isMovieSelected()) {
                        boolean stopRecMovie = isMovieSelected() && mActive;
                        if (stopRecMovie)
                            setActive(false);
                        setCamMode(isChecked, stopRecMovie);
                        if (!isCameraSeriesTR()) {  // ＴＲシリーズでないとき
                            mLedLightSwitch.correctViewValue(kModeSelectorMask_ByStillMovieMode);
                            mSelfTimerSwitch.correctViewValue(kModeSelectorMask_ByStillMovieMode);
                        }
                    }
                }
            });
            // Locks the still/movie switch before starting or stopping, so the mode cannot change
            // during the command; mActive decides between start and stop.
            mButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v)
                {
                    synchronized(this) {
                        setStillMovieSwitchEnabledByShutter(false);
                        update();
                        if (!mActive)
                            _start();
                        else
                            _stop();
                    }
                }
            });
            // Camera notifications arrive here. Both termination paths set mTerminated first, so a
            // showing completion alert finishes the activity when it is dismissed.
            setNotificationListener(new NotificationListener() {
                public void onNetworkDisconnected()
                {
                    mTerminated = true;
                    super.onNetworkDisconnected();
                }

                public void onTerminate()
                {
                    mTerminated = true;
                    // With a download running, the download is cancelled and disconnect is called;
                    // otherwise the activity just finishes.
                    ImageDownloader.Handler<?> handler = mApplicationContext.getImageDownloadHandler();
                    if (handler != null) {
                        handler.cancel(true, false);
                        disconnect();
                    } else {
                        finish();
                    }
                }

                public void onStartShutter(int inCountdown)
                {
                    onStartShutterWithCountdown(inCountdown);
                }

                // A camera stop is handled like a user stop (inStopSelfTimer true), and its cause
                // may then be reported.
                public void onStopShutter(int cause)
                {
                    Shutter.this.onStopShutter(true, cause);
                    postProcess("stopShutter", cause);
                }

                public void onStopRecMovie(int cause)
                {
                    Shutter.this.onStopRecMovie(cause);
                    postProcess("stopRecMovie", cause);
                }

                private void postProcess(String inMessage, int inCause)
                {
                    // 停止理由をエラーコードに変換する
                    int result = 0;
                    // Only causes 4, 5, 8 and 9 are reported, negated; for example, cause 5 gives
                    // onError("stopShutter", -5). Any other cause is silent.
                    switch (inCause) {
                        case 4:
                            result = -4; break;
                        case 5:
                            result = -5; break;
                        case 8:
                            result = -8; break;
                        case 9:
                            result = -9; break;
                        default:
                            break;
                    }
                    if (result != 0)
                        onError(inMessage, result);
                }
            });
        }

        /**
         * Called from onPause; does nothing when idle.
         */
        public void stop()
        {
            if (mActive)
                _stop();
        }

        /**
         * The status scanner calls this to release the shooting locks once the camera reports a
         * latest image or a finished continuous shot; onStopRecMovie also calls it.
         */
        public void setShutterStaffEnabledByShutter(boolean inIsEnabled)
        {
            Log.d(TAG, "setShutterStaffEnabledByShutter(" + inIsEnabled + ")");
            setShutterButtonEnabledByShutter(inIsEnabled);
            setStillMovieSwitchEnabledByShutter(inIsEnabled);
            update();
        }

        /**
         * Called by RecentGetter.setOthersEnabled.
         */
        public void setShutterStaffEnabledByRecentGetter(boolean inIsEnabled)
        {
            setShutterButtonEnabledByRecentGetter(inIsEnabled);
            setStillMovieSwitchEnabledByRecentGetter(inIsEnabled);
            update();
        }

        private void _start()
        {
            if (isMovieSelected())
                startRecMovie();
            else
                startShutter();
        }

        /**
         * Stopping a movie runs on the UI thread under the Shutter lock and keeps the shutter
         * button disabled until onStopRecMovie releases it. Stopping a still shot or countdown
         * sends shutter(0) and clears the state on success.
         */
        private void _stop()
        {
            if (isMovieSelected()) {
                runOnUiThread(new Runnable() {
                    public void run() {
                        // disable changing until complete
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
         * Starts a still shot; onStartShutter runs only after the camera accepts it.
         */
        private void startShutter()
        {
            shutter(1, new Runnable() {
                public void run() {
                    onStartShutter();
                }
            });
        }

        /**
         * Sends shutter(0), then clears the active state as a user stop with cause 0.
         */
        private void stopShutter()
        {
            shutter(0, new Runnable() {
                public void run() {
                    onStopShutter(true, 0);
                }
            });
        }

        /**
         * The callback runs only on a zero result, so a failed command leaves the state unchanged
         * and goes to onError.
         */
        private void shutter(final int action, final Runnable callback)
        {
            Util.startAndJoin(new Thread() {
                public void run() {
                    CameraService cameraService = mApplicationContext.getCameraService();
                    if (cameraService != null) {
                        int result = cameraService.shutter(action);
                        if (result != 0)
                            onError("shutter", result);
                        else if (callback != null)
                            callback.run();
                    }
                }
            });
        }

        /**
         * On success, onStartRecMovie marks recording active from the worker thread; update posts
         * the view changes itself.
         */
        private void startRecMovie()
        {
            Util.startAndJoin(new Thread() {
                public void run()
                {
                    CameraService cameraService = mApplicationContext.getCameraService();
                    if (cameraService != null) {
                        int result = cameraService.startRecMovie();
                        if (result != 0)
                            onError("startRecMovie", result);
                        else
                            onStartRecMovie();
                    }
                }
            });
        }

        /**
         * Errors are reported here; the recording state is cleared only when the camera's stop
         * notification reaches onStopRecMovie.
         */
        private void stopRecMovie()
        {
            Util.startAndJoin(new Thread() {
                public void run() {
                    CameraService cameraService = mApplicationContext.getCameraService();
                    if (cameraService != null) {
                        int result = cameraService.endRecMovie();
                        if (result != 0)
                            onError("endRecMovie", result);
                    }
                }
            });
        }

        /**
         * When inStopRecMovie is set, a failed endRecMovie aborts before the mode command. A
         * camMode result of -3 is not reported, and any nonzero result leaves mMovieSelected
         * unchanged.
         */
        private void setCamMode(final boolean inSelectMovie, final boolean inStopRecMovie)
        {
            Util.startAndJoin(new Thread() {
                public void run() {
                    int mode = inSelectMovie ? 1 : 0;
                    CameraService cameraService = mApplicationContext.getCameraService();
                    if (cameraService != null) {
                        if (inStopRecMovie) {
                            int result = cameraService.endRecMovie();
                            if (result != 0) {
                                onError("endRecMovie", result);
                                return;
                            }
                        }
                        int result = cameraService.camMode(mode);
                        if (result != 0) {
                            if (result != -3)
                                onError("camMode", result);
                        } else {
                            selectMovie(inSelectMovie);
                        }
                    }
                }
            });
        }

        /**
         * Called from the command thread; update posts the view changes.
         */
        private void selectMovie(boolean inSelect) {
            mMovieSelected = inSelect;
            update();
        }

        /**
         * Runs after shutter(1) succeeds. With a delay, TR cameras start the local countdown from
         * the delay, while other series wait for onStartShutterWithCountdown. Without a delay,
         * past mode is turned off if on, the blackout plays, and the shutter button stays locked
         * until the status scanner reports the new image.
         */
        private void onStartShutter()
        {
            if (isCameraDelay()) {
                if (isCameraSeriesTR()) {
                    setActive(true);
                    startTimer(new Runnable() {
                        public void run() {
                            onStopShutter(false, 0);
                        }
                    }, SelfTimer.kNotSpecifyCountdown);
                }
            } else {
                // 過去撮影モードを解除する
                if (mPastButton.isInPastMultiMode())
                    mPastButton.turnOffPastMode();
                emulateBlackout();
                setShutterButtonEnabledByShutter(false);
            }
            setStillMovieSwitchEnabledByShutter(false);
            update();
        }

        /**
         * Driven by the camera's countdown notification. A movie always becomes active; with a
         * delay, mRecMovieStarted stays false until the count reaches 0, so the recording
         * animation waits. A still with a delay counts down and then finishes as an expired timer.
         */
        private void onStartShutterWithCountdown(int inCountdown)
        {
            if (isMovieSelected()) {
                setActive(true);
                if (isCameraDelay()) {
                    mRecMovieStarted = false;
                    startTimer(new Runnable() {
                        public void run() {
                            stopTimer();
                            synchronized (this) {
                                mRecMovieStarted = true;
                                update();
                            }
                        }
                    }, inCountdown);
                }
            } else {
                if (isCameraDelay()) {
                    setActive(true);
                    startTimer(new Runnable() {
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
         * inStopSelfTimer true means the shot was stopped or cancelled: the switch unlocks, and
         * the shutter button unlocks when no delay is set. False means the countdown expired: the
         * blackout plays and the button stays locked until the status scanner reports the image.
         */
        private void onStopShutter(boolean inStopSelfTimer, int inStopCause)
        {
            setActive(false);
            stopTimer();
            if (inStopSelfTimer) {
                setStillMovieSwitchEnabledByShutter(true);
                if (getCamDelay() == 0)
                    setShutterButtonEnabledByShutter(true);
            } else {
                emulateBlackout();
                setShutterButtonEnabledByShutter(false);
            }
            if (inStopCause == 4 ||
                    inStopCause == -4) {
                mShutterButtonDisabledByNoCapacity = true;
            }
            update();
        }

        /**
         * Without a delay the recording animation starts at once; with one, the countdown set up
         * by onStartShutterWithCountdown sets mRecMovieStarted later.
         */
        private void onStartRecMovie()
        {
            // checking the status should be held while UI updating
            synchronized (this) {
                setActive(true);
                if (!isCameraDelay())
                    mRecMovieStarted = true;
                setStillMovieSwitchEnabledByShutter(false);
                update();
            }
        }

        /**
         * Cancels any countdown, waits 100 ms, then clears the recording state and releases both
         * by-shutter locks. A nonzero cause sets mIsReceivedStopRecMovie, which update() uses to
         * show the idle icon and drop the shooting restrictions.
         */
        private void onStopRecMovie(int inStopCause)
        {
            stopTimer();
            Util.sleep(100);
            // checking the status should be held while UI updating
            synchronized (this) {
                if (inStopCause != 0)
                    mIsReceivedStopRecMovie = true;
                setActive(false);
                mRecMovieStarted = false;
                setShutterStaffEnabledByShutter(true);
                update();
            }
        }

        private void startTimer(Runnable inOnStop, int inCountdown)
        {
            mSelfTimer.start(inOnStop, inCountdown);
        }

        private void stopTimer()
        {
            mSelfTimer.cancel();
        }

        private boolean isCameraDelay()
        {
            return getCamDelay() > 0;
        }

        /**
         * TR cameras report the delay in status and other series in settings, matching where each
         * self-timer switch stores it.
         */
        private int getCamDelay()
        {
            return isCameraSeriesTR() ? mCamStatus.mDelay : mCamSetting.mDelay;
        }

        /**
         * One flag drives the shutter icon, the other controls, the options menu and tap-to-focus
         * together.
         */
        private void setActive(boolean inActive)
        {
            mActive = inActive;
            mOtherDisabled = inActive;
            mOptionsMenuEnabled = !inActive;
            mFocusEnabled = !inActive;
        }

        /**
         * Each setter stores the inverse, so the fields read as disable reasons; none of them
         * touches the views, and callers follow with update().
         */
        private void setShutterButtonEnabledByShutter(boolean inIsEnabled)
        {
            mShutterButtonDisabledByShutter = !inIsEnabled;
        }

        private void setShutterButtonEnabledByRecentGetter(boolean inIsEnabled)
        {
            mShutterButtonDisabledByRecentGetter = !inIsEnabled;
        }

        private void setStillMovieSwitchEnabledByShutter(boolean inIsEnabled)
        {
            mStillMovieSwitchDisabledByShutter = !inIsEnabled;
        }

        private void setStillMovieSwitchEnabledByRecentGetter(boolean inIsEnabled)
        {
            mStillMovieSwitchDisabledByRecentGetter = !inIsEnabled;
        }

        /**
         * Recomputes the shutter icon and every control's enabled state on the UI thread from the
         * flags and mCamStatus, so callers only set flags and call this.
         */
        private void update()
        {
            runOnUiThread(new Runnable() {
                public void run() {
                    boolean runningIcon = mActive;
                    if (mIsReceivedStopRecMovie) {
                        runningIcon = false;
                    }
                    // A running movie shows the recording animation, which starts only once
                    // mRecMovieStarted is true; otherwise the icon is recording, rec or shutter by
                    // mode and state.
                    if (isMovieSelected() && runningIcon) {
                        mButton.setImageResource(R.drawable.recording_animation);
                        if (mRecMovieStarted)
                            ((AnimationDrawable)mButton.getDrawable()).start();
                    } else {
                        mButton.setImageResource(isMovieSelected() ?
                                (runningIcon ? R.drawable.recording : R.drawable.rec) : R.drawable.shutter);
                    }

                    // Read once per pass, so every control is judged on the same wait-message and
                    // past-mode values.
                    boolean isCAMStatusWaitMsgEnable = mCamStatus.mWaitMsg;
                    boolean isPastButtonInPastMultiMode = mPastButton.isInPastMultiMode();

                    // 動画記録停止の通知を受けた後は撮影中の制限を外す
                    boolean isShutterButtonDisabledByShutter = mShutterButtonDisabledByShutter;
                    boolean isStillMovieSwitchDisabledByShutter = mStillMovieSwitchDisabledByShutter;
                    boolean isActive = mOtherDisabled;
                    if (mIsReceivedStopRecMovie) {
                        isShutterButtonDisabledByShutter = false;
                        isStillMovieSwitchDisabledByShutter = false;
                        isActive = false;
                    }

                    // The shutter button is off while locked by the shutter or by RecentGetter, or
                    // while the camera asks to wait; the switch is also off in past multi mode.
                    mButton.setEnabled(!(isShutterButtonDisabledByShutter || mShutterButtonDisabledByRecentGetter || isCAMStatusWaitMsgEnable));
                    mStillMovieSwitch.setEnabled(!(isStillMovieSwitchDisabledByShutter || mStillMovieSwitchDisabledByRecentGetter || isCAMStatusWaitMsgEnable || isPastButtonInPastMultiMode));

                    // The self-timer and LED switches share one condition: not active, no wait
                    // message, and no switch lock from either source.
                    boolean theEnabled = !isActive && !isCAMStatusWaitMsgEnable && !isStillMovieSwitchDisabledByShutter && !mStillMovieSwitchDisabledByRecentGetter;
                    mSelfTimerSwitch.setEnabled(theEnabled);
                    mLedLightSwitch.setEnabled(theEnabled);

                    // Zoom stays usable during a movie recording, but not while a still shot is
                    // active.
                    mZoomButtons.setEnabled((isMovieSelected() || !mOtherDisabled) && !isCAMStatusWaitMsgEnable);

                    // GetRecent combines this with its own RecentGetter flag and the status flags.
                    mGetRecent.setEnabledByShutter(!(mOtherDisabled || isCAMStatusWaitMsgEnable));
                    mPastButton.update();
                }
            });
        }

        /**
         * The number is visible only while the shutter is active and inCountVisible is set;
         * otherwise it is GONE.
         */
        private void showTimerCount(final int inCount, final boolean inCountVisible)
        {
            runOnUiThread(new Runnable() {
                public void run() {
                    mOnScreenTextView.setVisibility(mActive && inCountVisible ? View.VISIBLE : View.GONE);
                    mOnScreenTextView.setText(Integer.toString(inCount));
                }
            });
        }

        /**
         * Covers the live view with the empty overlay and removes it 150 ms later, imitating a
         * shutter blackout.
         */
        private void emulateBlackout()
        {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mGetRecent.enableGetRecentView(null);
                    mGetRecent.disableGetRecentView(150);
                }
            });
        }

        /**
         * Counts down once per second on a Timer thread, with the first tick immediate. For
         * example, a delay of 10 shows 10 down to 3, hides the number from 2, and runs onStop on
         * the tick for 0, about 10 s after start. A delay of 2 never shows a number.
         */
        class SelfTimer {
            public static final int kNotSpecifyCountdown = -1;
            private Timer mTimer;
            private int mCount;

            public void start(final Runnable onStop, int inCountdown) {
                cancel();
                // A triple delay counts as SELF_TIMER_DELAY. A non-negative inCountdown from the
                // camera overrides the delay, while kNotSpecifyCountdown keeps it.
                int countdown = getCamDelay();
                if (countdown >= SELF_TIMER_TRIPLE)
                    countdown = SELF_TIMER_DELAY;
                mCount = countdown;
                if (inCountdown >= 0)
                    mCount = inCountdown;
                mTimer = new Timer();
                mTimer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        showTimerCount(mCount, mCount >= 3);
                        // Ticks go on after 0 until cancel is called; the callbacks passed in by
                        // Shutter cancel through onStopShutter or stopTimer.
                        if (mCount == 0) {
                            if (onStop != null)
                                onStop.run();
                        }
                        mCount--;
                    }
                }, 0, 1000);
            }

            /**
             * Hides the count when a timer was running; a second call does nothing.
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
    }

    /**
     * Flash control mirroring SelfTimerSwitch. Non-TR cameras pick one of four flash modes in a
     * dialog, stored as a protocol value in mCamSetting.mFlash. TR cameras get an on/off toggle
     * stored in mCamStatus.mFlash.
     */
    private class LedLightSwitch
    {
        private AlertDialog mAlertDialog;
        private static final int kSavedLedLightValueNone = -100;
        /**
         * Flash value remembered separately for still and movie mode, filled and restored by
         * correctViewValue.
         */
        private int mSavedLedLightValueForStill = kSavedLedLightValueNone;
        private int mSavedLedLightValueForMovie = kSavedLedLightValueNone;
        private CompoundButton mButton;

        public LedLightSwitch()
        {
            mButton = (CompoundButton)findViewById(R.id.ledLightToggleButton);

            if (!isCameraSeriesTR()) {  // ＴＲシリーズでないとき
                mButton.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        String[] theStrings = {
                                LocalizedString.getString("Flash_Auto"), // 0
                                LocalizedString.getString("Flash_Off"),
                                LocalizedString.getString("Flash_On"),
                                LocalizedString.getString("Flash_RedEyeReduction")
                        };
                        // Rows are ordered auto, off, on, red-eye. The protocol values differ from
                        // the row numbers and are converted both ways.
                        LedLightModesAdapter theAdapter = new LedLightModesAdapter(
                                LiveViewActivity.this,                  // inContext:
                                android.R.layout.simple_list_item_single_choice,    // inTextViewResourceId:
                                theStrings);                            // inStrings:
                        mAlertDialog =
                                new AlertDialog.Builder(LiveViewActivity.this)
                                    .setTitle(LocalizedString.getString("Flash"))
                                    .setSingleChoiceItems(
                                        theAdapter,             // inAdapter:(ListAdapter)
                                        itemNoFromProtocolEnum(mCamSetting.mFlash), // inCheckedItem:(int)
                                        new DialogInterface.OnClickListener()
                                    { // inListener:
                                        public void onClick(DialogInterface inDialog, int inWhichItem)
                                        {
                                            // Converts the row to its protocol value before
                                            // sending; for example, row 0 (auto) sends 1.
                                            sendCommand(protocolEnumFromItemNo(inWhichItem), true);
                                            mAlertDialog.dismiss();
                                        }
                                    })
                                .show();
                    }
                });
            } else {    // ＴＲシリーズ
                mButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
                    {
                        // inUpdate is false because the toggle already shows the new state.
                        setState(isChecked, false);
                    }
                });
            }
        }

        public void setEnabled(boolean inIsEnabled)
        {
            mButton.setEnabled(inIsEnabled);
        }

        public boolean getState()
        {
            return mCamStatus.mFlash;
        }

        /**
         * TR on/off: sends the boolean, records it in mCamStatus on success, and syncs the toggle
         * only when inUpdate is set.
         */
        public void setState(final boolean inState, final boolean inUpdate)
        {
            Util.startAndJoin(new Thread() {
                @Override
                public void run() {
                    CameraService cameraService = mApplicationContext.getCameraService();
                    if (cameraService != null) {
                        // TR uses the boolean overload of flash; the non-TR sendCommand uses the
                        // int overload with a protocol value.
                        int result = cameraService.flash(inState);
                        if (result != 0)
                            onError("flash", result);
                        else {
                            mCamStatus.mFlash = inState;
                            if (inUpdate)
                                setViewState(inState);
                        }
                    }
                }
            });
        }

        /**
         * Non-TR: stores the protocol value in mCamSetting and updates the icon only on success.
         */
        private void sendCommand(final int inValue, final boolean inUpdate)
        {
            Util.startAndJoin(new Thread() {
                @Override
                public void run() {
                    CameraService cameraService = mApplicationContext.getCameraService();
                    if (cameraService != null) {
                        int result = cameraService.flash(inValue);
                        if (result != 0)
                            onError("flash", result);
                        else {
                            mCamSetting.mFlash = inValue;
                            if (inUpdate)
                                setViewValue(inValue);
                        }
                    }
                }
            });
        }

        public void setViewState(final boolean inState)
        {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mButton.setChecked(inState);
                }
            });
        }

        public void setViewValue(final int inFlash)
        {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    setIconWithItemNo(itemNoFromProtocolEnum(inFlash));
                }
            });
        }

        /**
         * Same rules as the self-timer correction, applied to the flash value. Past mode forces 0,
         * the off protocol value, and a movie switch restores the saved movie value or forces 0
         * when the current mode is not allowed.
         */
        public void correctViewValue(final int inModeSelectorMask)
        {
            runOnUiThread(new Runnable() {
                public void run() {
                    int theCurValue = mCamSetting.mFlash;
                    int theNewValue = theCurValue;
                    if ((inModeSelectorMask & kModeSelectorMask_ByPastOnOffMode) != 0) {
                        if (mPastButton.isInPastMultiMode()) { // ON
                            // 保存
                            mSavedLedLightValueForStill = theCurValue;
                            theNewValue = 0;
                        } else { // OFF
                            // 復帰
                            if (mSavedLedLightValueForStill != kSavedLedLightValueNone)
                                theNewValue = mSavedLedLightValueForStill;
                        }
                    }
                    // Switching to movie with nothing saved keeps the current flash unless the
                    // movie modes forbid it; for example, on (2) with mFlashMode lacking 0x04
                    // becomes off (0).
                    if ((inModeSelectorMask & kModeSelectorMask_ByStillMovieMode) != 0) {
                        if (mShutter.isMovieSelected()) { // ON
                            // 保存
                            mSavedLedLightValueForStill = theCurValue;
                            // 復帰
                            if (mSavedLedLightValueForMovie != kSavedLedLightValueNone)
                                theNewValue = mSavedLedLightValueForMovie;
                            // 選べない値が残っている
                            else if (!isIconEnabled(itemNoFromProtocolEnum(theCurValue)))
                                theNewValue = 0;
                        } else { // OFF
                            // 保存
                            mSavedLedLightValueForMovie = theCurValue;
                            // 復帰
                            if (mSavedLedLightValueForStill != kSavedLedLightValueNone)
                                theNewValue = mSavedLedLightValueForStill;
                        }
                    }
                    Log.i(TAG, "correctViewValue() flash: " + theCurValue + " => " + theNewValue);
                    if (theNewValue != theCurValue) {
                        mCamSetting.mFlash = theNewValue;
                        // Every caller passes a mode bit, so any change is sent.
                        if (inModeSelectorMask != kModeSelectorMask_None)
                            sendCommand(theNewValue, true);
                    }
                }
            });
        }

        // 選択肢の番号
        private static final int kModeAutoItemNo = 0;
        /**
         * Row numbers in dialog order: auto 0, off 1, on 2, red-eye 3.
         */
        private static final int kModeOffItemNo = 1;
        private static final int kModeOnItemNo = 2;
        private static final int kModeRedEyeReductionItemNo = 3;

        // プロトコルの値から選択肢の番号へ
        private int itemNoFromProtocolEnum(int inProtocolEnum) {
            // Protocol 0 is off, 1 auto, 2 on and 3 red-eye, so for example 1 maps to row 0; an
            // unknown value falls back to row 0, auto.
            int theItemNo = 0;
            switch (inProtocolEnum)
            {
                case 0:     theItemNo = kModeOffItemNo; break;
                case 1:     theItemNo = kModeAutoItemNo; break;
                case 2:     theItemNo = kModeOnItemNo; break;
                case 3:     theItemNo = kModeRedEyeReductionItemNo; break;
            }
            return theItemNo;
        }

        // 選択肢の番号からプロトコルの値へ
        private int protocolEnumFromItemNo(int inItemNo) {
            // An unknown row gives protocol 0, which is off.
            int theProtocolEnum = 0;
            switch (inItemNo)
            {
                case kModeOnItemNo:                 theProtocolEnum = 2; break;
                case kModeOffItemNo:                theProtocolEnum = 0; break;
                case kModeAutoItemNo:               theProtocolEnum = 1; break;
                case kModeRedEyeReductionItemNo:    theProtocolEnum = 3; break;
            }
            return theProtocolEnum;
        }

        private int resIDFromItemNo(int inItemNo) {
            int theResId = 0;
            switch (inItemNo) {
                case kModeOnItemNo:                 theResId = R.drawable.flash_on_state;   break;
                case kModeOffItemNo:                theResId = R.drawable.flash_off_state;  break;
                case kModeAutoItemNo:               theResId = R.drawable.flash_auto_state; break;
                case kModeRedEyeReductionItemNo:    theResId = R.drawable.flash_redeye_reduction_state; break;
            }
            return theResId;
        }

        /**
         * The background resource carries the icon for the chosen row.
         */
        private void setIconWithItemNo(int inItemNo)
        {
            mButton.setBackgroundResource(resIDFromItemNo(inItemNo));
        }

        /**
         * Checks one bit of mFlashMode from the current still or movie modes: off 0x01, auto 0x02,
         * on 0x04, red-eye 0x08. Past multi mode leaves only off enabled; for example, mFlashMode
         * 0x03 outside past mode enables off and auto.
         */
        public boolean isIconEnabled(int inItemNo) {
            boolean isEnabled = false;
            int theValue = mCamSettingScanner.getModesInCamSetting().mFlashMode;
            int theMask = 0;
            boolean isNotPastMultiMode = !mPastButton.isInPastMultiMode();
            switch (inItemNo)
            {
                case kModeAutoItemNo:
                    theMask = 2;   //0x02
                    isEnabled = (theValue & theMask) != 0 && isNotPastMultiMode;    break;
                case kModeOffItemNo:
                    theMask = 1;    // 0x01
                    isEnabled = (theValue & theMask) != 0;      break;
                case kModeOnItemNo:
                    theMask = 4;    // 0x04
                    isEnabled = (theValue & theMask) != 0 && isNotPastMultiMode;    break;
                case kModeRedEyeReductionItemNo:
                    theMask = 8;    // 0x08
                    isEnabled = (theValue & theMask) != 0 && isNotPastMultiMode;    break;
            }
            return isEnabled;
        }


        /**
         * Same greying and icon logic as the self-timer adapter. It is built with the layout-only
         * ArrayAdapter constructor, so the row layout's root serves as the text view.
         */
        public class LedLightModesAdapter extends ArrayAdapter<String> {

            public LedLightModesAdapter(Context inContext, int inTextViewResourceId, String[] inStrings)
            {
                super(inContext, inTextViewResourceId, inStrings);
            }

            @Override
            public View getView(int inPosition, View inConvertView, ViewGroup inParent) {
                View theView = super.getView(inPosition, inConvertView, inParent);
                // ビューは使い回されるのでアイコンもここで設定する
                TextView tv = (TextView) theView.findViewById(android.R.id.text1);
                if (tv != null) {
                    // The colour is read before the TypedValue is reused for disabledAlpha.
                    TypedValue theTypedValue = new TypedValue();
                    // textColorPrimary の色と disabledAlpha の値を取得する
                    if (this.getContext().getTheme().resolveAttribute(
                            android.R.attr.textColorPrimary,
                            theTypedValue, true)) {
                        int theColor = this.getContext().getResources().getColor(theTypedValue.resourceId);
                        if (this.getContext().getTheme().resolveAttribute(
                                android.R.attr.disabledAlpha,
                                theTypedValue, true)) {
                            if (Build.VERSION.SDK_INT >= 11) {
                                tv.setTextColor(theColor);
                                tv.setAlpha(isEnabled(inPosition) ? 1.0f : theTypedValue.getFloat());
                            } else {
                                tv.setBackgroundColor(0xff444444);
                                if (isEnabled(inPosition)) {
                                    tv.setTextColor(theColor);
                                } else {
                                    ColorStateList theColorStateList
                                            = tv.getTextColors().withAlpha((int)(theTypedValue.getFloat() * 255.0f));
                                    tv.setTextColor(theColorStateList);
                                }
                            }
                        }
                        // アイコンを差し込む
                        setLeftIconToTextView(tv, resIDFromItemNo(inPosition));
                    }
                }
                return theView;
            }

            /**
             * A row's state follows the current camera modes each time the list asks.
             */
            @Override
            public boolean isEnabled(int inPosition) {
                return isIconEnabled(inPosition);
            }
        }
    }

    /**
     * Shows the camera's recording mode as an icon in two places, the screen body and the title
     * bar, with orientation choosing which one is visible; TR cameras keep both hidden.
     */
    private class PhotographingModeIcon {
        private ImageView mImageView;
        private ImageView mImageViewInTitleBar;

        public PhotographingModeIcon()
        {
            mImageView = (ImageView)findViewById(R.id.photographingModeImageView);
            mImageViewInTitleBar = (ImageView)findViewById(R.id.photographingModeImageViewInTitleBar);
        }

        /**
         * Landscape shows the title bar copy and portrait the body copy; other orientations leave
         * both as they were.
         */
        public void adjustToConfiguration(Configuration inConfig) {
            if (inConfig != null) {
                if (!isCameraSeriesTR()) {
                    if (inConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
                        mImageView.setVisibility(View.INVISIBLE);
                        mImageViewInTitleBar.setVisibility(View.VISIBLE);
                    } else if (inConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
                        mImageView.setVisibility(View.VISIBLE);
                        mImageViewInTitleBar.setVisibility(View.INVISIBLE);
                    }
                }
            }
        }

        /**
         * Used for TR cameras in onCreate; adjustToConfiguration skips TR, so the icons stay
         * hidden.
         */
        public void hideIcon()
        {
            mImageView.setVisibility(View.INVISIBLE);
            mImageViewInTitleBar.setVisibility(View.INVISIBLE);
        }

        /**
         * Modes 0 to 8 each pick an icon; an unknown value is logged and the first icon is used.
         * Both views get the same resource, so either can show after a rotation.
         */
        public void setViewState(final int inPhotographingMode)
        {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    int theID = R.drawable.pm_premium_auto_pro;
                    switch (inPhotographingMode)
                    {
                        case 0: theID = R.drawable.pm_premium_auto_pro;        break;
                        case 1: theID = R.drawable.pm_premium_ae;              break;
                        case 2: theID = R.drawable.pm_premium_ae_multi;        break;
                        case 3: theID = R.drawable.pm_aperture_ae;             break;
                        case 4: theID = R.drawable.pm_aperture_ae_multi;       break;
                        case 5: theID = R.drawable.pm_shutter_speed_ae;        break;
                        case 6: theID = R.drawable.pm_shutter_speed_ae_multi;  break;
                        case 7: theID = R.drawable.pm_manual_ae;               break;
                        case 8: theID = R.drawable.pm_manual_ae_multi;         break;
                        default: {
                           Log.e(TAG, "PhotographingModeIcon.run(" + inPhotographingMode + ") unknown mode.");
                           break;
                        }
                    }
                    mImageView.setImageResource(theID);
                    mImageViewInTitleBar.setImageResource(theID);
                }
            });
        }
    }

    /**
     * Past-shooting toggle whose on/off state lives in the button's Boolean tag. CamSettingScanner
     * shows it when the current modes report mPastMode 1. Turning it on starts a 10 s timer that
     * turns it off again, and each change corrects flash and self-timer through correctViewValue.
     */
    private class PastButton
    {
        private static final long kPastButtonTimerMilliSec = 10 * 1000L;
        private ImageView mButton;
        private Timer mTimer;

        PastButton()
        {
            mButton = (ImageView)findViewById(R.id.pastButton);
            setVisible(false);          // ボタン隠す
            // The tag must be set before any getButtonTag call, because the Boolean is unboxed
            // there.
            setButtonTag(false);        // ボタンタグ←状態フラグ 非過去撮影

            mButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // On: starts the 10 s auto-off and sends focus(-2, -2). Off: cancels the timer
                    // and sends focus(-1, -1).
                    if (toggleAnimatingPastButton()) {
                        startPastButtonTimer(kPastButtonTimerMilliSec);
                        focus(-2, -2);
                    } else {
                        stopPastButtonTimer();
                        focus(-1, -1);
                    }
                    // 過去撮影モードの切り替えに合わせて設定を補正する
                    mLedLightSwitch.correctViewValue(kModeSelectorMask_ByPastOnOffMode);
                    mSelfTimerSwitch.correctViewValue(kModeSelectorMask_ByPastOnOffMode);
                    mShutter.update();
                }
            });
        }

        public boolean isInPastMultiMode()
        {
            return getButtonTag();
        }

        /**
         * Posted to the UI thread because CamSettingScanner calls this from its timer thread.
         */
        public void setVisible(final boolean inIsVisible)
        {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mButton.setVisibility(inIsVisible ? View.VISIBLE : View.INVISIBLE);
                }
            });
        }

        /**
         * Toggles on the UI thread and expects the mode to be on; Shutter calls this before an
         * undelayed shot, and so does the auto-off timer. The timer is stopped at once on the
         * calling thread.
         */
        public void turnOffPastMode()
        {
            runOnUiThread(new Runnable() {
                public void run() {
                    toggleAnimatingPastButton();
                    // 過去撮影モードの切り替えに合わせて設定を補正する
                    mLedLightSwitch.correctViewValue(kModeSelectorMask_ByPastOnOffMode);
                    mSelfTimerSwitch.correctViewValue(kModeSelectorMask_ByPastOnOffMode);
                    mShutter.update();
                }
            });
            stopPastButtonTimer();
        }

        /**
         * Enabled only in still mode, with no capacity stop recorded, no shutter or RecentGetter
         * lock, and no camera wait message; reads Shutter's fields directly.
         */
        public void update()
        {
            runOnUiThread(new Runnable() {
                public void run() {
                    mButton.setEnabled(!mShutter.isMovieSelected() &&
                            !mShutter.isShutterButtonDisabledByNoCapacity() &&
                            !mShutter.mShutterButtonDisabledByShutter &&
                            !mShutter.mShutterButtonDisabledByRecentGetter &&
                            !mCamStatus.mWaitMsg);
                }
            });
        }

        /**
         * Flips the tag and the animation and returns the new state.
         */
        private boolean toggleAnimatingPastButton()
        {
            if (!getButtonTag()) {
                setButtonTag(true);
                // 過去撮影動作 -> 開始アニメーション
                startAnimating();
            } else {
                setButtonTag(false);
                // 過去撮影動作 -> 停止アニメーション
                stopAnimating();
            }
            return getButtonTag();
        }

        /**
         * Replaces any running timer. After inMilliSec the mode is turned off and focus(-1, -1) is
         * sent, as for a manual turn-off.
         */
        private void startPastButtonTimer(long inMilliSec)
        {
            stopPastButtonTimer();
            mTimer = new Timer();
            mTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    turnOffPastMode();
                    focus(-1, -1);
                }
            }, inMilliSec);
        }

        private void stopPastButtonTimer()
        {
            if (mTimer != null) {
                mTimer.cancel();
                mTimer = null;
            }
        }

        private void startAnimating()
        {
            // The animation drawable is started right after it is set.
            mButton.setImageResource(R.drawable.pastbutton_animation);
            AnimationDrawable animation = (AnimationDrawable)mButton.getDrawable();
            animation.start();
        }

        private void stopAnimating()
        {
            mButton.setImageResource(R.drawable.past_button_state);
        }

        private boolean getButtonTag()
        {
            // Unboxing throws if the tag was never set, which the constructor prevents.
            return (Boolean)mButton.getTag();
        }

        private void setButtonTag(boolean inValue)
        {
            mButton.setTag(inValue);
        }
    }

    /**
     * Wide and tele buttons, plus fast variants for non-TR cameras where the layout has them.
     * Holding a button sends a signed speed, and releasing or sliding off sends 0.
     * CamSettingScanner decides whether the fast pair is visible.
     */
    private class ZoomButtons
    {
        private TextView mWButton;
        private TextView mWFastButton;
        private TextView mTButton;
        private TextView mTFastButton;

        public ZoomButtons()
        {
            mWButton = (TextView)findViewById(R.id.w_button);
            mWButton.setText(LocalizedString.getString("To wide"));
            mWButton.setCompoundDrawablesWithIntrinsicBounds(null, null, getArrow(mWButton.getTextSize(), true), null);
            // Speeds follow the inline names: negative toward wide, positive toward tele,
            // magnitude 2 for the fast buttons.
            mWButton.setOnTouchListener(new ZoomButtonOnTouchListener(-1/*SPEED_W*/));
            
            mTButton = (TextView)findViewById(R.id.t_button);
            mTButton.setText(LocalizedString.getString("To Tele"));
            mTButton.setCompoundDrawablesWithIntrinsicBounds(getArrow(mTButton.getTextSize(), false), null, null, null);
            mTButton.setOnTouchListener(new ZoomButtonOnTouchListener(1/*SPEED_T*/));

            mWFastButton = (TextView)findViewById(R.id.w_fast_button);
            mTFastButton = (TextView)findViewById(R.id.t_fast_button);

            // Non-TR cameras get the short W and T labels, keeping the arrows; TR hides the fast
            // pair.
            if (!isCameraSeriesTR()) {
                mWButton.setText(LocalizedString.getString("W"));
                mTButton.setText(LocalizedString.getString("T"));

                if (mWFastButton != null) {
                    mWFastButton.setCompoundDrawablesWithIntrinsicBounds(null, null, getArrowForFast(mWFastButton.getTextSize(), true), null);
                    mWFastButton.setOnTouchListener(new ZoomButtonOnTouchListener(-2/*SPEED_W_FAST*/));
                }

                if (mTFastButton != null) {
                    mTFastButton.setCompoundDrawablesWithIntrinsicBounds(getArrowForFast(mTFastButton.getTextSize(), false), null, null, null);
                    mTFastButton.setOnTouchListener(new ZoomButtonOnTouchListener(2/*SPEED_T_FAST*/));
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
         * Posted to the UI thread because CamSettingScanner calls this from its timer thread.
         */
        public void setVisibleFastZoomButton(final boolean inIsVisible) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (mWFastButton != null) {
                        mWFastButton.setVisibility(inIsVisible ? View.VISIBLE : View.GONE);
                    }

                    if (mTFastButton != null) {
                        mTFastButton.setVisibility(inIsVisible ? View.VISIBLE : View.GONE);
                    }
                }
            });
        }

        /**
         * The fast buttons may be absent from the layout, hence the null checks.
         */
        public void setEnabled(boolean inIsEnabled)
        {
            if (mWFastButton != null)
                mWFastButton.setEnabled(inIsEnabled);
            mWButton.setEnabled(inIsEnabled);
            mTButton.setEnabled(inIsEnabled);
            if (mTFastButton != null)
                mTFastButton.setEnabled(inIsEnabled);
        }

        /**
         * In landscape the spacer becomes half the window width minus half a zoom button, so a
         * 1280 pixel window and a 200 pixel button give 540. In portrait it is 30 dip. The button
         * width is read from its layout params.
         */
        public void adjustToConfiguration(Configuration inConfig)
        {
            Display display = getWindowManager().getDefaultDisplay();
            int windowWidth = 0;
            if (Build.VERSION.SDK_INT >= 13) {
                Point size = new Point();
                display.getSize(size);
                windowWidth = size.x;
            } else {
                windowWidth = display.getWidth();
            }
            
            int buttonWidth = mWButton.getLayoutParams().width;
            View spacerView = findViewById(R.id.zoomSpacer);
            ViewGroup.LayoutParams layoutParams = spacerView.getLayoutParams();
            layoutParams.width = (inConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) ?
                    windowWidth / 2 - buttonWidth / 2 : (int)Util.dipToPix(30, LiveViewActivity.this);
            spacerView.setLayoutParams(layoutParams);
        }

        /**
         * Draws a white chevron with round caps in a transparent bitmap sized from the text size;
         * w is half the stroke, so the caps stay inside. For example, size 40 and an 8 px stroke
         * give w 4 and a 40 x 48 bitmap. The wide chevron points left and the tele chevron right.
         */
        private Drawable getArrow(float inArrowSize, boolean inIsWideSide)
        {
            float arrowWidth = inArrowSize * 0.8f;
            float arrowHeight = inArrowSize;
            float arrowLineWidth = Util.dipToPix(4, LiveViewActivity.this);
            float w = arrowLineWidth / 2;
            int bitmapWidth = (int)(inArrowSize + 2 * w);
            Bitmap bitmap = Bitmap.createBitmap(
                    (int)(arrowWidth + 2 * w), (int)(arrowHeight + 2 * w), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            canvas.drawARGB(0, 0, 0, 0);
            Paint paint = new Paint();
            paint.setAntiAlias(true);
            paint.setARGB(255, 255, 255, 255);
            paint.setStrokeWidth(arrowLineWidth);
            paint.setStrokeCap(Paint.Cap.ROUND);
            paint.setStrokeJoin(Paint.Join.ROUND);
            float x0 = w;
            float x1 = w + arrowWidth;
            float y0 = w;
            float y1 = w + arrowHeight / 2;
            float y2 = w + arrowHeight;
            if (inIsWideSide) {
                canvas.drawLine(x1, y0, x0, y1, paint);
                canvas.drawLine(x0,y1, x1, y2, paint);
            } else {
                canvas.drawLine(x0, y0, x1, y1, paint);
                canvas.drawLine(x1,y1, x0, y2, paint);
            }
            return new BitmapDrawable(bitmap);
        }

        /**
         * Like getArrow, but draws two chevrons one text size apart in a bitmap 2 * size + 2w
         * wide, with the wide pair shifted 0.2 * size to the right. For example, size 40 and w 4
         * give an 88 pixel width and wide chevrons spanning x 12 to 44 and 52 to 84.
         */
        private Drawable getArrowForFast(float inArrowSize, boolean inIsWideSide)
        {
            float arrowWidth = inArrowSize * 0.8f;
            float arrowHeight = inArrowSize;
            float arrowLineWidth = Util.dipToPix(4, LiveViewActivity.this);
            float w = arrowLineWidth / 2;
            int bitmapWidth = (int)(inArrowSize + 2 * w);
            Bitmap bitmap = Bitmap.createBitmap(
                    (int)(2 * inArrowSize + 2 * w), (int)(arrowHeight + 2 * w), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            canvas.drawARGB(0, 0, 0, 0);
            Paint paint = new Paint();
            paint.setAntiAlias(true);
            paint.setARGB(255, 255, 255, 255);
            paint.setStrokeWidth(arrowLineWidth);
            paint.setStrokeCap(Paint.Cap.ROUND);
            paint.setStrokeJoin(Paint.Join.ROUND);


            float x0 = w;
            float x1 = w + arrowWidth;
            float y0 = w;
            float y1 = w + arrowHeight / 2;
            float y2 = w + arrowHeight;
            if (inIsWideSide) {
                x0 += 0.2f * inArrowSize;
                x1 += 0.2f * inArrowSize;
                canvas.drawLine(x1, y0, x0, y1, paint);
                canvas.drawLine(x0,y1, x1, y2, paint);
                x0 += inArrowSize;
                x1 += inArrowSize;
                canvas.drawLine(x1, y0, x0, y1, paint);
                canvas.drawLine(x0,y1, x1, y2, paint);
            } else {
                canvas.drawLine(x0, y0, x1, y1, paint);
                canvas.drawLine(x1,y1, x0, y2, paint);
                x0 += inArrowSize;
                x1 += inArrowSize;
                canvas.drawLine(x0, y0, x1, y1, paint);
                canvas.drawLine(x1,y1, x0, y2, paint);
            }


            return new BitmapDrawable(bitmap);
        }

        /**
         * Sends the speed once on press and 0 once on release, cancel or leaving the button;
         * mUpped stops repeated moves outside from sending extra stops.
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
                if (!mUpped) {
                    zoom(0);
                    mUpped = true; 
                }
            }

            /**
             * Returns false so the view's own touch handling, such as its pressed state, still
             * runs.
             */
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        onDown();
                        break; 
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        onUp();
                        break; 
                    case MotionEvent.ACTION_MOVE:
                        // Bounds in the view's own coordinates; a move outside them stops the
                        // zoom.
                        Rect r = new Rect(0, 0, v.getWidth(), v.getHeight());
                        if(!r.contains((int)event.getX(), (int)event.getY()))
                            onUp();
                        break; 
                }
                return false; 
            }    

            /**
             * Each speed change is a separate camera command; failures go to onError.
             */
            private void zoom(final int inSpeed) {
                Util.startAndJoin(new Thread() {
                    public void run() {
                        CameraService cameraService = mApplicationContext.getCameraService();
                        if (cameraService != null) {
                            int result = cameraService.zoom(inSpeed);
                            if (result != 0)
                                onError("zoom", result);
                        }
                    }
                });
            }    
        }    
    }

    /**
     * Reads the camera settings once into mCamSetting on a timer thread. It then updates the
     * self-timer and flash icons, the mode icon, the past button's visibility and the fast zoom
     * buttons from them.
     */
    class CamSettingScanner {
        private Timer mTimer;

        /**
         * Schedules a single read with no delay; later calls do nothing because the timer is never
         * cleared.
         */
        public void start()
        {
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
         * Picks the movie or still modes by the current switch state; every icon-enable check
         * reads its mode bits through here.
         */
        public CameraService.CamSetting.Modes getModesInCamSetting()
        {
            return mShutter.isMovieSelected() ? mCamSetting.mMovie : mCamSetting.mStill;
        }

        /**
         * Runs on the scanner's timer thread. On a nonzero result nothing is updated and no retry
         * is scheduled.
         */
        private void camSetting()
        {
            CameraService cameraService = mApplicationContext.getCameraService();
            if (cameraService != null) {
                int result = cameraService.camSetting(mCamSetting);
                if (result == 0) {
                    mSelfTimerSwitch.setViewValue(mCamSetting.mDelay);
                    mLedLightSwitch.setViewValue(mCamSetting.mFlash);
                    mPhotographingModeIcon.setViewState(mCamSetting.mRecMode);
                    // A value of 1 in mPastMode or mZoomMode shows the past button or the fast
                    // zoom pair.
                    mPastButton.setVisible(getModesInCamSetting().mPastMode == 1);
                    mZoomButtons.setVisibleFastZoomButton(getModesInCamSetting().mZoomMode == 1);
                }
            }
        }
    }

    /**
     * Polls the camera status into mCamStatus once a second, starting at once. Each result
     * releases shooting locks and updates the get-recent and wait-message state.
     */
    class CamStatusScanner {
        private Timer mTimer;
        private boolean mFirstTime;

        public void start()
        {
            if (mTimer == null) {
                // Reset on every start, so the TR toggles are resynced from the first status after
                // each resume.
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

        /**
         * onPause calls this; the next start creates a new Timer.
         */
        public void stop()
        {
            if (mTimer != null) {
                mTimer.cancel();
                mTimer = null;
            }
        }

        /**
         * Runs on the timer thread every second; a failed read changes nothing until the next
         * poll.
         */
        private void camStatus()
        {
            CameraService cameraService = mApplicationContext.getCameraService();
            if (cameraService != null) {
                int result = cameraService.camStatus(mCamStatus);
                if (result == 0) {
                    if (mFirstTime) {
                        mFirstTime = false;
                        // Only TR cameras keep on/off state in status, so only their toggles are
                        // synced here.
                        if (isCameraSeriesTR()) {
                            mSelfTimerSwitch.setViewState(mCamStatus.mDelay != 0);
                            mLedLightSwitch.setViewState(mCamStatus.mFlash);
                        }
                    }

                    // Runs on every poll, so the get-recent button follows the camera's
                    // latest-image flags.
                    mGetRecent.update();

                    // A latest image, or for non-TR cameras a finished continuous shot, releases
                    // the locks set at shutter time.
                    boolean updateShutter = mCamStatus.mLatestImage;
                    if (!isCameraSeriesTR())
                        updateShutter |= mCamStatus.mContDone;
                    if (updateShutter) {
                        mShutter.setShutterStaffEnabledByShutter(true);
                    }

                    // Non-TR cameras also show or clear the camera's wait message and refresh the
                    // past and shutter buttons on every poll.
                    if (!isCameraSeriesTR()) {  // ＴＲシリーズでないとき
                        mGetRecent.setWaitMessage(mCamStatus.mWaitMsg ? LocalizedString.getString("Please wait a moment, processing image in camera.") : null);
                        mPastButton.update();
                        mShutter.update();
                    }
                }
            }
        }
    }

}
