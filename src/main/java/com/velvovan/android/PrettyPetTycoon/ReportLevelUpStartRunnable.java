/*
 * Runnable that makes the stage controller's level-up image visible and starts the given animation
 * set on it when run, so the animation can be posted to run later.
 */
package com.velvovan.android.PrettyPetTycoon;

import android.view.View;
import android.view.animation.AnimationSet;

class ReportLevelUpStartRunnable implements Runnable{
	
	final FruitStageViewController outer;
	final AnimationSet animationSet;
	
	ReportLevelUpStartRunnable(FruitStageViewController outer, AnimationSet animationSet) {
		
		this.outer = outer;
		this.animationSet = animationSet;
	}
	@Override
	public void run() {
		
		outer.mReportLevelUpImageView.setVisibility(View.VISIBLE);							
		outer.mReportLevelUpImageView.startAnimation(animationSet);
	}
}
