/*
 * Builds the in-game top menu bar for a stage. It supplies the image and font paths, creates the
 * pause, report, back and "Next Day" buttons, and places the time, day, score, money, level and
 * experience labels along the top edge. Each label or icon is positioned from the one placed
 * before it. setupInfoLabels reads mBackButton, mPauseButton and mBGImage, so the buttons and the
 * background must already exist when it runs. Setters replace label text, and showChangeMoney
 * floats a coloured money delta below the money label.
 */
package com.velvovan.android.PrettyPetTycoon;

import android.util.Log;

import com.velvovan.dcgraphicengine.DCSprite;
import com.velvovan.dcgt.CHANGE_STYLE;
import com.velvovan.dcgt.button.CCButton;
import com.velvovan.dcgt.gamesystem.GameUnit;
import com.velvovan.dcgt.stage.CCStageMenuBar;
import com.velvovan.sound.SoundEngine;

import org.cocos2d.actions.ease.CCEaseOut;
import org.cocos2d.actions.interval.CCFadeOut;
import org.cocos2d.actions.interval.CCMoveTo;
import org.cocos2d.actions.interval.CCSequence;
import org.cocos2d.opengl.CCBitmapFontAtlas;
import org.cocos2d.types.CGPoint;
import org.cocos2d.types.CGSize;
import org.cocos2d.types.ccColor3B;

public class FruitCCStageMenuBar extends CCStageMenuBar {

	protected String mCharMapPath;
	protected String mSmallCharMapPath;
	/**
	 * Label font scale, chosen in onConfigureImagePaths: 0.75 with HD and 0.5 without; the small
	 * scale is 0.5 and 0.4. Labels later multiply this by the image-scale width.
	 */
	protected float mCharMapScale;
	protected float mSmallCharMapScale;

	protected CCBitmapFontAtlas mGameTimeLabel;
	protected CCBitmapFontAtlas mGameDayLabel;
	protected CCBitmapFontAtlas mGameScoreLabel;
	protected CCBitmapFontAtlas mGameMoneyLabel;
	protected CCBitmapFontAtlas mGameLevelLabel;
	protected CCBitmapFontAtlas mGameExpLabel;
	/**
	 * Created on the first showChangeMoney call and reused for every later call.
	 */
	protected CCBitmapFontAtlas mGameChangeMoneyLabel;

	@Override
	protected void onConfigureImagePaths() {
		mBGImagePath = "ui_gamemenu_bar.jpg";
		mPauseButtonPath = "ui_gamemenu_pause.png";
		mReportButtonPath = "ui_gamemenu_bar_middle.png";
		mTimeIconPath = "ui_gamemenu_icon_clock.png";
		mDayIconPath = "ui_gamemenu_icon_day.png";
		mScoreIconPath = "ui_gamemenu_icon_happy.png";
		mMoneyIconPath = "ui_gamemenu_icon_money.png";
		mBackButtonPath = "ui_gamemenu_map.png";
		mReadyButtonPath = "btn_bg_small.png";

		// Both font paths name the same file, so the small labels differ from the others only by
		// mSmallCharMapScale.
		mCharMapPath = "arial24.fnt";
		mSmallCharMapPath = "arial24.fnt";

		if (GameUnit.isUsingHD()) {
			mCharMapScale = 0.75f;
			mSmallCharMapScale = 0.5f;
		} else {
			mCharMapScale = 0.5f;
			mSmallCharMapScale = 0.4f;
		}
	}

	/**
	 * Plays the click sound first and then runs the base back behaviour.
	 */
	public void backOnClick() {
		SoundEngine.sharedManager().playSoundEffect("click.wav");
		super.backOnClick();
	}

	@Override
	public void reportOnClick() {
		Log.d("CCStageMenuBar", "reportOnClick");
		// With no controller attached the click does nothing; otherwise the call is queued through
		// stageViewController.post instead of being made directly.
		if (stageViewController != null) {
			stageViewController.post(new Runnable() {
				@Override
				public void run() {
					stageViewController.reportOnClick(null);
				}
			});
		}
	}

