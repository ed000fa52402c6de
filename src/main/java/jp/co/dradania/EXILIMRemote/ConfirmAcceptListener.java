/*
 * Handles the accept button of the confirmation dialog. It drops the owner's reference to the
 * dialog, then starts a location lookup through a new GetLocation bound to that owner.
 */
package jp.co.dradania.EXILIMRemote;

import android.content.DialogInterface;

class ConfirmAcceptListener implements DialogInterface.OnClickListener {
    private final LiveViewActivity.RecentGetter recentGetter;

    ConfirmAcceptListener(LiveViewActivity.RecentGetter recentGetter) {
        this.recentGetter = recentGetter;
    }

    @Override  // OnClickListener
    public void onClick(DialogInterface dialog, int which) {
        // Cleared before the lookup starts, so the owner keeps no reference to the dismissed
        // dialog.
        recentGetter.mConfirmDialog = null;
        recentGetter.new GetLocation().get();
    }
}
