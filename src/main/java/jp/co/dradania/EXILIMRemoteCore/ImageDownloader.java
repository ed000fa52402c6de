/*
 * Downloads pictures and movies from a connected camera into external storage and the media
 * database, in two passes that the nested Handler runs one after the other. getImages builds one
 * Image record and thumbnail per camera file, taking the list from the camera's push list when no
 * paths are given, and hands each record to a PresentationHandler. registImages then streams each
 * file through ImageDownloadEntityHandler into its own ImageInserter, which picks a free local
 * file, creates the media row, fixes date and orientation from EXIF and adds a small thumbnail.
 * Each Image keeps progress and outcome in one shared int, cancellation is polled through
 * PresentationHandler.isCanceled, and in push mode each step is also reported to the camera.
 */
package jp.co.dradania.EXILIMRemoteCore;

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
import android.provider.MediaStore.Images;
import android.provider.MediaStore.MediaColumns;
import android.provider.MediaStore.Video;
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

public class ImageDownloader
{
    private final static String TAG = "ImageDownloader";

    private RemoteApp                       mApplicationContext;
    protected PresentationHandler           mPresentationHandler;
    /**
     * When true, progress and the end of the transfer are reported back to the camera through
     * progressPush and endPush; when false, progress() always returns true and end() does nothing.
     */
    private boolean                         mForImagePush = false;
    /**
     * Set by suspend() and cleared by resume(), typically from another thread; both loops only
     * poll it every 100 ms between files, so a suspend takes effect after the current file
     * finishes.
     */
    private boolean                         mSuspend;
    /**
     * Set only through Handler.stop(); it silences onError and skips the endPush report at the end
     * of registImages.
     */
    private boolean                         mPreventShowError;

    /**
     * Maps a final Image result code to a localized message; FAILED, IN_PROGRESS and any unknown
     * code all fall to the generic save-failure text.
     */
    public static String getMessage(int result)
    {
        String message;

        switch (result)
        {
            case Image.SUCCEEDED:
                message = LocalizedString.getString("Image saved");
                break;
            case Image.STORAGE_FULL:
                message = LocalizedString.getString("Disk full");
                break;
            case Image.NO_STORAGE:
                message = LocalizedString.getString("Fail to access SD card.");
                break;
            case Image.CANCELED:
                message = LocalizedString.getString("Operation cancelled.");
                break;
            default:
                message = LocalizedString.getString("Fail to save image.");
                break;
        }

        return message;
    }

    public ImageDownloader(RemoteApp applicationContext,
            PresentationHandler presentationHandler, boolean forImagePush)
    {
        mApplicationContext = applicationContext;
        mPresentationHandler = presentationHandler;
        mForImagePush = forImagePush;
    }

    public void suspend()
    {
        mSuspend = true;
    }

    public void resume()
    {
        mSuspend = false;
    }

    /**
     * First pass: returns one Image per camera file, in camera order, each with its decoded
     * thumbnail or null; returns null when there is no camera service, when the push list cannot
     * be read, when a push progress report fails before the loop, or when the run is cancelled.
     */
    public List<Image> getImages(List<String> filePaths, boolean isIgnoreGetPushListError)
    {
        List<Image> images = null;

        CameraService cameraService = mApplicationContext.getCameraService();

        if (cameraService != null)
        {
            if (filePaths == null)
            {
                // get file list to be imported.
                CameraService.PushList pushList = new CameraService.PushList();
                // A non-zero result is treated as an error code and passed on to onError
                // unchanged.
                final int result = cameraService.getPushList(pushList);

                if (result == 0)
                {
                    // In push mode the file count is reported to the camera first; if that report
                    // fails, null is returned before any thumbnail is fetched.
                    if (!progress(CameraService.TYPE_FILE_LIST, "filelist", pushList.mLength))
                    {
                        return images;
                    }
                    filePaths = pushList.mFilePaths;
                }
                else
                {
                    // The error is shown only when the caller did not ask to ignore it; either way
                    // the method ends with null.
                    if (!isIgnoreGetPushListError)
                    {
                        onError("getPushList", result);
                    }
                    return images;
                }
            }

            // get list of Image from server.
            images = new ArrayList<Image>();

            // Counts only records actually created, so each Image's mIndex equals its position in
            // the returned list.
            int index = 0;
            for (String filePath : filePaths)
            {
                if ((mPresentationHandler != null) && (mPresentationHandler.isCanceled()))
                {
                    Log.i(TAG, "getThumbnails: Canceled.");
                    break;
                }

                // Up to three attempts, each failed one followed by a one-second pause; after
                // three failures the file is still listed, just without a thumbnail.
                final int MAX_RETRY_COUNT = 3;
                byte[] thumbnailBytes = null;
                for (int retryCount = 0; retryCount < MAX_RETRY_COUNT; retryCount++)
                {
                    thumbnailBytes = cameraService.getThumbnail(filePath);
                    if (thumbnailBytes != null)
                    {
                        break;
                    }
                    Util.sleep(1000);
                }

                // Stays null when the bytes are missing or cannot be decoded, and the Image is
                // created anyway.
                Bitmap thumbnail = null;
                if (thumbnailBytes == null)
                {
                    Log.e(TAG, "getThumbnail(\"" + filePath + "\") failed.");
                }
                else
                {
                    final int PROGRESS_THUMBNAIL = 1;
                    int thumbnailLength = thumbnailBytes.length;
                    Exception error = null;
                    try
                    {
                        thumbnail = BitmapFactory.decodeByteArray(thumbnailBytes, 0, thumbnailBytes.length);
                        if (thumbnail == null)
                        {
                            Log.e(TAG, "BitmapFactory.decodeByteArray(thumbnailBytes) returns null.");
                        }
                    }
                    catch (Exception e)
                    {
                        error = e;
                    }
                    if (error != null)
                    {
                        Log.e(TAG, "BitmapFactory.decodeByteArray(thumbnailBytes) failed. " + error);
                    }
                    // Reports the thumbnail size to the camera in push mode; if that fails the
                    // loop stops before this path gets an Image, so it is absent from the result.
                    if (!progress(PROGRESS_THUMBNAIL, filePath, thumbnailLength))
                    {
                        break;
                    }
                }

                Image image = new Image(filePath, thumbnail, index);
                images.add(image);

                if (mPresentationHandler != null)
                {
                    mPresentationHandler.add(image);
                }

                index++;

                // Blocks between files while suspended, polling every 100 ms.
                while (mSuspend)
                {
                    Util.sleep(100);
                }
            }

            // On cancel every collected Image is still untouched here, so all are marked CANCELED;
            // the caller gets null and the handler's final done reports CANCELED with zero
            // successes.
            if ((mPresentationHandler != null) && (mPresentationHandler.isCanceled()))
            {
                onCanceled(images);
                images = null;
                mPresentationHandler.done(Image.CANCELED, 0);
            }
        }

        return images;
    }

