/*
 * Uniform node of the visibility quadtree: a square whose cells all share one bit. A write that
 * changes only part of the square splits it into a branch of four leaves and hands the update to
 * that branch.
 */
package org.fenrenex.trailblazer.quadtree;

import java.util.Objects;

class QuadLeaf implements QuadNode
{

    /**
     * Shared leaves returned by writes, so full-square updates and pruned branches reuse these two
     * objects.
     */
    static final QuadLeaf SET = new QuadLeaf(true);

    static final QuadLeaf UNSET = new QuadLeaf(false);

    private boolean visible;

    QuadLeaf(boolean bit)
    {
        this.visible = bit;
    }

    public boolean isLeaf()
    {
        return true;
    }

    /**
     * Coordinates and sizes are ignored because every cell under the leaf has the same bit; the
     * result is 1 or 0, never 2.
     */
    public int getVisibility(int size, int x, int y, int targetSize)
    {
        return visible ? 1 : 0;
    }

    boolean isVisible()
    {
        return visible;
    }

    public QuadNode setVisibility(int size, int x, int y, int targetSize, boolean visibility)
    {
        if (this.visible == visibility)
        {
            // Turning on again or off again, no change
            return this;
        }

        // OK, now we need to get divide and conquer.
        if (size == 1 || size == targetSize)
        {
            // The whole leaf is updated at once
            return visibility ? SET : UNSET;
        }

        // Example: an UNSET leaf of size 4 with target 1 becomes a branch of four UNSET leaves,
        // and that branch then sets one cell further down.
        return new QuadBranch(visible).setVisibility(size, x, y, targetSize, visibility);
    }

    @Override
    public boolean equals(Object o)
    {
        if (this == o)
            return true;
        if (o == null || getClass() != o.getClass())
            return false;
        QuadLeaf quadLeaf = (QuadLeaf) o;
        return visible == quadLeaf.visible;
    }

    @Override
    public int hashCode()
    {
        return Objects.hash(visible);
    }

    @Override
    public String toString()
    {
        return "QuadLeaf[visible=" + visible + "]";
    }

    @Override
    public void toString(StringBuilder sb, int depth)
    {
        for (int i = 0; i < depth; i++)
        {
            sb.append("  ");
        }
        sb.append(visible);
        sb.append('\n');
    }

    @Override
    public void verify()
    {
    }
    
    @Override
	public int getNodeCount()
	{
		return 1;
	}

}
