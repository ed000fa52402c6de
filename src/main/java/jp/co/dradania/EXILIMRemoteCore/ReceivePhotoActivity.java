/*
 * Shows the photos and videos a camera pushes to the phone in a grid and decides what happens once
 * the push ends. When the inherited notification listener reports a push start, onCreate's
 * listener creates either a PhotoReceiver, which downloads the named files, or a
 * PhotoReceiverViaService for a background transfer. The receiver's PresentationHandler callbacks
 * hop onto the UI thread to add cells, update progress and the status line. PhotoReceiver.complete
 * then chooses by transfer type between an ActionPanel menu, finishing at once, or a timed
 * "Transfer complete" alert. ActionPanel, the alerts and complete set and clear the two inherited
 * flags mPreventFinishOnPause and mIgnoreNetworkDisconnected together.
 */
package jp.co.dradania.EXILIMRemoteCore;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnDismissListener;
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

import jp.co.dradania.EXILIMRemoteCore.ImageDownloader.Image;

/**
 * Receive Photo Activity. 
 */
public class ReceivePhotoActivity extends CameraActivity {
	private static final String TAG = "ReceivePhotoActivity";
	/** 転送方法の種類 */
	enum ImagePushTransferType {
		 // ユーザー選択型
		USERSEL("usersel"),
		// 差分のみ転送型
		DIFF("diff"),
		// 無指定（=問答無用型）
		SILENT("silent");

		private final String	mString;
		private ImagePushTransferType(String inString) {
			this.mString = inString;
		}
		
		public String getString(){
			return mString;
		}
		
		/**
		 * Maps the intent's "type" string to a transfer type by exact match on each constant's
		 * string; null or any unknown text falls back to USERSEL, since equals(null) is false for
		 * every constant.
		 */
		public static ImagePushTransferType fromString(String inString) {
			for(ImagePushTransferType eachType : ImagePushTransferType.values()) {
				if (eachType.getString().equals(inString)) {
					return eachType;
				}
			}
			return USERSEL;
		}
		
	};

	/**
	 * Backs the image grid; the PhotoReceiver mutates it only through UI-thread runnables, and
	 * each cell is built by the anonymous getView in onCreate.
	 */
	private ArrayAdapter<ImageDownloader.Image>	mAdapter;
	/**
	 * Pixel width of one grid column, set by adjustToOrientation and read by getView when a cell
	 * is first inflated.
	 */
	private int					mGridWidth;
	private	AlertDialog			mWaitingAlertDialog;
	/**
	 * Menu shown after a USERSEL transfer; replaced on each showActionPanel and dismissed by
	 * closeActionPanel when a new push starts.
	 */
	private	ActionPanel			mActionPanel;
	/**
	 * Receiver registered for a background transfer; it must be unregistered before being replaced
	 * and again in onDestroy.
	 */
	private BroadcastReceiver mBroadcastReceiver;
	/**
	 * Delay before the SILENT-mode completion alert dismisses itself, which in turn finishes the
	 * activity.
	 */
	private static final int IMAGE_PUSH_WAIT_ALERT_MILLIS = 2000;
	
	/** 転送方法 */
	private ImagePushTransferType mTransferType;
	
