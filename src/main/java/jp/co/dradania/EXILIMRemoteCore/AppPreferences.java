/*
 * Reads and writes the app's boolean settings: terms-of-use acceptance, questionnaire acceptance,
 * geotag embedding, and whether the scene and Fullmiere applications are launched. All of them
 * live in a single private SharedPreferences file. Every public accessor goes through getBoolean,
 * setBoolean or isExistsKey, which open that file with getPreferences. Each setter commits on its
 * own. setSharedPreferencesNameAndMode points a PreferenceManager at the same file, so values it
 * edits are the ones these getters read.
 */
package jp.co.dradania.EXILIMRemoteCore;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.preference.PreferenceManager;

/**
 * AppPreferencesクラス。
 */
public  class AppPreferences  {

    /**
     * 環境設定を初期化します。
     * 
     * @param inContext コンテキスト。
     */
    public static void reset(Context inContext)  {
        Editor theEditor = editPreferences(inContext);
        // This removes every key, including the launch settings, so afterwards the acceptance and
        // geotag getters return false and the launch getters return true.
        theEditor.clear().commit();
    }

    /**
     * 利用規約同意状態を取得します。
     *
     * @param inContext コンテキスト。
     * @return 利用規約同意状態。
     */
    public static boolean getTermsOfUseAccepted(Context inContext) {
        return getBoolean(KEY_TERMS_OF_USE_ACCEPTED, false, inContext);
    }

    /**
     * 利用規約同意状態を設定します。
     *
     * @param inTermsOfUseAccepted 利用規約同意状態。
     * @param inContext コンテキスト。
     */
    public static void setTermsOfUseAccepted(boolean inTermsOfUseAccepted, Context inContext) {
        setBoolean(KEY_TERMS_OF_USE_ACCEPTED, inTermsOfUseAccepted, inContext);
    }

    /**
     * アンケート同意状態が保存されているかを返します。
     *
     * @param inContext コンテキスト。
     * @return 保存されている場合は true。
     */
    public static boolean isExistsKey_GetQuestionnairesAccepted(Context inContext)  {
        // getQuestionnairesAccepted returns false both for a stored false and for no value at all.
        // This check lets callers tell that the user has never answered.
        return isExistsKey(KEY_QUESTIONNAIRES_ACCEPTED, inContext);
    }

    /**
     * 保存されたアンケート同意状態を返します。
     *
     * @param inContext コンテキスト。
     * @return 保存されたアンケート同意状態。 
     */
    public static boolean getQuestionnairesAccepted(Context inContext) {
        return getBoolean(KEY_QUESTIONNAIRES_ACCEPTED, false, inContext);
    }

    /**
     * アンケート同意状態を保存します。
     *
     * @param inQuestionnairesAccepted アンケート同意状態。
     * @param inContext コンテキスト。
     */
    public static void setQuestionnairesAccepted(boolean inQuestionnairesAccepted, Context inContext) {
        setBoolean(KEY_QUESTIONNAIRES_ACCEPTED, inQuestionnairesAccepted, inContext);
    }

    /**
     * 保存されたジオタグ埋め込み状態を返します。
     *
     * @param inContext コンテキスト。
     * @return 保存されたジオタグ埋め込み状態。 
     */
    public static boolean getGeoTagState(Context inContext)  {
        return getBoolean(KEY_EMBED_GEOTAG, false, inContext);
    }

    /**
     * ジオタグ埋め込み状態を保存します。
     *
     * @param inGeoTagState ジオタグ埋め込み状態。
     * @param inContext コンテキスト。
     */
    public static void setGeoTagState(boolean inGeoTagState, Context inContext) {
        setBoolean(KEY_EMBED_GEOTAG, inGeoTagState, inContext);
    }

    /**
     * シーンアプリの起動可否状態を返します。
     *
     * @param inContext コンテキスト。
     * @return 起動する場合は true、起動しない場合は false。
     */
    public static boolean getIsLaunchSceneApplication(Context inContext) {
        // Without a stored value this returns true, and the same holds for
        // getIsLaunchFullmiereApplication. After reset both therefore report that the application
        // is to be launched.
        return getBoolean(KEY_IS_LAUNCH_SCENE_APP, true, inContext);
    }

    /**
     * フルミエアプリの起動可否状態を返します。
     *
     * @param inContext コンテキスト。
     * @return 起動する場合は true、起動しない場合は false。
     */
    public static boolean getIsLaunchFullmiereApplication(Context inContext) {
        return getBoolean(KEY_IS_LAUNCH_FULLMIERE_APP, true, inContext);
    }

    /**
     * SharedPreferencesのファイル名とモードをセットします。
     *
     * @param inPreferenceManager SharedPreferencesのマネージャー。
     */
    public static void setSharedPreferencesNameAndMode(PreferenceManager inPreferenceManager) {
        // A null manager is ignored. Otherwise a preference UI built on the manager reads and
        // writes the same file and mode that getPreferences uses.
        if (inPreferenceManager != null) {
            inPreferenceManager.setSharedPreferencesName(PREFERENCES_NAME);
            inPreferenceManager.setSharedPreferencesMode(Context.MODE_PRIVATE);
        }
    }

    private static String getString(String inKey, String inDefaultValue, Context inContext) {
        SharedPreferences thePreferences = getPreferences(inContext);
        return thePreferences.getString(inKey, inDefaultValue);
    }

    private static void setString(String inKey, String inString, Context inContext) {
        Editor theEditor = editPreferences(inContext);
        theEditor.putString(inKey, inString);
        theEditor.commit();
    }

    private static boolean getBoolean(String inKey, boolean inDefaultValue, Context inContext) {
        SharedPreferences thePreferences = getPreferences(inContext);
        // A missing key gives inDefaultValue, which is how each public getter supplies its own
        // default.
        return thePreferences.getBoolean(inKey, inDefaultValue);
    }

    private static void setBoolean(String inKey, boolean inBoolean, Context inContext) {
        Editor theEditor = editPreferences(inContext);
        theEditor.putBoolean(inKey, inBoolean);
        // commit writes synchronously on the calling thread, and its success flag is not checked.
        theEditor.commit();
    }

    private static boolean isExistsKey(String inKey, Context inContext) {
        SharedPreferences thePreferences = getPreferences(inContext);
        return thePreferences.contains(inKey);
    }

    private static SharedPreferences getPreferences(Context inContext) {
        // Every accessor opens the file by this one name in private mode, so all of them see the
        // same values.
        return inContext.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    private static Editor editPreferences(Context inContext) {
        return getPreferences(inContext).edit();
    }

    /**
     * 利用規約同意状態のキー。
     */
    private static final String KEY_TERMS_OF_USE_ACCEPTED = "terms of use accepted";

    /**
     * アンケート同意状態のキー。
     */
    private static final String KEY_QUESTIONNAIRES_ACCEPTED = "questionnaires accepted";

    /**
     * ジオタグ埋め込み状態のキー。
     */
    private static final String KEY_EMBED_GEOTAG = "embed geotag";

    /**
     * シーンアプリを起動する状態のキー。
     */
    public static final String KEY_IS_LAUNCH_SCENE_APP = "launch scene application";

    /**
     * フルミエアプリを起動する状態のキー。
     */
    public static final String KEY_IS_LAUNCH_FULLMIERE_APP = "launch fullmiere application";

    /**
     * SharedPreferencesの名前。
     */
    private static final String PREFERENCES_NAME = "default";
}
