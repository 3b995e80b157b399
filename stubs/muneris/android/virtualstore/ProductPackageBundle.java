// Stand-in for the Muneris ads/analytics/billing SDK (proprietary, not available here): only the members the game calls.
package muneris.android.virtualstore;

public class ProductPackageBundle {
	private final Product mProduct;
	private final int mQuantity;

	public ProductPackageBundle(Product product, int quantity) {
		mProduct = product;
		mQuantity = quantity;
	}

	public Product getProduct() {
		return mProduct;
	}

	public int getQuantity() {
		return mQuantity;
	}
}