	/**
	 * Reads the transfer type before building the adapter and message text, since both the message
	 * choice and the activity indicator depend on it.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle(LocalizedString.getString( "Receive Photo" ));
		setContentView(R.layout.activity_receive_photo);

		Intent theIntent = getIntent();
		if (theIntent != null) {
			mTransferType = ImagePushTransferType.fromString(theIntent.getStringExtra("type"));
		}
		
		mAdapter = new ArrayAdapter<ImageDownloader.Image>(this, 0) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				// Sizing happens only when a view is inflated; recycled views keep the size fixed
				// then, which is why adjustToOrientation resets the adapter.
				if (convertView == null) {
					LayoutInflater inflater  = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
					convertView = inflater.inflate(R.layout.receive_photo_list_item, null);

					// Grid items 4:3
					View theImageView =
							convertView.findViewById(R.id.imageView);
					ViewGroup.LayoutParams theLayoutParams =
							theImageView.getLayoutParams();
					int left = 0, right = 0, top = 0, bottom = 0;
					if (theLayoutParams instanceof ViewGroup.MarginLayoutParams) {
						left = ((ViewGroup.MarginLayoutParams)theLayoutParams).leftMargin;
						right = ((ViewGroup.MarginLayoutParams)theLayoutParams).rightMargin;
						top = ((ViewGroup.MarginLayoutParams)theLayoutParams).topMargin;
						bottom = ((ViewGroup.MarginLayoutParams)theLayoutParams).bottomMargin;
					}
					// Image area is the column width minus horizontal margins, at 4:3. Example:
					// mGridWidth 540 with 8 px margins each side gives width 524 and height
					// 524*3/4 = 393.
					theLayoutParams.width = mGridWidth - (left + right);
					theLayoutParams.height = theLayoutParams.width * 3 / 4;
					theImageView.requestLayout();
				}

				Image image = getItem(position);
				// A zero mProgressMax marks an image whose transfer has not begun; such a cell is
				// greyed, veiled and titled "Waiting...".
				boolean isWaiting = (image.mProgressMax == 0);
				boolean inProgress = image.getResult() == Image.IN_PROGRESS;
				boolean isntSucceeded = image.getResult() != Image.SUCCEEDED;

				// Set bitmap and monochrome filter.
				ImageView imageView = ((ImageView)convertView.findViewById(R.id.bitmapView));
				imageView.setImageBitmap(image.mThumbnail);
				ColorFilter filter;
				// Grey out the thumbnail while waiting, or once the result is settled and is not
				// SUCCEEDED; an in-progress or succeeded image keeps its colour.
				if (isWaiting ||
						(!inProgress && isntSucceeded)) {
					ColorMatrix matrix = new ColorMatrix();
					matrix.setSaturation(0);
					filter = new ColorMatrixColorFilter(matrix);
				} else {
					filter = null;
				}
				imageView.setColorFilter(filter);

				// Reset veil, color could be change.
				convertView.findViewById(R.id.veilView).setVisibility(isWaiting ? View.VISIBLE : View.INVISIBLE);

				// Title shows the file name except while waiting.
				convertView.findViewById(R.id.videoIcon).setVisibility(image.mIsVideo ? View.VISIBLE : View.INVISIBLE);
				((TextView)convertView.findViewById(R.id.titleView)).setText(isWaiting ? LocalizedString.getString( "Waiting..." ) : image.mFileName);

				// Update progress.
				ProgressBar progressBar = (ProgressBar)convertView.findViewById(R.id.progressBar);
				progressBar.setVisibility(inProgress ? View.VISIBLE : View.INVISIBLE);
				if (inProgress) {
					// A negative mProgressMax means the size is unknown, so the bar spins instead
					// of filling; zero never reaches here because waiting images are not
					// IN_PROGRESS in practice only when getResult says so.
					if (image.mProgressMax >= 0) {
						progressBar.setIndeterminate(false);
						progressBar.setMax(image.mProgressMax);
					} else {
						progressBar.setIndeterminate(true);
					}
					progressBar.setProgress(image.getProgress());
				}

				TextView messageView = (TextView)convertView.findViewById(R.id.messageView);
				int visibility = View.INVISIBLE;
				if (isntSucceeded) {
					String message = null;
					if (message != null) {
						visibility = View.VISIBLE;
						messageView.setText(message);
					}
				}
				messageView.setVisibility(visibility);

				return convertView;
			}
		};
		getImageGridView().setAdapter(mAdapter);

		((TextView)findViewById(R.id.messageView)).setText(
				getImagePushTransferType() == ImagePushTransferType.DIFF ?
						LocalizedString.getString( "Please wait a moment, processing image in camera." ) :
						LocalizedString.getString( "Wait for send images from camera." ));
		((TextView)findViewById(R.id.connectionStatusTextView)).setText(LocalizedString.getString("Connecting"));
		// The spinner is shown only in DIFF mode, where the camera is still preparing images
		// before any arrive.
		setVisibilityActivityIndicator(getImagePushTransferType() == ImagePushTransferType.DIFF);

		// Device icon and name come from the connection manager, and are only shown if a camera
		// service exists.
		CameraService service = mApplicationContext.getCameraService();
		if (service != null) {
			CameraConnectionManager manager = mApplicationContext.getCameraConnectionManager();
			setDevice(manager.getIcon(), manager.getName());
		}

		setStatusToIdle();
		// The listener's callbacks carry the push lifecycle; the receiver fields below live in the
		// listener so onStopPush can reach whichever kind was started.
		setNotificationListener(new NotificationListener() {
			@Override
			public void onTerminate() {
				disconnect();
			}

		        private PhotoReceiver mPhotoReceiver;
		        private PhotoReceiverViaService mPhotoReceiverViaService;
			@Override
			public boolean onStartPush(List<String> fileNames, boolean isBackgroundTransfer) {
				// A background push goes through a service and a broadcast receiver; a foreground
				// push downloads the given file names directly.
				if (isBackgroundTransfer) {
				        // The receiver of an earlier background push is replaced.
				        if (mBroadcastReceiver != null) {
				                unregisterReceiver(mBroadcastReceiver);
				        }
				        mPhotoReceiverViaService = new PhotoReceiverViaService(ReceivePhotoActivity.this);
				        mBroadcastReceiver = mPhotoReceiverViaService.setupBroadcastReceiverToActivity();
				        mPhotoReceiverViaService.start();
				} else {
				        mPhotoReceiver = new PhotoReceiver(ReceivePhotoActivity.this);
				        mPhotoReceiver.start(fileNames);
				}
				return true;
			}

			// Stops whichever receivers were created; a receiver from an earlier push stays
			// referenced and is stopped too.
			@Override
			public void onStopPush(int cause) {
				if (mPhotoReceiver != null) {
					mPhotoReceiver.stop();
				}
				if (mPhotoReceiverViaService != null) {
					mPhotoReceiverViaService.stop();
				}
			}
		});
	}

        /**
         * Unregisters the background-transfer receiver if one was registered, so it does not
         * outlive the activity.
         */
        @Override
        protected void onDestroy() {
                Log.i(TAG, "onDestroy:");
                if (mBroadcastReceiver != null) {
                        unregisterReceiver(mBroadcastReceiver);
                }
                super.onDestroy();
        }

