/*
 * Keeps elements in an array-backed binary max-heap ordered by each element's own weight, and
 * draws elements at random with probability proportional to weight. Each node caches its tree
 * weight, which is its own weight plus all weights beneath it, so the root holds the total and a
 * draw walks one root-to-node path. A hash map finds an element's node, and the node's stored
 * index gives its slot for removal.
 */
package org.fenrenex.collection;

import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

public class WeightedHeap<E> {

	private static final int INITIAL_CAPACITY = 2000;

	private static final int DEFAULT_CAPACITY_RATIO = 2;

	/**
	 * Slots 0 to size-1 form the heap, with the children of slot i at 2i+1 and 2i+2; slots from
	 * size on hold null.
	 */
	private Node<E>[] heapNodes;

	private Map<E, Node<E>> nodeByElement;

	private int size;

	@SuppressWarnings("unchecked")
	private Node<E>[] newNodeArray(int sz) {
		return new Node[sz];
	}

	public WeightedHeap() {
		this.heapNodes = newNodeArray(INITIAL_CAPACITY);
		this.nodeByElement = new HashMap<E, Node<E>>();
		this.size = 0;
	}

	public int getSize() {
		return size;
	}

	public boolean isEmpty() {
		return size == 0;
	}

	public synchronized long getTotalWeight() {
		return isEmpty() ? 0 : heapNodes[0].getTreeWeight();
	}

	public synchronized long getNodeWeight(E element) {
		Node<E> node = nodeByElement.get(element);
		return node == null ? 0 : node.getNodeWeight();
	}

	public synchronized void add(E element, long initialWeight) {
		if (element == null) {
			throw new NullPointerException("element == null");
		}
		// Adding an element that is already present first removes its node, so the new weight
		// replaces the old one.
		Node<E> old = nodeByElement.get(element);
		if (old != null) {
			remove(element);
		}

		Node<E> node = new Node<E>(element, initialWeight);
		nodeByElement.put(element, node);
		growToSize(size + 1);
		heapNodes[size] = node;
		node.setIndex(size);
		int ix = size;
		size++;

		siftUp(ix);
		// Weights are recomputed from the last slot, not from the node's final index: sift-up only
		// moves nodes along that slot's root path, so one pass reaches every changed slot.
		weighUp(size - 1);

		verify();
	}

	public synchronized boolean remove(E element) {
		Node<E> node = nodeByElement.remove(element);
		if (node == null) {
			return false;
		}

		int ix = node.getIndex();
		// The last node fills the freed slot, then moves down if a child outweighs it, or
		// otherwise up if it outweighs its parent.
		heapNodes[ix] = heapNodes[size - 1];
		int newIx = siftDown(ix);
		if (newIx == ix) {
			siftUp(ix);
		}

		size--;
		heapNodes[size] = null;

		// Two root paths change: the one through newIx, which covers any slot a sift touched, and
		// the one above the old last slot, which updateTreeWeight skips because it now equals
		// size.
		duoWeighUp(newIx, size);

		return true;
	}

	/**
	 * Moves the node at ix down, lifting the heavier child into each slot, until no child
	 * outweighs it, and returns its final slot; an equal weight stops the move.
	 */
	private int siftDown(int ix) {
		Node<E> node = heapNodes[ix];
		while (true) {
			int child = ix * 2 + 1;
			if (child >= size) {
				break;
			}
			if ((child + 1) < size
					&& compare(heapNodes[child + 1], heapNodes[child]) < 0) {
				child = child + 1;
			}
			if (compare(node, heapNodes[child]) <= 0) {
				break;
			}
			heapNodes[ix] = heapNodes[child];
			heapNodes[ix].setIndex(ix);
			ix = child;
		}
		heapNodes[ix] = node;
		node.setIndex(ix);
		return ix;
	}

	private long getChildWeightSum(int ix) {
		long weight = heapNodes[ix].getNodeWeight();
		int child = 2 * ix + 1;
		if (child < size) {
			weight += heapNodes[child].getTreeWeight();
			child++;
			if (child < size) {
				weight += heapNodes[child].getTreeWeight();
			}
		}
		return weight;
	}

