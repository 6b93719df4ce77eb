package org.fenrenex.collection;

import java.io.PrintStream;
import java.util.Arrays;
import java.util.BitSet;
import java.util.Random;

import org.fenrenex.util.Identifiable;

/**
 * An element container for elements with a certain weight, that allows to associate them with several different heaps, and to set their
 * associated weights to get efficient random element access.
 * 
 * <p>
 * It is backed by a complete binary heap. There are multiple heaps, each using the same order which allows efficient partial weight update when the
 * weight of an element changes.
 * 
 * @param <I>
 *            The type of the element ids.
 * @param <T>
 *            The type of the elements.
 */
public class MultiHeap<I, T extends Identifiable<I>>
{
	private static final int DEFAULT_CAPACITY_RATIO = 2;

	private static final double DEFAULT_INIT_CAPACITY_RATIO = 1.1;

	private static final double DEFAULT_TABLE_RATIO = 1.5;

	private static final int DEFAULT_CAPACITY = (1 << 10) - 1;

	private int size;

	/**
	 * Single array heap shared by all heaps; children of slot i are 2i+1 and 2i+2. Every node
	 * holds one tree weight per heap.
	 */
	private Node<T>[] heapNodes;

	private int heapCount;

	/**
	 * Sum of the node weights of all added elements, whether or not they are a member of any heap.
	 */
	private long totalWeight;

	/**
	 * Chained hash table by element id, linked through nextInBucket; rebuilt whenever the heap
	 * array grows.
	 */
	private Node<T>[] nodesById;

	/** The number of items with weight greater zero in each heap. */
	private int[] activeCount;

	private static class Node<T extends Identifiable>
	{
		private long[] treeWeight;

		private long nodeWeight;

		private T element;

		private Node<T> nextInBucket;

		private BitSet heaps;

		/**
		 * Current slot in heapNodes; every move in the sift methods must keep it in sync, which
		 * verify checks.
		 */
		private int index;

		public Node(T element, long weight, int heapCount)
		{
			super();
			this.element = element;
			setNodeWeight(weight);
			this.treeWeight = new long[heapCount];
			this.heaps = new BitSet(heapCount);
		}

		public T getElement()
		{
			return element;
		}

		public long getTreeWeight(int transitionIndex)
		{
			return treeWeight[transitionIndex];
		}

		public void setTreeWeight(int transitionIndex, long treeWeight)
		{
			this.treeWeight[transitionIndex] = treeWeight;
		}

		public long getNodeWeight()
		{
			return nodeWeight;
		}

		public void setNodeWeight(long nodeWeight)
		{
			this.nodeWeight = nodeWeight;
		}

		public int getIndex()
		{
			return index;
		}

		public void setIndex(int index)
		{
			this.index = index;
		}

		public Node<T> getNextInBucket()
		{
			return nextInBucket;
		}

		public void setNextInBucket(Node<T> nextInBucket)
		{
			this.nextInBucket = nextInBucket;
		}

		public void addToHeap(int heapIndex)
		{
			heaps.set(heapIndex);
		}

		public void removeFromHeap(int heapIndex)
		{
			heaps.clear(heapIndex);
		}

		public boolean isInHeap(int heapIndex)
		{
			return heaps.get(heapIndex);
		}

		public BitSet getHeaps()
		{
			return heaps;
		}

	}

	public MultiHeap(int heapCount)
	{
		this(heapCount, DEFAULT_CAPACITY);
	}

	public MultiHeap(int heapCount, int initialCapacity)
	{
		super();
		if (initialCapacity < 1)
		{
			throw new IllegalArgumentException("initialCapacity < 1: " + initialCapacity);
		}
		this.heapCount = heapCount;
		this.heapNodes = new Node[initialCapacity];
		this.nodesById = newNodeArray((int) (initialCapacity * DEFAULT_TABLE_RATIO));
		activeCount = new int[heapCount];
	}

	public int getHeapCount()
	{
		return heapCount;
	}

	public synchronized T getElementAt(int index)
	{
		return heapNodes[index].getElement();
	}

	public int size()
	{
		return size;
	}

	public synchronized void clear()
	{
		Arrays.fill(heapNodes, null);
		Arrays.fill(nodesById, null);
		Arrays.fill(activeCount, 0);
		size = 0;
		totalWeight = 0;
	}

	private Node<T>[] newNodeArray(int size)
	{
		return new Node[size];
	}

	private int hashIndex(T element)
	{
		return hashIndex(element.getId());
	}

	private int hashIndex(I id)
	{
		// The remainder keeps the sign of the hash code, so abs yields a bucket in [0, length).
		return Math.abs(id.hashCode() % nodesById.length);
	}

