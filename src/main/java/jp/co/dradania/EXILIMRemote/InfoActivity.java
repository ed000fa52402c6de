/*
 * An about screen that shows the app version and two buttons, which open the usage policy and the
 * license text in a dialog. mDialogState records which dialog is open. It is saved with the
 * instance state, and the same dialog is reopened when the activity is recreated, as after a
 * screen rotation. Dismissing the dialog resets the state. A change in orientation adjusts the
 * icon's top margin.
 */
package jp.co.dradania.EXILIMRemote;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

public class InfoActivity extends ActivityWithLogo {
    private static final String TAG = "InfoActivity";
    /**
     * AUP_SHOWN or LICENSE_SHOWN while the matching dialog is open; the dismiss listener sets it
     * back to NO_DIALOG.
     */
    DialogState mDialogState = DialogState.NO_DIALOG;
    private Dialog mDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The app name is substituted for %@ in the localized format.
        setTitle(LocalizedString.getString("About %@", new Object[]{LocalizedString.getString(R.string.app_name)}));
        setContentView(R.layout.activity_info);

        String versionName = getVersionName();
        // If the package lookup failed, the version text keeps its layout default.
        if (versionName != null) {
            TextView versionTextView = (TextView) findViewById(R.id.versionTextView);
            versionTextView.setText(LocalizedString.getString("Version %@", new Object[]{versionName}));
        }

        Button policyButton = (Button) findViewById(R.id.policyButton);
        policyButton.setText(LocalizedString.getString("UsePolicy"));
        policyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showAUP();
            }
        });

        Button licenseButton = (Button) findViewById(R.id.licenseButton);
        licenseButton.setText(LocalizedString.getString("LicenseInfo"));
        licenseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showLicense();
            }
        });

        // スクリーン回転
        if (savedInstanceState != null) {
            String name = savedInstanceState.getString("DialogState");
            if (name != null) {
                // The name comes from onSaveInstanceState. NO_DIALOG matches no case and opens
                // nothing.
                switch (DialogState.valueOf(name)) {
                case AUP_SHOWN:
                    showAUP();
                    break;
                case LICENSE_SHOWN:
                    showLicense();
                    break;
                }
            }
        }
    }

    @Override
    protected void onDestroy() {
        // The dialog goes with this activity; after a restore the saved state opens it again.
        if (mDialog != null)
            mDialog.dismiss();
        super.onDestroy();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saved even when no dialog is open. The name must match a DialogState constant, or
        // valueOf in onCreate throws.
        outState.putString("DialogState", mDialogState.name());
    }

    @Override
    protected void adjustToConfiguration(Configuration newConfig) {
        super.adjustToConfiguration(newConfig);

        boolean landscape = (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE);
        ImageView icon = (ImageView) findViewById(R.id.icon);
        ViewGroup.LayoutParams param = icon.getLayoutParams();
        if (param instanceof ViewGroup.MarginLayoutParams) {
            ((ViewGroup.MarginLayoutParams) param).topMargin =
                landscape ? 0 : (int) Util.dipToPix(20, this);
            icon.setLayoutParams(param);
        }
    }

    // メソッド(Private)
    // Version名称の取得
    private String getVersionName() {
        // Returns null on any exception, so onCreate skips the version line.
        String versionName;
        try {
            PackageManager packageManager = getPackageManager();
            PackageInfo packageInfo = packageManager.getPackageInfo(getPackageName(),
                PackageManager.GET_ACTIVITIES);
            versionName = packageInfo.versionName;
        } catch (Exception e) {
            Log.e(TAG, "getPackageInfo failed. " + e);
            versionName = null;
        }
        return versionName;
    }

    // 利用規約表示
    private void showAUP() {
        // Does nothing when the policy dialog is already open; otherwise it replaces whatever
        // dialog is showing.
        if (mDialog == null || mDialogState != DialogState.AUP_SHOWN) {
            showRawText(R.raw.eul);
            mDialogState = DialogState.AUP_SHOWN;
        }
    }

    // ライセンス情報表示
    private void showLicense() {
        if (mDialog == null || mDialogState != DialogState.LICENSE_SHOWN) {
            showRawText(R.raw.license);
            mDialogState = DialogState.LICENSE_SHOWN;
        }
    }

    // テキスト表示
    private void showRawText(int res) {
        if (mDialog != null)
            mDialog.dismiss();

        // The raw resource is read as UTF-16 text.
        String eulText = Util.readRawTextResource(res, "UTF-16", this);
        mDialog = new AlertDialog.Builder(this).setMessage(eulText)
            .setNeutralButton(LocalizedString.getString("OK"), null).show();
        mDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                mDialog = null;
                mDialogState = DialogState.NO_DIALOG;
            }
        });
    }

    /**
     * The constant names are stored in the Bundle, so renaming one stops an older saved state from
     * being restored.
     */
    enum DialogState {
        NO_DIALOG,
        AUP_SHOWN,
        LICENSE_SHOWN
    }
}