    /**
     * Marks as CANCELED only images that never received any bytes and reports each to the handler,
     * so the presentation shows them as cancelled rather than pending.
     */
    private void onCanceled(List<Image> images)
    {
        for (Image cImage : images)
        {
            if ((cImage.getResult() == Image.IN_PROGRESS) && (cImage.getProgress() == 0))
            {
                // -1 in mProgressMax is the same marker registImages sets for images whose maximum
                // was never taken from a content length.
                cImage.mProgressMax = -1;
                cImage.setResult(Image.CANCELED);
                mPresentationHandler.done(cImage);
            }
        }
    }

    /**
     * Second pass: downloads each Image in list order, stops at the first one that does not
     * succeed, reports the outcome to the camera in push mode and finishes with one done(result,
     * count) call; unlike getImages it needs a non-null presentation handler.
     */
    public void registImages(List<Image> images, Context context)
    {
        final CameraService cameraService = mApplicationContext.getCameraService();

        if (cameraService != null)
        {
            final ContentResolver contentResolver = context.getContentResolver();
            int number = images.size();
            mPresentationHandler.start(number);

            for (Image cImage : images)
            {
                if (mPresentationHandler.isCanceled())
                {
                    Log.i(TAG, "registImages: Canceled.");
                    break;
                }

                // A new inserter per image, so a failed file's media row or local file can be
                // removed without touching earlier ones.
                final String folderName = mApplicationContext.isGolfApp() ? "EXILIM Remote for GOLF" : "EXILIM Remote";
                final ImageInserter inserter = new ImageInserter(contentResolver, folderName);

                // getImage feeds the response to ImageDownloadEntityHandler, which writes the file
                // and may set STORAGE_FULL or NO_STORAGE itself; a result still IN_PROGRESS after
                // a false return becomes CANCELED or FAILED depending on the cancel flag.
                if (!cameraService.getImage(cImage.mFilePath, new ImageDownloadEntityHandler(cImage, inserter)))
                {
                    if (cImage.getResult() == Image.IN_PROGRESS)
                    {
                        cImage.setResult(mPresentationHandler.isCanceled() ? Image.CANCELED : Image.FAILED);
                    }
                }
                else
                {
                    // Writes the stored location into the saved file; a failure here marks the
                    // whole image FAILED and it is discarded below.
                    if (!cImage.saveGeoTag())
                    {
                        cImage.setResult(Image.FAILED);
                    }
                }

                // Any final result other than IN_PROGRESS discards the file: the media row is
                // deleted, or the local file when no row exists.
                if (!(cImage.getResult() == Image.IN_PROGRESS))
                {
                    inserter.delete();
                    if (cImage.mProgressMax == 0)
                    {
                        cImage.mProgressMax = -1;
                    }
                }
                else
                {
                    // The last progress report must come before setResult(SUCCEEDED), because
                    // setting a result overwrites the byte count that getProgress returns.
                    inserter.registThumbnail(context);
                    if (!progress(CameraService.TYPE_IMAGE, cImage.mFilePath, cImage.getProgress()))
                    {
                        break;
                    }
                    cImage.setResult(Image.SUCCEEDED);
                }

                mPresentationHandler.done(cImage);

                // Stopping at the first failure leaves every later image IN_PROGRESS with zero
                // progress, which onCanceled and the summary below rely on.
                if (!(cImage.getResult() == Image.SUCCEEDED))
                {
                    break;
                }

                while (mSuspend)
                {
                    Util.sleep(100);
                }
            }

            // Picks the cause sent through endPush: a STORAGE_FULL image wins and ends the scan,
            // any other non-success gives 1; for results SUCCEEDED, FAILED, STORAGE_FULL the cause
            // becomes CAUSE_MEMORY_FULL.
            if (!mPreventShowError)
            {
                int statusCode = CameraService.CAUSE_NORMAL;
                for (Image cImage : images)
                {
                    if (cImage.getResult() == Image.STORAGE_FULL)
                    {
                        statusCode = CameraService.CAUSE_MEMORY_FULL;
                        break;
                    }
                    if (cImage.getResult() != Image.SUCCEEDED)
                    {
                        statusCode = 1;
                    }
                }
                end(statusCode);
            }

            // Marks images the loop never reached as CANCELED before the summary is computed.
            if (mPresentationHandler.isCanceled())
            {
                onCanceled(images);
            }

            // The summary result is the first non-succeeded image's code and the count is the
            // successes before it; results SUCCEEDED, SUCCEEDED, FAILED, CANCELED give
            // done(FAILED, 2).
            int result = Image.SUCCEEDED;

            int succeededImagesCount = 0;

            for (Image cImage : images)
            {
                if (cImage.getResult() != Image.SUCCEEDED)
                {
                    result = cImage.getResult();
                    break;
                }
                succeededImagesCount++;
            }

            mPresentationHandler.done(result, succeededImagesCount);
        }
    }