	@Override
	protected void setupButtons() {
		CGSize stageSize = GameUnit.getDeviceScreenSize();
		mPauseButton = new CCButton(mPauseButtonPath);
		mReportButton = new CCButton(mReportButtonPath);
		mBackButton = new CCButton(mBackButtonPath);
		mReadyButton = new CCButton(mReadyButtonPath);

		// Only the Ready button is scaled by DPI; the other buttons keep their image size.
		mReadyButton.setScale(GameUnit.getDPIScale());

		CCBitmapFontAtlas mReadyLabel = CCBitmapFontAtlas.bitmapFontAtlas("Next Day", mCharMapPath);
		mReadyLabel.setScale(mCharMapScale);
		mReadyLabel.setAnchorPoint(0.5f, 0.5f);
		// Position is in the button's own coordinates, so this centres the "Next Day" text on the
		// button.
		mReadyLabel.setPosition(mReadyButton.getContentSize().width / 2f, mReadyButton.getContentSize().height / 2f);
		mReadyButton.addChild(mReadyLabel, 1);

		addChild(mPauseButton, 2);
		addChild(mReportButton, 3);
		addChild(mBackButton, 4);
		addChild(mReadyButton, 5);

		// Pause and back hang from their top-left corner, report from its top centre, and Ready
		// sits on its bottom-right corner, 10 pixels in from the screen's bottom-right.
		mPauseButton.setAnchorPoint(0, 1f);
		mReportButton.setAnchorPoint(0.5f, 1f);
		mBackButton.setAnchorPoint(0, 1f);
		mReadyButton.setAnchorPoint(1f, 0f);

		// With a top anchor, the pause button's top edge sits 5.5 image-scale units above the
		// screen height.
		mPauseButton.setPosition(0, stageSize.height + 5.5f * GameUnit.getImageScale().width);
		mBackButton.setPosition(0, stageSize.height);
		mReportButton.setPosition(stageSize.width / 2, stageSize.height);
		mReadyButton.setPosition(stageSize.width - 10, 10);

	}

