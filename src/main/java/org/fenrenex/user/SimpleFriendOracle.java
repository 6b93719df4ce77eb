/*
 * Treats no pair of user ids as mutual friends; every call returns false.
 */
package org.fenrenex.user;

public class SimpleFriendOracle implements FriendOracle {
   @Override
   public boolean isMutualFriend(long userId1, long userId2) {
      return false;
   }
}
