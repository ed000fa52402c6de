/*
 * Background thread that asks the owner to fetch the images for the one name "latest", reporting
 * through the owner's presentation handler, then posts ThreadShowAlert to the UI thread.
 */
package jp.co.dradania.EXILIMRemote;

import java.util.Arrays;

class GetLatestThread extends Thread {
    private final LiveViewActivity.RecentGetter recentGetter;

    GetLatestThread(LiveViewActivity.RecentGetter recentGetter) {
        super();
        this.recentGetter = recentGetter;
    }

    @Override
    public void run() {
        recentGetter.getImages(Arrays.asList("latest"), recentGetter.mPresentationHandler);
        // Runs only after getImages has returned on this thread, so the dialog follows the fetch.
        recentGetter.mActivity.runOnUiThread(new ThreadShowAlert(recentGetter));
    }
}
