/*
 * Mutable float x and y pair; the no-argument constructor starts both at zero.
 */
package com.dorvedex.himageview;

public class Point {
	public float x;
	public float y;

	public Point()
	{
		Reset();
	}

	public Point(float x, float y)
	{
		this.x = x;
		this.y = y;
	}
	
	public void Reset()
	{
		x = y = 0;
	}
}
