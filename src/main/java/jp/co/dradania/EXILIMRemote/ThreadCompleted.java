/*
 * Runnable run when a download ends; it does nothing while the owner is paused. With an image and
 * no error it shows the completion alert with the result; with an image and an error it does
 * nothing; with no image it resumes the other actions.
 */
package jp.co.dradania.EXILIMRemote;

/** Notifies that the download completed. */
class ThreadCompleted implements Runnable {
    private final LiveViewActivity.RecentGetter recentGetter;
    private final boolean errorOccurred;

    ThreadCompleted(LiveViewActivity.RecentGetter recentGetter, boolean errorOccurred) {
        this.recentGetter = recentGetter;
        this.errorOccurred = errorOccurred;
    }

    @Override
    public void run() {
        // nothing is shown or resumed while the activity is paused.
        if (recentGetter.mPaused) {
            return;
        }

        if (recentGetter.mImage != null) {
            if (!errorOccurred) {
                // mResumeOtherAction is handed to the alert rather than run here.
                recentGetter.mActivity.mGetRecent.showCompletionAlert(recentGetter.mImage.getResult(),
                        recentGetter.mResumeOtherAction);
            }
        } else if (recentGetter.mActivity != null) {
            // runOnUiThread runs the action at once when called on the UI thread, otherwise it
            // posts it.
            recentGetter.mActivity.runOnUiThread(recentGetter.mResumeOtherAction);
        }
    }
}
