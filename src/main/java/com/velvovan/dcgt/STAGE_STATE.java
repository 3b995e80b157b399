/*
 * Three stage states: prepare, started and ending.
 */
package com.velvovan.dcgt;

public enum STAGE_STATE {
	STAGE_PREPARE, STAGE_STARTED, STAGE_ENDING
}
