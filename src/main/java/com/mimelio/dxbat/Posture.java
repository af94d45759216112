/*
 * Lists patient postures and maps a stored index back to a constant; any index outside 1 to count
 * minus one, including 0 and negatives, gives ANY.
 */
package com.mimelio.dxbat;

enum Posture
{
	ANY, SEATED, SEATED_FWD, SUPINE, SUPINE_30DEG, LATERAL_RIGHT, LATERAL_LEFT, SEATED_RECLINED;

	private static final Posture[] VALUES = values();

	static int getCount()
	{
		return VALUES.length;
	}

	static Posture fromIndex(int ordinalIndex)
	{
		if ((ordinalIndex > 0) && (ordinalIndex < VALUES.length)) return VALUES[ordinalIndex];
		return VALUES[0];
	}

	boolean isSeated()
	{
		return (this == SEATED) || (this == SEATED_FWD) || (this == SEATED_RECLINED);
	}
}