	@Override
	protected void onResume() {
                super.onResume();

                // Re-applies the column layout on each resume because the orientation may have
                // changed while paused.
                adjustToOrientation(getResources().getConfiguration());
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		adjustToOrientation(newConfig);
	}

	/**
	 * Get transfer type
	 * @return 転送方法
	 */
	private ImagePushTransferType getImagePushTransferType() {
		return mTransferType;
	}
	
	/**
	 * Portrait uses 2 columns; landscape and any other orientation use 3. Example: a 1080 px wide
	 * portrait screen gives mGridWidth 540; a 1920 px landscape screen gives 640.
	 */
	private void adjustToOrientation(Configuration config) {
		int numColumns;
		switch (config.orientation) {
			case Configuration.ORIENTATION_PORTRAIT:
				numColumns = 2;
				break;
			case Configuration.ORIENTATION_LANDSCAPE:
			default:
				numColumns = 3;
				break;
		}
		getImageGridView().setNumColumns(numColumns);
				
		DisplayMetrics metrics = getResources().getDisplayMetrics();
		mGridWidth = metrics.widthPixels / numColumns;
		// Setting the adapter again drops recycled cells so each is re-inflated and resized with
		// the new mGridWidth.
		getImageGridView().setAdapter(mAdapter);
	}

	private void setDevice(final Bitmap icon, final String name) {
		if (icon != null) {
			((ImageView)findViewById(R.id.deviceIconView)).setImageBitmap(icon);
		}
		if (name != null) {
			((TextView)findViewById(R.id.deviceNameView)).setText(name);
		}
	}

	/**
	 * Rebuilds the grid from a full image list, used when the activity resumes mid-transfer; a
	 * null list leaves the grid empty, then the status shows count of numImages.
	 */
	private void setImages(final List<Image> images, final int count, final int numImages) {
		setMessageVisibility(View.INVISIBLE);
		setVisibilityActivityIndicator(false);
		Log.w(TAG, "mAdapter="+mAdapter);
		Log.w(TAG, "images="+images);
		mAdapter.clear();
		if (images != null) {
			for (Image image : images) {
				mAdapter.add(image);
			}
		}
		Log.w(TAG, "pass.");
		setStatusToProgress(count, numImages);
	}

