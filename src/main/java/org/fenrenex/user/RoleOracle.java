package org.fenrenex.user;

/**
 * Decides whether a given user holds a given role.
 */
public interface RoleOracle {
   /** Indicates whether the user has the given role. */
   boolean isUserInRole(User user, Role role);
}