    /**
     * Sends the end-of-push cause to the camera in push mode only; a non-zero reply goes to
     * onError.
     */
    private void end(int cause)
    {
        if (mForImagePush)
        {
            CameraService cameraService = mApplicationContext.getCameraService();

            if (cameraService != null)
            {
                Log.i(TAG, "endPush(cause=" + cause + ")");
                final int result = cameraService.endPush(cause);
                if (result != 0)
                {
                    Log.e(TAG, "cameraService.endPush failed.");
                    onError("endPush", result);
                }
            }
        }
    }

    /**
     * Reports a transfer step to the camera in push mode and returns false when the camera service
     * is gone or the report returns non-zero; every caller treats false as a reason to stop.
     * Outside push mode it always returns true.
     */
    private boolean progress(int stat, String path, int current)
    {
        boolean isSuccess = true;

        if (mForImagePush)
        {
            CameraService cameraService = mApplicationContext.getCameraService();

            if (cameraService != null)
            {
                int result = cameraService.progressPush(stat, path, current);
                if (result != 0)
                {
                    Log.e(TAG, "progressPush failed.");
                    onError("progressPush", result);
                    isSuccess = false;
                }
            }
            else
            {
                isSuccess = false;
            }
        }

        return isSuccess;
    }

    /**
     * One camera file being downloaded: its split name and extension, thumbnail, target path and
     * Uri, optional location, and a single int holding either bytes received or a final result
     * code.
     */
    public static class Image
    {
        /**
         * Result codes are zero or negative so they can share mProgressAndResult with a
         * non-negative byte count.
         */
        public final static int IN_PROGRESS = 0;
        public final static int SUCCEEDED = -1;
        public final static int CANCELED = -2;
        public final static int FAILED = -3;
        public final static int STORAGE_FULL = -4;
        public final static int NO_STORAGE = -5;

        public Bitmap   mThumbnail;
        public String   mFileName;
        public String   mExt;
        public String   mLocalPath;
        public Uri      mUri;
        public boolean  mIsVideo;
        public int      mIndex;
        /**
         * Total byte count from the response's content length; 0 before the download starts, and
         * -1 marks images that never got a length.
         */
        public int      mProgressMax;
        public String   mFilePath;
        public Location mLocation;
        /**
         * Zero or more means bytes received while IN_PROGRESS; a negative value is a final result
         * from the constants above.
         */
        private int     mProgressAndResult;

        /**
         * Splits the name into base and extension at the last dot: "/a/B.JPG" gives mFileName "B"
         * and mExt "JPG"; with no dot mExt stays null and handleEntity later picks one from the
         * MIME type.
         */
        public Image(String filePath, Bitmap thumbnail, int index)
        {
            mFilePath = filePath;
            String fileName = new File(filePath).getName();
            mThumbnail = thumbnail;
            // A name whose last dot is its first character is cut to an empty string, so it gets
            // no extension and an empty base name.
            int pos = fileName.lastIndexOf(".");
            if (pos == 0)
            {
                fileName = fileName.substring(0, pos);
            }
            pos = fileName.lastIndexOf(".");
            if (pos > 0)
            {
                mExt = fileName.substring(pos + 1, fileName.length());
                mFileName = fileName.substring(0, pos);

                // The guess from the extension is only provisional; handleEntity overwrites
                // mIsVideo from the response's Content-Type.
                String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(mExt);
                mIsVideo = isVideoType(mimeType);
            }
            else
            {
                mFileName = fileName;
            }
            mIndex = index;
            mProgressMax = 0;
            mProgressAndResult = 0;
        }

        /**
         * With 2048 stored this returns 2048 and getResult returns 0 (IN_PROGRESS); with -3 stored
         * it returns 0 and getResult returns FAILED.
         */
        public int getProgress()
        {
            return (mProgressAndResult >= 0) ? mProgressAndResult : 0;
        }

        public void setProgress(int progressValue)
        {
            mProgressAndResult = progressValue;
        }

        public int getResult()
        {
            return (mProgressAndResult < 0) ? mProgressAndResult : 0;
        }

        /**
         * Overwrites any byte count, so after this getProgress returns 0.
         */
        public void setResult(int resultValue)
        {
            mProgressAndResult = resultValue;
        }

        public String getFileName()
        {
            return (mExt != null) ? mFileName + "." + mExt : mFileName;
        }

        /**
         * Stores a copy, so later changes to the caller's Location do not reach the saved geo tag.
         */
        public void setLocation(Location location)
        {
            mLocation = new Location(location);
        }

        /**
         * Succeeds without doing anything when there is no location or the file is a movie;
         * otherwise it writes the location into the local file through Util.appendGeoTag.
         */
        public boolean saveGeoTag()
        {
            return (mLocation == null || mIsVideo) ? true : Util.appendGeoTag(mLocalPath, mLocation);
        }
    }

    /**
     * Response handler for one Image: creates the target, copies the body in 1 MiB chunks while
     * checking for cancel, and records progress or a failure result on the Image.
     */
    private class ImageDownloadEntityHandler implements CameraService.EntityHandler
    {
        private Image               mImage;
        private ImageInserter       mInserter;
        /**
         * Earliest time for the next push progress report; starting at 0 means the first chunk is
         * always reported.
         */
        private long                mNextTicks;

        public ImageDownloadEntityHandler(Image image, ImageInserter inserter)
        {
            mImage = image;
            mInserter = inserter;
        }

