/*
 * Mutable float width cx and height cy; the no-argument constructor starts both at zero.
 */
package com.dorvedex.himageview;

public class Size
{
	public float cx;
	public float cy;

	public Size()
	{
		Reset();
	}

	public Size(float cx, float cy)
	{
		this.cx = cx;
		this.cy = cy;
	}

	public void Reset()
	{
		cx = cy = 0;
	}
}
