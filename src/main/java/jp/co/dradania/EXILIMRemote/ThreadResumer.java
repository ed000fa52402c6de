/*
 * Runnable that turns the other actions back on, then calls disableGetRecentView with 500, a value
 * whose meaning is set by that method.
 */
package jp.co.dradania.EXILIMRemote;

/** Re-enables the other actions after 'GET RECENT'. */
class ThreadResumer implements Runnable {
    private final LiveViewActivity.RecentGetter recentGetter;

    ThreadResumer(LiveViewActivity.RecentGetter recentGetter) {
        this.recentGetter = recentGetter;
    }

    @Override
    public void run() {
        recentGetter.setOthersEnabled(true);
        recentGetter.mActivity.mGetRecent.disableGetRecentView(500);
    }
}
