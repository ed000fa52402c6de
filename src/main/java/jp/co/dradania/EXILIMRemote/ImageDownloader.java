/*
 * Downloads pictures and movies from the camera service into device storage and reports each step
 * to a presentation handler. getImages fetches the file list first, unless a list is given, and
 * then one thumbnail per file, producing Image records. registImages then streams each file
 * through ImageDownloadEntityHandler, which uses ImageInserter to pick a local file, create a
 * MediaStore row for still images, write the bytes and correct dates and rotation from EXIF. Each
 * Image packs its byte progress and its final result into one int. In push mode every step is also
 * reported back to the camera, and the session is closed with a result code. The abstract Handler
 * owns the download thread and the cancel and pause state, and ties the work to whichever activity
 * is current.
 */
package jp.co.dradania.EXILIMRemote;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.location.Location;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.webkit.MimeTypeMap;
import android.widget.TextView;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.client.methods.HttpUriRequest;

//-----------------------------------------------------------------------------
// ImageDownloader
//-----------------------------------------------------------------------------
public class ImageDownloader {
	//-----------------------------------------------------------------------------
	// Private Implementations
	//-----------------------------------------------------------------------------
	private static final String TAG = "ImageDownloader";

	//リモートアプリ全体のコンテキスト
	private RemoteApp mApplicationContext;
	//表示用ハンドラー
	protected PresentationHandler mPresentationHandler;
	//中断フラグ
	private boolean mSuspend;
	//Push 動作による呼び出しか？
	private boolean mForImagePush;
	//画像保存に失敗した時のメッセージを表示しないようにする
	private boolean mPreventShowError;

	//-----------------------------------------------------------------------------
	// constructor
	//-----------------------------------------------------------------------------
	public ImageDownloader(RemoteApp applicationContext, PresentationHandler presentationHandler, boolean forImagePush) {
		mApplicationContext = applicationContext;
		mPresentationHandler = presentationHandler;
		mForImagePush = forImagePush;
	}

	//-----------------------------------------------------------------------------
	// suspend/resume
	//-----------------------------------------------------------------------------
	public void suspend() {
		// Only sets a flag. getImages and registImages poll it every 100 ms after finishing an
		// item, so a suspend takes effect between items and never in the middle of a transfer.
		mSuspend = true;
	}

	public void resume() {
		mSuspend = false;
	}

	//-----------------------------------------------------------------------------
	// getImages
	//-----------------------------------------------------------------------------
	public List<Image> getImages(List<String> filePathList, boolean isIgnoreGetPushListError) {
		// When filePathList is null, the list is first asked from the camera.
		// isIgnoreGetPushListError only hides the error report; the method still returns null in
		// that case. It also returns null when there is no camera service, when a push report is
		// refused, or when the user cancels. Otherwise it returns one Image per path in list
		// order, with a null thumbnail where fetching or decoding failed.
		List<Image> images = null;
		CameraService cs = mApplicationContext.getCameraService();
		if (cs != null) {
			//カメラから filePathList を取得
			if (filePathList == null) {
				CameraService.PushList pushList = new CameraService.PushList();
				int result = cs.getPushList(pushList);
				if (result != 0) {
					//isIgnoreGetPushListError が指定されている場合はエラーを表示しない
					if (!isIgnoreGetPushListError) {
						onError("getPushList", result);
					}
					return null;
				}
				// In push mode the camera is told the list length under content type 0. A refused
				// report ends the whole call with null.
				if (!progress(0, "filelist", pushList.mLength)) {
					return null;
				}
				filePathList = pushList.mFilePaths;
			}

			//filePathList のリスト内容分サムネイルを取得
			images = new ArrayList<Image>();
			int serialNumber = 0;
			// serialNumber becomes the Image index, so indexes match list positions even when a
			// thumbnail fails.
			for (String filePath : filePathList) {
				//Cancel 時
				if (mPresentationHandler != null && mPresentationHandler.isCanceled()) {
					Log.i(TAG, "getThumbnails: Canceled.");
					break;
				}
				//サムネイルを取得
				byte[] thumbnailBuffer = null;
				//サムネイル取得は３回リトライする
				for (int i = 0; i < 3; ++i) {
					// Up to three attempts are made, with a one-second pause after each null
					// result. A file whose thumbnail never arrives therefore costs about three
					// seconds and is then kept with no picture.
					thumbnailBuffer = cs.getThumbnail(filePath);
					if (thumbnailBuffer != null) {
						break;
					}
					Util.sleep(1000);
				}
				Bitmap bitmap = null;
				//サムネイルが取得できた
				if (thumbnailBuffer != null) {
					int thumbnailLength = thumbnailBuffer.length;
					try {
						//Bitmap に変換
						bitmap = BitmapFactory.decodeByteArray(thumbnailBuffer, 0, thumbnailBuffer.length);
						if (bitmap == null) {
							Log.e(TAG, "BitmapFactory.decodeByteArray(thumbnailBytes) returns null.");
						}
					} catch (Exception e) {
						Log.e(TAG, "BitmapFactory.decodeByteArray(thumbnailBytes) failed. " + e);
					}
					// Content type 1 reports the raw thumbnail byte count even when decoding
					// failed. A refused report stops the loop, and the images gathered so far are
					// still returned unless cancel is set.
					if (!progress(1, filePath, thumbnailLength)) {
						break;
					}
				//サムネイルが取得できない
				} else {
					//エラーを出力するだけ
					Log.e(TAG, "getThumbnail(\"" + filePath + "\") failed.");
				}
				//イメージを生成
				Image image = new Image(filePath, bitmap, serialNumber);
				images.add(image);
				//表示用クラスに追加
				if (mPresentationHandler != null) {
					mPresentationHandler.add(image);
				}
				serialNumber += 1;
				//中断処理
				while (mSuspend) {
					Util.sleep(100);
				}
			}//サムネイル取得のループ

			//Cancel 時
			if (mPresentationHandler != null && mPresentationHandler.isCanceled()) {
				// Images still IN_PROGRESS with no bytes are marked canceled one by one before the
				// overall done call. The partial list is then dropped, so the caller does not go
				// on to registImages.
				onCanceled(images);
				images =null;
				//表示用クラスの終処理
				mPresentationHandler.done(Image.CANCELED, 0);
			}
		}
		return images;
	}

