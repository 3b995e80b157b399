/*
 * Keeps a fixed table of four point packages behind a lazily made, synchronized singleton. Callers
 * look a package up by its number, counted from 1, and read the currency name shown with the
 * points.
 */
package com.velvovan.dcgt.inapp;

/** The four game point packages, product1 to product4. */
public class InAppPurchaseManager {
	private static InAppPurchaseManager sInstance;
	private final InAppPurchasePackage[] mPackages = {
		new InAppPurchasePackage("product1", 100), new InAppPurchasePackage("product2", 250),
		new InAppPurchasePackage("product3", 600), new InAppPurchasePackage("product4", 1500) };

	public static synchronized InAppPurchaseManager sharedManager() {
		if (sInstance == null)
			sInstance = new InAppPurchaseManager();
		return sInstance;
	}

	/** Package n (1 to 4), else null. */
	public InAppPurchasePackage getInAppPurchasePackage(int n) {
		// Number 1 gives mPackages[0] (product1, 100 points), while 0 or 5 gives null.
		return n >= 1 && n <= mPackages.length ? mPackages[n - 1] : null;
	}

	public String getCurrencyName() {
		return "Pet Points";
	}
}
