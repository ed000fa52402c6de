/*
 * Handles the confirmation dialog being cancelled, for example by the back key. It drops the
 * owner's dialog reference and calls acceptsCancel on the owner.
 */
package jp.co.dradania.EXILIMRemote;

import android.content.DialogInterface;

class ConfirmCancelListener implements DialogInterface.OnCancelListener {
    private final LiveViewActivity.RecentGetter recentGetter;

    ConfirmCancelListener(LiveViewActivity.RecentGetter recentGetter) {
        this.recentGetter = recentGetter;
    }

    @Override  // DialogInterface.OnCancelListener
    public void onCancel(DialogInterface dialog) {
        recentGetter.mConfirmDialog = null;
        // Same result as the decline button, so cancelling never starts a location lookup.
        recentGetter.acceptsCancel();
    }
}
