// Stand-in for the Muneris ads/analytics/billing SDK (proprietary, not available here): only the members the game calls.
package muneris.android.virtualstore;

import java.util.List;

import muneris.android.virtualstore.exception.VirtualStoreException;

public interface PurchaseStatusCallback {
	void onProductPackagePurchase(ProductPackage productPackage, VirtualStoreException err);

	void onProductPackagesRestore(List<ProductPackage> productPackages, VirtualStoreException err);
}
