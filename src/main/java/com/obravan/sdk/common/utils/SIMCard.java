/*
 * Plain holder for one SIM slot's IMSI, ICCID and IMEI strings, all starting null, and an id
 * starting at 0; no setter checks its input.
 */
package com.obravan.sdk.common.utils;

public class SIMCard {
	
    private Integer id = 0;
    private String  IMSI = null;
    private String  ICCID = null;
    private String  IMEI = null;
    
    public Integer getId() {
        return id;
    }
    public void setId(Integer id) {
        this.id = id;
    }
    public String getIMSI() {
        return IMSI;
    }
    public void setIMSI(String iMSI) {
        IMSI = iMSI;
    }
    public String getICCID() {
        return ICCID;
    }
    public void setICCID(String iCCID) {
        ICCID = iCCID;
    }
    public String getIMEI() {
        return IMEI;
    }
    public void setIMEI(String iMEI) {
        IMEI = iMEI;
    }
}
