/*
 * Checks XparseArray.clearBelow and the timed get of this package's CompletableFuture.
 */
package ru.valsatro.achess.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import org.junit.Test;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public class UtilTest {

	@Test
	public void clearBelowDropsTheEntriesUpToTheBound() {
		XparseArray<String> array = new XparseArray<>();
		array.put(1, "a");
		array.put(2, "b");
		array.put(3, "c");
		// clearBelow(2) removes keys 1 and 2 and keeps key 3, so the bound itself is dropped as
		// well.
		array.clearBelow(2);
		assertEquals(1, array.size());
		assertEquals(3, array.keyAt(0));
	}

	@Test
	public void timedGetWaitsTheGivenTimeAndThenThrows() throws Exception {
		CompletableFuture future = new CompletableFuture();
		new Thread(() -> {
			try {
				// The 1.5 s sleep ends well inside the 30 s timed get below.
				Thread.sleep(1500);
			} catch (InterruptedException e) {
				return;
			}
			future.completed(true);
		}).start();
		assertEquals(Boolean.TRUE, future.get(30, TimeUnit.SECONDS));
		// A future that is never completed must throw after 100 ms instead of returning.
		assertThrows(TimeoutException.class, () -> new CompletableFuture().get(100, TimeUnit.MILLISECONDS));
	}
}
