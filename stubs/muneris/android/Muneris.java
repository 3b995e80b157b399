// Stand-in for the Muneris ads/analytics/billing SDK (proprietary, not available here): only the members the game calls.
// Purchases answer unpaid, nothing is granted, there are no takeovers and no ads; app events are logged.
package muneris.android;

import java.util.Map;

import android.app.Activity;
import android.util.Log;
import android.view.ViewGroup;

import muneris.android.virtualstore.ProductMessageCallback;
import muneris.android.virtualstore.ProductPackage;
import muneris.android.virtualstore.PurchaseStatusCallback;
import muneris.android.virtualstore.exception.VirtualStoreException;

public class Muneris {
	/** What a purchase does. Only test code replaces the default (unpaid) one. */
	public interface PurchaseHandler {
		void purchase(String packageId);
	}

	public static final PurchaseHandler UNPAID = new PurchaseHandler() {
		public void purchase(String packageId) {
			if (sStatusCallback != null)
				sStatusCallback.onProductPackagePurchase(new ProductPackage(packageId), new VirtualStoreException("unpaid: billing is not available"));
		}
	};

	private static PurchaseHandler sPurchaseHandler = UNPAID;
	private static PurchaseStatusCallback sStatusCallback;
	private static ProductMessageCallback sMessageCallback;

	/** Starts the SDK for the activity; purchases go back to unpaid. */
	public static void init(Activity activity) {
		sPurchaseHandler = UNPAID;
		Log.i("Muneris", "init (stand-in: unpaid, no ads)");
	}

	public static void setCallback(PurchaseStatusCallback callback) {
		sStatusCallback = callback;
	}

	public static void setCallback(ProductMessageCallback callback) {
		sMessageCallback = callback;
	}

	public static ProductMessageCallback getProductMessageCallback() {
		return sMessageCallback;
	}

	/** Test code only; null restores the unpaid answer. */
	public static void setPurchaseHandler(PurchaseHandler handler) {
		sPurchaseHandler = handler == null ? UNPAID : handler;
	}

	public static void purchaseProductPackage(String packageId) {
		sPurchaseHandler.purchase(packageId);
	}

	public static void reportAppEvent(String name, Map<String, String> params) {
		Log.i("Muneris", "appEvent " + name + (params == null ? "" : " " + params));
	}

	public static boolean hasTakeover(String name) {
		return false;
	}

	/** No ads: the holder stays empty. */
	public static void loadBannerAd(Activity activity, ViewGroup holder) {
	}
}
