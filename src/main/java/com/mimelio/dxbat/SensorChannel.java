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
	 * Scales the current excess in place, so calling it twice scales twice; the next setX, setY or
	 * setZ recomputes from the raw value. Example: x 130, offset 100 and scale 1.5 give 30, then
	 * 45.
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
	 * The y offset is the sum of the two; new offsets take effect at the next set call.
	 */
	void setOffsets(int w_xOffset, int w_zOffset)
	{
		xOffset = w_xOffset;
		zOffset = w_zOffset;
		yOffset = w_xOffset + w_zOffset;
	}

	/**
	 * The y scale is their mean, e.g. 1.0 and 2.0 give 1.5.
	 */
	void setScales(float w_xScale, float w_zScale)
	{
		xScale = w_xScale;
		zScale = w_zScale;
		yScale = (w_xScale + w_zScale) / 2;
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

	/**
	 * Name, then x,y,z; aux is not included.
	 */
	String describe()
	{
		String w_description = name + ": ";
		w_description += formatXYZ();
		return w_description;
	}

	SensorChannel(String w_name, float w_magnitude)
	{
		name = w_name;
		magnitude = w_magnitude;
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
		java.lang.StringBuilder w_stringBuilder = new StringBuilder(Integer.toString(x));
		w_stringBuilder.append(",");
		w_stringBuilder.append(Integer.toString(y));
		w_stringBuilder.append(",");
		w_stringBuilder.append(Integer.toString(z));
		return w_stringBuilder.toString();
	}

	void setY(int w_y)
	{
		y = w_y;
		if(w_y >= yOffset)
		{
			yExcess = w_y - yOffset;
		}
		else
		{
			yExcess = 0;
		}
	}

	void setAux(int w_aux)
	{
		aux = w_aux;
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
