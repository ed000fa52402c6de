/*
 * Handles the decline button of the confirmation dialog. It drops the owner's dialog reference and
 * calls acceptsCancel, so, unlike ConfirmAcceptListener, no GetLocation is started.
 */
package jp.co.dradania.EXILIMRemote;

import android.content.DialogInterface;

class ConfirmDeclineListener implements DialogInterface.OnClickListener {
    private final LiveViewActivity.RecentGetter recentGetter;

    ConfirmDeclineListener(LiveViewActivity.RecentGetter recentGetter) {
        this.recentGetter = recentGetter;
    }

    @Override  // OnClickListener
    public void onClick(DialogInterface dialog, int which) {
        recentGetter.mConfirmDialog = null;
        recentGetter.acceptsCancel();
    }
}
