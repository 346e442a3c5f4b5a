package com.obrorix.planetmoney;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out ids that differ within the process, such as PendingIntent request codes.
 */
final class IdGenerator {
	/**
	 * The first id is 1001, and incrementAndGet keeps ids distinct across threads.
	 */
	private static final AtomicInteger lastId = new AtomicInteger(1000);

	private IdGenerator() {
	}

	static int nextId() {
		return lastId.incrementAndGet();
	}
}
