package com.obravan.sdk.common.utils;

public class BaseConstant {

    // 渠道标识
    public static final String RYQPS_CHANNEL_ID = "ryqps_a";
}
