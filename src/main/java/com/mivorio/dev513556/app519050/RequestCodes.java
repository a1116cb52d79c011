package com.mivorio.dev513556.app519050;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out a fresh request code for each PendingIntent, so no two of them share one.
 */
public final class RequestCodes
{
	private static final AtomicInteger lastCode = new AtomicInteger(0);

	private RequestCodes()
	{
	}

	public static int next()
	{
		return lastCode.incrementAndGet();
	}
}
