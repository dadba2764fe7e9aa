/*
 * Checks DataPacket's frame building and its incremental parser, along with CRC8 and two helpers
 * from Common. Parser tests put bytes into a ByteBuffer and then call parseByteBuffer. That call
 * should return one whole frame or null. Any bytes it doesn't use should stay at the start of the
 * buffer, with the position just past them.
 */
package com.landavan.oais.bpmeter;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.nio.ByteBuffer;
import java.util.Arrays;

import org.junit.Test;

public class DataPacketTest {

	/**
	 * The six-byte success response serves as the sample frame in every parser test.
	 */
	private static final byte[] FRAME = DataPacket.response(DataPacket.RSP_SUCCESS);

	/** Appends bytes the way TMutual's read does: into buf's free space, moving its position. */
	private static byte[] feed(ByteBuffer buf, byte[] bytes) {
		buf.put(bytes);
		return DataPacket.parseByteBuffer(buf);
	}

	private static byte[] held(ByteBuffer buf) {
		// Copies only the bytes before position, which are the bytes the parser kept.
		return Arrays.copyOf(buf.array(), buf.position());
	}

	@Test
	public void framesRequestsAndResponsesWithTheirCrc() {
		byte[] head = {(byte) 0xBE, (byte) 0xB0, 0x01, (byte) 0xC0};
		byte[] req = DataPacket.request(DataPacket.CMD_START);
		assertEquals(5, req.length);
		assertArrayEquals(head, Arrays.copyOf(req, 4));
		// The trailing CRC byte covers only the four bytes before it.
		assertEquals(CRC8.encode(head), req[4]);

		byte[] rspHead = {(byte) 0xD0, (byte) 0xC2, 0x02, 0x00, 0x00};
		assertEquals(6, FRAME.length);
		assertArrayEquals(rspHead, Arrays.copyOf(FRAME, 5));
		assertEquals(CRC8.encode(rspHead), FRAME[5]);
	}

	@Test
	public void crcMatchesTheWorkedExample() {
		// The one-argument encode must give the same result as passing 0x8C explicitly.
		assertEquals((byte) 0x5E, CRC8.encode(new byte[]{0x01}, 0x8C));
		assertEquals((byte) 0x5E, CRC8.encode(new byte[]{0x01}));
	}

	@Test
	public void parseWaitsForAWholeFrame() {
		ByteBuffer buf = ByteBuffer.allocate(128);
		assertNull(feed(buf, Arrays.copyOf(FRAME, 3)));
		assertArrayEquals(Arrays.copyOf(FRAME, 3), held(buf));
		// Three bytes alone give null; the remaining three complete the frame, and the buffer is
		// emptied back to position 0.
		assertArrayEquals(FRAME, feed(buf, Arrays.copyOfRange(FRAME, 3, 6)));
		assertEquals(0, buf.position());
	}

	@Test
	public void parseDropsABufferWithoutTheResponseHead() {
		ByteBuffer buf = ByteBuffer.allocate(128);
		// A request doesn't begin with the response head, so the buffer is dropped. A lone zero
		// byte is dropped the same way.
		assertNull(feed(buf, DataPacket.request(DataPacket.CMD_START)));
		assertNull(feed(buf, new byte[]{0x00}));
		assertEquals(0, buf.position());
	}

	@Test
	public void parseReturnsTheFirstFrameAndKeepsTheNext() {
		byte[] second = DataPacket.response(DataPacket.RSP_BUSY);
		byte[] both = Arrays.copyOf(FRAME, 12);
		System.arraycopy(second, 0, both, 6, 6);
		ByteBuffer buf = ByteBuffer.allocate(128);
		// Twelve bytes go in and only the first frame comes out; the second stays at the start of
		// the buffer and parses on the next call.
		assertArrayEquals(FRAME, feed(buf, both));
		assertArrayEquals(second, held(buf));
		assertArrayEquals(second, DataPacket.parseByteBuffer(buf));
	}

	@Test
	public void captureAndFormat() {
		byte[] d = {0, 1, 2, 3, 4, 5};
		// capture's end index is included: from 2 to 4 yields three bytes.
		assertArrayEquals(new byte[]{2, 3, 4}, DataPacket.capture(d, 2, 4));
		assertEquals("ab-cd-ef-", Common.format("abcdef", 2, "-"));
		assertEquals("ab", Common.format("ab", 2, "-"));
	}
}