	public synchronized E getRandomElement(Random random) {
		if (isEmpty()) {
			return null;
		}
		// Masking keeps the draw non-negative, so the remainder falls in 0 to total-1; for
		// example, a total of 10 and a draw of 27 give 7. A total weight of 0 makes the modulo
		// throw ArithmeticException.
		long randomWeight = random.nextLong() & 0xfffffffffffffffL;
		long totalWeight = getTotalWeight();
		randomWeight = randomWeight % totalWeight;
		int ix = 0;
		// Each step stops here once the remainder drops below zero. Otherwise it enters the
		// left subtree, or the right one if the remainder reaches the left tree weight. Example:
		// root 5, left tree 3, right tree 2; a draw of 7 leaves 2 after the root and lands in the
		// left tree.
		while (true) {
			randomWeight -= heapNodes[ix].getNodeWeight();
			if (randomWeight < 0) {
				break;
			}
			ix = ix * 2 + 1;
			long childWeight = heapNodes[ix].getTreeWeight();
			if (randomWeight >= childWeight) {
				ix++;
				randomWeight -= childWeight;
			}
		}
		return heapNodes[ix].getElement();
	}

	@Override
	public String toString() {
		StringWriter writer = new StringWriter();
		printHeap(new PrintWriter(writer));
		return writer.toString();
	}

	public void printHeap(OutputStream stream) {
		PrintWriter writer = new PrintWriter(new OutputStreamWriter(stream));
		printHeap(writer);
		writer.flush();
	}

	public synchronized void printHeap(PrintWriter writer) {
		printHeap(0, 0, writer);
	}

	/**
	 * Moves the node at ix toward the root while its parent is lighter, shifting each such parent
	 * down a level; an equal weight stops the move.
	 */
	private void siftUp(int ix) {
		Node<E> node = heapNodes[ix];
		while (ix > 0) {
			int parent = (ix - 1) / 2;
			Node<E> px = heapNodes[parent];
			if (compare(px, node) <= 0) {
				break;
			}
			heapNodes[ix] = px;
			px.setIndex(ix);
			ix = parent;
		}
		heapNodes[ix] = node;
		node.setIndex(ix);
	}

	/**
	 * Recomputes the tree weights on the paths from both indices up to the
	 * root, always stepping up from the greater index so that shared
	 * ancestors are updated only once.
	 */
	private void duoWeighUp(int i1, int i2) {
		while (i1 != i2) {
			if (i2 > i1) {
				int t = i1;
				i1 = i2;
				i2 = t;
			}
			updateTreeWeight(i1);
			i1 = i1 - 1;
			i1 = i1 / 2;
		}
		weighUp(i1);
	}

	/**
	 * Refreshes tree weights from ix up to the root, child before parent, so each parent sums
	 * fresh totals; starting at ix 5 visits 5, 2, then 0.
	 */
	private void weighUp(int ix) {
		while (true) {
			updateTreeWeight(ix);
			if (ix == 0) {
				break;
			}
			ix = ix - 1;
			ix = ix / 2;
		}
	}

	/**
	 * Indices at or beyond size are skipped, which lets callers pass the slot just freed by a
	 * removal.
	 */
	private void updateTreeWeight(int ix) {
		if (ix < size) {
			long weight = heapNodes[ix].getNodeWeight();
			int child = 2 * ix + 1;
			if (child < size) {
				weight += heapNodes[child].getTreeWeight();
				child++;
				if (child < size) {
					weight += heapNodes[child].getTreeWeight();
				}
			}
			heapNodes[ix].setTreeWeight(weight);
		}
	}

	public synchronized boolean contains(E element) {
		return findNode(element) != null;
	}

	public synchronized void verify() {
		verifyWeight(0);
	}

	/**
	 * Negative when n1 is heavier, so heavier nodes rise toward the root: weights 5 and 3 give
	 * Long.compare(3, 5), which is -1.
	 */
	private int compare(Node<E> n1, Node<E> n2) {
		return Long.compare(n2.getNodeWeight(), n1.getNodeWeight());
	}

