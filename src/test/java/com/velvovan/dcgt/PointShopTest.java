/*
 * Robolectric tests of the pet-point shop opened from the menu. Each test starts from a new
 * GameDriver holding 20 points. With no purchase handler set, buying a package changes nothing,
 * logs a dismissal event, and the shop then closes both by its button and by back. With a handler
 * that answers at once with a product message worth 100, the purchase adds the points and shows a
 * completion alert.
 */
package com.velvovan.dcgt;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.TextView;
import com.velvovan.android.PrettyPetTycoon.GameDriver;
import com.velvovan.android.PrettyPetTycoon.R;
import com.velvovan.gamepointmanager.GamePointManager;
import java.util.Collections;
import muneris.android.Muneris;
import muneris.android.virtualstore.Product;
import muneris.android.virtualstore.ProductMessage;
import muneris.android.virtualstore.ProductPackageBundle;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class PointShopTest {
	private GameDriver game;

	@Before
	public void openTheShop() {
		game = new GameDriver();
		game.toMenu();
		game.tap(R.id.ui_menu_buypp_btn);
	}

	@After
	public void end() {
		// The handler is set through a static call, so it is cleared here; otherwise it would keep
		// answering purchases in later tests.
		Muneris.setPurchaseHandler(null);
		game.controller.pause().stop().destroy();
	}

	/**
	 * Reads the shop's point label as text, to compare with the count kept by GamePointManager.
	 */
	private String points() {
		return ((TextView) game.view(R.id.ui_inapp_pp_display)).getText().toString();
	}

	@Test
	public void unpaidPurchaseIsReportedAndTheShopCloses() {
		assertEquals("20", points());
		// Without a handler the purchase never completes: the label and the stored count both stay
		// at 20, and a dismissal event is logged for the package.
		game.tap(R.id.ui_inapp_btn_pkg1a);
		assertEquals("20", points());
		assertEquals(20, GamePointManager.sharedManager().gamePoint());
		assertTrue(ShadowLog.getLogsForTag("Muneris").stream()
				.anyMatch(l -> l.msg.equals("appEvent MunerisInApp {Package Dismissed=product1 Pet Points}")));
		assertEquals(View.GONE, game.view(R.id.ui_inapp_earn_btn).getVisibility());
		game.tap(R.id.ui_inapp_close_btn);
		assertNull(game.view(R.id.ui_inapp_pp_display));
		// Reopens the shop to check that back closes it the same way as the close button.
		game.tap(R.id.ui_menu_buypp_btn);
		game.back();
		assertNull(game.view(R.id.ui_inapp_pp_display));
	}

	@Test
	public void paidPurchaseAddsItsPoints() {
		// The handler replies at once with a bundle for the requested product worth 100, so the
		// tap takes the 20 starting points to 120.
		Muneris.setPurchaseHandler(id -> Muneris.getProductMessageCallback().onProductMessageReceive(
				new ProductMessage("iap", null, Collections.singletonList(new ProductPackageBundle(new Product(id), 100)))));
		game.tap(R.id.ui_inapp_btn_pkg1a);
		assertEquals("120", points());
		assertEquals(game.activity.getString(R.string.purchase_complete), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
	}
}
