package org.fenrenex.user;

/**
 * Answers whether two users, given by their numeric ids, are mutual friends.
 */
public interface FriendOracle {
   /** Indicates whether two users are mutual friends. */
   boolean isMutualFriend(long userId1, long userId2);
}
