package com.mimelio.dxbat;

import android.graphics.Point;

class VolumePoint {
	PolarPoint position;
	Point[][] triangles;
	float[] edgeDistances;
	float scale = 1;
	float offset = 0;
	float range = 0;
	int windowMs = 500;
	int trackIndex = 0;
	boolean[] enabled = new boolean[Posture.getCount()];

	VolumePoint(int trackIndex, int x,
			int y, float scale, float offset) {
		position = new PolarPoint(x, y);
		this.trackIndex = trackIndex;
		this.scale = scale;
		this.offset = offset;
		range = this.scale - this.offset;
	}

	boolean matches(Posture posture) {
		return enabled[Posture.ANY.ordinal()]
				|| enabled[posture.ordinal()];
	}

	/**
	 * Expects six comma-separated integers: track index, x, y, then scale and offset in
	 * hundredths, then a posture mask. For example, scale field 150 becomes 1.5. Returns null when
	 * the field count is not six or one of the first five fields does not parse.
	 */
	static VolumePoint parse(String data) {
		VolumePoint rule = null;
		String[] fields = data.split(",");
		if (fields.length == 6) {
			try {
			rule = new VolumePoint(Integer.parseInt(fields[0]),
					Integer.parseInt(fields[1]),
					Integer.parseInt(fields[2]),
					Integer.parseInt(fields[3]) / 100f,
					Integer.parseInt(fields[4]) / 100f);
			int mask = Integer.parseInt(fields[5]);
			// A mask of 0 or 1 enables every posture through ANY. For example, 6 enables postures
			// 1 and 2.
			if (mask < 2) {
				rule.enabled[Posture.ANY.ordinal()] = true;
			} else {
				// bit i of the mask enables posture i
				for (int i = 1; i < rule.enabled.length; i++) {
					rule.enabled[i] = ((int)(Math.pow(2, i)) & mask) > 0;
				}
			}
			} catch(Exception ex) {
				ex.printStackTrace();
			}
		}
		return rule;
	}
}
