/*
 * Checks User role bits through SimpleRoleOracle, including adding one role and removing another.
 * It also checks id assignment, that SimpleFriendOracle reports no mutual friendship for ids 1 and
 * 1, and the SocialUser accessors and toString.
 */
package org.fenrenex.user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class UserTest {

	@Test
	public void roleBitsAndOracles() {
		User user = new User("ann", "http://a/1.png", Role.ADMIN);
		RoleOracle roles = new SimpleRoleOracle();
		assertTrue(roles.isUserInRole(user, Role.ADMIN));
		assertFalse(roles.isUserInRole(user, Role.ROOT));
		user.addRole(Role.ROOT);
		user.removeRole(Role.ADMIN);
		assertTrue(roles.isUserInRole(user, Role.ROOT));
		assertFalse(roles.isUserInRole(user, Role.ADMIN));
		assertFalse(user.hasId());
		user.setId(9L);
		assertEquals(9, user.getId());

		assertFalse(new SimpleFriendOracle().isMutualFriend(1, 1));
		SocialUser social = new SocialUser("g-1", "google", "Ann", "http://a/1.png", "ann@example.org");
		assertEquals("google", social.getProvider());
		// toString is passed as the failure message so a failing run shows it.
		assertTrue(social.toString(), social.toString().contains("Ann"));
	}
}
