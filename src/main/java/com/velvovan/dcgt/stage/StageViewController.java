/*
 * Runs the stage screen. It moves the shared graphics surface into its container, creates the
 * game's PrettyStage by class name, and lets the stage drive overlays layered in mInterfaceView
 * above it. Each overlay is inflated on demand by showOverlay and centred, and the matching hide
 * method drops it and its field references, so a null field means that overlay is not shown.
 * Overlay buttons are bound to target methods by name through wireButton. The point transfer
 * overlay turns game points into stage money at TRANSFER_RATE.
 */
package com.velvovan.dcgt.stage;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.Log;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.velvovan.dcgraphicengine.DCGraphicEngine;
import com.velvovan.dcgt.CHANGE_STYLE;
import com.velvovan.dcgt.GameSetting;
import com.velvovan.dcgt.STAGEVIEW_BTN_TYPE;
import com.velvovan.dcgt.standardviewcontroller.StandardViewController;
import com.velvovan.gamepointmanager.GamePointManager;
import com.velvovan.iPhoneToAndroid.NSNotificationCenter;
import com.velvovan.prettytemplate.PrettyStage;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * The stage screen: the graphics view with the stage on it, and the overlays over it (prepare,
 * pause, purchase, report, point transfer, new day), each built when shown and released when closed.
 */
public class StageViewController extends StandardViewController {
	/** Money a game point is worth in a transfer. */
	public static final int TRANSFER_RATE = 100;

	protected PrettyStage mStage;
	protected RelativeLayout mInterfaceView;
	protected Handler mUIThreadHandler;
	protected View mPrepareView;
	protected Button mMapButton;
	protected Button mPrepareReadyButton;
	protected View mPauseView;
	protected View mPurchaseView;
	protected TextView mPurchaseGamePointLabel;
	protected Button mPurchaseBuyPointButton;
	protected Button mPurchaseTransferPointButton;
	protected View mReportView;
	protected Button mReportOKButton;
	protected View mTransferPointView;
	protected Button mTransferBuyPetPoints;
	protected View mNewDayView;

	public StageViewController(Context context) {
		super(context);
	}

