/*
 * Interior node of the visibility quadtree: it holds four child nodes, each covering one quadrant
 * of the square this branch covers, and sends reads and writes to the quadrant that contains the
 * point. Coordinates passed in are relative to the branch's own corner, so each step down
 * subtracts the quadrant's offset. A write replaces a child with whatever node that child returns.
 * The branch then collapses into a shared leaf when all four children have become leaves holding
 * the written value, so branches left in the tree stand for squares with mixed bits.
 */
package org.fenrenex.trailblazer.quadtree;

import java.util.Objects;

class QuadBranch implements QuadNode
{

    /**
     * Each child is reassigned from the node its setVisibility returns, because a leaf may come
     * back as a branch and a branch as a leaf.
     */
    private QuadNode topLeft;

    private QuadNode topRight;

    private QuadNode bottomLeft;

    private QuadNode bottomRight;

    /**
     * Starts with four separate leaves carrying the bit of the leaf being split, so the content
     * stays uniform until the caller's setVisibility changes one quadrant.
     */
    QuadBranch(boolean defaultVisibility)
    {
        topLeft = new QuadLeaf(defaultVisibility);
        topRight = new QuadLeaf(defaultVisibility);
        bottomLeft = new QuadLeaf(defaultVisibility);
        bottomRight = new QuadLeaf(defaultVisibility);
    }

