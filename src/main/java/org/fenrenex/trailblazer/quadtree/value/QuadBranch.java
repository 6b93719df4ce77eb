/*
 * Inner node of the value quad tree, dividing its square into four quadrant children that are
 * leaves or further branches. Reads and writes halve the size at each level and shift coordinates
 * into the chosen child's frame. Writes swap in whatever node a child returns, and collapse the
 * branch to a single leaf once all four quadrants agree.
 */
package org.fenrenex.trailblazer.quadtree.value;

class QuadBranch implements QuadNode
{

	private QuadNode topLeft;
	
	private QuadNode topRight;
	
	private QuadNode bottomLeft;
	
	private QuadNode bottomRight;

	/**
	 * Four equal leaves; QuadLeaf builds this when splitting and then sets the differing point.
	 */
	QuadBranch(int initial)
	{
		super();
		this.topLeft = new QuadLeaf(initial);
		this.topRight = new QuadLeaf(initial);
		this.bottomLeft = new QuadLeaf(initial);
		this.bottomRight = new QuadLeaf(initial);
	}

	QuadBranch(QuadNode topLeft, QuadNode topRight, QuadNode bottomLeft, QuadNode bottomRight)
	{
		super();
		this.topLeft = topLeft;
		this.topRight = topRight;
		this.bottomLeft = bottomLeft;
		this.bottomRight = bottomRight;
	}

	QuadNode getTopLeft()
	{
		return topLeft;
	}

	QuadNode getTopRight()
	{
		return topRight;
	}

	QuadNode getBottomLeft()
	{
		return bottomLeft;
	}

	QuadNode getBottomRight()
	{
		return bottomRight;
	}

	@Override
	public int getValue(int size, int x, int y, int minSize)
	{
		// At the minimum size a branch still has mixed values below it, so no single value can be
		// reported.
		if (size == minSize)
			return QuadTree.UNKNOWN;
		else
		{
			// Rounding up covers odd sizes: size 5 gives s 3, sending x 3-4 right with x reduced
			// by 3; for size 8, point (5,2) goes to topRight as (1,2).
			int s = (size + 1) / 2;
			if (x < s)
			{
				if (y < s)
					return topLeft.getValue(s, x, y, minSize);
				else
					return bottomLeft.getValue(s, x, y - s, minSize);
			}
			else
			{
				if (y < s)
					return topRight.getValue(s, x - s, y, minSize);
				else
					return bottomRight.getValue(s, x - s, y - s, minSize);
			}
		}
	}

	@Override
	public QuadNode setValue(int size, int x, int y, int minSize, int value)
	{
		if (size == minSize)
		{
			// The whole quadrant at minimum size becomes one leaf, dropping any finer detail.
			return new QuadLeaf(value);
		}
		else
		{
			int s = (size + 1) / 2;
			if (x < s)
			{
				// Children are reassigned because setValue may return a split or collapsed node.
				if (y < s)
					topLeft = topLeft.setValue(s, x, y, minSize, value);
				else
					bottomLeft = bottomLeft.setValue(s, x, y - s, minSize, value);
			}
			else
			{
				if (y < s)
					topRight = topRight.setValue(s, x - s, y, minSize, value);
				else
					bottomRight = bottomRight.setValue(s, x - s, y - s, minSize, value);
			}
			// Leaves ignore coordinates, so (0,0) reads each one's value; the updated child holds
			// the new value, so only that value can be shared by all four.
			if (topLeft.isLeaf() && topRight.isLeaf() && bottomLeft.isLeaf() && bottomRight.isLeaf())
			{
				if (topLeft.getValue(s, 0, 0, minSize) == value && topRight.getValue(s, 0, 0, minSize) == value
						&& bottomLeft.getValue(s, 0, 0, minSize) == value
						&& bottomRight.getValue(s, 0, 0, minSize) == value)
				{
					return new QuadLeaf(value);
				}
			}
			return this;
		}
	}

	@Override
	public boolean isLeaf()
	{
		return false;
	}

	@Override
	public int getNodeCount()
	{
		return topLeft.getNodeCount() + 1 + topRight.getNodeCount() + bottomLeft.getNodeCount()
				+ bottomRight.getNodeCount();
	}
	
	@Override
	public void toString(StringBuilder sb, int level)
	{
		for (int i=0; i<=level; i++)
			sb.append("__");
		sb.append("\n");
		topLeft.toString(sb,level+1);
		topRight.toString(sb,level+1);
		bottomLeft.toString(sb,level+1);
		bottomRight.toString(sb,level+1);
	}
	
    @Override
    public boolean equals(Object o) 
    {
        if (this == o)
            return true;
        if (o == null || getClass() != o.getClass()) 
            return false;
        QuadBranch that = (QuadBranch) o;
        return  topLeft.equals(that.topLeft) &&
                topRight.equals(that.topRight) &&
                bottomLeft.equals(that.bottomLeft) &&
                bottomRight.equals(that.bottomRight);
    }

    @Override
    public int hashCode() 
    {
        int result = topLeft.hashCode();
        result = 13 * result + topRight.hashCode();
        result = 13 * result + bottomLeft.hashCode();
        result = 13 * result + bottomRight.hashCode();
        return result;
    }	
}
