/*
 * Checks that ObjectSizeCalculator.sizeOf measures the whole reachable graph: size grows with each
 * node and with a 1000-int array, and once one and two point at each other, both start points
 * reach the same two nodes and give the same size.
 */
package org.fenrenex.reflect;

import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class ObjectSizeCalculatorTest {

	static class Node {
		long value;
		Node next;
		int[] data;
	}

	@Test
	public void sizeGrowsWithTheGraph() {
		Node one = new Node();
		Node two = new Node();
		two.next = one;
		Node big = new Node();
		big.next = two;
		big.data = new int[1000];
		long sizeOne = ObjectSizeCalculator.sizeOf(one);
		long sizeTwo = ObjectSizeCalculator.sizeOf(two);
		assertTrue(sizeOne > 0);
		assertTrue(sizeTwo > sizeOne);
		assertTrue(ObjectSizeCalculator.sizeOf(big) > sizeTwo + 4000);
		one.next = two;
		assertTrue(ObjectSizeCalculator.sizeOf(one) == ObjectSizeCalculator.sizeOf(two));
	}
}
