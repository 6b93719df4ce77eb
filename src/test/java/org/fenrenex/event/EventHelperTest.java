/*
 * Checks that the helper's delegate calls subscribed listeners in priority order, whether the
 * priority comes from an annotation or from the interface. It also checks that cancelled
 * subscriptions stop receiving calls.
 */
package org.fenrenex.event;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class EventHelperTest {

	interface Listener {
		void changed(String what);
	}

	private final List<String> calls = new ArrayList<>();

	/**
	 * Priority 1, given by annotation.
	 */
	@ListenerPriority(1)
	private class Late implements Listener {
		public void changed(String what) {
			calls.add("late " + what);
		}
	}

	private class Early implements Listener, PrioritizedListener {
		public void changed(String what) {
			calls.add("early " + what);
		}

		public int getListenerPriority() {
			// Priority -1, given through the interface.
			return -1;
		}
	}

	@Test
	public void deliversInPriorityOrderUntilCancelled() {
		EventHelper<Listener> helper = new EventHelper<>(Listener.class);
		SubscriptionManager manager = new SubscriptionManager();
		manager.add(helper.subscribe(new Late()));
		Subscription plain = helper.subscribe(what -> calls.add("plain " + what));
		manager.add(helper.subscribe(new Early()));

		helper.getDelegate().changed("a");
		plain.cancel();
		helper.getDelegate().changed("b");
		// Cancels the two subscriptions the manager holds. The plain one was already cancelled, so
		// no listener is left.
		manager.cancelSubscriptions();
		helper.getDelegate().changed("c");

		// Early (-1) comes before the lambda without a priority, which comes before Late (1),
		// although they were subscribed in another order. Round b lacks plain, and round c reaches
		// nobody.
		assertEquals(List.of("early a", "plain a", "late a", "early b", "late b"), calls);
		assertEquals(0, helper.getListenerCount());
	}
}
