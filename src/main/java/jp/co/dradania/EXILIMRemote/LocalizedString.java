/*
 * Looks up localized text in a raw strings resource whose lines have the form "KEY" = "VALUE";,
 * read as UTF-16 into a map; integer ids go to the Android resources instead. create must run
 * before any getString call, since every getString reads the static instance. The map is rebuilt
 * whenever the default locale differs from the one it was built for, and unknown keys come back
 * unchanged.
 */
package jp.co.dradania.EXILIMRemote;

import android.content.Context;
import android.util.Log;

import java.io.BufferedReader;
import java.io.EOFException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Locale;

public class LocalizedString {
  private static LocalizedString mInstance;
  private Context mContext;
  private Locale mLocale;
  private HashMap<String, String> mMap;
  private static final String TAG = "LocalizedString";

  /**
   * Only the first call builds the instance; later calls, even with another context, are ignored.
   */
  public static void create(Context c) {
    if (mInstance == null) {
      mInstance = new LocalizedString(c);
    }
  }
  /**
   * Throws NullPointerException if create has not been called, because mInstance is dereferenced
   * without a check.
   */
  public static String getString(String key) {
    String value = mInstance.get(key);
    if (value == null) {
      value = key;  // 非定義の際はそのまま出力
    }
    return value;
  }
  /**
   * The stored value is used as a format string, and "%@" was already turned into "%s", so "Saved
   * %@" with "3" gives "Saved 3"; an unknown key is itself used as the format.
   */
  public static String getString(String key, Object ... args) {
    return String.format(getString(key), args);
  }

  public static String getString(int resId) {
    return mInstance.mContext.getResources().getString(resId);
  }
  public static String getString(int resId, Object ... args) {
    return mInstance.mContext.getResources().getString(resId, args);
  }
  public LocalizedString(Context c) {
    mContext = c.getApplicationContext();
    createMap();
  }
  private String get(String key) {
    if (!Locale.getDefault().equals(mLocale)) {
      // ロケールが変わった時に更新
      createMap();
    }
    return mMap.get(key);
  }
  /**
   * Returns false when the resource cannot be opened or wrapped, which leaves mMap empty so every
   * lookup falls back to the key. A read error part way through stops parsing, keeps the entries
   * read so far and still returns true.
   */
  private boolean createMap() {
    mLocale = Locale.getDefault();
    Log.i(TAG, "createMap: locale="+mLocale);
    mMap = new HashMap<String, String>();

    InputStream ist = null;
    InputStreamReader isr = null;
    BufferedReader br = null;
    try {
      try { ist = mContext.getResources().openRawResource(R.raw.localizable); }
      catch (Exception ex) { Log.e(TAG, "openRawResource failed. "+ex); return false; }
      if (ist == null) {
        Log.e(TAG, "openRawResource failed. returns null.");
        return false;
      }

      try { isr = new InputStreamReader(ist, "UTF-16"); }
      catch (Exception ex) { Log.e(TAG, "new InputStreamReader failed. "+ex); return false; }
      try { br = new BufferedReader(isr); }
      catch (Exception ex) { Log.e(TAG, "new BufferedReader failed. "+ex); return false; }

      // parse localizable.strings as follows.
      // "KEY" = "VALUE";   <- add this entry into a hash map.
      while (true) {
        String line;
        try { if ((line = br.readLine()) == null) break; }
        catch (EOFException ex) { break; }
        catch (Exception ex) { Log.e(TAG, "buffered.readLine failed. "+ex); break; }
        // Only lines ending in ';' are parsed, so an entry cannot span lines and any other line is
        // skipped.
        if (!line.endsWith(";")) continue;
        line = line.substring(0, line.length()-1).trim();
        // The first '=' splits key from value; for example "A" = "x=y"; gives key A and value x=y.
        int equalPos = line.indexOf("=");
        if (equalPos < 0) continue;
        String key   = line.substring(0, equalPos).trim();
        if (!key.startsWith("\"") || !key.endsWith("\"")) continue;
        // Only the outer quotes are stripped, so escaped inner quotes stay as written.
        key = key.substring(1, key.length()-1);
        String value = line.substring(equalPos+1, line.length()).trim();
        if (!value.startsWith("\"") || !value.endsWith("\"")) continue;
        value = value.substring(1, value.length()-1);
        value = value.replace("%@", "%s");
        // Turns the two-character sequence backslash-n into a real newline; other escapes are left
        // untouched.
        value = value.replace("\\n", "\n");
        mMap.put(key, value);
      }
      return true;

    } finally {
      // Runs on every exit, including the early false returns, closing from the outermost reader
      // inward.
      Util.close(br);
      Util.close(isr);
      Util.close(ist);
    }
  }
}