        /**
         * Returns true only when the whole body was written and flushed; every other exit returns
         * false, with the Image set to STORAGE_FULL or NO_STORAGE for storage problems and left
         * IN_PROGRESS otherwise.
         */
        @Override
        public boolean handleEntity(HttpUriRequest request, HttpEntity entity)
        {
            boolean isSuccess = false;
            boolean errorOccured = true;
            Header header = entity.getContentType();
            String mimeType = header.getValue();
            mImage.mIsVideo = isVideoType(mimeType);
            if (mImage.mExt == null)
            {
                // Without an extension from the camera path, movies are saved as "mov" and
                // anything else as "jpg".
                mImage.mExt = mImage.mIsVideo ? "mov" : "jpg";
            }
            Log.i(TAG, "insert: fileName=" + mImage.getFileName() + " mimeType=" + mimeType);
            OutputStream ost = null;
            // Picks a free file name; null here means external storage is not mounted. If insert
            // fails the result stays IN_PROGRESS or STORAGE_FULL as insert left it, and false is
            // returned.
            File localFile = mInserter.getLocalFile(mImage, mApplicationContext);

            if (localFile == null)
            {
                mImage.setResult(Image.NO_STORAGE);
            }
            else if (mInserter.insert(mImage, mimeType, localFile))
            {
                mImage.mLocalPath = mInserter.getLocalPath();
                mImage.mUri = mInserter.getUri();
                Log.i(TAG, "inserted. (localPath=" + mImage.mLocalPath + ", uri=" + mInserter.getUri() + ")");
                // Content length cast to int; per HttpEntity it is negative when the length is
                // unknown.
                mImage.mProgressMax = (int)entity.getContentLength();
                // Position passed to the handler is 1-based.
                mPresentationHandler.start(mImage, mImage.mIndex + 1);
                try
                {
                    InputStream ist;
                    try
                    {
                        ist = entity.getContent();
                    }
                    catch (Exception e)
                    {
                        Log.e(TAG, "entity.getContent failed. " + e);
                        return isSuccess;
                    }
                    // A null stream means neither the local file nor the media row could be
                    // opened, which is reported as STORAGE_FULL below.
                    ost = mInserter.openOutputStream();
                    if (ost != null)
                    {
                        int readed;
                        byte[] buffer = new byte[1024 * 1024];

                        while (true)
                        {
                            // Cancellation is checked once per chunk, so a cancel stops the copy
                            // within one read.
                            if (mPresentationHandler.isCanceled())
                            {
                                Log.i(TAG, "saveImage: Canceled.");
                                break;
                            }

                            try
                            {
                                readed = ist.read(buffer);
                            }
                            catch (Exception e)
                            {
                                Log.e(TAG, "ist.read failed. " + e);
                                return isSuccess;
                            }

                            // A negative read is end of stream: flush, then correct the media row
                            // from EXIF, and only then count the download as a success.
                            if (readed < 0)
                            {
                                try
                                {
                                    ost.flush();
                                }
                                catch (IOException e)
                                {
                                    // An IOException on flush or write is treated as the disk
                                    // being full; other exceptions leave the result IN_PROGRESS.
                                    Log.e(TAG, "ost.flush failed. " + e);
                                    mImage.setResult(Image.STORAGE_FULL);
                                    return isSuccess;
                                }
                                catch (Exception e)
                                {
                                    Log.e(TAG, "ost.flush failed. " + e);
                                    return isSuccess;
                                }
                                mInserter.update(mApplicationContext);
                                errorOccured = false;
                                isSuccess = true;
                                break;
                            }
                            else
                            {
                                try
                                {
                                    ost.write(buffer, 0, readed);
                                }
                                catch (IOException e)
                                {
                                    Log.e(TAG, "ost.write failed. " + e);
                                    mImage.setResult(Image.STORAGE_FULL);
                                    return isSuccess;
                                }
                                catch (Exception e)
                                {
                                    Log.e(TAG, "ost.write failed. " + e);
                                    return isSuccess;
                                }
                                mImage.setProgress(mImage.getProgress() + readed);
                                long ticks = System.currentTimeMillis();
                                // Push progress is sent at most once per 100 ms: with a chunk
                                // finishing at 1000 ms the next report waits for a chunk finishing
                                // at 1100 ms or later, while the handler's update runs after every
                                // chunk.
                                if (ticks >= mNextTicks)
                                {
                                    mNextTicks = ticks + 100;
                                    if (!progress(CameraService.TYPE_IMAGE, mImage.mFilePath, mImage.getProgress()))
                                    {
                                        return isSuccess;
                                    }
                                }
                                mPresentationHandler.update(mImage);
                            }
                        }
                    }
                    else
                    {
                        mImage.setResult(Image.STORAGE_FULL);
                    }
                }
                finally
                {
                    // Any exit other than a complete copy, including cancel, aborts the request so
                    // the rest of the body is not read; the entity is consumed and the stream
                    // closed in every case.
                    if (errorOccured)
                    {
                        request.abort();
                    }
                    try
                    {
                        entity.consumeContent();
                    }
                    catch (Exception e)
                    {
                        Log.e(TAG, "entity.consumeContent failed. " + e);
                    }
                    if (ost != null)
                    {
                        try
                        {
                            ost.close();
                        }
                        catch (Exception e)
                        {
                            Log.e(TAG, "ost.close failed. " + e);
                        }
                    }
                }
            }

            return isSuccess;
        }
    }

    /**
     * Routes errors to the application unless stop() has set mPreventShowError, in which case they
     * are only logged.
     */
    private void onError(final String commandName, final int errorCode)
    {
        if (!mPreventShowError)
        {
            mApplicationContext.onError(commandName, errorCode);
        }
        else
        {
            Log.i(TAG, "prevent ShowError.");
        }
    }

    /**
     * A null MIME type counts as neither video nor image.
     */
    private static boolean isVideoType(String mimeType)
    {
        return (mimeType != null) ? mimeType.startsWith("video/") : false;
    }
    private static boolean isImageType(String mimeType)
    {
        return (mimeType != null) ? mimeType.startsWith("image/") : false;
    }

