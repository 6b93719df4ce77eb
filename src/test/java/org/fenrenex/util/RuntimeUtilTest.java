/*
 * Runs real shell commands. Their output is returned with its trailing newline. A failing command
 * throws from execute and executeCommand but gives null from executeCanFail. A command past its
 * timeout is stopped and yields empty output.
 */
package org.fenrenex.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import org.junit.Test;

public class RuntimeUtilTest {

	@Test
	public void returnsOutputAndThrowsForFailingCommands() {
		assertEquals("hello world\n", RuntimeUtil.execute("echo hello world"));
		// "a b" goes as one argument to echo, so its output matches the string.
		assertEquals("a b\n", RuntimeUtil.executeCommand("echo", "a b"));
		assertNull(RuntimeUtil.executeCanFail("false"));
		for (Runnable failing : new Runnable[] { () -> RuntimeUtil.execute("false"), () -> RuntimeUtil.executeCommand("false") }) {
			try {
				failing.run();
				fail();
			} catch (RuntimeException expected) {
			}
		}
	}

	@Test(timeout = 5000)
	public void aCommandPastItsTimeoutIsStopped() {
		// A 200 ms limit stops the 30-second sleep, and the JUnit timeout of 5000 fails the test
		// if it does not.
		assertEquals("", RuntimeUtil.execute("sleep 30", true, 200));
	}
}
