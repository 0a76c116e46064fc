package com.obravan;

/**
 * 简单事件回调：事件代码 + 可选参数
 */
public interface ISimpleEventListener {
    void onEvent(int event, String param);
}