	private void addToIdTable(Node<T> node)
	{
		int bucket = hashIndex(node.getElement());
		Node<T> head = nodesById[bucket];
		node.setNextInBucket(head);
		nodesById[bucket] = node;
	}

	private Node<T> addNode(T element, long weight)
	{
		if (element == null)
			throw new NullPointerException("element == null");
		// Ids must be unique; a duplicate id throws instead of replacing the existing node.
		Node<T> node = findNode(element);
		if (node != null)
		{
			throw new RuntimeException("Already present: " + element);
		}
		// A new node is in no heap yet, so it adds nothing to any tree weight until insert is
		// called.
		node = new Node<T>(element, weight, heapCount);
		growToSize(size + 1);
		heapNodes[size] = node;
		node.setIndex(size);
		siftUp(size++);
		addToIdTable(node);
		return node;
	}

	private Node<T> findNode(T element)
	{
		return findNode(element.getId());
	}

	private Node<T> findNode(I elementId)
	{
		int bucket = hashIndex(elementId);
		Node<T> head = nodesById[bucket];
		while (head != null)
		{
			Identifiable<I> e = head.getElement();
			if (e.getId().equals(elementId))
			{
				return head;
			}
			head = head.getNextInBucket();
		}
		return null;
	}

	public synchronized void add(T element, long weight)
	{
		addNode(element, weight);
		totalWeight += weight;
	}

	/**
	 * Remove an element from this heap.
	 * 
	 * The element is no longer returned by any of the random calls.
	 * 
	 * @param element
	 */
	public synchronized void delete(T element)
	{
		Node<T> node = findNode(element);
		if (node != null)
		{
			long oldWeight = node.getNodeWeight();
			totalWeight -= oldWeight;
			BitSet heaps = node.getHeaps();
			int index = node.getIndex();
			// Each bit is cleared before weighUp so the recomputed tree weights on the path to the
			// root no longer count this node in that heap.
			for (int i = heaps.nextSetBit(0); i >= 0; i++, i = heaps.nextSetBit(i))
			{
				heaps.clear(i);
				weighUp(i, index);
				if (oldWeight > 0)
				{
					activeCount[i]--;
				}
			}
			removeFromGlobalHeap(index);
			removeFromIdTable(node);
		}
	}

	/**
	 * Inserts the element into the given heap, which must not already have the element in it. The element keeps the node weight it was
	 * added with by {@link #add(Identifiable, long)}, and can exist in multiple heaps.
	 * 
	 * The element must be already added, or a runtime exception will be thrown.
	 * 
	 * @param element
	 * @param transitionIndex
	 */
	public synchronized void insert(T element, int transitionIndex)
	{
		if (element == null)
			throw new NullPointerException("element == null");
		Node<T> node = findNode(element);
		if (node == null)
			throw new RuntimeException("Element not added yet: " + element);
		if (node.getHeaps().get(transitionIndex))
			throw new RuntimeException("Element already part of heap " + transitionIndex);

		long weight = node.getNodeWeight();
		// weighUp recomputes this slot from its children as well, so this value is only the
		// starting point.
		node.setTreeWeight(transitionIndex, weight);
		node.addToHeap(transitionIndex);
		weighUp(transitionIndex, node.getIndex());
		if (weight > 0)
		{
			activeCount[transitionIndex]++;
		}
	}

	/**
	 * Checks if the element is member of the given heap.
	 * 
	 * @param element
	 * @param transitionIndex
	 * 
	 * @return True if the element is member of the given heap.
	 */
	public synchronized boolean contains(T element, int transitionIndex)
	{
		Node<T> node = findNode(element);
		if (node == null)
			return false;
		return node.isInHeap(transitionIndex);
	}

	/**
	 * Removes the element from the given heap, and returns whether is was present or not.
	 * 
	 * The element must be already added, or a runtime exception will be thrown.
	 * 
	 * @param element
	 * @param transitionIndex
	 * 
	 * @return true, if the element was already member of the given heap.
	 */
	public synchronized boolean remove(T element, int transitionIndex)
	{
		Node<T> node = findNode(element);
		if (node == null)
			throw new RuntimeException("Element " + element + " is not part of this multiheap.");
		if (node.isInHeap(transitionIndex))
		{
			node.removeFromHeap(transitionIndex);
			weighUp(transitionIndex, node.getIndex());
			if (node.getNodeWeight() > 0)
			{
				activeCount[transitionIndex]--;
			}
			return true;
		}
		else
		{
			return false;
		}
	}

