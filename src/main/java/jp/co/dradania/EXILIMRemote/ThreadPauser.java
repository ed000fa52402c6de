/*
 * Runnable that turns off the owner's other actions by calling setOthersEnabled with false;
 * ThreadResumer turns them back on.
 */
package jp.co.dradania.EXILIMRemote;

/** Disables the other actions during 'GET RECENT'. */
class ThreadPauser implements Runnable {
    private final LiveViewActivity.RecentGetter recentGetter;

    ThreadPauser(LiveViewActivity.RecentGetter recentGetter) {
        this.recentGetter = recentGetter;
    }

    @Override
    public void run() {
        recentGetter.setOthersEnabled(false);
    }
}