    /**
     * Places one downloaded file: chooses a non-clashing path in the app folder, creates a
     * MediaStore row for images, fixes it after download, and removes it on failure. Movies get no
     * row here, so they are written and deleted as plain files through mLocalFile.
     */
    private static class ImageInserter
    {
        private final String    mFolderName;
        /**
         * The media row created by insert; null for movies or before insert, which switches
         * getLocalPath, openOutputStream and delete to the plain-file path.
         */
        private Uri             mUrl;
        private ContentResolver mContentResolver;
        private boolean         mScanCompleted;
        private String          mMimeType;
        private boolean         mIsVideo;
        private File            mLocalFile;

        public ImageInserter(ContentResolver contentResolver, String inFolderName)
        {
            mContentResolver = contentResolver;
            mFolderName = inFolderName;
        }

        public Uri getUri()
        {
            return mUrl;
        }

        /**
         * Returns null when external storage is not mounted; otherwise a file in the named folder
         * whose name does not exist yet.
         */
        public File getLocalFile(Image image, Context context)
        {
            final File exDir = Environment.getExternalStorageDirectory();
            if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
            {
                return null;
            }

            File outFolder = new File(exDir, mFolderName);

            String fileName = image.mExt != null ? image.mFileName + "." + image.mExt : image.mFileName;
            // On a clash a counter is added before the extension: with "B.JPG" and "B 1.JPG" taken
            // the result is "B 2.JPG".
            int n = 0;
            File resultFile;
            for (;;)
            {
                resultFile = new File(outFolder, fileName);
                if (!resultFile.exists())
                {
                    break;
                }
                else
                {
                    fileName = image.mFileName;
                    fileName += " " + ++n;
                    if (image.mExt != null)
                    {
                        fileName += "." + image.mExt;
                    }
                }
            }
            return resultFile;
        }

        /**
         * Returns false for MIME types that are neither image nor video; for images it needs a
         * non-null Uri from the resolver, and an insert exception also sets STORAGE_FULL on the
         * Image.
         */
        public boolean insert(Image image, String mimeType, File localFile)
        {
            boolean isSuccess = false;
            mMimeType = mimeType;
            mLocalFile = localFile;
            Uri contentUri;

            if (isVideoType(mMimeType))
            {
                mIsVideo = true;
                contentUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
            }
            else if (isImageType(mMimeType))
            {
                contentUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
            }
            else
            {
                return isSuccess;
            }

            // Movies succeed without a media row, so later steps use mLocalFile directly.
            if (mIsVideo)
            {
                // videos are not registered with MediaStore here
                isSuccess = true;
            }
            else    // isImageType
            {
                ContentValues values = new ContentValues();
                Date date = new Date();
                if (!mIsVideo)
                {
                    // Placeholder dates from the current time: DATE_TAKEN in milliseconds, the
                    // others in seconds (1500 ms stored as 1); update replaces them from EXIF
                    // after the download.
                    values.put(Images.Media.DATE_TAKEN, date.getTime());
                }
                else
                {
                	values.put(Video.Media.DATE_TAKEN, date.getTime());
                }
                if (!mIsVideo)
                {
                    values.put(Images.Media.DATE_ADDED, date.getTime() / 1000);
                }
                else
                {
                	values.put(Video.Media.DATE_ADDED, date.getTime() / 1000);
                }
                if (!mIsVideo)
                {
                    values.put(Images.Media.DATE_MODIFIED, date.getTime() / 1000);
                }
                else
                {
                	values.put(Video.Media.DATE_MODIFIED, date.getTime() / 1000);
                }
                if (!mIsVideo)
                {
                    values.put(Images.Media.DESCRIPTION, image.mFilePath);
                }
                else
                {
                	values.put(Video.Media.DESCRIPTION, image.mFilePath);
                }

                if (image.mLocation != null)
                {
                    if (!mIsVideo)
                    {
                        values.put(Images.Media.LATITUDE, image.mLocation.getLatitude());
                    }
                    else
                    {
                    	values.put(Video.Media.LATITUDE, image.mLocation.getLatitude());
                    }
                    if (!mIsVideo)
                    {
                        values.put(Images.Media.LONGITUDE, image.mLocation.getLongitude());
                    }
                    else
                    {
                    	values.put(Video.Media.LONGITUDE, image.mLocation.getLongitude());
                    }
                }

                if (mLocalFile != null)
                {
                    // The row points at the chosen local file so the provider writes the bytes
                    // there.
                    values.put(MediaColumns.DATA, mLocalFile.getAbsolutePath());
                }
                values.put(MediaColumns.MIME_TYPE, mMimeType);
                values.put(MediaColumns.TITLE, image.mFileName);

                try
                {
                    mUrl = mContentResolver.insert(contentUri, values);
                }
                catch (Exception e)
                {
                    Log.e(TAG, "mContentResolver.insert failed. " + e);
                    image.setResult(Image.STORAGE_FULL);
                    return isSuccess;
                }
                isSuccess = (mUrl != null);
            }

            return isSuccess;
        }

