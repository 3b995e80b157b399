package com.velvovan.dcgt.inapp;

/** A game point package sold through billing: its product id and the points it gives. */
public class InAppPurchasePackage {
	public String packageId;
	public int points;

	public InAppPurchasePackage(String packageId, int points) {
		this.packageId = packageId;
		this.points = points;
	}
}
