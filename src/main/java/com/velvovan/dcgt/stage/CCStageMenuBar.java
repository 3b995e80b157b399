/*
 * Builds the stage's top bar as a cocos2d layer. Subclass hooks supply the image paths and create
 * the buttons and labels, then the constructor links each button that exists to a method of this
 * bar by name. Clicks are forwarded to the attached StageViewController's stage and do nothing
 * before setStageViewController is called. The display setters here are empty hooks for a
 * subclass.
 */
package com.velvovan.dcgt.stage;

import com.velvovan.dcgraphicengine.DCSprite;
import com.velvovan.dcgt.CHANGE_STYLE;
import com.velvovan.dcgt.button.CCButton;
import com.velvovan.dcgt.gamesystem.GameUnit;

import org.cocos2d.layers.CCLayer;

/**
 * The stage's top bar: its background, the pause, report, map and ready buttons and the info
 * labels. A game names its images in onConfigureImagePaths and lays the bar out in setupButtons
 * and setupInfoLabels; the stage fills in the labels.
 */
public class CCStageMenuBar extends CCLayer {
	protected String mBGImagePath;
	protected String mPauseButtonPath;
	protected String mReportButtonPath;
	protected String mTimeIconPath;
	protected String mDayIconPath;
	protected String mScoreIconPath;
	protected String mMoneyIconPath;
	protected String mBackButtonPath;
	protected String mReadyButtonPath;

	protected DCSprite mBGImage;
	protected DCSprite mTimeIcon;
	protected DCSprite mDayIcon;
	protected DCSprite mScoreIcon;
	protected DCSprite mMoneyIcon;
	protected CCButton mPauseButton;
	protected CCButton mReportButton;
	protected CCButton mBackButton;
	protected CCButton mReadyButton;

	protected StageViewController stageViewController;

	public CCStageMenuBar() {
		// The paths must be set before the background sprite is made. This hook, like setupButtons
		// and setupInfoLabels, runs from this constructor before any subclass field initializers,
		// so it must not rely on them.
		onConfigureImagePaths();
		mBGImage = new DCSprite(mBGImagePath);
		// Anchored at its top-left and placed at the screen height, the bar hangs from the top
		// edge.
		mBGImage.setAnchorPoint(0f, 1f);
		mBGImage.setPosition(0f, GameUnit.getDeviceScreenSize().height);
		// Stretches the background to the screen width. For example, a 480-wide image on an
		// 800-wide screen gets a scaleX of 800/480 ≈ 1.67. A zero width is skipped so the scale
		// never becomes infinite.
		if (mBGImage.getContentSize().width > 0)
			mBGImage.setScaleX(GameUnit.getDeviceScreenSize().width / mBGImage.getContentSize().width);
		mBGImage.setScaleY(GameUnit.getImageScale().height);
		addChild(mBGImage, 0);
		setupButtons();
		setupInfoLabels();
		// Buttons a subclass left null are skipped. The names passed must match the public
		// no-argument methods below.
		if (mPauseButton != null)
			mPauseButton.setTarget(this, "pauseOnClick");
		if (mReportButton != null)
			mReportButton.setTarget(this, "reportOnClick");
		if (mBackButton != null)
			mBackButton.setTarget(this, "backOnClick");
		if (mReadyButton != null)
			mReadyButton.setTarget(this, "readyOnClick");
		// The ready button starts hidden and disabled, and setReadyButtonVisible always changes
		// both together.
		setReadyButtonVisible(false);
	}

	protected void onConfigureImagePaths() {
	}

	protected void setupButtons() {
	}

	protected void setupInfoLabels() {
	}

	public void setStageViewController(StageViewController pController) {
		stageViewController = pController;
	}

	public void pauseOnClick() {
		if (stageViewController != null)
			stageViewController.mStage.pauseGameWithAnimation(true);
	}

	public void reportOnClick() {
		if (stageViewController != null)
			stageViewController.reportOnClick(null);
	}

	/** Back to the map. */
	public void backOnClick() {
		if (stageViewController != null)
			stageViewController.mStage.quitGame();
	}

	/** Starts the day from the prepare phase. */
	public void readyOnClick() {
		if (stageViewController != null)
			stageViewController.mStage.stageStart();
	}

	public void setReadyButtonVisible(boolean pVisible) {
		if (mReadyButton != null) {
			mReadyButton.setVisible(pVisible);
			mReadyButton.setEnabled(pVisible);
		}
	}

	public void setPauseButtonEnabled(boolean pEnabled) {
		if (mPauseButton != null)
			mPauseButton.setEnabled(pEnabled);
	}

	public void setTimeDisplay(String pTime) {
	}

	public void setDayDisplay(String pDay) {
	}

	public void setScoreDisplay(String pScore) {
	}

	public void setMoneyDisplay(String pMoney) {
	}

	public void setLevelDisplay(String pLevel) {
	}

	public void setExpDisplay(String pExp) {
	}

	public void showChangeMoney(String pText, CHANGE_STYLE pStyle) {
	}
}
