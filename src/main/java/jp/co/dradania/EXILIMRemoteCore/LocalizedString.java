/*
 * Looks up localized strings from a UTF-16 raw resource in which each usable line has the form
 * "key" = "value";. A single instance made by create serves static getString calls, so create must
 * run before any lookup. The map is rebuilt from the resource when the default locale differs from
 * the one used at the last build. The int overloads bypass the map and read Android string
 * resources.
 */
package jp.co.dradania.EXILIMRemoteCore;

import android.content.Context;
import android.content.res.Resources;
import android.util.Log;

import java.io.BufferedReader;
import java.io.EOFException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Locale;

/**
 * ローカライズ文字列を管理する。
 */
public class LocalizedString {
	
	private static final String TAG = "LocalizedString";
	
	
	/**
	 * Set only by the first create call; later calls keep the existing instance.
	 */
	private static LocalizedString mInstance;
	
	
	/**
	 * インスタンスを生成する。
	 *
	 * ！Appクラスのインスタンス生成時に呼び出すこと！
	 * @param context コンテキスト
	 */
	public static void create(Context context) {
		if (mInstance == null) {
			mInstance = new LocalizedString(context);
		}
	}
	
	
	/**
	 * リソースキーから文字列を取得する。
	 *
	 * 該当キーが存在しない場合はリソースキーのみ文字列で返す。
	 * @param key リソースキー
	 * @return    文字列
	 */
	public static String getString(String key) {
		// A missing key returns the key text itself, so unlocalized text still shows.
		String value = mInstance.get(key);
		if (value == null) {
			value = key;
		}
		return value;
	}
	
	
	/**
	 * リソースキーから文字列を取得する。
	 * 文字列のフォーマット指定を含むリソースキーをフォーマットに沿って正しい文字列に変換する。
	 * @param key  リソースキー
	 * @param args パラメータ
	 * @return     文字列
	 */
	public static String getString(String key, Object... args) {		
        // The map stores %@ as %s, so a value of "Version %@" formats as "Version " followed by
        // the argument.
        return String.format(getString(key), args);
    }
	
	
	public static String getString(int id) {
		Resources res = mInstance.mContext.getResources();
		return res.getString(id);
    }
	
	
	public static String getString(int id, Object... args) {
		Resources res = mInstance.mContext.getResources();
		return res.getString(id, args);
	}
	
	
	/**
	 * インスタンスコンストラクタ。
	 * @param context コンテキスト
	 */
	public LocalizedString(Context context) {
		// The application context is kept because this instance lives as long as the process.
		mContext = context.getApplicationContext();
		createMap();
	}
	
	
	// 現在の言語設定
	private Locale mLocale;
	
	// コンテキスト
	private Context mContext;
	
	// ローカライズファイルから生成したマップ
	private HashMap<String, String> mMap;
	
	
	/**
	 * マップから指定のキーに対応する値を取得する。
	 * @param key リソースキー
	 * @return    リソースに対応する文字列（キーが存在しない場合は null）
	 */
	private String get(String key) {
		// Locale changes take effect on the next lookup, without a restart.
		if (! Locale.getDefault().equals(mLocale)) { // 前回作成時のロケールと異なる場合
			createMap(); // マップを再作成
		}
		return mMap.get(key);
	}
	
	
	/**
	 * ローカライズファイルの値をマップに格納する。
	 * 既にマップが生成されている場合は生成し直す。
	 * @return 生成成功の場合は true
	 */
	private boolean createMap() {
		// The locale is recorded before the read, so a failed read is not retried until the locale
		// changes; until then lookups fall back to the keys.
		mLocale = Locale.getDefault();
		Log.i(TAG, "createMap: locale=" + mLocale);	// DEBUG:
		mMap = new HashMap<String, String>();
		
		InputStream ist = null;
		try {
			ist = mContext.getResources().openRawResource(R.raw.localizable);
		} catch (Exception e) {
			Log.e(TAG, "openRawResource failed. " + e);
			return false;
		}
		if (ist == null) {
			Log.e(TAG, "openRawResource failed. returns null.");
			return false;
		}
		
		InputStreamReader isr = null;
		BufferedReader br = null;
		try {
			try {
				isr = new InputStreamReader(ist, "UTF-16");
			} catch (Exception e) {
				Log.e(TAG, "new InputStreamReader failed. " + e);
				return false;
			}
			
			try {
				br = new BufferedReader(isr);
			} catch (Exception e) {
				Log.e(TAG, "new BufferedReader failed. " + e);
				return false;
			}
			
			String line;
			while (true) {
				try {
					// The end of input, or a read error, ends parsing as a success, keeping
					// whatever entries were already read.
					if ((line = br.readLine()) == null) {
						return true;
					}
				} catch (EOFException e) {
					return true;
				} catch (Exception e) {
					Log.e(TAG, "buffered.readLine failed. " + e);
					return true;
				}
				
				// Lines not ending in a semicolon, including ones with text after it, are skipped.
				if (!line.endsWith(";")) {
					continue;
				}
				
				// For example, "OK" = "Close"; becomes "OK" = "Close", which splits at the first
				// equals sign.
				line = line.substring(0, line.length()-1).trim();
				
				// キーを抽出
				int pos = line.indexOf("=");
				if (pos < 0) {
					continue;
				}
				String key = line.substring(0, pos).trim();
				if (!key.startsWith("\"") || !key.endsWith("\"")) { // キー値は "" でくくられている
					continue;
				}
				// Only the outer quotes are removed; any other characters stay as they are.
				key = key.substring(1, key.length()-1);
				
				// 値を抽出
				String value = line.substring(pos+1, line.length()).trim();
				if (!value.startsWith("\"") || !value.endsWith("\"")) { // 値は "" でくくられている
					continue;
				}
				value = value.substring(1, value.length()-1);
				// %@ becomes %s for String.format, and a literal backslash-n becomes a real line
				// break.
				value = value.replace("%@", "%s");
				value = value.replace("\\n", "\n");
				
				// マップ登録
				mMap.put(key, value);
			}
		} finally {
			// Streams are closed in reverse order of opening, and this also runs on every early
			// return inside the try.
			Util.close(br);
			Util.close(isr);
			Util.close(ist);
		}
	}
}
