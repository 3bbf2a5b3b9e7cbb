/*
 * Holds a rectangle as four mutable integer bounds, where -1 marks a bound as unset, plus an
 * optional Edge tag naming the side it lies on; the no-argument constructor starts with every
 * bound unset and no edge.
 */
package com.selvilia.selvilia;

public class Area
{
	private int top;
	private int bottom;
	private int left;
	private int right;
	private Edge edge;
	
	public enum Edge
	{
		TOP,
		BOTTOM,
		LEFT,
		RIGHT
	}

	public Area(int top, int bottom, int left, int right, Edge edge)
	{
		this.top = top;
		this.bottom = bottom;
		this.left = left;
		this.right = right;
		this.edge = edge;
	}

	public Area()
	{
		this(-1, -1, -1, -1, null);
	}

	public Area(int top, int bottom, int left, int right)
	{
		this(top, bottom, left, right, null);
	}

	public Area(Area area)
	{
		this(area.getTop(), area.getBottom(), area.getLeft(), area.getRight(), area.getEdge());
	}

	public void setTop(int top)
	{
		this.top = top;
	}

	public int getTop()
	{
		return top;
	}

	/**
	 * Only -1 means unset; any other value, other negatives included, counts as set.
	 */
	public boolean hasTop()
	{
		return top != -1;
	}

	public void setBottom(int bottom)
	{
		this.bottom = bottom;
	}

	public int getBottom()
	{
		return bottom;
	}

	public boolean hasBottom()
	{
		return bottom != -1;
	}

	public void setLeft(int left)
	{
		this.left = left;
	}

	public int getLeft()
	{
		return left;
	}

	public boolean hasLeft()
	{
		return left != -1;
	}

	public void setRight(int right)
	{
		this.right = right;
	}

	public int getRight()
	{
		return right;
	}

	public boolean hasRight()
	{
		return right != -1;
	}

	public void setEdge(Edge edge)
	{
		this.edge = edge;
	}

	public Edge getEdge()
	{
		return edge;
	}

	/**
	 * Needs all four bounds set and a strictly positive extent, so an area with left equal to
	 * right is rejected even though getWidth would report 1.
	 */
	public boolean isValid()
	{
		return hasTop() && hasBottom() && hasLeft() && hasRight() && getTop() < getBottom() && getLeft() < getRight();
	}

	/**
	 * Bounds are inclusive: left 10 and right 19 give a width of 10.
	 */
	public int getWidth()
	{
		return getRight() - getLeft() + 1;
	}

	public int getHeight()
	{
		return getBottom() - getTop() + 1;
	}

	public boolean isHorizontal()
	{
		// A null edge makes both isHorizontal and isVertical false.
		return getEdge() != null && (getEdge() == Edge.TOP || getEdge() == Edge.BOTTOM);
	}

	public boolean isVertical()
	{
		return getEdge() != null && (getEdge() == Edge.LEFT || getEdge() == Edge.RIGHT);
	}

}
