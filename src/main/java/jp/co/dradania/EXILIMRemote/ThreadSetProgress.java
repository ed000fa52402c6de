/*
 * Runnable that hands one downloaded image to the get-recent view's setProgress. Each posted
 * instance reports the image it was built with.
 */
package jp.co.dradania.EXILIMRemote;

/** Updates the progress with the downloaded image. */
class ThreadSetProgress implements Runnable {
    private final LiveViewActivity.RecentGetter recentGetter;
    private final ImageDownloader.Image image;

    ThreadSetProgress(LiveViewActivity.RecentGetter recentGetter, ImageDownloader.Image image) {
        this.recentGetter = recentGetter;
        this.image = image;
    }

    @Override
    public void run() {
        recentGetter.mActivity.mGetRecent.setProgress(image);
    }
}
