/*
 * Shows the About screen: a localized title, the package version, an icon that is swapped for the
 * golf app, and two buttons that open the usage policy or the license from UTF-16 raw resources.
 * mDialog and mDialogState track the one dialog that may be open. onSaveInstanceState stores that
 * state's name, and onCreate reopens the same dialog after the activity is recreated. onDestroy
 * closes the dialog, and the dismiss listener resets both fields.
 */
package jp.co.dradania.EXILIMRemoteCore;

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

/**
 * アプリケーション情報の画面を表示する
 */
public class InfoActivity extends ActivityWithLogo {
	
	/**
	 * 開いているダイアログの種類
	 */
	enum DialogState {
		/** ダイアログ表示されていない */
		NO_DIALOG,
		/** AUPダイアログ表示中 */
		AUP_SHOWN,
		/** ライセンスダイアログ表示中 */
		LICENSE_SHOWN
	};

	/*
	 * 変数宣言などなど
	 */
	private static final String TAG = "InfoActivity";

	/** 表示中のダイアログ */
	private Dialog mDialog;

	/** 開いているダイアログの種類 */
	DialogState mDialogState = DialogState.NO_DIALOG;
	
	/** ダイアログの表示状態を保存する際のキー */
	private static final String KEY_DIALOG_STATE = "DialogState";

	/*
	 * 以下ウィジット
	 */
	
	/**
	 * @see android.app.Activity#onCreate(android.os.Bundle)
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		// 設定ファイルからタイトルを取得してタイトル指定
		super.onCreate(savedInstanceState);
		// This cast requires the application object to be a RemoteApp.
		RemoteApp theApplicationContext = (RemoteApp)getApplicationContext();
		// The key is looked up as written, and the value it maps to is formatted with the
		// application name.
		setTitle(LocalizedString.getString("About %@", theApplicationContext.getApplicationName()));
		
		setContentView(R.layout.activity_info);
		
		// バージョン情報を取得してテキストに追加
		String version = getVersionName();
		// A null version means the package lookup failed, so the layout's own text is kept.
		if (version != null) { // バージョン情報が取得できた場合
			TextView versionTextView = (TextView) findViewById(R.id.versionTextView);
			versionTextView.setText(LocalizedString.getString("Version %@", new Object[]{version}));
		}
		
		// （ゴルフアプリの）アイコン指定
		if (theApplicationContext.isGolfApp()) {
			ImageView theImageView = (ImageView)findViewById(R.id.icon);
			if (theImageView != null) {
				theImageView.setImageResource(R.drawable.exilim_golf_icon);
			}
		}
		
		// EUL
		Button theButton = (Button) findViewById(R.id.policyButton);
		theButton.setText(LocalizedString.getString("UsePolicy"));
		theButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				showAUP();
			}
		});
	
		// ライセンス
		theButton = (Button) findViewById(R.id.licenseButton);
		theButton.setText(LocalizedString.getString("LicenseInfo"));
		theButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				showLicense();
			}
		});
		
		// 状態復帰時
		if (savedInstanceState != null) {
			// The key is absent when nothing was saved, which leaves both dialogs closed.
			String stateString = savedInstanceState.getString(KEY_DIALOG_STATE);
			if (stateString != null) {
				// Only names written by onSaveInstanceState are stored, so valueOf gets a valid
				// constant; NO_DIALOG falls to the default branch.
				switch (DialogState.valueOf(stateString)) {
					case AUP_SHOWN:
						showAUP();
						break;
					case LICENSE_SHOWN:
						showLicense();
						break;
					default:
						break;
				}
			}
		}
	}
	
	/**
	 * @see android.app.Activity#onSaveInstanceState(android.os.Bundle)
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		
		// 表示されているダイアログの種類を保存
		outState.putString(KEY_DIALOG_STATE, mDialogState.name());
	}
	
	@Override
	protected void onDestroy() {
		// The dialog goes with this activity; after a restore the saved state opens it again.
		if (mDialog != null) {
			mDialog.dismiss();
		}
		super.onDestroy();
	}

	/**
	 * コンフィグレーションに合わせてアイコンの上部スペースを調整する
	 * @param	newConfig	変更されたコンフィグレーション
	 */
	protected void adjustToConfiguration(Configuration newConfig) { // オリエンテーションが変更された場合
		super.adjustToConfiguration(newConfig);
		
		// 現在のオリエンテーションを取得
		boolean isLandscape = false;
		// Landscape gets no top margin above the icon; portrait gets 20 dip.
		if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
			isLandscape = true;
		}
		
		// オリエンテーションに応じて、アイコンの上部スペース幅を変える
		ImageView iconImageView = (ImageView) findViewById(R.id.icon);
		ViewGroup.LayoutParams params = iconImageView.getLayoutParams();
		if (params instanceof ViewGroup.MarginLayoutParams) { // MarginLayoutParamsの場合のみ
			((ViewGroup.MarginLayoutParams) params).topMargin = isLandscape ? 0 : (int) Util.dipToPix(20, this);
			// Setting the parameters again applies the changed margin.
			iconImageView.setLayoutParams(params);
		}
	}

	/*
	 * 以下状態遷移などなど
	 */
	
	/**
	 * AndroidManifest.xmlに記載されている、バージョン情報を取得する。
	 * @return	取得したバージョン情報の文字列（取得できなかった場合は null）
	 */
	private String getVersionName() {
		String versionName = null;
		try {
			PackageManager pm = getPackageManager();
			// Only versionName is read from the result.
			PackageInfo pInfo = pm.getPackageInfo(getPackageName(), PackageManager.GET_ACTIVITIES);
			versionName = pInfo.versionName;
		} catch (Exception e) {
			Log.e(TAG, "getPackageInfo failed. " + e);
		}
		// Any exception during the lookup leaves the value null.
		return versionName;
	}
	
	/**
	 * ＥＵＬを表示
	 */
	private void showAUP() {
		// 表示中でない場合のみ生成
		if ((mDialog == null) || (mDialogState != DialogState.AUP_SHOWN)) { 
			// Opens only when no dialog is shown or the other one is; tapping the same button
			// while its dialog is open does nothing.
			showRawText(R.raw.eul);
			mDialogState = DialogState.AUP_SHOWN;
		}
	}

	/**
	 * ライセンスを表示
	 */
	private void showLicense() {
		// 表示中でない場合のみ生成
		if ((mDialog == null) || (mDialogState != DialogState.LICENSE_SHOWN)) {
			showRawText(R.raw.license);
			mDialogState = DialogState.LICENSE_SHOWN;
		}
	}
	
	/**
	 * 指定されたリソースファイルのテキストを表示
	 * @param rawResId	リソースID
	 */
	private void showRawText(int rawResId) {
		// Only one dialog may be open at a time, so any current dialog is closed before a new one
		// is built.
		if (mDialog != null) {
			mDialog.dismiss();	// 閉じる
		}
		// The raw text files are read as UTF-16.
		String text = Util.readRawTextResource(rawResId, "UTF-16", this);
		// The OK button has no listener and simply closes the dialog, which then fires the dismiss
		// listener below.
		mDialog = new AlertDialog.Builder(this).setMessage(text).setNeutralButton(LocalizedString.getString("OK"), null).show();
		// ダイアログが閉じられたことを覚えておく
		mDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				// Clearing both fields lets either button open a dialog again and makes a later
				// save record NO_DIALOG.
				mDialog = null;
				mDialogState = DialogState.NO_DIALOG;
			}
		});
	}
}
