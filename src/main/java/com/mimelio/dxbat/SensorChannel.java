/*
 * Holds one named channel's latest x, y, z and aux readings, and for each axis how far the reading
 * is above an offset, which can then be multiplied by a scale. Set offsets before the readings,
 * because each axis setter works out its excess from the current offset, and setOffsets does not
 * redo excesses already stored. applyScales changes the stored excesses in place, so calling it
 * twice for one reading scales twice.
 */
package com.mimelio.dxbat;

// Axis values of a named channel, with per-axis offsets and scales
class SensorChannel
{
	private int x;
	private int y;
	private int z;
	private int aux;

	private int xExcess = 0; // x minus xOffset, floored at 0
	private int zExcess = 0; // z minus zOffset, floored at 0
	private int xOffset = 0;
	private int zOffset = 0;
	private int yExcess = 0; // y minus yOffset, floored at 0
	private int yOffset = 0;
	private float xScale = 1;
	private float zScale = 1;
	private float yScale = 1;
	private float initScaleX = 1;
	@SuppressWarnings("unused")
	private float initScaleY = 1;
	private float initScaleZ = 1;

	/**
	 * Rounds each scaled excess back to an int; for example an excess of 7 with scale 1.5 becomes
	 * Math.round(10.5) = 11.
	 */
	void applyScales()
	{
		xExcess = Math.round(xExcess * xScale);
		zExcess = Math.round(zExcess * zScale);
		yExcess = Math.round(yExcess * yScale);
	}

	private String name = "";

	private float magnitude = 0;

	/**
	 * The y offset is the sum of the other two, so x offset 10 and z offset 20 give a y offset of
	 * 30.
	 */
	void setOffsets(int xOffset, int zOffset)
	{
		this.xOffset = xOffset;
		this.zOffset = zOffset;
		yOffset = xOffset + zOffset;
	}

	/**
	 * The y scale is the mean of the other two, so scales 1 and 2 give 1.5.
	 */
	void setScales(float xScale, float zScale)
	{
		this.xScale = xScale;
		this.zScale = zScale;
		yScale = (xScale + zScale) / 2;
	}

	float getMagnitude()
	{
		return magnitude;
	}

	int getYExcess()
	{
		return yExcess;
	}

	int getZExcess()
	{
		return zExcess;
	}

	int getXExcess()
	{
		return xExcess;
	}

	String describe()
	{
		String description = name + ": ";
		description += formatXYZ();
		return description;
	}

	SensorChannel(String name, float magnitude)
	{
		this.name = name;
		this.magnitude = magnitude;
	}

	int getY()
	{
		return y;
	}

	int getAux()
	{
		return aux;
	}

	int getZ()
	{
		return z;
	}

	int getX()
	{
		return x;
	}

	String formatXYZ()
	{
		StringBuilder stringBuilder = new StringBuilder(Integer.toString(x));
		stringBuilder.append(",");
		stringBuilder.append(Integer.toString(y));
		stringBuilder.append(",");
		stringBuilder.append(Integer.toString(z));
		return stringBuilder.toString();
	}

	void setY(int y)
	{
		this.y = y;
		if(y >= yOffset)
		{
			yExcess = y - yOffset;
		}
		else
		{
			yExcess = 0;
		}
	}

	void setAux(int aux)
	{
		this.aux = aux;
	}

	void setZ(int z)
	{
		this.z = z;
		if (z >= zOffset)
		{
			zExcess = z - zOffset;
		}
		else
		{
			zExcess = 0;
		}
	}

	void setX(int x)
	{
		this.x = x;
		if (x >= xOffset)
		{
			xExcess = x - xOffset;
		}
		else
		{
			xExcess = 0;
		}
	}

	@Override
	public String toString()
	{
		return name;
	}
}
