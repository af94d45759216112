/*
 * Lists five device models as plain named constants, with no data or behavior attached.
 */
package com.mimelio.dxbat;

enum DeviceModel {
	LG_L70,
	LG_K7,
	MOTO_E4,
	SM_J3_2018,
	UH_JELLY2
}