	/**
	 * Sets the weight of the node for the element and all heaps it is present in.
	 * 
	 * The element must be already added, or a runtime exception will be thrown.
	 * 
	 * @param element
	 * @param weight
	 */
	public synchronized void setNodeWeight(T element, long weight)
	{
		Node<T> node = findNode(element);
		if (node == null)
		{
			throw new RuntimeException("Element not found in heap: " + element);
		}
		// Active counts change only when the weight crosses between positive and non-positive;
		// other changes leave them as they are.
		if (node.getNodeWeight() > 0)
		{
			if (weight <= 0)
			{
				updateActiveCount(node.getHeaps(), -1);
			}
		}
		else
		{
			if (weight > 0)
			{
				updateActiveCount(node.getHeaps(), 1);
			}
		}
		totalWeight = totalWeight - node.getNodeWeight() + weight;
		node.setNodeWeight(weight);
		nodeWeightChanged(node);
	}

	public synchronized long getNodeWeight(T element, int heapIndex)
	{
		Node<T> node = findNode(element);
		if (!node.isInHeap(heapIndex))
		{
			return 0;
		}
		return node.getNodeWeight();
	}

	public synchronized double getDemand(int heapIndex)
	{
		int tc = 0;
		for (int i = 0; i < heapCount; i++)
		{
			tc += activeCount[i];
		}
		// Share of active members scaled by heap count, so 1.0 is an even share: for example,
		// counts {2, 6} with 2 heaps give 2 / 8 * 2 = 0.5 for heap 0. With no active members at
		// all the result is NaN.
		return 1.0 * activeCount[heapIndex] / tc * heapCount;
	}

	/**
	 * Get a random element with some probability, based on the weight of all elements in the heap.
	 * 
	 * The element must not be changed by the caller.
	 * 
	 * @param random
	 *            The source of randomness.
	 * @return An element, or null, if the heap is empty or has no weight.
	 */
	public synchronized T getRandomElement(int heapIndex, Random random)
	{
		if (size == 0)
			return null;
		Node<T> node = heapNodes[0];
		long totalWeight = node.getTreeWeight(heapIndex);
		if (totalWeight == 0)
		{
			return null;
		}
		// Masking keeps the value non-negative, so the remainder falls in [0, totalWeight) and
		// selects one unit of weight.
		long randomWeight = (random.nextLong() & 0x0fffffffffffffffL) % totalWeight;
		int nodeIndex = 0;
		// Descends by subtracting weight: for example, root weight 5 in this heap, left tree 3,
		// right tree 2 (total 10); r=7 skips the root (r=2), and 2 < 3 selects the left subtree.
		// The tree-weight invariant keeps r below the remaining subtree weight, so the walk never
		// steps past size.
		for (;;)
		{
			if (node.isInHeap(heapIndex))
			{
				T element = node.getElement();
				long weight = node.getNodeWeight();
				if (randomWeight < weight)
				{
					return element;
				}
				else
				{
					randomWeight -= weight;
				}
			}

			nodeIndex = nodeIndex * 2 + 1;
			node = heapNodes[nodeIndex];
			long treeWeight = node.getTreeWeight(heapIndex);
			if (randomWeight >= treeWeight)
			{
				randomWeight -= treeWeight;
				nodeIndex++;
				node = heapNodes[nodeIndex];
			}
		}
	}

	public synchronized T getElement(I elementId)
	{
		Node<T> node = findNode(elementId);
		return node != null ? node.getElement() : null;
	}

	public synchronized long getTotalWeight(int heapIndex)
	{
		if (size == 0)
			return 0;
		Node<T> node = heapNodes[0];
		return node.getTreeWeight(heapIndex);
	}

	public synchronized int getActiveCount(int heapIndex)
	{
		return activeCount[heapIndex];
	}

	synchronized boolean containsElement(T element)
	{
		return findNode(element) != null;
	}

	synchronized boolean containsElement(int heapIndex, T element)
	{
		return findNode(element).isInHeap(heapIndex);
	}

	/**
	 * Reversed comparison: heavier nodes sort toward the root, so a parent's node weight is always
	 * at least its children's.
	 */
	private int compare(Node<T> a, Node<T> b)
	{
		return Long.compare(b.getNodeWeight(), a.getNodeWeight());
	}

