// Stand-in for the Muneris ads/analytics/billing SDK (proprietary, not available here): only the members the game calls.
package muneris.android.virtualstore;

public class ProductPackage {
	private final String mPackageId;

	public ProductPackage(String packageId) {
		mPackageId = packageId;
	}

	public String getPackageId() {
		return mPackageId;
	}
}
