/*
 * Reports whether one MQTT publish reached the broker or failed.
 */
package cn.xiaoneng.network.connect.mqtt;

public interface NSendMessageCallback {
    void onSuccessed();
    void onFailed();
}
