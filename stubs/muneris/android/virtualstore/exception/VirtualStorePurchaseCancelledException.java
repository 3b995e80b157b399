// Stand-in for the Muneris ads/analytics/billing SDK (proprietary, not available here): only the members the game calls.
package muneris.android.virtualstore.exception;

public class VirtualStorePurchaseCancelledException extends VirtualStoreException {
	public VirtualStorePurchaseCancelledException(String message) {
		super(message);
	}
}