	//-----------------------------------------------------------------------------
	// registImages
	//-----------------------------------------------------------------------------
	public void registImages(List<Image> images, Context context) {
		// Downloads the images in order and stops at the first one that does not end SUCCEEDED,
		// which leaves the later ones IN_PROGRESS. Unlike getImages, this method requires a
		// non-null mPresentationHandler.
		CameraService cs = mApplicationContext.getCameraService();
		if (cs != null) {
			//ContentResolver取得
			ContentResolver cr = context.getContentResolver();
			//表示用クラスの準備処理
			mPresentationHandler.start(images.size());
			for (Image image : images) {
				//Cancel 時
				if (mPresentationHandler.isCanceled()) {
					Log.i(TAG, "registImages: Canceled.");
					break;
				}
				//インサーター取得
				ImageInserter inserter = new ImageInserter(cr);
				//カメラから実ファイルを取得
				if (cs.getImage(image.mFilePath, new ImageDownloadEntityHandler(image, inserter))) {
					//GeoTag を埋め込む
					if (!image.saveGeoTag()) {
						// A GeoTag write failure turns an otherwise complete download into FAILED,
						// so the file is removed further down.
						image.setResult(Image.FAILED);
					}
				} else {
					//既にエラーがセットされている場合はそれを利用する
					if (image.getResult() == 0) {
						//Cancel 時
						if (mPresentationHandler.isCanceled()) {
							// getImage returned false without the entity handler recording a cause
							// such as STORAGE_FULL or NO_STORAGE, so the cancel flag decides
							// between CANCELED and FAILED.
							image.setResult(Image.CANCELED);
						//エラー
						} else {
							image.setResult(Image.FAILED);
						}
					}
				}
				//正常動作の場合
				if (image.getResult() == 0) {
					//サムネイルの登録
					inserter.registThumbnail(context);
					//Push処理として更新する場合
					if (!progress(2, image.mFilePath, image.getProgress())) {
						// For push, the final byte count is reported under content type 2 before
						// SUCCEEDED is set. A refused report leaves the image holding only its
						// progress, so its result reads 0, and ends the loop without calling done
						// for it.
						break;
					}
					image.setResult(Image.SUCCEEDED);
				//エラーの場合
				} else {
					//実ファイルを消す
					inserter.delete();
					//プログレスの更新をしない場合
					if (image.mProgressMax == 0) {
						// mProgressMax is still 0 only when the failure happened before the
						// content length was read. -1 marks the image as having no progress to
						// show, the same marker onCanceled uses.
						image.mProgressMax = -1;
					}
				}
				//表示処理
				mPresentationHandler.done(image);
				//エラーの場合は中断
				if (image.getResult() != Image.SUCCEEDED) {
					break;
				}
				while (mSuspend) {
					Util.sleep(100);
				}
			} /* イメージ処理のループ */

			// Result code for endPush: 0 when every image succeeded, 4 as soon as any image hit
			// STORAGE_FULL, and 1 otherwise. For example, results SUCCEEDED, FAILED, IN_PROGRESS
			// give 1, while SUCCEEDED, STORAGE_FULL give 4. Once Handler.stop has set
			// mPreventShowError, endPush is not sent at all.
			int cameraResult = 1;
			if (!mPreventShowError) {
				//全て成功の場合は 0
				boolean isCompleted = true;
				for (Image image : images) {
					//一つでも容量不足があれば 4 を設定
					if (image.getResult() == Image.STORAGE_FULL) {
						cameraResult = 4;
						isCompleted = false;
						break;
					//一つでも失敗している場合は 1 を設定
					} else if (image.getResult() != Image.SUCCEEDED) {
						cameraResult = 1;
						isCompleted = false;
					}
				}
				if (isCompleted) {
					cameraResult = 0;
				}
				//
				//Push時の処理
				//終処理
				//
				end(cameraResult);
			}
			//Cancel 処理
			if (mPresentationHandler.isCanceled()) {
				// Marks the images the loop never reached; the image that was interrupted already
				// carries CANCELED from the branch above, so onCanceled skips it.
				onCanceled(images);
			}
			// The overall result is the first non-SUCCEEDED result, and the count is the number of
			// successes before it. With five images where the third fails, done gets FAILED and 2.
			// If only a push report was refused, that image reads 0, so the result passed on is
			// IN_PROGRESS.
			int result = Image.SUCCEEDED;
			int numImagesWasSucceeded = 0;
			//途中の処理結果更新
			for (Image image : images) {
				if (image.getResult() != Image.SUCCEEDED) {
					result = image.getResult();
					break;
				}
				++numImagesWasSucceeded;
			}

			//表示用クラスの終処理
			mPresentationHandler.done(result, numImagesWasSucceeded);
		}
	}

	//-----------------------------------------------------------------------------
	// error handling
	//-----------------------------------------------------------------------------
	private void onCanceled(List<Image> images) {
		// Only images with neither a result nor any received bytes are touched, and each of them
		// gets its own done call.
		for (Image image : images) {
			if (image.getResult() == Image.IN_PROGRESS && image.getProgress() == 0) {
				//この画像についてはプログレスの更新をしない
				image.mProgressMax = -1;
				image.setResult(Image.CANCELED);
				mPresentationHandler.done(image);
			}
		}
	}

