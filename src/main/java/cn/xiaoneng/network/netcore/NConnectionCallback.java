package cn.xiaoneng.network.netcore;

/***
 * NConnectionCallback
 * 连接结果回调
 *
 */
public interface NConnectionCallback {
    /**
     * 连接成功回调
     */
    public void onSuccessed();

    /**
     * 连接失败回调
     */
    public void onFailed();
}
