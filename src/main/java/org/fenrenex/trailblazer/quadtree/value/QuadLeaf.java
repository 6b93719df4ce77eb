/*
 * Leaf of the value quad tree: one value covers its whole square, and it is either changed in
 * place or split into a QuadBranch when only part of it must change.
 */
package org.fenrenex.trailblazer.quadtree.value;

class QuadLeaf implements QuadNode
{

	private int value;

	QuadLeaf(int value)
	{
		this.value = value;
	}

	@Override
	public int getValue(int size, int x, int y, int minSize)
	{
		return value;
	}

	int getValue()
	{
		return value;
	}

	@Override
	public QuadNode setValue(int size, int x, int y, int minSize, int value)
	{
		if (this.value == value)
		{
			// the leaf is already equal -> nothing to do
			return this;
		}
		else if (size == 1 || size == minSize)
		{
			// size cannot be split anymore -> update
			// the value
			this.value = value;
			return this;
		}
		else
		{
			// split the leaf to the branch
			QuadBranch branch = new QuadBranch(this.value);
			// Delegating to the new branch recurses down to the point; e.g. a size-4 leaf of 0 set
			// to 1 at (3,0) with minSize 1 splits twice, leaving six 0 leaves and one 1 leaf.
			return branch.setValue(size, x, y, minSize, value);
		}
	}
	
	@Override
	public boolean equals(Object o) 
	{
        if (this == o)
            return true;
        if (o == null || getClass() != o.getClass()) 
            return false;
        QuadLeaf that = (QuadLeaf) o;
        return value == that.value;
   }

    @Override
    public int hashCode() 
    {
        return value;
    }

	@Override
	public void toString(StringBuilder sb, int level)
	{
		for (int i=0; i<level; i++)
			sb.append("  ");
		sb.append(value);
		sb.append('\n');
	}

	@Override
	public int getNodeCount()
	{
		return 1;
	}

	@Override
	public boolean isLeaf()
	{
		return true;
	}
	
}