	/**
	 * Tree weight of a slot in one heap is the node's own weight when it is a member (else 0) plus
	 * both children's tree weights. Children must already be correct.
	 */
	private void updateTreeWeight(int index, int heapIndex)
	{
		Node<T> node = heapNodes[index];
		long weight = node.isInHeap(heapIndex) ? node.getNodeWeight() : 0;
		int child = index * 2 + 1;
		if (child < size)
		{
			weight += heapNodes[child].getTreeWeight(heapIndex);
			if (++child < size)
			{
				weight += heapNodes[child].getTreeWeight(heapIndex);
			}
		}
		heapNodes[index].setTreeWeight(heapIndex, weight);
	}

	private void updateTreeWeights(int index)
	{
		BitSet heaps = heapNodes[index].getHeaps();
		for (int i = 0; i < heapCount; i++)
		{
			updateTreeWeight(index, i);
		}
	}

	private void siftUp(int index)
	{
		Node<T> node = heapNodes[index];
		while (index > 0)
		{
			int parentIndex = (index - 1) / 2;
			Node<T> parentNode = heapNodes[parentIndex];
			if (compare(parentNode, node) <= 0)
				break;
			// The parent moves down into this slot, and its subtree is now rooted here, so the
			// tree weights are recomputed at once for every heap.
			heapNodes[index] = parentNode;
			parentNode.setIndex(index);
			updateTreeWeights(index);
			index = parentIndex;
		}
		heapNodes[index] = node;
		node.setIndex(index);
		weighUpAll(index);
	}

	private void weighUp(int heapIndex, int index)
	{
		for (;;)
		{
			if (index < size)
			{
				updateTreeWeight(index, heapIndex);
			}
			if (index == 0)
			{
				break;
			}
			index = (index - 1) / 2;
		}
	}

	private void weighUpAll(int index)
	{
		for (;;)
		{
			if (index < size)
			{
				updateTreeWeights(index);
			}
			if (index == 0)
			{
				break;
			}
			index = (index - 1) / 2;
		}
	}

	private int siftDown(int index)
	{
		Node<T> node = heapNodes[index];
		for (;;)
		{
			int child = index * 2 + 1;
			if (child >= size)
			{
				break;
			}
			if (child + 1 < size)
			{
				if (compare(heapNodes[child + 1], heapNodes[child]) < 0)
				{
					child++;
				}
			}
			if (compare(node, heapNodes[child]) <= 0)
				break;
			heapNodes[index] = heapNodes[child];
			heapNodes[index].setIndex(index);
			index = child;
		}
		heapNodes[index] = node;
		node.setIndex(index);
		return index;
	}

	private void growToSize(int minSize)
	{
		if (minSize > heapNodes.length)
		{
			// For example, with the default capacity 1023, adding the 1024th element grows the
			// array to 2048 slots and the id table to 3072 buckets.
			int newCapacity = minSize * DEFAULT_CAPACITY_RATIO;
			Node<T>[] newHeapNodes = newNodeArray(newCapacity);
			System.arraycopy(heapNodes, 0, newHeapNodes, 0, heapNodes.length);
			heapNodes = newHeapNodes;
			Node<T>[] oldNodesById = nodesById;
			nodesById = newNodeArray((int) (newCapacity * DEFAULT_TABLE_RATIO));
			// Bucket positions depend on the table length, so all chains are rehashed into the new
			// table.
			for (int origRow = 0; origRow < oldNodesById.length; origRow++)
			{
				Node<T> head = oldNodesById[origRow];
				while (head != null)
				{
					Node<T> old = head;
					// addToIdTable overwrites nextInBucket, so the rest of the old chain is read
					// first.
					head = head.getNextInBucket();
					addToIdTable(old);
				}
			}
		}
	}

	private void removeFromIdTable(Node<T> node)
	{
		T element = node.getElement();
		I id = element.getId();
		int bucket = hashIndex(element);
		Node<T> head = nodesById[bucket];
		Node<T> prev = null;
		while (!head.getElement().getId().equals(id))
		{
			Node<T> next = head.getNextInBucket();
			prev = head;
			head = next;
		}
		if (prev == null)
		{
			nodesById[bucket] = node.getNextInBucket();
		}
		else
		{
			prev.setNextInBucket(node.getNextInBucket());
		}
	}

	/**
	 * Remove the element at the index from the global heap, replacing it with the last one.
	 * 
	 * @param index
	 */
	private void removeFromGlobalHeap(int index)
	{
		// Decrementing first excludes the old last slot from weight updates; weighUpAll(size) then
		// only re-weighs that slot's ancestors. When the removed node was itself the last slot,
		// that slot is nulled and nothing else moves.
		size--;
		Node<T> node = heapNodes[size];
		heapNodes[index] = node;
		node.setIndex(index);
		weighUpAll(size);
		// siftDown moves nodes without updating tree weights; every moved slot lies on the path
		// from newIndex to the root, so weighUpAll(newIndex) repairs them. If the node stayed in
		// place it may instead belong higher, and siftUp also re-weighs.
		int newIndex = siftDown(index);
		heapNodes[size] = null;
		if (node == heapNodes[index])
		{
			siftUp(index);
		}
		else
		{
			weighUpAll(newIndex);
		}
	}

