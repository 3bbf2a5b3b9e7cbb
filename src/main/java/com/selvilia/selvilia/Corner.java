/*
 * Pairs an immutable Location with the corner it marks; getLeft and getTop read straight from that
 * location.
 */
package com.selvilia.selvilia;

public class Corner
{
	private final Location location;
	private final Corners corner;
	
	public enum Corners
	{
		UPPER_LEFT,
		UPPER_RIGHT,
		LOWER_LEFT,
		LOWER_RIGHT
	};
	
	public Corner(Location location, Corners corner)
	{
		this.location = location;
		this.corner = corner;
	}

	public Location getLocation()
	{
		return location;
	}

	public int getLeft()
	{
		return location.getLeft();
	}

	public int getTop()
	{
		return location.getTop();
	}

	public Corners getCorner()
	{
		return corner;
	}
	
}
