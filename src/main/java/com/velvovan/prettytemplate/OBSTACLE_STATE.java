/*
 * States of an obstacle: available, or showing a facility upgrade.
 */
package com.velvovan.prettytemplate;

public enum OBSTACLE_STATE {
	OBSTACLE_AVAILABLE, OBSTACLE_SHOWING_FACILITY_UPGRADE
}
