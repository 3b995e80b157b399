// Stand-in for the Muneris ads/analytics/billing SDK (proprietary, not available here): only the members the game calls.
package muneris.android.virtualstore.exception;

public class VirtualStoreException extends Exception {
	public VirtualStoreException(String message) {
		super(message);
	}
}
