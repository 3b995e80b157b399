/*
 * Two places a banner can sit: top or bottom.
 */
package com.velvovan.utilities;

public enum BANNER_POSITION {
	TOP, BOTTOM
}
