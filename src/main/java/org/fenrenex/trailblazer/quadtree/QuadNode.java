/*
 * Contract shared by quadtree branches and leaves: query and update visibility, count nodes,
 * validate and print.
 */
package org.fenrenex.trailblazer.quadtree;

interface QuadNode
{

    boolean isLeaf();

    int getVisibility(int size, int x, int y, int targetSize);

    QuadNode setVisibility(int size, int x, int y, int targetSize, boolean visibility);

    int getNodeCount();

    void verify();

    void toString(StringBuilder sb, int depth);

}
