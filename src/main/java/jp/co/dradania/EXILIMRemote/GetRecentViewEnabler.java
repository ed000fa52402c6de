/*
 * Runnable for the UI thread that turns the owner's get-recent view back on by calling
 * enableGetRecentView.
 */
package jp.co.dradania.EXILIMRemote;

class GetRecentViewEnabler implements Runnable {
    private final LiveViewActivity.RecentGetter recentGetter;

    GetRecentViewEnabler(LiveViewActivity.RecentGetter recentGetter) {
        this.recentGetter = recentGetter;
    }

    @Override
    public void run() {  // UI THREAD
        recentGetter.enableGetRecentView();
    }
}
