/*
 * Holds one immutable rule tying an ad type to a provider ID with a count and a weight, readable
 * only through getters and printed field by field by toString.
 */
package com.obravan.plugins.ad;

public class ADRule {
    private int adType;
    private int providerId;
    private int count;  //展示次数
    private int weight;

    /**
     * Package-private, so only classes in this package can create rules.
     */
    ADRule(int adType, int providerId, int count, int weight) {
        this.adType = adType;
        this.providerId = providerId;
        this.count = count;
        this.weight = weight;
    }

    public int getAdType() {
        return adType;
    }

    public int getProviderId() {
        return providerId;
    }

    public int getCount() {
        return count;
    }

    /**
     * Package-private, unlike the other getters.
     */
    int getWeight() {
        return weight;
    }

    @Override
    public String toString() {
        return "adType = " + adType + ", providerId = " + providerId + ", count = " + count + ", weight = " + weight;
    }
}
