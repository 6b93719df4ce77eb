/*
 * Integer hash helpers for the open-addressing collections; results can be negative, so callers
 * apply Math.abs before reducing modulo the table size.
 */
package org.fenrenex.collection;

public class CollectionUtil {

	private static final int A1 = 15485863; 
	
	private static final int A2 = 32452843;
	
	private static final int B1 = 17;
	
	private static final int B2 = 647;
	
	private static final long P1 = 5463458053L;
	
	private static final long P2 = 9576890767L;
	
	public static int universalHash(int x) {
		return (int)((x * A1 + B1) % P1);
	}
	
	public static int universalHash2(int x) {
		return (int)((x * A2 + B2) % P2);
	}
	
	public static int universalHash(long x) {
		// Folds the long by XOR of its halves: 0x100000001L gives 1^1=0, which hashes to 17.
		return universalHash((int)(x >> 32) ^ (int)x);
	}

	public static int universalHash2(long x) {
		return universalHash2((int)(x >> 32) ^ (int)x);
	}
	
}