	private void growToSize(int newSize) {
		if (newSize > heapNodes.length) {
			// Grows to twice the needed size: with all 2000 slots full, adding one more allocates
			// 4002.
			int sz = newSize * DEFAULT_CAPACITY_RATIO;
			Node<E>[] newArray = newNodeArray(sz);
			System.arraycopy(heapNodes, 0, newArray, 0, heapNodes.length);
			heapNodes = newArray;
		}
	}

	/**
	 * Recursively checks, for each subtree, the stored index, that the tree weight equals the
	 * node's weight plus its children's sums, that no child is heavier, and that the map holds
	 * this node; returns the subtree sum.
	 */
	private long verifyWeight(int ix) {
		if (ix >= size) {
			return 0;
		}
		Node<E> node = heapNodes[ix];
		if (node.getIndex() != ix) {
			throw new RuntimeException("Index " + ix + " != " + node.getIndex());
		}
		long treeWeight = node.getTreeWeight();
		long nodeWeight = node.getNodeWeight();
		int c1 = ix * 2 + 1;
		int c2 = c1 + 1;
		long c1Weight = 0;
		long c2Weight = 0;
		c1Weight += verifyWeight(c1);
		c2Weight += verifyWeight(c2);
		long sum = c1Weight + nodeWeight + c2Weight;
		if (treeWeight != sum) {
			throw new RuntimeException("weight mismatch at " + ix + ": "
					+ treeWeight + " != " + sum);
		} else {
			if (c1 >= size) {
				c1Weight = 0;
			} else {
				c1Weight = heapNodes[c1].getNodeWeight();
			}
			if (nodeWeight < c1Weight) {
				throw new RuntimeException("heap not ordered: " + c1Weight
						+ " > " + nodeWeight);
			}
			if (c2 >= size) {
				c2Weight = 0;
			} else {
				c2Weight = heapNodes[c2].getNodeWeight();
			}
			if (nodeWeight < c2Weight) {
				throw new RuntimeException("heap not ordered: " + c2Weight
						+ " > " + nodeWeight);
			}
		}

		// check it's in the hash as well
		Node<E> hashedNode = findNode(node.getElement());
		if (hashedNode != node) {
			throw new RuntimeException(
					"could not found node in hash table: " + node + ", element: " + node.getElement());
		}

		return sum;
	}

	private Node<E> findNode(E element) {
		return nodeByElement.get(element);
	}

	private static class Node<E> {

		/**
		 * Must equal the node's slot in heapNodes; both sift methods update it on every move.
		 */
		private int index;

		private long treeWeight;

		private final E element;

		private long nodeWeight;

		public Node(E element, long nodeWeight) {
			this.element = element;
			this.nodeWeight = nodeWeight;
		}

		public E getElement() {
			return element;
		}

		public long getNodeWeight() {
			return nodeWeight;
		}

		public void setNodeWeight(long nodeWeight) {
			this.nodeWeight = nodeWeight;
		}

		public long getTreeWeight() {
			return treeWeight;
		}

		public void setTreeWeight(long treeWeight) {
			this.treeWeight = treeWeight;
		}

		public void addTreeWeight(long delta) {
			this.treeWeight += delta;
		}

		public int getIndex() {
			return index;
		}

		public void setIndex(int index) {
			this.index = index;
		}

		@Override
		public String toString() {
			return "Node[element=" + element + ", nodeWeight=" + nodeWeight
					+ ", treeWeight=" + treeWeight + ", index=" + index + "]";
		}
	}

	/**
	 * Prints in order, with the left subtree before the node and the right after, indenting two
	 * spaces per level.
	 */
	private void printHeap(int ix, int level, PrintWriter writer) {
		if (ix >= size) {
			return;
		}
		printHeap(ix * 2 + 1, level + 1, writer);
		printNode(ix, level, writer);
		printHeap(ix * 2 + 2, level + 1, writer);
	}

	private void printNode(int ix, int level, PrintWriter writer) {
		Node<E> node = heapNodes[ix];
		for (int i = 0; i < level; i++) {
			writer.print("  ");
		}
		E element = node.getElement();
		writer.print("node " + ix + "=" + node.getNodeWeight() + "/");
		writer.print(node.getTreeWeight());
		writer.println(": " + element);
	}

}
