/*
 * Answers role checks by asking the user's own role bitmap through isInRole.
 */
package org.fenrenex.user;

public class SimpleRoleOracle implements RoleOracle {
   @Override
   public boolean isUserInRole(User user, Role role) {
      return user.isInRole(role);
   }
}
