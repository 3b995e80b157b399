/*
 * Stand-in for cocos2d-android's ccColor3B (the renderer is not served by any registry).
 * Only the members the game calls are here.
 */
package org.cocos2d.types;

public class ccColor3B {
	public int r;
	public int g;
	public int b;

	public static final ccColor3B ccGREEN = new ccColor3B(0, 255, 0);
	public static final ccColor3B ccRED = new ccColor3B(255, 0, 0);

	public ccColor3B(int r, int g, int b) {
		this.r = r;
		this.g = g;
		this.b = b;
	}
}
