package com.dornenex.onepiece;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out request codes, so that each PendingIntent gets its own.
 */
public final class RequestCodes {

	private static final AtomicInteger lastCode = new AtomicInteger();

	private RequestCodes() {
	}

	/** A code not handed out before in this process. */
	public static int next() {

		return lastCode.incrementAndGet();
	}
}
