/*
 * Maps action numbers to endpoint URLs and builds a few fixed URLs from server names held in
 * public static fields. The action table is built lazily on the first getApiUrls call and then
 * cached, so host changes made after that call do not reach it. The real-name and order-query
 * URLs, by contrast, read API_SERVER and PAY_SERVER on every call.
 */
package com.obravan.net;

public class Hosts {

    /**
     * API_SERVER backs the validate entry at index 0 and the two real-name URLs; PAY_SERVER backs
     * every other table entry and the order-query URL.
     */
    public static String API_SERVER = "apipld.vendor.example";
    public static String PAY_SERVER = "paypld.vendor.example";
    public static String GAME_SERVER = "gamepld.ddz.vendor.example";
    public static String PATCH_SERVER = "patchpld.ddz.vendor.example";
    public static String AVATAR_UPLOAD_URL = "http://uploadpld.ddz.vendor.example/avatar";
    
	
    /**
     * Null until initUrls runs; the index is the action number passed to getApiUrls.
     */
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
        // action must be 0 to 29 to fit the table's 30 entries; any other value throws
        // ArrayIndexOutOfBoundsException.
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
        String apiBaseUrl = "https://" + Hosts.API_SERVER + "/";
        String payBaseUrl = "https://" + Hosts.PAY_SERVER + "/";

        // Each entry's position is the action number callers pass, so inserting an entry in the
        // middle shifts every later action to a different endpoint.
        API_URLS = new String[] {
                apiBaseUrl + "validate",                 //0登录
                payBaseUrl + "getMmyOrder",           //1购买订单
                payBaseUrl + "getKekeOrder",          //2购买订单
                payBaseUrl + "getSkyOrder",           //3购买订单
                payBaseUrl + "getPopOrder",           //4购买订单
                payBaseUrl + "getPadaOrder",          //5购买订单
                payBaseUrl + "getEluOrder",
                payBaseUrl + "getLetvOrder",
                payBaseUrl + "getMmOrder", //8
                payBaseUrl + "getWipayOrder", //9
                payBaseUrl + "getDdydjdOrder",
                payBaseUrl + "getDdMmOrder",
                payBaseUrl + "getDdDxayxOrder", //12
                payBaseUrl + "getAliPayOrderV2", //13
                payBaseUrl + "getUpayOrder", // 14
                payBaseUrl + "getAiWanQQOrder", // 15
                payBaseUrl + "getCarrierOrder",
                payBaseUrl + "getQH360Order",
                payBaseUrl + "getTuyooOrder",
                payBaseUrl + "getSOHUOrder",
                payBaseUrl + "getJINLIOrder", // 20
                payBaseUrl + "getBaiduOrder", // 21
                payBaseUrl + "getVivoOrder",  //22
                payBaseUrl + "getNubiaOrder",  //23
                payBaseUrl + "getQQOrder",	//24
                payBaseUrl + "getIPayNowOrder", //25
                payBaseUrl + "getUCOrder", //26
                payBaseUrl + "getVivoOrderV2", //27
                payBaseUrl + "getTTVoiceOrder", //28
                payBaseUrl + "getMMOrderV2"  //29
        };
    }
}
