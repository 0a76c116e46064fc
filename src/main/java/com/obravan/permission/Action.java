package com.obravan.permission;

/**
 * 权限请求结果回调
 */
public interface Action<T> {
    void onAction(T data);
}