	/**
	 * Only push sessions are closed on the camera. A nonzero reply goes through onError, so it too
	 * is silenced after stop.
	 */
	private void end(int result) {
		//Push時のみ
		if (mForImagePush) {
			CameraService cs = mApplicationContext.getCameraService();
			if (cs != null) {
				Log.i(TAG, "endPush(cause=" + result + ")");
				int ret = cs.endPush(result);
				if (ret != 0) {
					Log.e(TAG, "cameraService.endPush failed.");
					onError("endPush", ret);
				}
			}
		}
	}

	/**
	 * Reports a push step to the camera and returns whether the caller may go on. Outside push
	 * mode it always returns true. In push mode it returns false when the camera service is gone
	 * or when progressPush returns nonzero, and only the latter also raises onError.
	 */
	private boolean progress(int contentType, String filePath, int progress) {
		boolean result = true;
		//Push時のみ
		if (mForImagePush) {
			CameraService cs = mApplicationContext.getCameraService();
			if (cs == null) {
				result = false;
			} else {
				int ret = cs.progressPush(contentType, filePath, progress);
				if (ret != 0) {
					Log.e(TAG, "progressPush failed.");
					onError("progressPush", ret);
					result = false;
				}
			}
		}
		return result;
	}

	//-----------------------------------------------------------------------------
	//public static methods
	//-----------------------------------------------------------------------------
	public static String getMessage(int result) {
		// Maps a result constant to a localized message. IN_PROGRESS, FAILED and any unknown code
		// all fall through to the generic save-failure text.
		String message = null;
		// Imageクラスの定数で値を設定されている
		switch (result) {
		case Image.CANCELED:
			message = LocalizedString.getString("Operation cancelled.");
			break;
		case Image.SUCCEEDED:
			message = LocalizedString.getString("Image saved");
			break;
		case Image.STORAGE_FULL:
			message = LocalizedString.getString("Disk full");
			break;
		case Image.NO_STORAGE:
			message = LocalizedString.getString("Fail to access SD card.");
			break;
		default:
			message = LocalizedString.getString("Fail to save image.");
			break;
		}
		return message;
	}

	//-----------------------------------------------------------------------------
	//public classes
	//-----------------------------------------------------------------------------
	public static class Image {
		/**
		 * Results are 0 or negative so that they can share one int with the non-negative byte
		 * progress.
		 */
		public static final int
			IN_PROGRESS = 0,	// InProgress
			SUCCEEDED = -1,		// Complete(動画)/Succeeded(画像)
			CANCELED = -2,		// Cancel
			FAILED = -3,		// Fail
			STORAGE_FULL = -4,	// 容量エラー
			NO_STORAGE = -5;	// Fail to access SDCard
		public String mFileName;
		public String mFilePath;
		public String mExt;
		public String mLocalPath;
		public Uri mUri;
		public Bitmap mThumbnail;
		public int mProgressMax;
		public boolean mIsVideo;
		public int mIndex;
		/**
		 * Holds the byte count while it is non-negative and the final result once it is negative.
		 * Setting a result therefore discards the progress.
		 */
		private int mProgressAndResult;
		public Location mLocation;

		public Image(String filePath, Bitmap thumbnail, int index) {
			mFilePath = filePath;
			// Splits the last path component at its last dot: for a camera path ending in
			// photo.jpg, mFileName becomes photo and mExt becomes jpg. With no dot, mExt stays
			// null. mIsVideo is a first guess from the extension; it is overwritten from the HTTP
			// content type once the download starts.
			String fileName = new File(filePath).getName();
			mThumbnail = thumbnail;
			int dotPos = fileName.lastIndexOf(".");
			//先頭が . の場合はfileNameになにも入ってないので除外
			if (dotPos == 0) {
				fileName = fileName.substring(0, dotPos);
			}
			dotPos = fileName.lastIndexOf(".");
			// fileNameの中に . があるか？
			if (dotPos > 0) {
				mExt = fileName.substring(dotPos + 1, fileName.length());
				mFileName = fileName.substring(0, dotPos);
				// MimeTypeを取得し、Videoかどうか判定
				String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(mExt);
				mIsVideo = ImageDownloader.isVideoType(mimeType);
			} else {
				mFileName = fileName;
			}
			mIndex = index;
			// プログレスは、処理をしないサムネイルなどは-1を設定する
			mProgressMax = 0;
			// mProgressMax at 0 means the size is not yet known. handleEntity later sets it to the
			// content length, and -1 means no progress should be shown.
			mProgressAndResult = IN_PROGRESS;
		}

		public int getProgress() {
			// Example: after two 1 MiB chunks the field is 2097152, so getProgress returns 2097152
			// and getResult returns 0. After setResult(FAILED), getProgress returns 0.
			return (mProgressAndResult >= 0) ? mProgressAndResult : IN_PROGRESS;
		}
		public void setProgress(int progress) {
			mProgressAndResult = progress;
		}

		public int getResult() {
			return (mProgressAndResult < 0) ? mProgressAndResult : IN_PROGRESS;
		}
		public void setResult(int result) {
			mProgressAndResult = result;
		}

		public String getFileName() {
			// A null extension gives the bare name. handleEntity fills mExt before this is first
			// logged during a download.
			return (mExt == null) ? mFileName : mFileName + "." + mExt;
		}

		public void setLocation(Location location) {
			// Keeps a copy made with the Location copy constructor, so later changes to the
			// caller's object do not alter the tag.
			mLocation = new Location(location);
		}

		public boolean saveGeoTag() {
			// No location counts as success. Otherwise mLocalPath must point at the written file,
			// so this is called only after getImage returned true.
			return (mLocation == null) ? true : Util.appendGeoTag(mLocalPath, mLocation);
		}
	} /* public static class Image */