        /**
         * After the download, copies the EXIF date and orientation into the media row; returns
         * true without changes for movies or when there is no row, and false when EXIF reading or
         * the row update throws.
         */
        public boolean update(Context context)
        {
            boolean isSuccess = false;

            if (mIsVideo)
            {
                isSuccess = true;
            }
            else
            {
                if (mUrl == null)
                {
                    isSuccess = true;
                }
                else
                {
                    String dateString = null;
                    int orientation = 0;
                    try
                    {
                        // With a row, the path comes from the row's DATA column rather than
                        // mLocalFile.
                        String path = getLocalPath();
                        if (path != null)
                        {
                            ExifInterface exifInterface = new ExifInterface(path);
                            dateString = exifInterface.getAttribute(ExifInterface.TAG_DATETIME);
                            orientation = exifInterface.getAttributeInt(ExifInterface.TAG_ORIENTATION, 0);
                        }
                        else
                        {
                            Log.w(TAG, "getLocalPath() returns null in update().");
                        }
                    }
                    catch (Exception e)
                    {
                        Log.e(TAG, "exifInterface.getAttributeInt failed. " + e);
                        return isSuccess;
                    }

                    boolean makeUpdate = false;
                    ContentValues values = new ContentValues();

                    if (dateString != null)
                    {
                        // EXIF DateTime uses colons in the date part; a text that fails to parse
                        // is only logged and leaves the current-time dates in place.
                        DateFormat dateFormat = new SimpleDateFormat("yyyy:MM:dd HH:mm:ss");
                        Date date = null;
                        Exception error = null;
                        try
                        {
                            date = dateFormat.parse(dateString);
                        }
                        catch (Exception e)
                        {
                            error = e;
                        }
                        if (error != null)
                        {
                            Log.e(TAG, "dateFormat.parse failed. " + error);
                        }
                        if (date != null)
                        {
                            if (!mIsVideo)
                            {
                                values.put(Images.Media.DATE_TAKEN, date.getTime());
                            }
                            else
                            {
                            	values.put(Video.Media.DATE_TAKEN, date.getTime());
                            }
                            if (!mIsVideo)
                            {
                                values.put(Images.Media.DATE_ADDED, date.getTime() / 1000);
                            }
                            else
                            {
                            	values.put(Video.Media.DATE_ADDED, date.getTime() / 1000);
                            }
                            if (!mIsVideo)
                            {
                                values.put(Images.Media.DATE_MODIFIED, date.getTime() / 1000);
                            }
                            else
                            {
                            	values.put(Video.Media.DATE_MODIFIED, date.getTime() / 1000);
                            }
                            makeUpdate = true;
                        }
                    }

                    // EXIF rotate-90, 180 and 270 map to those degrees; any other non-zero
                    // orientation value is stored as rotation 0.
                    if (orientation != 0)
                    {
                        int rotation = 0;
                        switch (orientation)
                        {
                            case ExifInterface.ORIENTATION_ROTATE_90:
                                rotation = 90;
                                break;
                            case ExifInterface.ORIENTATION_ROTATE_180:
                                rotation = 180;
                                break;
                            case ExifInterface.ORIENTATION_ROTATE_270:
                                rotation = 270;
                                break;
                        }
                        values.put(Images.Media.ORIENTATION, rotation);
                        makeUpdate = true;
                    }

                    if (makeUpdate)
                    {
                        Exception error = null;
                        try
                        {
                            int rows = mContentResolver.update(mUrl, values, null, null);
                            Log.i(TAG, rows + " rows updated (" + mUrl + ")");
                        }
                        catch (Exception e)
                        {
                            error = e;
                        }
                        if (error != null)
                        {
                            Log.e(TAG, "mContentResolver.update failed. " + error);
                            return isSuccess;
                        }
                    }

                    isSuccess = true;
                }
            }

            return isSuccess;
        }

        /**
         * Undoes insert after a failure: deletes the media row when there is one, otherwise the
         * plain local file if it was written.
         */
        public void delete()
        {
            if (mUrl == null)
            {
                final String path = getLocalPath();
                if (path == null)
                {
                    // nothing was written locally
                    return;
                }
                final File file = new File(path);
                if (file.exists())
                {
                    if (!file.delete())
                    {
                        Log.e(TAG, "Movie file delete failed. " + file);
                    }
                }
                else
                {
                    Log.e(TAG, "Movie file not exists. " + file);
                }
            }
            else
            {
                int rows = mContentResolver.delete(mUrl, null, null);
                if (rows < 1)
                {
                    Log.e(TAG, rows + " rows deleted (" + mUrl + ")");
                }
                // Cleared so a second call does not try to delete the row again.
                mUrl = null;
            }
        }

        /**
         * Row-based path when a row exists, otherwise the chosen local file, otherwise null.
         */
        public String getLocalPath()
        {
            return (mUrl != null) ? Util.getMediaContentPath(mUrl, MediaColumns.DATA, mContentResolver)
                                  : (mLocalFile != null) ? mLocalFile.getAbsolutePath() : null;
        }

        public String getMimeType()
        {
            return mMimeType;
        }

        /**
         * Returns a buffered stream to the row or the local file, or null when the folder cannot
         * be created or the open throws; the caller owns and closes it.
         */
        public OutputStream openOutputStream()
        {
            BufferedOutputStream ost = null;
            OutputStream os = null;

            if (mUrl == null)
            {
                File parent = mLocalFile.getParentFile();
                // mkdirs returns false when the folder already exists, so failure is accepted only
                // when no directory is there.
                if (!parent.mkdirs())
                {
                    if (!parent.isDirectory())
                    {
                        Log.i(TAG, "parent.mkdirs failed. parent=" + parent);
                        return ost;
                    }
                }
                try
                {
                    os = new FileOutputStream(mLocalFile);
                }
                catch (Exception e)
                {
                    Log.e(TAG, "new FileOutputStream failed. " + e);
                    return ost;
                }
            }
            else
            {
                try
                {
                    // From API 18 the row's parent folder is created before opening, so the
                    // provider can create the file.
                    if (Build.VERSION.SDK_INT >= 18)
                    {
                        final File file  = new File(getLocalPath());
                        final File parent = new File(file.getParent());
                        parent.mkdirs();
                    }

                    os = mContentResolver.openOutputStream(mUrl);
                }
                catch (Exception e)
                {
                    Log.e(TAG, "mContentResolver.openOutputStream failed. " + e);
                    return ost;
                }
            }

            if (os != null)
            {
                ost = new BufferedOutputStream(os);
            }

            return ost;
        }

