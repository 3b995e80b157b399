/*
 * Animation listener that hides the stage controller's level-up image and clears its animation
 * once an animation ends; start and repeat events do nothing.
 */
package com.velvovan.android.PrettyPetTycoon;

import android.view.View;
import android.view.animation.Animation;

class ReportLevelUpAnimationListener implements Animation.AnimationListener{
	
	final FruitStageViewController outer;
	
	ReportLevelUpAnimationListener(FruitStageViewController outer) {
		
		this.outer = outer;
	}

	@Override
	public void onAnimationEnd(Animation animation) {
		outer.mReportLevelUpImageView.setVisibility(View.INVISIBLE);
		outer.mReportLevelUpImageView.clearAnimation();
	}

	@Override
	public void onAnimationRepeat(Animation animation) {
		
	}

	@Override
	public void onAnimationStart(Animation animation) {
		
	}
}