	@Override
	protected void setupInfoLabels() {

		CGSize stageSize = GameUnit.getDeviceScreenSize();

		String charmapPath = mCharMapPath;
		String charmapsmPath = mSmallCharMapPath;

		Log.i("CCStageMenuBar", "charmap:" + charmapPath);
		Log.i("CCStageMenuBar", "charmap:" + charmapsmPath);

		// Left group chains left to right: back button, time icon, time label, day icon, day
		// label. Without a time icon, the time label starts one unit right of the pause button
		// instead.
		if (mTimeIconPath != null) {
			mTimeIcon = new DCSprite(mTimeIconPath);
			addChild(mTimeIcon, 4);
			mTimeIcon.setAnchorPoint(0f, .5f);
			mTimeIcon.setPosition(mBackButton.getPosition().x + mBackButton.getContentSize().width
					* mBackButton.getScale() + GameUnit.pixelLengthFromUnitLength(1f), stageSize.height
					- mBGImage.getContentSize().height * mBGImage.getScaleY() / 2f);

			// The "00:00" placeholder fixes the width used to place the day icon; later text does
			// not move the items that follow.
			mGameTimeLabel = CCBitmapFontAtlas.bitmapFontAtlas("00:00", charmapPath);
			mGameTimeLabel.setScale(GameUnit.getImageScale().width * mCharMapScale);
			addChild(mGameTimeLabel, 5);
			mGameTimeLabel.setAnchorPoint(0f, .5f);
			mGameTimeLabel
					.setPosition(
							mTimeIcon.getPosition().x + mTimeIcon.getContentSize().width * mTimeIcon.getScaleX()
									+ GameUnit.pixelLengthFromUnitLength(0.4f),
							stageSize.height - mBGImage.getContentSize().height * mBGImage.getScaleY() / 2f);
		} else {
			mGameTimeLabel = CCBitmapFontAtlas.bitmapFontAtlas("00:00", charmapPath);
			mGameTimeLabel.setScale(GameUnit.getImageScale().width * mCharMapScale);
			addChild(mGameTimeLabel, 5);
			mGameTimeLabel.setAnchorPoint(0f, .5f);
			mGameTimeLabel.setPosition(
					mPauseButton.getPosition().x + mPauseButton.getContentSize().width * mPauseButton.getScaleX()
							+ GameUnit.pixelLengthFromUnitLength(1f),
					stageSize.height - mBGImage.getContentSize().height * mBGImage.getScaleY() / 2f);
		}

		if (mDayIconPath != null) {
			mDayIcon = new DCSprite(mDayIconPath);
			addChild(mDayIcon, 6);
			mDayIcon.setAnchorPoint(0f, .5f);
			mDayIcon.setPosition(mGameTimeLabel.getPosition().x + mGameTimeLabel.getContentSize().width
					* mGameTimeLabel.getScaleX() + GameUnit.pixelLengthFromUnitLength(1f), stageSize.height
					- mBGImage.getContentSize().height * mBGImage.getScaleY() / 2f);

			mGameDayLabel = CCBitmapFontAtlas.bitmapFontAtlas("0000", charmapPath);
			mGameDayLabel.setScale(GameUnit.getImageScale().width * mCharMapScale);
			addChild(mGameDayLabel, 7);
			mGameDayLabel.setAnchorPoint(0f, .5f);
			mGameDayLabel.setPosition(
					mDayIcon.getPosition().x + mDayIcon.getContentSize().width * mDayIcon.getScaleX()
							+ GameUnit.pixelLengthFromUnitLength(0.4f),
					stageSize.height - mBGImage.getContentSize().height * mBGImage.getScaleY() / 2f);
		} else {
			mGameDayLabel = CCBitmapFontAtlas.bitmapFontAtlas("0000", charmapPath);
			mGameDayLabel.setScale(GameUnit.getImageScale().width * mCharMapScale);
			addChild(mGameDayLabel, 7);
			mGameDayLabel.setAnchorPoint(0f, .5f);
			mGameDayLabel.setPosition(mGameTimeLabel.getPosition().x + mGameTimeLabel.getContentSize().width
					* mGameTimeLabel.getScaleX() + GameUnit.pixelLengthFromUnitLength(1f), stageSize.height
					- mBGImage.getContentSize().height * mBGImage.getScaleY() / 2f);
		}
		// Right group is laid out right to left. With anchor x 0, the score label's x is the
		// screen width minus its own scaled width minus 0.4 units, which puts its right edge near
		// the screen edge.
		mGameScoreLabel = CCBitmapFontAtlas.bitmapFontAtlas("00000000", charmapPath);
		mGameScoreLabel.setScale(GameUnit.getImageScale().width * mCharMapScale);
		addChild(mGameScoreLabel, 8);
		mGameScoreLabel.setAnchorPoint(0f, .5f);
		mGameScoreLabel.setPosition(
				stageSize.width - mGameScoreLabel.getContentSize().width * mGameScoreLabel.getScaleX()
						- GameUnit.pixelLengthFromUnitLength(0.4f),
				stageSize.height - mBGImage.getContentSize().height * mBGImage.getScaleY() / 2f);

		if (mScoreIconPath != null) {
			mScoreIcon = new DCSprite(mScoreIconPath);
			addChild(mScoreIcon, 9);
			// A right anchor puts the icon's right edge 0.4 units left of the score label's left
			// edge.
			mScoreIcon.setAnchorPoint(1f, .5f);
			mScoreIcon.setPosition(
					mGameScoreLabel.getPosition().x - GameUnit.pixelLengthFromUnitLength(0.4f),
					stageSize.height - mBGImage.getContentSize().height * mBGImage.getScaleY() / 2f);

			mGameMoneyLabel = CCBitmapFontAtlas.bitmapFontAtlas("00000000", charmapPath);
			mGameMoneyLabel.setScale(GameUnit.getImageScale().width * mCharMapScale);
			addChild(mGameMoneyLabel, 10);
			mGameMoneyLabel.setAnchorPoint(0f, .5f);
			// The money label also has anchor x 0, so its own width is subtracted to put its right
			// edge one unit left of the score icon's left edge.
			mGameMoneyLabel
					.setPosition(
							mScoreIcon.getPosition().x - mScoreIcon.getContentSize().width * mScoreIcon.getScaleX()
									- GameUnit.pixelLengthFromUnitLength(1f)
									- mGameMoneyLabel.getContentSize().width * mGameMoneyLabel.getScaleX(), stageSize.height
									- mBGImage.getContentSize().height * mBGImage.getScaleY() / 2f);
		} else {
			mGameMoneyLabel = CCBitmapFontAtlas.bitmapFontAtlas("00000000", charmapPath);
			mGameMoneyLabel.setScale(GameUnit.getImageScale().width * mCharMapScale);
			addChild(mGameMoneyLabel, 10);
			mGameMoneyLabel.setAnchorPoint(0f, .5f);
			mGameMoneyLabel.setPosition(mGameScoreLabel.getPosition().x
					- mGameScoreLabel.getContentSize().width * mGameScoreLabel.getScaleX()
					- GameUnit.pixelLengthFromUnitLength(1f) - mGameMoneyLabel.getContentSize().width
					* mGameMoneyLabel.getScaleX(), stageSize.height
					- mBGImage.getContentSize().height * mBGImage.getScaleY() / 2f);
		}

		// Placed like the score icon, 0.4 units left of the money label's left edge.
		if (mMoneyIconPath != null) {
			mMoneyIcon = new DCSprite(mMoneyIconPath);
			addChild(mMoneyIcon, 11);
			mMoneyIcon.setAnchorPoint(1f, .5f);
			mMoneyIcon.setPosition(
					mGameMoneyLabel.getPosition().x - GameUnit.pixelLengthFromUnitLength(0.4f),
					stageSize.height - mBGImage.getContentSize().height * mBGImage.getScaleY() / 2f);
		}

		// Level label hangs from its top centre at the screen's top; with HD it is lowered by 2
		// image-scale units.
		mGameLevelLabel = CCBitmapFontAtlas.bitmapFontAtlas("LV 000", charmapPath);
		mGameLevelLabel.setScale(GameUnit.getImageScale().width * mCharMapScale);
		addChild(mGameLevelLabel, 11);
		mGameLevelLabel.setAnchorPoint(0.5f, 1f);

		if (GameUnit.isUsingHD())
			mGameLevelLabel.setPosition(stageSize.width / 2f, stageSize.height - 2f * GameUnit.getImageScale().width);
		else
			mGameLevelLabel.setPosition(stageSize.width / 2f, stageSize.height);

		// Experience label uses the small scale and hangs directly below the level label, with an
		// extra gap of 6 image-scale units under HD.
		mGameExpLabel = CCBitmapFontAtlas.bitmapFontAtlas("EXP 000", charmapsmPath);
		mGameExpLabel.setScale(GameUnit.getImageScale().width * mSmallCharMapScale);
		addChild(mGameExpLabel, 12);
		mGameExpLabel.setAnchorPoint(0.5f, 1f);
		if (GameUnit.isUsingHD())
			mGameExpLabel.setPosition(
					stageSize.width / 2f,
					mGameLevelLabel.getPosition().y - mGameLevelLabel.getContentSize().height * mGameLevelLabel.getScaleY()
							- 6f * GameUnit.getImageScale().width);
		else
			mGameExpLabel.setPosition(stageSize.width / 2f, mGameLevelLabel.getPosition().y
					- mGameLevelLabel.getContentSize().height * mGameLevelLabel.getScaleY());
	}