        /**
         * For image rows only, reads the provider's MINI_KIND thumbnail and stores a MICRO_KIND
         * copy scaled to 50 by 50 pixels; movies and failed reads add nothing.
         */
        public void registThumbnail(Context context)
        {
            if (mUrl != null)
            {
                long id = ContentUris.parseId(mUrl);
                Bitmap miniThumb;
                if (mIsVideo)
                {
                    miniThumb = Video.Thumbnails.getThumbnail(mContentResolver, id, Video.Thumbnails.MINI_KIND, null);
                }
                else
                {
                    miniThumb = Images.Thumbnails.getThumbnail(mContentResolver, id, Images.Thumbnails.MINI_KIND, null);
                }
                if (!mIsVideo && miniThumb != null)
                {
                    Matrix matrix = new Matrix();
                    final int microKind = Images.Thumbnails.MICRO_KIND;
                    // Scales each side separately to 50 pixels: a 512x384 thumbnail gets factors
                    // of about 0.098 and 0.130.
                    matrix.setScale(50.0F / miniThumb.getWidth(), 50.0F / miniThumb.getHeight());
                    Bitmap microThumb = Bitmap.createBitmap(miniThumb, 0, 0, miniThumb.getWidth(), miniThumb.getHeight(), matrix, true);
                    Uri contentUri = Images.Thumbnails.EXTERNAL_CONTENT_URI;
                    ContentValues values = new ContentValues(4);
                    OutputStream ost = null;
                    Exception error = null;
                    values.put(Images.Thumbnails.KIND, microKind);
                    values.put(Images.Thumbnails.IMAGE_ID, (int)id);
                    values.put(Images.Thumbnails.WIDTH, microThumb.getHeight());
                    values.put(Images.Thumbnails.HEIGHT, microThumb.getWidth());
                    Uri url = mContentResolver.insert(contentUri, values);
                    try
                    {
                        ost = mContentResolver.openOutputStream(url);
                        microThumb.compress(Bitmap.CompressFormat.JPEG, 100, ost);
                        // The early return still runs the finally block, so the stream is closed;
                        // only an exception reaches the log below.
                        return;
                    }
                    catch (Exception e)
                    {
                        error = e;
                    }
                    finally
                    {
                        Util.close(ost);
                    }
                    if (error != null)
                    {
                        Log.e(TAG, "microThumb.compress failed. " + error);
                    }
                }
            }
        }
    }

    /**
     * Callbacks the downloader drives: add per listed file, start(count) and start(image,
     * position) as downloads begin, update per chunk, done per image, and one final done with the
     * overall result and success count.
     */
    public interface PresentationHandler
    {
        public boolean isCanceled();
        public void add(Image image);
        public void start(int numberOfImages);
        public void start(Image image, int position);
        public void update(Image image);
        public void done(Image image);
        public void done(int result, int numImagesWasSucceeded);
    }

    /**
     * Owns a download run across activity pause, resume and recreation: it registers itself with
     * the application, runs both passes on a separate thread, turns cancel requests into the flag
     * the downloader polls, and completes the run when the final done arrives.
     */
    public static abstract class Handler<T extends CameraActivity>
    {
        protected RemoteApp mApplicationContext;
        protected ImageDownloader mImageDownloader;
        protected List<Image> mImages;
        protected boolean mForImagePush;

        protected T mActivity;
        private Thread	mDownloadThread;
        protected boolean mCancel;
        protected boolean mPaused;
        protected boolean mFinishOnDone;
        protected int mNumImagesWasSucceeded;
        /**
         * Stays IN_PROGRESS until the final done; resumeActivity uses it to detect a run that
         * finished while paused.
         */
        protected int mResult = Image.IN_PROGRESS;
        protected boolean mErrorOccured;

        /**
         * Registration with the application is undone by dissociate.
         */
        public Handler(T activity, boolean forImagePush)
        {
            mApplicationContext = (RemoteApp)activity.getApplicationContext();
            mActivity = activity;
            mForImagePush = forImagePush;
            mApplicationContext.setImageDownloadHandler(this);
        }

        /**
         * Suppresses error reports and the endPush call for the rest of the run; has no effect
         * before getImages created the downloader.
         */
        public void stop()
        {
            if (mImageDownloader != null)
            {
                mImageDownloader.mPreventShowError = true;
            }
        }

        public boolean forImagePush()
        {
            return mForImagePush;
        }

        /**
         * Records the error for complete() and cancels without a dialog and without finishing the
         * activity.
         */
        public void errorOccured()
        {
            mErrorOccured = true;
            cancel(false, false);
        }

        /**
         * Sets the flag read by isCanceled; finishOnDone can only be turned on here, not off. On
         * the UI thread it may show a cancelling dialog and starts a thread that waits for the
         * download thread and then dismisses it.
         */
        public void cancel(final boolean showDialog, boolean finishOnDone)
        {
            if (finishOnDone)
            {
                mFinishOnDone = true;
            }
            mCancel = true;
            if (mActivity != null)
            {
                mActivity.runOnUiThread(new Runnable()
                {
                    private AlertDialog mCancelDialog;
                    @Override
                    public void run()
                    {
                        // Nothing further happens when no download thread is running; the flag
                        // alone is enough.
                        if (mDownloadThread != null && mDownloadThread.isAlive())
                        {
                            if (!mPaused && showDialog)
                            {
                                mCancelDialog = new Util.UnpausableAlertDialog(mActivity, R.layout.caceling_dialog);
                                mCancelDialog.show();
                                ((TextView)mCancelDialog.findViewById(R.id.messageView)).setText(LocalizedString.getString("In cancel"));
                            }
                            // The join runs off the UI thread so the dialog can stay on screen
                            // until the download loop has exited.
                            new Thread()
                            {
                                @Override public void run()
                                {
                                    if (mDownloadThread != null)
                                    {
                                        try
                                        {
                                            mDownloadThread.join();
                                        }
                                        catch (Exception e)
                                        {
                                            Log.e(TAG, "mDownloadThread.join failed. " + e);
                                        }
                                    }

                                    if (mCancelDialog != null)
                                    {
                                        mCancelDialog.dismiss();
                                    }
                                }
                            }.start();
                        }
                    }
                });
            }
        }

