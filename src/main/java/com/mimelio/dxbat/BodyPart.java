/*
 * Names four body parts; fromIndex maps index 0 and any out-of-range index to FEET.
 */
package com.mimelio.dxbat;

enum BodyPart {
	FEET, RIGHT, LEFT, HEAD;
	private static final BodyPart[] VALUES = values();
	
	static BodyPart fromIndex(int index) {
		return (index > 0 && index < VALUES.length) ?
				VALUES[index]
				: VALUES[0];
	}

	boolean isLateral() {
		return this == RIGHT || this == LEFT;
	}
}
