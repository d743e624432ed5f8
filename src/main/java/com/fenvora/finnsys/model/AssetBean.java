/*
 * One asset type of the portfolio summary: its name, current value and XIRR; the larger value
 * sorts first.
 */
package com.fenvora.finnsys.model;

public class AssetBean implements Comparable<AssetBean> {

    private final String assetName;
    private final Double value;
    private String xirr;

    public AssetBean(String assetName, Double value, String xirr) {
        this.assetName = assetName;
        this.value = value;
        this.xirr = xirr;
    }

    public String getAssetName() {
        return assetName;
    }

    public Double getValue() {
        return value;
    }

    public String getXirr() {
        return xirr;
    }

    public void setXirr(String xirr) {
        this.xirr = xirr;
    }

    @Override
    public int compareTo(AssetBean other) {
        return Double.compare(other.value, value);
    }
}
