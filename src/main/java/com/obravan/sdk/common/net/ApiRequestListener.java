package com.obravan.sdk.common.net;

/**
 * 接口请求结果回调
 */
public interface ApiRequestListener {

    /**
     * @param action 请求的接口
     * @param result 解析后的结果
     * @return true 已处理
     */
    boolean onSuccess(int action, Object result);

    /**
     * @param action 请求的接口
     * @param errorCode HTTP状态码, 业务返回码(rc)或网络错误(600)
     * @return true 已处理
     */
    boolean onError(int action, int errorCode);
}
