package com.obravan.net;

public class Hosts {

    public static String API_SERVER = "apipld.vendor.example";
    public static String PAY_SERVER = "paypld.vendor.example";
    public static String GAME_SERVER = "gamepld.ddz.vendor.example";
    public static String PATCH_SERVER = "patchpld.ddz.vendor.example";
    public static String AVATAR_UPLOAD_URL = "http://uploadpld.ddz.vendor.example/avatar";
    
	
    static String[] API_URLS;
    
    public Hosts() {
        
    }

    /**
     * 请求的url
     */
    public static String getApiUrls(int action) {
        if (API_URLS == null) {
        	initUrls();
        }
        return API_URLS[action];
    }
    
    public static String getRealNameCheckUrl() {
    	return "https://" + API_SERVER + "/realnamecheck";
    }
    
    public static String getRealNameSubmitUrl() {
    	return "https://" + API_SERVER + "/realnamesubmit";
    }
    
    public static String getOrderQueryUrl() {
    	return ("https://" + PAY_SERVER + "/platform/orderquery");
    }
    
    private static void initUrls() {
        String uok = "https://" + Hosts.API_SERVER + "/";
        String popkey = "https://" + Hosts.PAY_SERVER + "/";

        API_URLS = new String[] {
                uok + "validate",                 //0登录
                popkey + "getMmyOrder",           //1购买订单
                popkey + "getKekeOrder",          //2购买订单
                popkey + "getSkyOrder",           //3购买订单
                popkey + "getPopOrder",           //4购买订单
                popkey + "getPadaOrder",          //5购买订单
                popkey + "getEluOrder",
                popkey + "getLetvOrder",
                popkey + "getMmOrder", //8
                popkey + "getWipayOrder", //9
                popkey + "getDdydjdOrder",
                popkey + "getDdMmOrder",
                popkey + "getDdDxayxOrder", //12
                popkey + "getAliPayOrderV2", //13
                popkey + "getUpayOrder", // 14
                popkey + "getAiWanQQOrder", // 15
                popkey + "getCarrierOrder",
                popkey + "getQH360Order",
                popkey + "getTuyooOrder",
                popkey + "getSOHUOrder",
                popkey + "getJINLIOrder", // 20
                popkey + "getBaiduOrder", // 21
                popkey + "getVivoOrder",  //22
                popkey + "getNubiaOrder",  //23
                popkey + "getQQOrder",	//24
                popkey + "getIPayNowOrder", //25
                popkey + "getUCOrder", //26
                popkey + "getVivoOrderV2", //27
                popkey + "getTTVoiceOrder", //28
                popkey + "getMMOrderV2"  //29
        };
    }
}
