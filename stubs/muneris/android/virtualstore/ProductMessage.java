// Stand-in for the Muneris ads/analytics/billing SDK (proprietary, not available here): only the members the game calls.
package muneris.android.virtualstore;

import java.util.List;

/** Products granted to the player; source "iap" for purchases, anything else for offers. */
public class ProductMessage {
	private final String mSource;
	private final String mText;
	private final List<ProductPackageBundle> mBundles;

	public ProductMessage(String source, String text, List<ProductPackageBundle> bundles) {
		mSource = source;
		mText = text;
		mBundles = bundles;
	}

	public List<ProductPackageBundle> getProductPackageBundles() {
		return mBundles;
	}

	public String getSource() {
		return mSource;
	}

	public String getText(String def) {
		return mText == null ? def : mText;
	}
}
