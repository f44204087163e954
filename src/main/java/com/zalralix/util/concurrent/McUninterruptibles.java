package com.zalralix.util.concurrent;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public final class McUninterruptibles {
	private McUninterruptibles() {}

	/**
	 * Waits up to the timeout for the head of the queue. An interrupt does not end the wait; it is
	 * restored before returning.
	 */
	public static <E> E pollUninterruptibly(final BlockingQueue<E> queue, final long timeout, final TimeUnit unit)
			throws TimeoutException {
		boolean interrupted = false;
		try {
			final long end = System.nanoTime() + unit.toNanos(timeout);
			while (true) {
				try {
					final E result = queue.poll(end - System.nanoTime(), TimeUnit.NANOSECONDS);
					if (result == null) {
						throw new TimeoutException("Nothing arrived within " + timeout + " " + unit);
					}
					return result;
				} catch (final InterruptedException e) {
					interrupted = true;
				}
			}
		} finally {
			if (interrupted) {
				Thread.currentThread().interrupt();
			}
		}
	}
}
