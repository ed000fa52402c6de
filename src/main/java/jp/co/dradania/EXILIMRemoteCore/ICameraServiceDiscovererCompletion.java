package jp.co.dradania.EXILIMRemoteCore;

import java.util.HashMap;

import javax.jmdns.ServiceInfo;

/**
 * カメラサービス検索用のコンプリーション。
 */
public interface ICameraServiceDiscovererCompletion {
    /**
     * カメラサービスが発見されたことを通知する
     * @param serviceName カメラサービスの名前
     * @param address カメラサービスのアドレス
     * @param port カメラサービスのポート番号
     * @param txt カメラサービスのTXT情報
     */
    void onServiceFound(String serviceName, String address, int port, HashMap<String, String> txt);
    /**
     * カメラサービスがサービスダウンしたことを通知する
     */
    void onServiceLost();
    /**
     * 接続し得るカメラサービスか判定する
     * @param serviceInfo サービス情報
     * @return false=接続しない true=接続する
     */
    boolean isConnectableService(ServiceInfo serviceInfo);
}
