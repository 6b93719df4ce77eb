package org.fenrenex.util;

public class MathUtil {
   
   /** Returns the smallest of the given values. */
   public static int min(int... params) {
      // An empty argument list throws ArrayIndexOutOfBoundsException here.
      int min = params[0];
      for (int i = 1; i < params.length; i++) {
         int value = params[i];
         if (value < min) {
            min = value;
         }
      }
      return min;
   }
   
   /** Returns the largest of the given values. */
   public static int max(int... params) {
      // An empty argument list throws ArrayIndexOutOfBoundsException here.
      int max = params[0];
      for (int i = 1; i < params.length; i++) {
         int value = params[i];
         if (value > max) {
            max = value;
         }
      }
      return max;
   }
   
   /** Get the smallest power of two that is not less than the given number. */
   public static int getNextPowerOfTwo(int value) {
      // Decrementing first keeps exact powers unchanged: 8 stays 8, 9 becomes 16, 0 gives 0.
      value--;
      value |= value >> 1;
      value |= value >> 2;
      value |= value >> 4;
      value |= value >> 8;
      value |= value >> 16;
      return value+1;
   }

}
