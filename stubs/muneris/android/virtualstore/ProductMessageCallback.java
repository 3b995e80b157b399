// Stand-in for the Muneris ads/analytics/billing SDK (proprietary, not available here): only the members the game calls.
package muneris.android.virtualstore;

public interface ProductMessageCallback {
	void onProductMessageReceive(ProductMessage msg);
}