	/**
	 * Each setter below does nothing until setupInfoLabels has created its label. The new text
	 * replaces the placeholder without repositioning anything, so with anchor x 0 a longer string
	 * grows to the right.
	 */
	public void setTimeDisplay(String timeStr) {
		if (mGameTimeLabel != null)
			mGameTimeLabel.setString(timeStr);
	}

	public void setDayDisplay(String dayStr) {
		if (mGameDayLabel != null)
			mGameDayLabel.setString(dayStr);
	}

	public void setScoreDisplay(String scoreStr) {
		if (mGameScoreLabel != null)
			mGameScoreLabel.setString(scoreStr);
	}

	public void setMoneyDisplay(String moneyStr) {
		if (mGameMoneyLabel != null)
			mGameMoneyLabel.setString(moneyStr);
	}

	public void setLevelDisplay(String lvStr) {
		if (mGameLevelLabel != null)
			mGameLevelLabel.setString(lvStr);
	}

	public void setExpDisplay(String expStr) {
		if (mGameExpLabel != null)
			mGameExpLabel.setString(expStr);
	}

	public void showChangeMoney(String text, CHANGE_STYLE style) {
		// The first call builds the label from the money label's scale and anchor, so
		// mGameMoneyLabel must already exist. Z order 100 keeps it above the other bar items.
		// Later calls stop the running animation so it can restart.
		if (mGameChangeMoneyLabel == null && mSmallCharMapPath != null) {
			mGameChangeMoneyLabel = CCBitmapFontAtlas.bitmapFontAtlas("000", mSmallCharMapPath);
			mGameChangeMoneyLabel.setScale(mGameMoneyLabel.getScale());
			mGameChangeMoneyLabel.setAnchorPoint(mGameMoneyLabel.getAnchorPoint());
			addChild(mGameChangeMoneyLabel, 100);
		} else {
			mGameChangeMoneyLabel.stopAllActions();
		}
		// Opacity is reset because a previous run ends with a fade-out.
		mGameChangeMoneyLabel.setOpacity(255);
		// The label starts 1.5 scaled money-label heights below the money label and eases up to
		// 0.5 heights below over 2 seconds, then fades for 0.5 seconds. For example, a height of
		// 24 at scaleY 0.5 and y 450 moves it from 432 to 444.
		mGameChangeMoneyLabel.setPosition(mGameMoneyLabel.getPosition().x, mGameMoneyLabel.getPosition().y
				- mGameMoneyLabel.getContentSize().height * 1.5f * mGameMoneyLabel.getScaleY());
		// Green only for CHANGE_STYLE_UP; any other style, including null, shows red.
		if (style == CHANGE_STYLE.CHANGE_STYLE_UP)
			mGameChangeMoneyLabel.setColor(ccColor3B.ccGREEN);
		else
			mGameChangeMoneyLabel.setColor(ccColor3B.ccRED);
		mGameChangeMoneyLabel.setString(text);
		mGameChangeMoneyLabel.runAction(CCEaseOut.action(CCSequence.actions(CCMoveTo.action(2f,
				CGPoint.make(mGameMoneyLabel.getPosition().x, mGameMoneyLabel.getPosition().y
						- mGameMoneyLabel.getContentSize().height * 0.5f * mGameMoneyLabel.getScaleY())),
				CCFadeOut.action(0.5f))));

	}

}
