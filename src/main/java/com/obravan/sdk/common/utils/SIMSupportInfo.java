/*
 * Groups a platform code with two SIMCard slots that exist from construction and have no setters,
 * so callers fill them through the returned references.
 */
package com.obravan.sdk.common.utils;

public class SIMSupportInfo {

    private int platform = 0;
    private SIMCard card1 = new SIMCard();
    private SIMCard card2 = new SIMCard();
    
    public int getPlatform() {
        return platform;
    }
    public void setPlatform(int platform) {
        this.platform = platform;
    }
    public SIMCard getCard1() {
        return card1;
    }
    public SIMCard getCard2() {
        return card2;
    }
    
    @Override
    public String toString() {
        // Shows only each card's IMSI, and a card with no IMSI prints as "null".
        StringBuffer buf = new StringBuffer();
        buf.append(" Card1 " + "  IMSI=" + card1.getIMSI());
        buf.append(" Card2 " + "  IMSI=" + card2.getIMSI());
        return buf.toString();
    }
}
