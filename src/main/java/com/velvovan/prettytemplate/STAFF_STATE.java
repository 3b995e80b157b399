/*
 * Three staff states: available, walking, or showing an upgrade.
 */
package com.velvovan.prettytemplate;

public enum STAFF_STATE {
	STAFF_AVAILABLE, STAFF_WALKING, STAFF_SHOWING_UPGRADE
}
