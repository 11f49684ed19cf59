/*
 * Holds one paid plan for a group: an id, a display name and two float prices, current and
 * original. Nothing here checks that currentPrice is below originalPrice. Because the prices are
 * floats, a value such as 19.9 is stored as the nearest float rather than exactly.
 */
package com.qualazo.iteacherphone.model.bean;

public class GroupPayMode {
	private long groupPayModeId;
	private String payModeName;
	private float currentPrice;
	private float originalPrice;

	public GroupPayMode() {
	}

	public long getGroupPayModeId() {
		return groupPayModeId;
	}

	public void setGroupPayModeId(long groupPayModeId) {
		this.groupPayModeId = groupPayModeId;
	}

	public String getPayModeName() {
		return payModeName;
	}

	public void setPayModeName(String payModeName) {
		this.payModeName = payModeName;
	}

	public float getCurrentPrice() {
		return currentPrice;
	}

	public void setCurrentPrice(float currentPrice) {
		this.currentPrice = currentPrice;
	}

	public float getOriginalPrice() {
		return originalPrice;
	}

	public void setOriginalPrice(float originalPrice) {
		this.originalPrice = originalPrice;
	}
}