	public StageViewController(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public StageViewController(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected void inflateView() {
		super.inflateView();
		// mInterfaceView is added after the layout that super inflated, so it draws above that
		// layout, including the graphics container.
		mUIThreadHandler = new Handler();
		mInterfaceView = new RelativeLayout(getContext());
		addView(mInterfaceView, new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	}

	@Override
	public void setRootViewController(com.velvovan.dcgt.RootActivity rvc) {
		super.setRootViewController(rvc);
		// viewFirstLoad and then viewWillAppear run on every call of this method, after the root
		// controller has been stored.
		viewFirstLoad();
		viewWillAppear();
	}

	/** Puts the graphics view under the overlays and opens the stage. */
	public void viewFirstLoad() {
		View gl = DCGraphicEngine.sharedManager().getCCGLSurfaceView();
		// The engine shares one surface, so it is detached from any earlier parent first, because
		// addView throws for a view that already has a parent.
		if (gl.getParent() != null)
			((ViewGroup) gl.getParent()).removeView(gl);
		((ViewGroup) findViewById(idOf("stage_gl_container"))).addView(gl, new ViewGroup.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		NSNotificationCenter.defaultCenter().addObserver(this, GamePointManager.GAME_POINT_DID_CHANGE_NOTIFICATION, "overAllGamePointDidChange", null);
		try {
			// The class loaded is GameSetting.CLASS_PREFIX followed by PrettyStage; any failure to
			// load or instantiate it becomes a RuntimeException.
			mStage = (PrettyStage) Class.forName(GameSetting.CLASS_PREFIX + "PrettyStage").newInstance();
		} catch (Exception e) {
			throw new RuntimeException("Cannot make the stage", e);
		}
		// The stage receives this controller. It must exist before any method here that uses
		// mStage, such as pause or setTime.
		mStage.initStage(this);
	}

	public void viewWillAppear() {
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		// When the screen leaves the window, this removes the observers and the stage's engine
		// update registration, then clears the engine's stage.
		NSNotificationCenter.defaultCenter().removeObserver(this);
		DCGraphicEngine.sharedManager().removeUpdateObserver(mStage);
		DCGraphicEngine.sharedManager().clearStage();
	}

	protected int idOf(String pName) {
		return GameSetting.getIdentifier(pName, "id", getContext().getPackageName());
	}

	private View showOverlay(String pLayout) {
		// Inflating against mInterfaceView with attachToRoot false gives the view
		// RelativeLayout.LayoutParams from its layout, which the cast below needs.
		View view = LayoutInflater.from(getContext()).inflate(GameSetting.AutoLayout(pLayout), mInterfaceView, false);
		// A clickable overlay consumes touches so they do not reach the views beneath it.
		view.setClickable(true);
		RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) view.getLayoutParams();
		lp.addRule(RelativeLayout.CENTER_IN_PARENT);
		mInterfaceView.addView(view, lp);
		return view;
	}

	private void removeOverlay(View pView) {
		if (pView != null) {
			pView.clearAnimation();
			mInterfaceView.removeView(pView);
		}
	}

	/** The click on pButton calls target's public method selectorname(Object) with the button. */
	private void wireButton(Button pButton, final Object target, String selectorname) {
		// A null button or target wires nothing.
		if (pButton == null || target == null)
			return;
		final Method m;
		try {
			// getMethod finds only public methods, inherited ones included, whose single parameter
			// is declared as Object. When none exists the miss is logged and the button keeps
			// whatever listener it had.
			m = target.getClass().getMethod(selectorname, Object.class);
		} catch (NoSuchMethodException e) {
			Log.e("StageViewController", "no method " + selectorname + "(Object) on " + target.getClass().getName());
			return;
		}
		pButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					// The clicked view is passed as the Object argument.
					m.invoke(target, v);
				} catch (IllegalAccessException e) {
					Log.e("StageViewController", "cannot call " + m.getName(), e);
				} catch (InvocationTargetException e) {
					// An exception thrown inside the target method is rethrown unchecked, wrapping
					// its cause.
					throw new RuntimeException(e.getCause());
				}
			}
		});
	}

	public void pause() {
		mStage.pauseGame();
	}

	public void setTime(float time) {
		// hasFin is true once time reaches the stage's day length; for example, with a day length
		// of 300, a time of 300 or more passes true.
		updateDimFilter(time, time >= mStage.getDayLengthValue());
	}

	public void updateDimFilter(float time, boolean hasFin) {
	}

	public void setExpPercent(float percent, boolean animated) {
	}

	public void showChangeMoney(String text, CHANGE_STYLE style) {
	}

	public void showChangeScore(String text, CHANGE_STYLE style) {
	}

	public void setPauseButtonEnabled(boolean pEnabled) {
		if (mStage != null && mStage.getMenuBar() != null)
			mStage.getMenuBar().setPauseButtonEnabled(pEnabled);
	}

	public void overAllGamePointDidChange() {
		// post runs the update on this view's UI thread, whichever thread sent the notification.
		post(new Runnable() {
			@Override
			public void run() {
				updateGamePointLabel();
			}
		});
	}

	public void updateGamePointLabel() {
		String gp = Integer.toString(GamePointManager.sharedManager().gamePoint());
		if (mPurchaseGamePointLabel != null)
			mPurchaseGamePointLabel.setText(gp);
		// The transfer overlay shows the balance too, and its money preview is recomputed along
		// with it.
		if (mTransferPointView != null) {
			((TextView) mTransferPointView.findViewById(idOf("ui_transfer_xfr_gamepoint"))).setText(gp);
			updateTransferOutput();
		}
	}

	/** The report button: pauses and shows the day's report so far. */
	public void reportOnClick(Object sender) {
		// The game is paused first, so the day does not run on while the result is displayed.
		mStage.pauseGame();
		mStage.displayResult();
	}

	// ---- prepare

	public void showPrepareView() {
		// Only one prepare overlay exists at a time; a second call keeps the existing one and its
		// wiring.
		if (mPrepareView == null) {
			mPrepareView = showOverlay("prepareview");
			mMapButton = (Button) mPrepareView.findViewById(idOf("ui_prepare_map_button"));
			mPrepareReadyButton = (Button) mPrepareView.findViewById(idOf("ui_prepare_ready_button"));
		}
	}

	public void hidePrepareView() {
		// With the button fields cleared, setPrepareViewButton called after hiding wires nothing.
		removeOverlay(mPrepareView);
		mPrepareView = null;
		mMapButton = null;
		mPrepareReadyButton = null;
	}

	public void setPrepareViewButton(STAGEVIEW_BTN_TYPE type, Object target, String selectorname) {
		// The prepare view must be shown first, or wireButton gets null buttons. Only the OK and
		// MAP types are handled.
		if (type == STAGEVIEW_BTN_TYPE.STAGEVIEW_BTN_OK)
			wireButton(mPrepareReadyButton, target, selectorname);
		else if (type == STAGEVIEW_BTN_TYPE.STAGEVIEW_BTN_MAP)
			wireButton(mMapButton, target, selectorname);
	}

	// ---- pause

	public void showPauseView(boolean showTransferPointButton) {
		// Ignored while a pause view is showing, which also keeps its listeners from being set up
		// twice.
		if (mPauseView != null)
			return;
		mPauseView = showOverlay("pauseview");
		mPauseView.findViewById(idOf("ui_pause_menu_resume_button")).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				hidePauseView(true);
			}
		});
		mPauseView.findViewById(idOf("ui_pause_menu_quit_button")).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mStage.quitGame();
			}
		});
		// This id is shared with the purchase layout. When the pause layout lacks it, no transfer
		// button is shown or wired.
		View transfer = mPauseView.findViewById(idOf("ui_purchase_transfer_button"));
		if (transfer != null) {
			transfer.setVisibility(showTransferPointButton ? View.VISIBLE : View.GONE);
			transfer.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					transferPointOnClick(v);
				}
			});
		}
	}

	/** Closes the pause view, resuming the stage where backResume. */
	public void hidePauseView(boolean backResume) {
		removeOverlay(mPauseView);
		mPauseView = null;
		// hidePauseView(false) closes the view without resuming the stage.
		if (backResume)
			mStage.resumeGame();
	}

	// ---- purchase

	public void showPurchaseView() {
		// The view and its listeners are made once, but the balance label is refreshed on every
		// call.
		if (mPurchaseView == null) {
			mPurchaseView = showOverlay("purchaseview");
			mPurchaseGamePointLabel = (TextView) mPurchaseView.findViewById(idOf("ui_purchase_pp_display"));
			mPurchaseBuyPointButton = (Button) mPurchaseView.findViewById(idOf("ui_purchase_buypp_button"));
			mPurchaseTransferPointButton = (Button) mPurchaseView.findViewById(idOf("ui_purchase_transfer_button"));
			mPurchaseView.findViewById(idOf("ui_purchase_cancel_button")).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					hidePurchaseView();
				}
			});
			mPurchaseBuyPointButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Buy opens the root controller's in-app purchase view and leaves this overlay
					// open.
					rootViewController.showInAppPurchaseView();
				}
			});
			mPurchaseTransferPointButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					transferPointOnClick(v);
				}
			});
		}
		updateGamePointLabel();
	}

	public void hidePurchaseView(Object sender) {
		// This overload matches the name(Object) form that wireButton looks up, so a target can
		// wire hidePurchaseView to a button.
		hidePurchaseView();
	}

	public void hidePurchaseView() {
		removeOverlay(mPurchaseView);
		mPurchaseView = null;
		mPurchaseGamePointLabel = null;
		mPurchaseBuyPointButton = null;
		mPurchaseTransferPointButton = null;
	}

	public void setPurchaseViewTitle(String title, String pic, String name, String desc, int money, int gamePoint) {
		// Does nothing unless the purchase view is shown. money and gamePoint are displayed as
		// plain integers.
		if (mPurchaseView == null)
			return;
		((TextView) mPurchaseView.findViewById(idOf("ui_purchase_title"))).setText(title);
		((TextView) mPurchaseView.findViewById(idOf("ui_purchase_name_label"))).setText(name);
		((TextView) mPurchaseView.findViewById(idOf("ui_purchase_desc_label"))).setText(desc);
		((TextView) mPurchaseView.findViewById(idOf("ui_purchase_money_label"))).setText(Integer.toString(money));
		((TextView) mPurchaseView.findViewById(idOf("ui_purchase_cost_label"))).setText(Integer.toString(gamePoint));
		if (pic != null) {
			// The picture is opened from the assets at the image path GameSetting builds. A failed
			// open is logged and the thumbnail is left unchanged.
			try {
				((ImageView) mPurchaseView.findViewById(idOf("ui_purchase_thumbnail"))).setImageDrawable(
						new BitmapDrawable(getResources(), getContext().getAssets().open(GameSetting.getAssetPath("image", pic))));
			} catch (IOException e) {
				Log.e("StageViewController", "Missing picture:" + pic);
			}
		}
	}

	/** A null type wires nothing. */
	public void setPurchaseViewButton(STAGEVIEW_BTN_TYPE type, Object target, String selectorname) {
		// Only OK and CANCEL are wired. Wiring CANCEL replaces the default listener that closed
		// the view.
		if (mPurchaseView == null || type == null)
			return;
		if (type == STAGEVIEW_BTN_TYPE.STAGEVIEW_BTN_OK)
			wireButton((Button) mPurchaseView.findViewById(idOf("ui_purchase_ok_button")), target, selectorname);
		else if (type == STAGEVIEW_BTN_TYPE.STAGEVIEW_BTN_CANCEL)
			wireButton((Button) mPurchaseView.findViewById(idOf("ui_purchase_cancel_button")), target, selectorname);
	}

	// ---- report

	public void showReportView(boolean showLevelUpImage) {
		if (mReportView == null) {
			mReportView = showOverlay("reportview");
			mReportOKButton = (Button) mReportView.findViewById(idOf("ui_report_ok_button"));
		}
	}

	public void hideReportView() {
		if (mReportView != null) {
			// The view is hidden, then releaseReportView removes it and clears both fields.
			mReportView.setVisibility(View.GONE);
			releaseReportView();
		}
	}

	public void releaseReportView() {
		removeOverlay(mReportView);
		mReportView = null;
		mReportOKButton = null;
	}

	public void setReportViewButton(STAGEVIEW_BTN_TYPE type, Object target, String selectorname) {
		if (mReportView != null && type == STAGEVIEW_BTN_TYPE.STAGEVIEW_BTN_OK) {
			// The OK button is looked up again instead of relying on the field set by
			// showReportView.
			mReportOKButton = (Button) mReportView.findViewById(idOf("ui_report_ok_button"));
			wireButton(mReportOKButton, target, selectorname);
		}
	}

	// ---- point transfer

	public void transferPointOnClick(Object sender) {
		showTransferPointView();
	}

	public void showTransferPointView() {
		// Only one transfer overlay at a time; opening it again while shown does nothing.
		if (mTransferPointView != null)
			return;
		mTransferPointView = showOverlay("transferpointview");
		mTransferBuyPetPoints = (Button) mTransferPointView.findViewById(idOf("ui_transfer_buypp_button"));
		mTransferBuyPetPoints.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				rootViewController.showInAppPurchaseView();
			}
		});
		((TextView) mTransferPointView.findViewById(idOf("ui_transfer_xfr_money"))).setText("x " + TRANSFER_RATE);
		((EditText) mTransferPointView.findViewById(idOf("ui_transfer_xfr_input"))).addTextChangedListener(new TextWatcher() {
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			// The money preview follows every edit of the input.
			public void afterTextChanged(Editable s) {
				updateTransferOutput();
			}
		});
		mTransferPointView.findViewById(idOf("ui_transfer_ok_button")).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				transferPoints();
			}
		});
		mTransferPointView.findViewById(idOf("ui_transfer_cancel_button")).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				hideTransferPointView();
			}
		});
		// Fills in the balance and the first money preview once the views exist.
		updateGamePointLabel();
	}

	public void hideTransferPointView() {
		removeOverlay(mTransferPointView);
		mTransferPointView = null;
		mTransferBuyPetPoints = null;
	}

	private int transferInput() {
		try {
			// Needs the transfer overlay to be shown. Surrounding spaces are trimmed. Empty,
			// non-numeric or out-of-int-range text gives 0, and a negative number such as "-5" is
			// returned as -5.
			return Integer.parseInt(((EditText) mTransferPointView.findViewById(idOf("ui_transfer_xfr_input"))).getText().toString().trim());
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	private void updateTransferOutput() {
		((TextView) mTransferPointView.findViewById(idOf("ui_transfer_xfr_output"))).setText(Integer.toString(Math.max(0, transferInput()) * TRANSFER_RATE));
	}

	/** The game points typed in become money at the stage, if the player has them. */
	private void transferPoints() {
		int points = transferInput();
		// Rejects zero, negative and unparseable input, and amounts above the balance. For
		// example, with 5 points, an input of 7 does nothing and the overlay stays open.
		if (points <= 0 || points > GamePointManager.sharedManager().gamePoint())
			return;
		// Points are deducted before the money is added, so 3 points give 300 money. The stage
		// profile is saved right after.
		GamePointManager.sharedManager().addGamePoint(-points);
		mStage.changeMoney(points * TRANSFER_RATE);
		mStage.saveStageProfile();
		playTransferAnimation();
		// The overlay closes only after a successful transfer.
		hideTransferPointView();
	}

	public void playTransferAnimation() {
	}

	public void showNewDayView() {
	}
}