	/**
	 * Callbacks from the download: start(size) once per registImages, add per thumbnail,
	 * start(image, index) with a 1-based position when a file begins, update per chunk, and
	 * done(image) per finished or canceled image. done(result, count) is called when registImages
	 * ends or when getImages is canceled. isCanceled is polled between files and between chunks.
	 */
	public interface PresentationHandler {
		void start(int size);
		void start(Image image, int index);
		void update(Image image);
		void done(Image image);
		void done(int result, int numImagesWasSucceeded);
		void add(Image image);
		boolean isCanceled();
	}

	private class ImageDownloadEntityHandler implements CameraService.EntityHandler {
		private Image mImage;
		private ImageInserter mInserter;
		/**
		 * Earliest time for the next push progress report. Because it starts at 0, the first chunk
		 * always reports, and after that at most one report goes out every 100 ms.
		 */
		private long mNextTicks;
		public ImageDownloadEntityHandler(Image image, ImageInserter inserter) {
			mImage = image;
			mInserter = inserter;
		}
		@Override
		public boolean handleEntity(HttpUriRequest get, HttpEntity entity) {
			//正常終了以外はリクエストを中断する
			boolean fail = true;
			//MimeType取得
			Header contentType = entity.getContentType();
			// Requires the response to carry a Content-Type header. The MIME type, not the
			// extension, decides mIsVideo. When the name had no extension, it also picks mov or
			// jpg.
			String mimeType = contentType.getValue();
			//Videoかどうか判定
			mImage.mIsVideo = ImageDownloader.isVideoType(mimeType);
			//拡張子が設定されていない場合
			if (mImage.mExt == null) {
				mImage.mExt = mImage.mIsVideo ? "mov" : "jpg";
			}
			Log.i(TAG, "insert: fileName=" +mImage.getFileName() +  " mimeType=" + mimeType);
			//Insert先のLocalFileを取得
			File file = mInserter.getLocalFile(mImage, mApplicationContext);
			//ローカルファイルが取得できない(SDカードがないなど)
 			if (file == null) {
				//
				//SDCardへのアクセス時エラー
				//
				mImage.setResult(Image.NO_STORAGE);
				// With no mounted storage, NO_STORAGE is recorded so that registImages keeps it
				// instead of writing FAILED.
				return false;
			}
			//イメージInsert
			if (!mInserter.insert(mImage, mimeType, file)) {
				// insert records STORAGE_FULL itself when the resolver throws. A rejected MIME
				// type or a null row leaves the result at 0, which registImages turns into FAILED
				// or CANCELED.
				return false;
			}
			//LocalPathを設定
			mImage.mLocalPath = mInserter.getLocalPath();
			mImage.mUri = mInserter.getUri();
			Log.i(TAG, "inserted. (localPath=" + mImage.mLocalPath +", uri=" + mInserter.getUri() + ")");
			//Downloadするファイルのサイズを取得
			mImage.mProgressMax = (int)entity.getContentLength();

			//表示ファイルをイベントにより設定
			mPresentationHandler.start(mImage, mImage.mIndex + 1);

			//ここから読み出し処理
			InputStream ist = null;
			// mProgressMax now holds the content length truncated to int, which is negative when
			// the server gives none. The try/finally below runs on every exit, so each early
			// return aborts the request and closes the output.
			OutputStream ost = null;
			try {
				try {
					ist = entity.getContent();
				} catch (Exception e) {
					Log.e(TAG, "entity.getContent failed. " + e);
					return false;
				}

				ost = mInserter.openOutputStream();

				//空き容量が足りない場合
				if (ost == null) {
					mImage.setResult(Image.STORAGE_FULL);
					// A null stream covers every openOutputStream failure, including a folder that
					// cannot be created and resolver errors, and all of these are reported as
					// STORAGE_FULL.
					return false;
				}

				//読み出し
				byte[] buffer = new byte[1024 * 1024];
				// Reads in 1 MiB chunks. Cancel is checked before each read, so it is noticed
				// within one chunk.
				for (;;) {
					//キャンセル時の処理
					if (mPresentationHandler.isCanceled()) {
						Log.i(TAG, "saveImage: Canceled.");
						return false;
					}
					//イメージの読み出し
					int nBytesRead;
					try {
						nBytesRead = ist.read(buffer);
					} catch (Exception e) {
						Log.e(TAG, "ist.read failed. " + e);
						return false;
					}
					//EOFか判定
					if (nBytesRead < 0) {
						// Because the output is buffered, the last bytes reach storage only at
						// this flush, so an IOException here is treated like a failed write:
						// storage full. update then reads EXIF from the finished file.
						try {
							//FLUSHして最終的にファイル書き込みを行う
							ost.flush();
						} catch (IOException e) {
							//
							//SDCard容量不足
							//
							Log.e(TAG, "ost.flush failed. " + e);
							mImage.setResult(Image.STORAGE_FULL);
							return false;
						} catch (Exception e) {
							Log.e(TAG, "ost.flush failed. " + e);
							return false;
						}
						//LocalStorage に新規ファイルとして登録する時の更新を行う。
						mInserter.update(mApplicationContext);
						break;
					}
					//イメージの書き込み
					try {
						ost.write(buffer, 0, nBytesRead);
					} catch (IOException e) {
						Log.e(TAG, "ost.write failed. " + e);
						mImage.setResult(Image.STORAGE_FULL);
						return false;
					} catch (Exception e) {
						Log.e(TAG, "ost.write failed. " + e);
						return false;
					}
					//Progressインクリメント
					mImage.setProgress(mImage.getProgress() + nBytesRead);
					//プログレス表示
					long ticks = System.currentTimeMillis();
					if (ticks >= mNextTicks) {
						mNextTicks = ticks + 100;
						if (!progress(2, mImage.mFilePath, mImage.getProgress())) {
							return false;
						}
					}
					//表示更新イベント
					mPresentationHandler.update(mImage);
				}

				// Only this path clears fail, so the finally block aborts the request on every
				// other exit.
				fail = false;
				return true;
			}
			finally {
				if (fail) {
					get.abort();
				}
				try {
					entity.consumeContent();
				} catch (Exception e) {
					Log.e(TAG, "entity.consumeContent failed. " + e);
				}
				//ストリームを閉じる
				if (ost != null) {
					try {
						ost.close();
					} catch (Exception e) {
						Log.e(TAG, "ost.close failed. " + e);
					}
				}
			}
		}
	} /* private class ImageDownloadEntityHandler */

