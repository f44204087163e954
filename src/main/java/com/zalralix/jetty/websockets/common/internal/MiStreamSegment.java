package com.zalralix.jetty.websockets.common.internal;

/**
 * A chunk of received input. The end-of-stream segment returns -1 from reads and never reports
 * exhausted.
 */
public interface MiStreamSegment {

	public int read();

	public int read(final byte b[], final int off, final int len);

	/**
	 * Skips up to the given number of bytes of this segment.
	 *
	 * @param n
	 *            the number of bytes to skip.
	 * @return the number of bytes skipped.
	 */
	public long skip(final long n);

	/**
	 * Indicates whether this segment has been completely read.
	 *
	 * @return true if this segment has been completely read, otherwise false.
	 */
	public boolean isExhausted();

	/**
	 * Indicates whether this segment represents the end of the stream.
	 *
	 * @return true if this segment represents the end of the stream, otherwise false.
	 */
	public boolean isEndOfStream();

	public int available();

}
