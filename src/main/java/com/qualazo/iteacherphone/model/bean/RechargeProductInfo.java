/*
 * Holds one rechargeable product as an id, a price and two point amounts. Getters and setters
 * store values as given, with no check and no conversion between points and realPoints.
 */
package com.qualazo.iteacherphone.model.bean;

/**
 * 商品信息
 */
public class RechargeProductInfo {
    private long goodsId;
    /**
     * For example, 1999 here stands for 19.99 in the main currency unit.
     */
    private int fee; //售价，单位分
    private long points; //原始点数
    private long realPoints; //折算后点数


    public long getGoodsId() {
        return goodsId;
    }

    public void setGoodsId(long goodsId) {
        this.goodsId = goodsId;
    }

    public int getFee() {
        return fee;
    }

    public void setFee(int fee) {
        this.fee = fee;
    }

    public long getPoints() {
        return points;
    }

    public void setPoints(long points) {
        this.points = points;
    }

    public long getRealPoints() {
        return realPoints;
    }

    public void setRealPoints(long realPoints) {
        this.realPoints = realPoints;
    }
}