	/**
	 * Each image gets its own inserter. getLocalFile picks the path, insert creates the MediaStore
	 * row for stills, openOutputStream writes either through that row or straight to the file,
	 * update corrects the row from EXIF, and delete undoes the work on failure. A null mUrl means
	 * there is no row, and the plain file path is used instead.
	 */
	private static class ImageInserter {
		private ContentResolver mContentResolver;
		private Uri mUrl;
		private String mMimeType;
		private File mLocalFile;
		private boolean mIsVideo;
		private boolean mScanCompleted;
		public ImageInserter(ContentResolver contentResolver) {
			mContentResolver = contentResolver;
		}
		public Uri getUri() {
			return mUrl;
		}
		public File getLocalFile(Image image, Context context) {
			// Returns null unless external storage is mounted. Otherwise it picks the first free
			// name in a fixed folder under the storage root: if photo.jpg exists it tries photo
			// 1.jpg, then photo 2.jpg, and so on. The file is only named here, not created.
			File root = Environment.getExternalStorageDirectory();
			File file = null;
			if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
				File dir = new File(root, "EXILIM Remote");
				String ext = image.mExt;
				int i = 0;
				String baseName = image.mFileName;
				if (ext != null) {
					baseName = baseName + "." + ext;
				}
				String name = baseName;
				for(;;){
					file = new File(dir, name);
					if (!file.exists()) {
						break;
					}
					name = image.mFileName + " " + ++i;
					if (ext != null) {
						name += "." + ext;
					}
				}
			}
			return file;
		}
		public boolean insert(Image image, String mimeType, File localPathFile) {
			mMimeType = mimeType;
			mLocalFile = localPathFile;

			Uri base = null;
			// MIME types other than video/ and image/ are refused without setting a result. Movies
			// only remember the local file and get no row, so mUrl stays null and later steps fall
			// back to mLocalFile.
			if (ImageDownloader.isVideoType(mMimeType)) {
				mIsVideo = true;
				base = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
			} else if (ImageDownloader.isImageType(mMimeType)) {
				base = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
			} else {
				return false;
			}

			if (mIsVideo) {
				//動画は MediaStore に登録しない
				return true;
			} else {
				ContentValues values = new ContentValues();
				// Dates start as the current time, with DATE_TAKEN in milliseconds and the added
				// and modified columns in seconds; update replaces them from EXIF after the
				// download. DESCRIPTION keeps the camera path, and DATA keeps the chosen local
				// path.
				Date date = new Date();
				values.put((mIsVideo)? MediaStore.Video.VideoColumns.DATE_TAKEN: MediaStore.Images.Media.DATE_TAKEN, date.getTime());
				values.put((mIsVideo)? MediaStore.Video.VideoColumns.DATE_ADDED: MediaStore.Images.Media.DATE_ADDED, date.getTime() / 1000);
				values.put((mIsVideo)? MediaStore.Video.VideoColumns.DATE_MODIFIED: MediaStore.Images.Media.DATE_MODIFIED, date.getTime() / 1000);
				values.put((mIsVideo)? MediaStore.Video.VideoColumns.DESCRIPTION: MediaStore.Images.Media.DESCRIPTION, image.mFilePath);
				if (image.mLocation != null) {
					values.put((mIsVideo)? MediaStore.Video.VideoColumns.LATITUDE: MediaStore.Images.Media.LATITUDE, image.mLocation.getLatitude());
					values.put((mIsVideo)? MediaStore.Video.VideoColumns.LONGITUDE: MediaStore.Images.Media.LONGITUDE, image.mLocation.getLongitude());
				}
				if (mLocalFile != null) {
					values.put((mIsVideo)? MediaStore.Video.VideoColumns.DATA: MediaStore.Images.Media.DATA, mLocalFile.getAbsolutePath());
				}
				values.put((mIsVideo)? MediaStore.Video.VideoColumns.MIME_TYPE: MediaStore.Images.Media.MIME_TYPE, mMimeType);
				values.put((mIsVideo)? MediaStore.Video.VideoColumns.TITLE: MediaStore.Images.Media.TITLE, image.mFileName);
				try {
					mUrl = mContentResolver.insert(base, values);
				} catch (Exception e) {
					Log.e(TAG, "mContentResolver.insert failed. " + e);
					// A resolver exception is treated as lack of space.
					image.setResult(Image.STORAGE_FULL);
					return false;
				}
			}

			return mUrl != null;
		}
		/**
		 * exif の撮影日時と回転情報を MediaStore に反映する
		 * @return 更新に失敗した場合は false
		 */
		public boolean update(Context context) {
			// Nothing is done for movies or when no row exists, and both cases count as success.
			if (mIsVideo) {
				//動画は何もしない
				return true;
			} else if (mUrl == null) {
				return true;
			}

			//exif から撮影日時を取得
			String dateTimeString = null;
			// ORIENTATION_UNDEFINED is 0, so a missing tag skips the rotation step below. A
			// missing local path leaves both values unset, and the method returns true without any
			// update.
			int orientation = 0;
			try {
				String localPath = getLocalPath();
				if (localPath != null) {
					ExifInterface exifInterface = new ExifInterface(localPath);
					dateTimeString = exifInterface.getAttribute(ExifInterface.TAG_DATETIME);
					//回転情報取得
					orientation = exifInterface.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED);
				} else {
					Log.w(TAG, "getLocalPath() returns null in update().");
				}
			} catch (Exception e) {
				Log.e(TAG, "exifInterface.getAttributeInt failed. " + e);
				return false;
			}