	private void nodeWeightChanged(Node<T> node)
	{
		int index = node.getIndex();
		if (index >= 0)
		{
			// Same pattern as removal: try moving the node down, and only if it stayed put try
			// moving it up.
			int newIndex = siftDown(index);
			if (node == heapNodes[index])
			{
				siftUp(index);
			}
			else
			{
				weighUpAll(newIndex);
			}
		}
	}

	/**
	 * Adds multiply to the active count of every heap whose bit is set.
	 */
	private void updateActiveCount(BitSet heaps, int multiply)
	{
		int i = 0;
		for (;;)
		{
			i = heaps.nextSetBit(i);
			if (i < 0)
				break;
			activeCount[i] += multiply;
			i++;
		}
	}

	/*
	 * Debugging, print heap.
	 */

	private void printHeap(int heapIndex, int index, int d, PrintStream out)
	{
		if (index >= size)
			return;
		printHeap(heapIndex, 2 * index + 1, d + 1, out);
		printNode(heapIndex, index, d, out);
		printHeap(heapIndex, 2 * index + 2, d + 1, out);
	}

	private void printNode(int heapIndex, int index, int d, PrintStream out)
	{
		Node<T> node = heapNodes[index];
		if (heapIndex == -1 || node.isInHeap(heapIndex))
		{
			for (int i = 0; i < d; i++)
			{
				out.print("  ");
			}
			T elem = node.getElement();
			if (heapIndex >= 0)
			{
				out.print("heap " + heapIndex + ", ");
			}
			out.print("node " + index + "=" + node.getNodeWeight() + "/");
			if (heapIndex == -1)
			{
				for (int i = 0; i < heapCount; i++)
				{
					if (i > 0)
					{
						out.print(',');
					}
					out.print(node.getTreeWeight(i));
				}
			}
			else
			{
				out.print(node.getTreeWeight(heapIndex));
			}
			out.println(": " + elem);
		}
	}

	public synchronized void verify()
	{
		for (int i = 0; i < heapCount; i++)
		{
			verifyWeights(i, 0);
			verifyActiveCount(i);
		}
	}

	/**
	 * Returns the recomputed subtree weight for the parent's check, and throws on the first
	 * mismatch of index, tree weight or id lookup.
	 */
	private long verifyWeights(int heapIndex, int index)
	{
		long calculatedWeight = 0;
		if (index >= size)
			return calculatedWeight;
		Node<T> node = heapNodes[index];
		if (node.getIndex() != index)
		{
			throw new RuntimeException("Index " + index + " != " + node.getIndex());
		}
		long treeWeight = node.getTreeWeight(heapIndex);
		if (node.isInHeap(heapIndex))
		{
			calculatedWeight += node.getNodeWeight();
		}
		calculatedWeight += verifyWeights(heapIndex, 2 * index + 1);
		calculatedWeight += verifyWeights(heapIndex, 2 * index + 2);
		if (treeWeight != calculatedWeight)
		{
			throw new RuntimeException("treeWeight does not match calculated weight of " + index + " in " + heapIndex + ": " + treeWeight
				+ " != " + calculatedWeight);
		}
		Node<T> foundNode = findNode(node.getElement());
		if (foundNode != node)
		{
			throw new RuntimeException("could not found node in hash table: " + node + ", element: " + node.getElement());
		}
		return calculatedWeight;
	}

	private void verifyActiveCount(int heapIndex)
	{
		int calculatedCount = 0;
		for (int i = 0; i < size; i++)
		{
			if (heapNodes[i].isInHeap(heapIndex))
			{
				if (heapNodes[i].getNodeWeight() > 0)
				{
					calculatedCount++;
				}
			}
		}
		if (calculatedCount != activeCount[heapIndex])
		{
			throw new RuntimeException("calculated active count does not match tracked count: " + calculatedCount + " != " + activeCount[heapIndex]);
		}
	}

	public synchronized void printHeap(int heapIndex, PrintStream out)
	{
		out.println("heap " + heapIndex + ", active: " + activeCount[heapIndex]);
		printHeap(heapIndex, 0, 0, out);
	}

	public synchronized void printHeap(PrintStream out)
	{
		out.println();
		printHeap(-1, 0, 0, out);
	}

}
