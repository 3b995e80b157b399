/*
 * Stand-in for cocos2d-android's CCGLSurfaceView (the renderer is not served by any registry):
 * a plain View that draws nothing; its touches go to its OnTouchListener.
 */
package org.cocos2d.opengl;

import android.content.Context;
import android.view.View;

public class CCGLSurfaceView extends View {
	public CCGLSurfaceView(Context context) {
		super(context);
	}
}
