/*
 * Checks parsing and normalising of absolute and tilde paths, the layout of home directories, and
 * the file-name checks.
 */
package org.fenrenex.file;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.text.ParseException;

import org.fenrenex.user.User;
import org.junit.Test;

public class FilePathTest {

	@Test
	public void parsesAndNormalizesPaths() throws Exception {
		// Empty and "." segments are dropped.
		assertEquals("/a/b", FilePath.parse("/a//./b").getPath());
		assertEquals("~7/x", FilePath.parse("~7/x").getPath());
		assertEquals("/", FilePath.parse("/").getPath());
		// ".." from the root stays at the root when the path is built this way, while
		// normalizePath refuses "/..".
		assertEquals("/", new FilePath(new FilePath("/"), "..").getPath());
		try {
			FilePath.parse("a/b");
			fail();
		} catch (ParseException expected) {
		}

		User user = new User(123456, "joe", null, org.fenrenex.user.Role.USER);
		// The six-digit id 123456 is spread as /home/12/1234/user/123456, using its first two and
		// first four digits. Id 5 goes straight under /home/user.
		assertEquals("/home/12/1234/user/123456", FilePath.getHomePath(123456).getPath());
		assertEquals("/home/user/5", FilePath.getHomePath(5).getPath());
		// "~" alone means the given user's home, and "~7" means user 7's home. The ".." then
		// removes the old segment.
		assertEquals("/home/12/1234/user/123456/docs", FilePath.normalizePath(user, new FilePath("~/docs/old/..")).getPath());
		assertEquals("/home/user/7/x", FilePath.normalizePath(user, new FilePath("~7/x")).getPath());
		assertEquals("/b", FilePath.normalizePath(user, new FilePath("/a/../b")).getPath());
		// Each must fail: "/.." climbs above the root, "~" appears inside a path, and "x" is
		// relative.
		for (String bad : new String[] { "/..", "/a/~", "x" }) {
			try {
				FilePath.normalizePath(user, new FilePath(bad));
				fail(bad);
			} catch (FileException expected) {
			}
		}
		try {
			// "~" with no user cannot be resolved, so it fails.
			FilePath.normalizePath(null, new FilePath("~/x"));
			fail();
		} catch (FileException expected) {
		}

		assertTrue(FilePath.checkFileName("notes.txt"));
		// Two dots in a row are refused. verifyFileName throws where checkFileName returns false.
		assertFalse(FilePath.checkFileName("a..b"));
		try {
			FilePath.verifyFileName("a/b");
			fail();
		} catch (IllegalArgumentException expected) {
		}
	}
}