    /**
     * Used when rebuilding a tree from the bit stream; the children are stored as given, in the
     * order the serializer wrote them.
     */
    QuadBranch(QuadNode topLeft, QuadNode topRight, QuadNode bottomLeft, QuadNode bottomRight)
    {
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

    public boolean isLeaf()
    {
        return false;
    }

    /**
     * Returns 0 or 1 from a leaf and 2 when the node answering is a branch. x and y must lie in
     * 0..size-1 relative to this branch. size halves at each level while targetSize stays fixed,
     * so the descent stops at the first branch whose side equals targetSize, or at a leaf above
     * it. Example: size 8 gives s = (8+1)/2 = 4, so point (5,2) goes to topRight as (1,2).
     */
    public int getVisibility(int size, int x, int y, int targetSize)
    {
        // If we're out of bounds, something has gone seriously wrong
        if (x < 0 || x >= size || y < 0 || y >= size)
        {
            throw new RuntimeException("coordinates out of bounds: " + x + "," + y + ", size=" + size);
        }

        // A branch covering the whole requested area is partially visible
        if (targetSize == size)
        {
            // No child is inspected here: pruning in setVisibility keeps uniform branches from
            // being left behind, so a branch at this level is taken to mix set and unset cells.
            return 2;
        }

        // We haven't reached the resolution we want - subdivide deeper
        int s = (size + 1) / 2;

        // Delegate to the child that contains the coordinates
        if (x < s)
        {
            // West side
            if (y < s)
            {
                // North West
                return topLeft.getVisibility(s, x, y, targetSize);
            }
            else
            {
                // South West
                return bottomLeft.getVisibility(s, x, y - s, targetSize);
            }
        }
        else
        {
            // East side
            if (y < s)
            {
                // North East
                return topRight.getVisibility(s, x - s, y, targetSize);
            }
            else
            {
                // South East
                return bottomRight.getVisibility(s, x - s, y - s, targetSize);
            }
        }
    }

    /**
     * Writes the bit over the targetSize square holding (x,y) and returns the node that should
     * replace this one in its parent. It uses the same half-size split as getVisibility, stores
     * the child's returned node, then checks for pruning. Example: size 4, target 1, point (3,3)
     * goes to bottomRight as (1,1) with size 2.
     */
    public QuadNode setVisibility(int size, int x, int y, int targetSize, boolean visibility)
    {
        // The whole area of this branch is updated, so replace it with a leaf
        if (size == targetSize)
        {
            // The covered square is fully overwritten, so the shared SET or UNSET leaf replaces
            // this branch and drops its whole subtree.
            return visibility ? QuadLeaf.SET : QuadLeaf.UNSET;
        }

        // We haven't reached the resolution we want - subdivide deeper
        int s = (size + 1) / 2;

        // Update the child that contains the coordinates
        if (x < s)
        {
            // West side
            if (y < s)
            {
                // North West
                topLeft = topLeft.setVisibility(s, x, y, targetSize, visibility);

            }
            else
            {
                // South West
                bottomLeft = bottomLeft.setVisibility(s, x, y - s, targetSize, visibility);

            }
        }
        else
        {
            // East side
            if (y < s)
            {
                // North East
                topRight = topRight.setVisibility(s, x - s, y, targetSize, visibility);

            }
            else
            {
                // South East
                bottomRight = bottomRight.setVisibility(s, x - s, y - s, targetSize, visibility);

            }
        }

        // Now check the bits and see if we can prune and turn into a leaf
        if (topLeft.isLeaf() && topRight.isLeaf() && bottomLeft.isLeaf() && bottomRight.isLeaf()
                        && topLeft.getVisibility(s, 0, 0, targetSize) == (visibility ? 1 : 0)
                        && topRight.getVisibility(s, 0, 0, targetSize) == (visibility ? 1 : 0)
                        && bottomLeft.getVisibility(s, 0, 0, targetSize) == (visibility ? 1 : 0)
                        && bottomRight.getVisibility(s, 0, 0, targetSize) == (visibility ? 1 : 0))
        {
            // All four children are leaves holding the written bit, so one shared leaf replaces
            // the branch. A leaf's getVisibility ignores its coordinates, so 0,0 simply reads its
            // bit.
            return visibility ? QuadLeaf.SET : QuadLeaf.UNSET;
        }

        // Otherwise the branch stays with its updated child, and the parent keeps this same
        // reference.
        return this;
    }

    @Override
    public int getNodeCount()
    {
        // Counts this branch as one node plus every node under its four children; for example, a
        // branch over four leaves gives 5.
        return topLeft.getNodeCount() + 1 + topRight.getNodeCount() + bottomLeft.getNodeCount()
                        + bottomRight.getNodeCount();
    }

    @Override
    public void verify()
    {
        // A branch whose four children are leaves sharing one bit breaks the pruning rule and
        // fails validation. Only the direct children are examined here.
        if (topLeft.isLeaf() && topRight.isLeaf() && bottomLeft.isLeaf() && bottomRight.isLeaf())
        {
            // These casts follow the isLeaf checks above.
            boolean topLeftBit = ((QuadLeaf) topLeft).isVisible();
            boolean topRightBit = ((QuadLeaf) topRight).isVisible();
            boolean bottomLeftBit = ((QuadLeaf) bottomLeft).isVisible();
            boolean bottomRightBit = ((QuadLeaf) bottomRight).isVisible();

            if (topLeftBit == topRightBit && topLeftBit == bottomLeftBit && topLeftBit == bottomRightBit)
            {
                throw new RuntimeException("validation failed: " + this);
            }
        }
    }

    @Override
    public String toString()
    {
        return "QuadBranch[topLeft=" + topLeft + ", topRight=" + topRight + ", bottomLeft=" + bottomLeft
                        + ", bottomRight=" + bottomRight + "]";
    }

    @Override
    public void toString(StringBuilder sb, int depth)
    {
        // Marks the branch with depth + 1 pairs of underscores on its own line, then prints the
        // children one level deeper in the order topLeft, topRight, bottomLeft, bottomRight.
        for (int i = 0; i <= depth; i++)
        {
            sb.append("__");
        }
        sb.append("\n");
        topLeft.toString(sb, depth + 1);
        topRight.toString(sb, depth + 1);
        bottomLeft.toString(sb, depth + 1);
        bottomRight.toString(sb, depth + 1);
    }

    @Override
    public boolean equals(Object o)
    {
        if (this == o)
            return true;
        if (o == null || getClass() != o.getClass())
            return false;
        QuadBranch that = (QuadBranch) o;
        // Structural comparison: children must be equal pairwise, and leaves compare by bit. So
        // separately built trees, or trees read back from a stream, compare equal when they have
        // the same shape.
        return (Objects.equals(topLeft, that.topLeft) && Objects.equals(topRight, that.topRight)
                        && Objects.equals(bottomLeft, that.bottomLeft) && Objects.equals(bottomRight, that.bottomRight));
    }

    @Override
    public int hashCode()
    {
        // Hashes the same four children that equals compares, so equal branches get equal hashes.
        return Objects.hash(topLeft, topRight, bottomLeft, bottomRight);
    }

}