			boolean anyFlag = false;

			ContentValues values = new ContentValues();

			//撮影日時取得
			if (dateTimeString != null) {
				// EXIF stores date and time as yyyy:MM:dd HH:mm:ss, which is parsed here in the
				// default time zone. A parse failure drops only the date update, not the rotation.
				DateFormat dateFormat = new SimpleDateFormat("yyyy:MM:dd HH:mm:ss");
				Date date = null;
				try {
					date = dateFormat.parse(dateTimeString);
				} catch (Exception e) {
					Log.e(TAG, "dateFormat.parse failed. " + e);
				}
				if (date != null) {
					values.put((mIsVideo)? MediaStore.Video.VideoColumns.DATE_TAKEN: MediaStore.Images.Media.DATE_TAKEN, date.getTime());
					values.put((mIsVideo)? MediaStore.Video.VideoColumns.DATE_ADDED: MediaStore.Images.Media.DATE_ADDED, date.getTime() / 1000);
					values.put((mIsVideo)? MediaStore.Video.VideoColumns.DATE_MODIFIED: MediaStore.Images.Media.DATE_MODIFIED, date.getTime() / 1000);
					anyFlag = true;
				}
			}

			//回転情報
			if (orientation != 0) {
				int degrees = 0;
				// Only the three rotation values map to degrees. Any other nonzero orientation
				// still writes an ORIENTATION of 0.
				switch(orientation) {
				case ExifInterface.ORIENTATION_ROTATE_90:
					degrees = 90;
					break;
				case ExifInterface.ORIENTATION_ROTATE_180:
					degrees = 180;
					break;
				case ExifInterface.ORIENTATION_ROTATE_270:
					degrees = 270;
					break;
				}
				values.put(MediaStore.Images.Media.ORIENTATION, degrees);
				anyFlag = true;
			}

