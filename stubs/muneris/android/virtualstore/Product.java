// Stand-in for the Muneris ads/analytics/billing SDK (proprietary, not available here): only the members the game calls.
package muneris.android.virtualstore;

public class Product {
	private final String mProductId;

	public Product(String productId) {
		mProductId = productId;
	}

	public String getProductId() {
		return mProductId;
	}
}
