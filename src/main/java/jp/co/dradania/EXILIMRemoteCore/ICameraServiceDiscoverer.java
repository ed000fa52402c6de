package jp.co.dradania.EXILIMRemoteCore;

/**
 * カメラサービス検索クラスのためのインターフェース。
 */
public interface ICameraServiceDiscoverer {
	/**
	 * カメラサービスの検索を開始する
	 */
	void start();
	/**
	 * カメラサービスの検索を停止する
	 * @param force	停止の種別
	 */
	void stop(boolean force);
	/**
	 * カメラサービスの状態が変化した（設定など）事をコンプリーションを通して通知する。
	 */
	void notifyService();
}
