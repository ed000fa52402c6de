/*
 * Runnable that asks the owner to show its confirmation dialog; GetLatestThread posts it to the UI
 * thread once the fetch has returned.
 */
package jp.co.dradania.EXILIMRemote;

/** Shows the confirmation dialog after the download. */
class ThreadShowAlert implements Runnable {
    private final LiveViewActivity.RecentGetter recentGetter;

    ThreadShowAlert(LiveViewActivity.RecentGetter recentGetter) {
        this.recentGetter = recentGetter;
    }

    @Override
    public void run() {
        recentGetter.showConfirmDialog();
    }
}