	/**
	 * Adds one cell as the downloader reports it; only the first image (index 0) triggers a
	 * refresh and scroll, so the grid starts at the top of a new batch.
	 */
	private void addImage(Image image) {
		setMessageVisibility(View.INVISIBLE);
		setVisibilityActivityIndicator(false);

		mAdapter.add(image);
		if (image.mIndex == 0) {
			updateImageView(image);
		}
	}

	/**
	 * A null image refreshes all cells without scrolling, which is how plain progress updates
	 * avoid jumping the grid.
	 */
	private void updateImageView(final Image image) {
		mAdapter.notifyDataSetChanged();
		if (image != null) {
			scrollToVisible(mAdapter.getPosition(image));
		}
	}

	/**
	 * Wraps finish() so it can be called from the download thread.
	 */
	private void finishOnUiThread() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				finish();
			}
		});
	}

	/**
	 * Status setters post to the UI thread so the download thread may call them directly.
	 */
	private void setStatusToIdle() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				setStatusText(LocalizedString.getString( "Status: %@", LocalizedString.getString( "Wait for images." )));
			}
		});
	}

	private void setStatusToProgress(final int count, final int numImages) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				setStatusText(LocalizedString.getString( "fmtImagePushCopying", count, numImages));
			}
		});
	}

	private void setStatusToDone(final int numImages) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				setStatusText(LocalizedString.getString( "fmtImagePushComplete", numImages));
			}
		});
	}

	private void setMessageVisibility(int visibility) {
		findViewById(R.id.messageView).setVisibility(visibility);
	}

	private void setVisibilityActivityIndicator(boolean isShow) {
		findViewById(R.id.activityIndicator).setVisibility(isShow ? View.VISIBLE : View.GONE);
	}

	private GridView getImageGridView() {
		return (GridView)findViewById(R.id.imageGridView);
	}

	private void setStatusText(String text) {
		((TextView)findViewById(R.id.connectionStatusTextView)).setText(text);
	}

	/**
	 * Posts to the main looper so the selection happens after the adapter change has been laid
	 * out; smooth scrolling is only available from API 8, so earlier versions just jump.
	 */
	private void scrollToVisible(final int position) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				final GridView gridView = getImageGridView();
				gridView.setSelection(position);
				if (Build.VERSION.SDK_INT >= 8) {
					gridView.smoothScrollToPosition(position);
				}
			}
		});
	}

	/**
	 * Shows the downloader's message for a result code and finishes the activity when the dialog
	 * is dismissed; the flags are raised after showing and cleared on dismissal.
	 */
	private void showCompletionAlert(final int result, final int count) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				final String message = ImageDownloader.getMessage(result);
				AlertDialog alertDialog = new AlertDialog.Builder(ReceivePhotoActivity.this)
						.setMessage(message)
						.setNeutralButton(LocalizedString.getString( "OK" ), null)
						.show();
				alertDialog.setOnDismissListener(new OnDismissListener() {
					@Override
					public void onDismiss(DialogInterface dialog) {
						mPreventFinishOnPause = false;
						mIgnoreNetworkDisconnected = false;
						finish();
					}
				});

				mPreventFinishOnPause = true;
				mIgnoreNetworkDisconnected = true;
			}
		});
	}

	private void showWaitingAlert(final int inDelayMillis) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Any earlier waiting alert is dismissed first, which also leaves
				// mWaitingAlertDialog null so a fresh one is always built here.
				dismissWaitingAlert();
				if (mWaitingAlertDialog == null) {
					final Handler theHandler = new Handler();

					mWaitingAlertDialog = new AlertDialog.Builder(ReceivePhotoActivity.this)
							.setTitle(LocalizedString.getString( "Receive Photo" ))
							.setMessage(LocalizedString.getString( "Transfer complete" ))
							.setCancelable(false)
							.show();
					Log.w(TAG, "WaitingAlert start");
					// Dismissal, whether by the timer or by closeWaitingAlert, clears the flags
					// and finishes the activity.
					mWaitingAlertDialog.setOnDismissListener(new OnDismissListener() {
						@Override
						public void onDismiss(DialogInterface dialog) {
							Log.w(TAG, "On dismiss WaitingAlert");
							mPreventFinishOnPause = false;
							mIgnoreNetworkDisconnected = false;
							finish();
						}
					});

					// Start timer to dismiss alert.
					theHandler.postDelayed(new Runnable() {
						// After inDelayMillis the alert dismisses itself; if it was already
						// dismissed and nulled, this does nothing.
						@Override
						public void run() {
							dismissWaitingAlert();
						}
					}, inDelayMillis);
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
	 * Dismissing fires the listener set in showWaitingAlert, so this also ends the activity;
	 * nulling the field makes repeated calls harmless.
	 */
	private void dismissWaitingAlert() {
		if (mWaitingAlertDialog!= null) {
			Log.w(TAG, "Will dismiss WaitingAlert");
			mWaitingAlertDialog.dismiss();
			mWaitingAlertDialog = null;

			mPreventFinishOnPause = false;
			mIgnoreNetworkDisconnected = false;
		}
	}

	/**
	 * Runs the camera service's waitPush on a separate thread passed to Util.startAndJoin; a
	 * nonzero result is only logged, and nothing happens if no service exists.
	 */
	private void waitPush() {
		Util.startAndJoin(new Thread() {
			@Override
			public void run() {
				CameraService service = mApplicationContext.getCameraService();
				if (service != null) {
					final int theResult = service.waitPush();
					if (theResult != 0) {
						Log.e(TAG, "waitPush returns " + theResult);
					}
				}
			}
		});
	}
	
	/* ユーザー選択型用 */
	private void showActionPanel(final List<Image> inImages) {
		// Built on the UI thread because the panel creates and shows a dialog.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				mActionPanel = new ActionPanel(inImages);
				if (mActionPanel != null) {
					mActionPanel.show();
				}
			}
		});
		
	}
	
	/**
	 * Called from PhotoReceiver.start before a new download so an old menu does not cover the new
	 * transfer.
	 */
	private void closeActionPanel() {
		if (mActionPanel != null) {
			mActionPanel.dismiss();
		}
	}

        /**
         * Public and posted to the UI thread so PhotoReceiver can empty the grid from any thread.
         */
        public void clearAllCell() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				mAdapter.clear();
			}
		});
        }
	
	/* ユーザー選択型用 */
	private void sendToOtherApplication(final List<Image> inImages) {
		// A null list sends nothing; an empty list builds no intent, so no chooser opens either.
		if (inImages == null) {
			return;
		}
		Intent theIntent = null;

		/* 1枚の場合は共有が「SEND」、2枚以上の場合は「SEND_MULTIPLE」となる */
		if (inImages.size() == 1) {
			/* SEND */
			Image theImage = inImages.get(0);
			// A single item always uses its local file path, with MIME type chosen by mIsVideo.
			theIntent = new Intent(Intent.ACTION_SEND);
			if (theIntent != null) {
				// MIME Type
				theIntent.setType(theImage.mIsVideo ? "video/mp4" : "image/jpeg");
				
				// Subject
				theIntent.putExtra(Intent.EXTRA_SUBJECT, theImage.mFileName);

				// File Streaming
				theIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(theImage.mLocalPath)));
				theIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
			}
		} else if (inImages.size() > 1) {
			/* SEND_MULTIPLE */

			// File Streaming
			ArrayList<Uri> theUriList = new ArrayList<Uri>();
			// Multiple items prefer each image's mUri and fall back to a file URI from mLocalPath.
			if (theUriList != null) {
				boolean theIsAllJpegFlag = true;
				boolean theIsAllVideoFlag = true;

				for(Image theImage : inImages) {
					Log.i(TAG, "LocalPath=\"" + theImage.mLocalPath + "\", Uri=\"" + theImage.mUri + "\"");
					theUriList.add(theImage.mUri != null ? theImage.mUri : Uri.fromFile(new File(theImage.mLocalPath))); 

					// Track whether every item is a still or every item is a video to pick a
					// common MIME type.
					if (theImage.mIsVideo) {
						theIsAllJpegFlag = false;
					} else {
						theIsAllVideoFlag = false;
					}
				}

				theIntent = new Intent(Intent.ACTION_SEND_MULTIPLE);
				if (theIntent != null) {
					// MIME Type

					String theMIMEType = "*/*";
					if (theIsAllJpegFlag) {
						theMIMEType = "image/jpeg";
					} else if (theIsAllVideoFlag) {
						theMIMEType = "video/mp4";
					}
					Log.i(TAG, "MIMEType=\"" + theMIMEType + "\"");
					theIntent.setType(theMIMEType);

					// Subject
					theIntent.putExtra(Intent.EXTRA_SUBJECT,
							String.format("%d files", inImages.size()));

					// File Streaming
					theIntent.putExtra(Intent.EXTRA_STREAM, theUriList);
					theIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
				}
			}
		}

		// The chooser lets the user pick the target app each time.
		if (theIntent != null) {
			startActivity(Intent.createChooser(theIntent, LocalizedString.getString( "Send to SNS" )));
		}
	}
	
	/**
	 * Check whether the Activity can handle the Intent.
	 * @param inIntent The Intent contains Action.
	 * @return TRUE:The specified Intent can be handled, FALSE:The other way.
	 */ 
	private boolean canHandleIntent(Intent inIntent) {	
		// True when at least one activity matches the intent, except when the only match belongs
		// to this application. Example: two matches gives true; one match in this package gives
		// false; zero matches gives false.
		boolean rc = false;
		if (inIntent != null) {
			List<ResolveInfo> theResolveInfoList =
				getPackageManager().queryIntentActivities(inIntent,
						PackageManager.MATCH_DEFAULT_ONLY);

			if (theResolveInfoList.size() > 0) {
				rc = true;
				if (theResolveInfoList.size() == 1) {
					// A single match is not handled when it belongs to this application.
					for(ResolveInfo theResolveInfo : theResolveInfoList) {
						if (theResolveInfo.activityInfo.packageName.equals(getApplication().getPackageName())) {
							rc = false;
							break;
						}
					}
				}
			}
		}
		
		return rc;
	}
	
	

	/**
	 * Drives a foreground download through its ImageDownloader.Handler base and turns its events
	 * into grid and status updates on the activity.
	 */
	private static class PhotoReceiver extends ImageDownloader.Handler<ReceivePhotoActivity> {
		private static final String TAG = "PhotoReceiver";
		/**
		 * Index of the image currently transferring and the total, kept so resumeActivity can
		 * restore the status line.
		 */
		private int mCount;
		private int mNumImages;

		public PhotoReceiver(ReceivePhotoActivity activity) {
			super(activity, true);
		}

		/**
		 * Clears leftover cells and any action panel on the UI side before the download thread
		 * starts.
		 */
		public void start(List<String> fileNames) {
			mActivity.clearAllCell(); // Clear invisible cell
			mActivity.closeActionPanel(); // To show initilal alert, at least.
			startDownloadThread(new Thread() {
				@Override
				public void run() {
					download(fileNames, new PresentationHandler());
				}
			});
		}

		/**
		 * Refills the grid with all images known so far after the activity returns, bracketed by
		 * suspend() and resume() on the downloader so the list is not changed while it is copied.
		 */
		@Override
		protected void resumeActivity() {
			if (mImageDownloader != null) {
				mImageDownloader.suspend();
				mActivity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						mActivity.setImages(mImages, mCount, mNumImages);
						mImageDownloader.resume();
					}
				});
			}
		}
		
		/**
		 * After the download finishes: USERSEL on a camera that is not in the TR series keeps the
		 * connection and waits for another push; every other case disconnects. Then, unless
		 * paused, it posts the final count and, with no error, picks the next step by transfer
		 * type, or finishes if the transfer was cancelled.
		 */
		@Override
		protected void complete(boolean isErrorOccured) {
			if (mActivity != null) {
				final ImagePushTransferType theTransferType =
						mActivity.getImagePushTransferType();

				boolean isSupportDirect =
						mApplicationContext.
							getCameraConnectionManager().isCameraSeriesTR();
				
				boolean isDisconnectWiFi =
						(theTransferType == ImagePushTransferType.USERSEL) ? false : true;
				
				if (isDisconnectWiFi == false && isSupportDirect == false) {
					mActivity.waitPush();
				} else {
					// Keep the activity alive through the disconnect so the waiting alert can be shown.
					if  (mPaused== false &&
							isErrorOccured == false &&
							mCancel == false &&
							mActivity.getImagePushTransferType() == ImagePushTransferType.SILENT) {
						// Raised here, before disconnect, only for a clean SILENT transfer;
						// showWaitingAlert later clears them when the alert goes away.
						mActivity.mPreventFinishOnPause = true;
						mActivity.mIgnoreNetworkDisconnected = true;
					}

					mActivity.disconnect();
				}

				// While paused nothing is shown; resumeActivity restores the grid instead.
				if (!mPaused) {
					mActivity.setStatusToDone(mNumImagesWasSucceeded);
					if (isErrorOccured == false) {
						if (mCancel == false) {
							// USERSEL offers the action menu, DIFF closes right away, SILENT shows
							// the self-dismissing alert.
							switch(theTransferType) {
							case USERSEL:
								mActivity.showActionPanel(mImages);
								break;
							case DIFF:
								mActivity.finishOnUiThread();
								break;
							case SILENT:
								mActivity.showWaitingAlert(IMAGE_PUSH_WAIT_ALERT_MILLIS);
								break;
							}
						} else {
							// If canceled, finish activity.
							mActivity.finishOnUiThread();
						}
					}
				}
			}
		}

		private class PresentationHandler extends ImageDownloader.Handler.PresentationHandler {
			/**
			 * Each callback arrives off the UI thread and posts its work to the activity with
			 * runOnUiThread.
			 */
			@Override
			public void add(final Image image) {
				if (mActivity != null) {
					mActivity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							mActivity.addImage(image);
						}
					});
				}
			}

			/**
			 * A new batch resets the counter to 0 of numImages before any image starts.
			 */
			@Override
			public void start(int numImages) {
				mNumImages = numImages;
				mCount = 0;
				if (mActivity != null) {
					mActivity.setStatusToProgress(mCount, mNumImages);
				}
			}

			/**
			 * Each image start updates the "count of total" status and scrolls to that cell.
			 */
			@Override
			public void start(Image image, int count) {
				mCount = count;
				if (mActivity != null) {
					mActivity.setStatusToProgress(mCount, mNumImages);
				}
				updateImageView(image);
			}

			@Override
			public void done(Image image) {
				updateImageView(image);
			}

			/**
			 * Progress updates refresh cells without scrolling by passing null.
			 */
			@Override
			public void update(Image image) {
				updateImageView(null);
			}

			private void updateImageView(final Image image) {
				if (mActivity != null) {
					mActivity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							mActivity.updateImageView(image);
						}
					});
				}
			}

		};
	};
	
	/**
	 * Modal menu shown after a USERSEL transfer; it keeps the activity alive until the user picks
	 * an item.
	 */
	private class ActionPanel {
		private AlertDialog mAlertDialog;
		private List<Image> mImages;

		public ActionPanel(List<Image> inImages) {
			mImages = inImages;
		}
		
		public void show() {
			// The preview entry is present only when the preference is on, which shifts the
			// indices of the other items.
			final boolean isLaunchSceneApplication =
					AppPreferences.getIsLaunchSceneApplication(ReceivePhotoActivity.this);
			
			ArrayList<String> theArrayList = new ArrayList<String>();
			if (isLaunchSceneApplication) {
				theArrayList.add(LocalizedString.getString( "Preview photo in Scene" ));
			}
			theArrayList.add(LocalizedString.getString( "Send to SNS" ));
			theArrayList.add(LocalizedString.getString( "Quit WiFi" ));

			// Not cancelable, so the user must pick an item; each item clears the flags set after
			// showing.
			mAlertDialog = new AlertDialog.Builder(ReceivePhotoActivity.this)
				.setTitle(LocalizedString.getString( "Transfer complete" ))
				.setCancelable(false)
				.setItems(theArrayList.toArray(new String[]{}),
						new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface inDialog, int inWhichItem) {
						inDialog.dismiss();
						// Nulls the field so a later dismiss() does not dismiss an already closed
						// dialog.
						mAlertDialog = null;

						// With the preview entry: 0 preview, 1 send, 2 quit. Without it: 0 send, 1
						// quit.
						if (isLaunchSceneApplication) {
							switch(inWhichItem) {

							case 0:
								/* Launch Scene (with referer) */
								SceneLauncher.launchWithReferer(ReceivePhotoActivity.this,
										"casio_exr_st", new OnDismissListener() {
									@Override
									public void onDismiss(DialogInterface dialog) {
										preventFinish(false);
										finish();
									}
								}, mApplicationContext.getNetworkStateChecker());
								disconnect();
								break;

							// Send opens the chooser, then disconnects with the flags cleared.
							case 1:
								sendToOtherApplication(mImages);
								preventFinish(false);
								disconnect();
								break;
								
							// Quit clears the flags and finishes without sharing.
							case 2:
								preventFinish(false);
								finish();
								break;
							}
						} else {
							switch(inWhichItem) {
							case 0:
								sendToOtherApplication(mImages);
								preventFinish(false);
								disconnect();
								break;

							case 1:
								preventFinish(false);
								finish();
								break;
							}
						}
					}
				})
				.show();
			// Raised after show() so the dialog survives pausing and network loss until an item is
			// picked.
			preventFinish(true);
		}
		
		public void dismiss() {
			if (mAlertDialog != null) {
				mAlertDialog.dismiss();
				mAlertDialog = null;
			}
		}
		
		/**
		 * Sets both inherited flags to the same value.
		 */
		private void preventFinish(boolean isPrevent) {
			mPreventFinishOnPause = isPrevent;
			mIgnoreNetworkDisconnected = isPrevent;
		}
	}

        /**
         * Starts a background transfer through BackgroundTransferService and reports its
         * broadcasts back on this activity.
         */
        private static class PhotoReceiverViaService {
                private static final String TAG = "PhotoReceiverViaService";
                private ReceivePhotoActivity mReceivePhotoActivity;
                public PhotoReceiverViaService(ReceivePhotoActivity inActivity) {
                        mReceivePhotoActivity = inActivity;
                }
                /**
                 * Registers for the "BroadcastAction" action on the activity and returns the
                 * receiver so the caller can unregister it later.
                 */
                public BroadcastReceiver setupBroadcastReceiverToActivity() {
                        final IntentFilter theIntentFilter =
                                new IntentFilter("BroadcastAction");
                        final BroadcastReceiver theBroadcastReceiver =
                                getBroadcastReceiver();
                        mReceivePhotoActivity.registerReceiver(theBroadcastReceiver,
                                        theIntentFilter);
                        return theBroadcastReceiver;
                }
                public void start() {
                        Log.i(TAG, "PhotoReceiverViaService.start()");
                        // とりあえずAPI取得だけやってみる
                        BackgroundTransferService.startServiceFromActivity(
                                        mReceivePhotoActivity,
                                        "TestCmd",
                                        "http://203.0.113.1:80/camlink/getApiVersion",
                                        300L);
                }
                public void stop() {
                        Log.i(TAG, "PhotoReceiverViaService.stop()");
                }
                /**
                 * A broadcast with a "BroadcastMessage" extra is shown as a long toast; otherwise
                 * its "BroadcastProgress" extra is only logged.
                 */
                private BroadcastReceiver getBroadcastReceiver() {
                        return new BroadcastReceiver() {
                                @Override
                                public void onReceive(Context inContext, Intent inIntent) {
                                        final Bundle theBundle = inIntent.getExtras();
                                        final String theMessage =
                                                theBundle.getString("BroadcastMessage");
                                        if (theMessage != null) {
                                                Toast.makeText(inContext,
                                                                "onReceive! " + theMessage,
                                                                Toast.LENGTH_LONG).show();
                                        } else {
                                                final String theProgress =
                                                        theBundle.getString("BroadcastProgress");
                                                Log.i(TAG, "From BackgroundTransferService: " + theProgress);
                                        }
                                }
                        };
                }
        }
};