        /**
         * Adopts the new activity instance and clears pause and finish-on-done; if the run ended
         * while paused, the completion is delivered now and the handler unregisters.
         */
        public void resumeActivity(CameraActivity activity)
        {
            mActivity = (T)activity;
            mFinishOnDone = false;
            mPaused = false;

            resumeActivity();

            if (mResult != Image.IN_PROGRESS)
            {
                complete(mErrorOccured);
                dissociate();
            }
        }

        /**
         * Ignored with a log when the activity is not the one this handler holds, so a stale
         * instance cannot pause it.
         */
        public void pauseActivity(CameraActivity activity)
        {
            if (mActivity != activity)
            {
                Log.e(TAG, "pauseActivity: activity missmatch.");
            }
            else
            {
                mPaused = true;
            }
        }

        /**
         * Drops the activity only when it matches, so registImages then skips and
         * disconnectAndFinish disconnects through the application instead.
         */
        public void unsetActivity(CameraActivity activity)
        {
            if (mActivity != activity)
            {
                Log.e(TAG, "finalizeActivity: activity missmatch.");
            }
            else
            {
                mActivity = null;
            }
        }

        /**
         * Unregisters as a fallback if the handler is collected while still registered.
         */
        protected void finalize() throws Throwable
        {
            dissociate();
            super.finalize();
        }

        protected void dissociate()
        {
            mApplicationContext.unsetImageDownloadHandler(this);
        }

        /**
         * With an activity, disconnects and finishes it; without one, disconnects through the
         * application's connection manager.
         */
        protected void disconnectAndFinish()
        {
            if (mActivity != null)
            {
                mActivity.disconnect();
                mActivity.finish();
            }
            else
            {
                mApplicationContext.getCameraConnectionManager().disconnectFromCamera();
            }
        }

        /**
         * The thread is kept so cancel can check whether it is alive and wait for it.
         */
        protected void startDownloadThread(Thread downloadThread)
        {
            mDownloadThread = downloadThread;
            mDownloadThread.start();
        }

        /**
         * Runs both passes in order on the calling thread; the second is skipped when the first
         * returned null or no activity is held.
         */
        protected void download(List<String> filePaths, ImageDownloader.PresentationHandler presentationHandler)
        {
            getImages(filePaths, presentationHandler);
            registImages();
        }

        protected void getImages(List<String> filePaths, ImageDownloader.PresentationHandler presentationHandler)
        {
            // Push-list errors are ignored only on one specific device model when the connection
            // manager reports a particular camera series.
            final boolean isIgnoreGetPushListError
                = (mApplicationContext.getCameraConnectionManager().isCameraSeriesEXorZR() && Build.MANUFACTURER.equals("LENOVO") && Build.MODEL.equals("Lenovo A288t"));
            mImageDownloader = new ImageDownloader(mApplicationContext, presentationHandler, mForImagePush);
            mImages = mImageDownloader.getImages(filePaths, isIgnoreGetPushListError);
        }

        protected void registImages()
        {
            if (mActivity != null && mImages != null)
            {
                mImageDownloader.registImages(mImages, mActivity);
            }
        }

        protected abstract void resumeActivity();
        protected abstract void complete(boolean errorOccured);

        /**
         * Cancellation flag and end-of-run handling shared by concrete presentation handlers; the
         * remaining callbacks are left to subclasses.
         */
        protected abstract class PresentationHandler implements ImageDownloader.PresentationHandler
        {
            @Override
            public boolean isCanceled()
            {
                return mCancel;
            }

            /**
             * Stores the outcome and calls complete immediately; the handler stays registered
             * while paused unless it is to finish, so resumeActivity can deliver the result again.
             */
            public void done(int result, int numImagesWasSucceeded)
            {
                mResult = result;
                mNumImagesWasSucceeded = numImagesWasSucceeded;
                complete(mErrorOccured);
                if (mFinishOnDone || !mPaused)
                {
                    dissociate();
                }
                if (mFinishOnDone)
                {
                    disconnectAndFinish();
                }
            }

            /**
             * Posts a status notification with the localized result as ticker and title and the
             * success count as text, using Notification.Builder from API 11 and the older
             * constructor below that.
             */
            @SuppressLint("NewApi")
            private void notify(int result, int numImagesWasSucceeded)
            {
                final int icon = R.drawable.app;
                final String whatHappened = ImageDownloader.getMessage(result);
                final String message = LocalizedString.getString("fmtImagePushComplete", numImagesWasSucceeded);
                final long when = System.currentTimeMillis();
                Notification notification;

                if (Build.VERSION.SDK_INT >= 11)
                {
                    Notification.Builder builder = new Notification.Builder(mApplicationContext)
                        .setWhen(when)
                        .setTicker(whatHappened)
                        .setSmallIcon(icon)
                        .setContentTitle(whatHappened);

                    if (message != null)
                    {
                        builder.setContentText(message);
                    }

                    notification = builder.build();
                }
                else
                {
                    notification = new Notification(icon, whatHappened, when);

                    // Older platforms need a PendingIntent for setLatestEventInfo; this one
                    // carries no Intent.
                    final PendingIntent nullIntent = PendingIntent.getActivity(mApplicationContext, 0, null, 0);

                    notification.setLatestEventInfo(mApplicationContext, whatHappened, message, nullIntent);
                }

                NotificationManager notificationManager = (NotificationManager)mApplicationContext.getSystemService(Context.NOTIFICATION_SERVICE);

                notificationManager.notify(mApplicationContext.getNotificationId(), notification);
            }
        }
    }
}
