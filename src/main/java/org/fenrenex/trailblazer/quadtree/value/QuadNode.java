package org.fenrenex.trailblazer.quadtree.value;

/**
 * A single node of the quad tree. Can be either leaf or a branch.
 */
interface QuadNode
{
	/**
	 * Gets the value corresponding to the specified point.
	 * 
	 * @param size
	 *            is the size of the square spanned by this node
	 * @param x
	 *            is the x-coordinate of the queried point
	 * @param y
	 *            is the y-coordinate of the queried point
	 * @param minSize
	 *            is the smallest size to which the square will be significant
	 * @return the value of this point
	 */
	int getValue(int size, int x, int y, int minSize);

	/**
	 * Sets the value corresponding to the specified point.
	 * 
	 * @param size
	 *            is the size of the square spanned by this node
	 * @param x
	 *            is the x-coordinate of the queried point
	 * @param y
	 *            is the y-coordinate of the queried point
	 * @param minSize
	 *            is the smallest size to which the square will be significant
	 * @param value
	 *            is the value to be set to this square
	 * @return the replacement node
	 */
	QuadNode setValue(int size, int x, int y, int minSize, int value);

	/**
	 * @return the number of nodes in the subtree rooted at this node, including this node
	 */
	int getNodeCount();

	/**
	 * Appends this node to the string builder.
	 * 
	 * @param sb
	 *            is the string builder to be appended to
	 * @param level
	 *            is the level of indentation
	 */
	void toString(StringBuilder sb, int level);

	/**
	 * @return true if the node is leaf
	 */
	boolean isLeaf();
}
