/*
 * Names two directions of change: up and down.
 */
package com.velvovan.dcgt;

public enum CHANGE_STYLE {
	CHANGE_STYLE_UP, CHANGE_STYLE_DOWN
}
