/*
 * Checks that ObjectCache drops the least recently used entries once the summed sizes reach
 * maxSize, can still hand back evicted values, and keeps its running totalSize through remove and
 * clear; then checks that a SuspendableThread stops counting while suspended and goes on after
 * resume. Item reports whatever size it was built with, so every sum against the limit can be
 * worked by hand. The thread test depends only on timing sleeps, with no Android runtime.
 */
package org.renralor.android.flottainfo.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;

/** ObjectCache's LRU rules and SuspendableThread's pause, plain Java. */
public class CacheAndThreadTest {

	static class Item extends ObjectCache.CachedObject {
		final int size;

		Item(int size) {
			this.size = size;
		}

		public int getObjectSize() {
			return size;
		}
	}

	@Test
	public void leastRecentlyUsedIsEvictedFirstOnceTheSizeIsReached() {
		ObjectCache<String, Item> cache = new ObjectCache<String, Item>();
		cache.setMaxSize(100);
		Item a = new Item(40), b = new Item(40), c = new Item(40);
		cache.put("a", a);
		cache.put("b", b);
		// Reading a makes it more recent than b. So when c brings the sum to 120, past 100, b is
		// dropped and a and c remain at 80.
		cache.get("a");
		cache.put("c", c);
		assertTrue(cache.contains("a"));
		assertFalse(cache.contains("b"));
		assertTrue(cache.contains("c"));

		// reaching maxSize exactly evicts too
		cache.put("d", new Item(20));
		// a was last touched before c was put, so it is the least recent and goes; 40 for c plus
		// 20 for d leaves 60.
		assertFalse(cache.contains("a"));
		assertEquals(60, cache.totalSize);
	}

	@Test
	public void evictedEntriesReviveFromTheSoftMap() {
		ObjectCache<String, Item> cache = new ObjectCache<String, Item>();
		cache.setMaxSize(50);
		Item a = new Item(30);
		cache.put("a", a);
		// 30 + 30 = 60 passes 50, so a leaves the bounded set. Yet get still returns that very
		// instance and brings it back, pushing b out in turn.
		cache.put("b", new Item(30));
		assertFalse(cache.contains("a"));
		assertSame(a, cache.get("a"));
		assertTrue(cache.contains("a"));
		assertFalse(cache.contains("b"));
		// a removed key stays removed, though its evicted value was still held
		cache.remove("b");
		assertNull(cache.get("b"));
	}

	@Test
	public void removeAndClearDropEntries() {
		// setMaxSize is never called here, so these three puts, 60 in all, are expected to stay
		// within the limit a new cache starts with.
		ObjectCache<String, Item> cache = new ObjectCache<String, Item>();
		cache.put("a", new Item(10));
		cache.put("b", new Item(20));
		cache.put("c", new Item(30));
		cache.remove("b");
		assertFalse(cache.contains("b"));
		// 10 for a plus 30 for c: removing b must take its 20 off the running total.
		assertEquals(40, cache.totalSize);
		assertEquals(10, cache.get("a").size);
		cache.clear();
		assertNull(cache.get("a"));
		assertEquals(0, cache.totalSize);
		// After clear the cache must still be usable, so a fresh put is stored and read back.
		cache.put("d", new Item(5));
		assertEquals(5, cache.get("d").size);
	}

	@Test
	public void suspendedThreadWaitsUntilResumed() throws Exception {
		AtomicInteger steps = new AtomicInteger();
		// The loop calls waitIfSuspended before each step and sleeps about 1 ms per step, so a
		// suspended thread stops adding to steps.
		SuspendableThread thread = new SuspendableThread() {
			public void run() {
				while (steps.get() < 1000000) {
					waitIfSuspended();
					steps.incrementAndGet();
					try {
						Thread.sleep(1);
					} catch (InterruptedException e) {
						return;
					}
				}
			}
		};
		// Daemon, so a thread still looping when the test ends cannot keep the JVM running.
		thread.setDaemon(true);
		thread.start();
		Thread.sleep(30);
		thread.suspendThread();
		// The 100 ms wait lets any step already past waitIfSuspended finish before the paused
		// count is taken.
		Thread.sleep(100);
		int paused = steps.get();
		// An interrupt during the pause must not let a step through; the count is checked again 60
		// ms later.
		thread.interrupt();
		Thread.sleep(60);
		assertEquals(paused, steps.get());
		thread.resumeThread();
		Thread.sleep(60);
		assertTrue(steps.get() > paused);
	}
}