			if (anyFlag) {
				//UPDATE
				try {
					int updatedRows = mContentResolver.update(mUrl, values, null, null);
					Log.i(TAG, updatedRows + " rows updated (" + mUrl + ")");
				}
				catch (Exception e) {
					Log.e(TAG, "mContentResolver.update failed. " + e);
					return false;
				}
			}
			return true;
		}

		public void delete() {
			// Without a row, the local file itself is removed if it exists. With a row, the row is
			// deleted through the resolver, a count below one is only logged, and mUrl is cleared.
			if (mUrl == null) {
				if (mLocalFile == null) {
					// nothing was written locally
					return;
				}
				File file = new File(getLocalPath());
				if (file.exists()) {
					if (!file.delete()) {
						Log.e(TAG, "Movie file delete failed. " + file);
					}
				} else {
					Log.e(TAG, "Movie file not exists. " + file);
				}
			} else {
				//DELETE
				int deletedRows = mContentResolver.delete(mUrl, null, null);
				if (deletedRows < 1) {
					//エラーとしてログを出力するが、それ以外の継続処理を行う
					Log.e(TAG, deletedRows + " rows deleted (" + mUrl + ")");
				}
				mUrl = null;
			}
		}

		public String getLocalPath() {
			// With a row, the path is read back from its DATA column. Otherwise mLocalFile must
			// already be set, which insert does before openOutputStream, update or delete use
			// this.
			return (mUrl != null) ? Util.getMediaContentPath(mUrl, MediaStore.MediaColumns.DATA, mContentResolver) : mLocalFile.getAbsolutePath();
		}
		public String getMimeType() {
			return mMimeType;
		}

		public OutputStream openOutputStream() {
			OutputStream ost = null;
			if (mUrl != null) {
				try {
					// On API 18 and later, the parent folder of the row's path is created before
					// the resolver opens the row's stream.
					if (android.os.Build.VERSION.SDK_INT >= 18) {
						File file = new File(getLocalPath());
						//ディレクトリが無い場合は、掘る
						File theParentFile = new File(file.getParent());
						theParentFile.mkdirs();
					}
					ost = mContentResolver.openOutputStream(mUrl);
				} catch (Exception e) {
					Log.e(TAG, "mContentResolver.openOutputStream failed. " + e);
					return null;
				}
			} else {
				// mkdirs returns false when the folder already exists, so isDirectory is checked
				// as well.
				File parent = mLocalFile.getParentFile();
				// 作成に失敗し、かつもう作られている状態でもない場合は失敗
				if (!(parent.mkdirs() || parent.isDirectory())) {
					Log.i(TAG, "parent.mkdirs failed. parent=" + parent);
					return null;
				}
				try {
					ost = new FileOutputStream(mLocalFile);
				} catch (Exception e) {
					Log.e(TAG, "new FileOutputStream failed. " + e);
					return null;
				}
			}
			// Buffering means a write error may surface only at flush, which handleEntity treats
			// as storage full.
			return (ost == null) ? null : new BufferedOutputStream(ost);
		}

		public void registThumbnail(Context context) {
			//サムネイルを設定
			if (mUrl == null) {
				return;
			}
			// Asks MediaStore for the MINI_KIND thumbnail of the new row by its id; if there is no
			// row or no thumbnail, the method stops. For stills it also scales that thumbnail to
			// 50 by 50 pixels (a 512x384 thumbnail uses factors 0.0977 and 0.1302), stores a
			// MICRO_KIND row for the image id, and writes the bitmap there as JPEG at quality 100.
			long id = ContentUris.parseId(mUrl);
			Bitmap miniThumb = null;
			if (mIsVideo) {
				miniThumb = MediaStore.Video.Thumbnails.getThumbnail(mContentResolver, id, MediaStore.Video.Thumbnails.MINI_KIND, null);
			} else {
				miniThumb = MediaStore.Images.Thumbnails.getThumbnail(mContentResolver, id, MediaStore.Images.Thumbnails.MINI_KIND, null);
			}
			if (miniThumb == null) {
				return;
			}
			if (!mIsVideo) {
				//自分で生成
				Matrix m = new Matrix();
				m.setScale(50.0f / miniThumb.getWidth(), 50.0f / miniThumb.getHeight());
				Bitmap microthumb = Bitmap.createBitmap(miniThumb, 0, 0, miniThumb.getWidth(), miniThumb.getHeight(), m, true);

				Uri base = MediaStore.Images.Thumbnails.EXTERNAL_CONTENT_URI;
				ContentValues cv = new ContentValues(4);
				cv.put(MediaStore.Images.Thumbnails.KIND, MediaStore.Images.Thumbnails.MICRO_KIND);
				cv.put(MediaStore.Images.Thumbnails.IMAGE_ID, (int)id);
				cv.put(MediaStore.Images.Thumbnails.WIDTH, microthumb.getHeight());
				cv.put(MediaStore.Images.Thumbnails.HEIGHT, microthumb.getWidth());
				Uri microThumbUri = mContentResolver.insert(base, cv);
				OutputStream thumbOut = null;
				try {
					thumbOut = mContentResolver.openOutputStream(microThumbUri);
					microthumb.compress(Bitmap.CompressFormat.JPEG, 100, thumbOut);
				}
				catch(Exception e) {
					Log.e(TAG, "microThumb.compress failed. " + e);
				}
				finally {
					Util.close(thumbOut);
				}
			}
		}
	};//ImageInserter

	//---------------------------------------------------------------------
	//pivate utility methods
	//---------------------------------------------------------------------
	private static boolean isVideoType(String mimeType) {
		// A null type is neither video nor image, so insert refuses it.
		return (mimeType == null)? false: mimeType.startsWith("video/");
	}

	private static boolean isImageType(String mimeType) {
		return (mimeType == null)? false: mimeType.startsWith("image/");
	}

	private void onError(String command, int result) {
		// Once Handler.stop has set mPreventShowError, errors are only logged.
		if (!mPreventShowError) {
			mApplicationContext.onError(command, result);
		} else {
			Log.i(TAG, "prevent ShowError.");
		}
	}

	//-----------------------------------------------------------------------------
	//public abstract classes
	//-----------------------------------------------------------------------------
	public static abstract class Handler<T extends CameraActivity> {
		//リモートアプリ全体のコンテキスト
		protected RemoteApp mApplicationContext;
		//CurrentActivity
		protected T mActivity;
		//結果格納用
		protected int mResult;
		protected int mNumImagesWasSucceeded = 0;
		//キャンセル時
		protected boolean mCancel;
		//ERROR発生時
		protected boolean mErrorOccured;
		//終処理実行のために Disconnect を行う
		protected boolean mFinishOnDone;
		//Downloadメインスレッド
		Thread mDownloadThread;
		//ImageDownloader
		protected ImageDownloader mImageDownloader;
		//Activityの一時停止時
		protected boolean mPaused;
		//Downloadイメージの保持
		protected List<Image> mImages;
		//Push動作による呼び出しか？
		protected boolean mForImagePush;

		// constructor
		public Handler(T activity, boolean forImagePush) {
			// The handler registers itself with the application when created and stays registered
			// until dissociate, which done, resumeActivity and finalize call.
			mResult = ImageDownloader.Image.IN_PROGRESS;
			mApplicationContext = (RemoteApp)activity.getApplicationContext();
			mActivity = activity;
			//Push動作かを判別する
			mForImagePush = forImagePush;
			mApplicationContext.setImageDownloadHandler(this);
		}

		//interface
		public void stop() {
			// From now on, endPush is skipped and camera errors are only logged, even though the
			// download thread keeps running.
			if (mImageDownloader != null) {
				//画像保存に失敗した時のエラーメッセージを出力しない
				mImageDownloader.mPreventShowError = true;
			}
		}
		public boolean forImagePush() {
			return mForImagePush;
		}
		public void errorOccured() {
			mErrorOccured = true;
			cancel(false, false);
		}

		/**
		 * Sets the flag that PresentationHandler.isCanceled returns. On the UI thread, while the
		 * download thread is alive, it shows a cancel dialog unless the activity is paused or
		 * showDialog is false. A helper thread then waits for the download thread to end before
		 * dismissing the dialog, so the UI thread never blocks on join. finishOnDone can only turn
		 * mFinishOnDone on, never off.
		 */
		public void cancel(final boolean showDialog, boolean finishOnDone) {
			if (finishOnDone) {
				mFinishOnDone = true;
			}
			mCancel = true;
			if (mActivity != null) {
				mActivity.runOnUiThread(new Runnable() {
					AlertDialog mCancelDialog;
					@Override
					public void run() {
						if (mDownloadThread != null && mDownloadThread.isAlive()) {
							if (!mPaused && showDialog) {
								mCancelDialog = new	Util.UnpausableAlertDialog(mActivity, R.layout.caceling_dialog);
								mCancelDialog.show();
								((TextView)(mCancelDialog.findViewById(R.id.messageView))).setText(LocalizedString.getString("In cancel"));
							}
							//ダウンロードスレッドの終了を待ってダイアログを閉じる
							Thread thread = new Thread() {
								@Override
								public void run() {
									if (mDownloadThread != null) {
										try {
											mDownloadThread.join();
										} catch (Exception e) {
											Log.e(TAG, "mDownloadThread.join failed. " + e);
										}
									}
									if (mCancelDialog != null) {
										mCancelDialog.dismiss();
									}
								}
							};
							thread.start();
						}
					}});
			}
		}

		/**
		 * If done arrived while the activity was paused, the handler was kept registered. The
		 * result is delivered to the new activity now, and the registration is dropped.
		 * mFinishOnDone is cleared because an activity is back.
		 */
		public void resumeActivity(CameraActivity activity) {
			mActivity = (T)activity;
			mFinishOnDone = false;
			mPaused = false;
			resumeActivity();

			if (mResult != ImageDownloader.Image.IN_PROGRESS) {
				complete(mErrorOccured);
				dissociate();
			}
		}

		public void pauseActivity(CameraActivity activity) {
			// Calls from an activity other than the current one are ignored, so an old activity
			// pausing after a new one has attached cannot mark the handler paused.
			if (mActivity != activity) {
				Log.e(TAG, "pauseActivity: activity missmatch.");
				return;
			}
			mPaused = true;
		}

		public void unsetActivity(CameraActivity activity) {
			if (mActivity != activity) {
				Log.e(TAG, "finalizeActivity: activity missmatch.");
				return;
			}
			mActivity  = null;
		}

		@Override
		protected void finalize() throws Throwable {
			dissociate();
			super.finalize();
		}

		protected void dissociate() {
			mApplicationContext.unsetImageDownloadHandler(this);
		}

		protected void disconnectAndFinish() {
			// With no activity attached, the connection manager is asked to disconnect directly.
			if (mActivity != null) {
				mActivity.disconnect();
				mActivity.finish();
			} else {
				mApplicationContext.getCameraConnectionManager().disconnectFromCamera();
			}
		}

		protected abstract class PresentationHandler implements ImageDownloader.PresentationHandler {
			public PresentationHandler() {
			}

			@Override
			public void done(int result, int numImagesWasSucceeded) {
				// Stores the outcome and calls complete even while paused. The registration is
				// dropped unless the activity is paused and no finish was requested, which leaves
				// resumeActivity to repeat complete later.
				mResult = result;
				mNumImagesWasSucceeded = numImagesWasSucceeded;
				complete(mErrorOccured);
				if (mFinishOnDone || !mPaused) {
					dissociate();
				}
				if (mFinishOnDone) {
					disconnectAndFinish();
				}
			}

			@Override
			public boolean isCanceled() {
				return mCancel;
			}

			@SuppressLint("NewApi")
			private void notify(int result, int numImagesWasSucceeded) {
				// Uses the result message as both ticker and title and the success count as the
				// text. It builds with Notification.Builder on API 11 and later, and with the
				// older constructor below that.
				int icon = R.drawable.app;
				String tickerText = getMessage(result);
				String contentTitle = tickerText;
				String contentText = LocalizedString.getString("fmtImagePushComplete", numImagesWasSucceeded);
				long when = System.currentTimeMillis();
				Notification notification;
				if (android.os.Build.VERSION.SDK_INT >= 11) {
					Notification.Builder builder = new Notification.Builder(mApplicationContext)
					.setWhen(when)
					.setTicker(tickerText)
					.setSmallIcon(icon)
					.setContentTitle(contentTitle);

					// contentText may be null
					if (contentText != null)
						builder.setContentText(contentText);

					notification = builder.build();
				}
				else {
					notification = new Notification(icon, tickerText, when);
					PendingIntent contentIntent = PendingIntent.getActivity(mApplicationContext, 0, null, 0);
					notification.setLatestEventInfo(mApplicationContext, contentTitle, contentText, contentIntent);
				}

				NotificationManager notificationManager = (NotificationManager)mApplicationContext.getSystemService(Context.NOTIFICATION_SERVICE);
				notificationManager.notify(mApplicationContext.getNotificationId(), notification);
			}
		};

		protected abstract void complete(boolean errorOccured);
		protected abstract void resumeActivity();

		protected void startDownloadThread(Thread downloadThread) {
			// The thread is stored before it starts so that cancel can check it and join it.
			mDownloadThread = downloadThread;
			mDownloadThread.start();
		}

		protected void download(List<String> filePathList, ImageDownloader.PresentationHandler presentationHandler) {
			// getImages must run first, because it creates mImageDownloader and fills mImages,
			// which registImages needs.
			getImages(filePathList, presentationHandler);
			registImages();
		}

		protected void getImages(List<String> filePathList, ImageDownloader.PresentationHandler presentationHandler) {
			//EX/ZR シリーズのカメラかつ特定の端末では getPushList のエラーを表示しない
			boolean useEX_Z1050API = (mApplicationContext.getCameraConnectionManager().isCameraSeriesEXorZR() && Build.MANUFACTURER.equals("LENOVO") && android.os.Build.MODEL.equals("Lenovo A288t"));
			// The flag computed above hides getPushList errors only for one camera series on one
			// specific device model. In every case, a failed list leaves mImages null.
			mImageDownloader = new ImageDownloader(mApplicationContext, presentationHandler, mForImagePush);
			mImages = mImageDownloader.getImages(filePathList, useEX_Z1050API);
		}

		protected void registImages() {
			// A null list means the fetch failed or was canceled, and a null activity means it was
			// unset, so nothing is written in either case.
			if (mActivity != null && mImages != null) {
				mImageDownloader.registImages(mImages, mActivity);
			}
		}
	};
}
