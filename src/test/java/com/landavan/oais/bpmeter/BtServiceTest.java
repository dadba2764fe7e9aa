/*
 * Drives BtService under Robolectric with the test itself as the OnListenState listener, so the
 * service's callbacks land in three blocking queues: states, written packets and read packets.
 * Tests poll those queues with timeouts. A single remote device is used, and its shadow socket
 * acts as the meter's end: bytes the service writes appear on the socket's output sink, and bytes
 * fed into its input reach the service's reader. Private worker threads are read out by reflection
 * so tests can wait for them to end.
 */
package com.landavan.oais.bpmeter;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;

import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBluetoothAdapter;

@RunWith(RobolectricTestRunner.class)
public class BtServiceTest implements BtService.OnListenState {

	/**
	 * These are blocking queues because callbacks arrive on the service's threads while the test
	 * thread polls.
	 */
	private final LinkedBlockingQueue<Integer> states = new LinkedBlockingQueue<Integer>();
	private final LinkedBlockingQueue<byte[]> written = new LinkedBlockingQueue<byte[]>();
	private final LinkedBlockingQueue<byte[]> read = new LinkedBlockingQueue<byte[]>();
	private BtService service;
	private BluetoothDevice meter;
	private BluetoothSocket socket;

	@Override
	public void onStateChange(int state) {
		states.add(state);
	}

	/**
	 * Any state other than DATA_WRITE is filed as read.
	 */
	@Override
	public void onDataChange(int state, byte[] data) {
		(state == BtService.DATA_WRITE ? written : read).add(data);
	}

	@Before
	public void setUp() throws Exception {
		service = new BtService();
		service.setOnListenState(this);
		meter = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55");
		// The device hands the same socket to every caller, so the test sees the link's far end.
		socket = meter.createRfcommSocketToServiceRecord(Common.UUID_SECURE);
	}

	@After
	public void tearDown() {
		service.stop();
	}

	/** Waits for the given state, failing on timeout; returns the states seen before it. */
	private List<Integer> awaitState(int state) throws InterruptedException {
		List<Integer> before = new ArrayList<Integer>();
		while (true) {
			// A null from poll means ten seconds passed with no new state. The assertion then
			// fails and lists the states seen so far. The limit applies per poll, so the whole
			// wait can run longer.
			Integer next = states.poll(10, TimeUnit.SECONDS);
			assertNotNull("no state " + state + " after " + before, next);
			// next is an Integer and state an int, so == unboxes and compares values.
			if (next == state) {
				return before;
			}
			before.add(next);
		}
	}

	private Thread worker(String name) throws Exception {
		// getDeclaredField throws NoSuchFieldException if the named field doesn't exist, which
		// fails the calling test.
		Field field = BtService.class.getDeclaredField(name);
		field.setAccessible(true);
		return (Thread) field.get(service);
	}

	private void connect() throws InterruptedException {
		service.connect(meter, Common.UUID_SECURE, true);
		// CONNECTING must be reported before CONNECTED, not just CONNECTED on its own.
		assertTrue(awaitState(BtService.STATE_CONNECTED).contains(BtService.STATE_CONNECTING));
	}

	@Test
	public void connectReportsConnectingThenConnected() throws Exception {
		connect();
		assertEquals(BtService.STATE_CONNECTED, service.getBtState());
	}

	@Test
	public void connectToASocketThatFailsReportsTheFailure() throws Exception {
		// The shared socket is closed before the connect, and the test then expects CONNECT_FAILED
		// with no CONNECTED reported before it.
		socket.close();
		service.connect(meter, Common.UUID_SECURE, true);
		assertFalse(awaitState(BtService.STATE_CONNECT_FAILED).contains(BtService.STATE_CONNECTED));
	}

	@Test
	public void writeSendsOnlyWhileConnected() throws Exception {
		byte[] start = DataPacket.request(DataPacket.CMD_START);
		// Before any link exists, the write must reach neither the listener nor the socket's sink.
		service.write(start);
		assertTrue(written.isEmpty());
		assertEquals(0, shadowOf(socket).getOutputStreamSink().available());

		connect();
		service.write(start);
		byte[] sent = new byte[5];
		// A request frame is five bytes, so exactly five should be waiting on the sink.
		assertEquals(5, shadowOf(socket).getOutputStreamSink().read(sent));
		assertArrayEquals(start, sent);
		assertArrayEquals(start, written.poll(10, TimeUnit.SECONDS));
	}

	@Test
	public void framesReadTogetherAreEachReportedBeforeTheLostLink() throws Exception {
		connect();
		final byte[] first = DataPacket.response(DataPacket.RSP_SUCCESS);
		final byte[] second = DataPacket.response(DataPacket.RSP_BUSY);
		// The meter sends its last two frames in one write from a thread that then ends, which
		// closes the input side.
		Thread peer = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					// first is six bytes; copyOf pads it with zeros to twelve, and the arraycopy
					// fills bytes 6 to 11 with second, so both frames sit back to back.
					byte[] both = Arrays.copyOf(first, 12);
					System.arraycopy(second, 0, both, 6, 6);
					shadowOf(socket).getInputStreamFeeder().write(both);
				} catch (Exception e) {
					throw new RuntimeException(e);
				}
			}
		});
		peer.start();
		// join makes sure the bytes are written and the peer thread has ended before the wait
		// begins.
		peer.join();
		awaitState(BtService.STATE_CONNECT_INTERRUPT);
		// poll without a timeout is enough, because both frames must already be reported before
		// the interrupt state that awaitState has just seen.
		assertArrayEquals(first, read.poll());
		assertArrayEquals(second, read.poll());
	}

	@Test
	public void stopClosesTheSocketOfABlockedConnect() throws Exception {
		// blockConnect makes connect hang, so only stop can end the connecting worker.
		shadowOf(socket).blockConnect();
		service.connect(meter, Common.UUID_SECURE, true);
		// The thread is taken before stop so it can still be joined afterwards.
		Thread worker = worker("connectThread");
		service.stop();
		awaitState(BtService.STATE_NONE);
		// join gives up after ten seconds, and isAlive then shows whether the thread really ended.
		worker.join(10000);
		assertFalse(worker.isAlive());
		assertFalse(socket.isConnected());
	}

	@Test
	public void aNewLinkKeepsItsStateWhenTheOldWorkerEnds() throws Exception {
		connect();
		// This is the first link's worker. Listening starts a new link, and when the old worker
		// ends it must not overwrite STATE_LISTEN.
		Thread worker = worker("mutualThread");
		service.listen(Common.BT_NAME, Common.UUID_SECURE, true);
		worker.join(10000);
		assertFalse(worker.isAlive());
		assertEquals(BtService.STATE_LISTEN, service.getBtState());
	}

	/** An adapter that can't make the secure server socket, as with Bluetooth turned off. */
	@Implements(BluetoothAdapter.class)
	public static class ShadowAdapterOff extends ShadowBluetoothAdapter {
		/**
		 * Every call throws, so listening with the secure socket can never get a server socket.
		 */
		@Implementation
		protected BluetoothServerSocket listenUsingRfcommWithServiceRecord(String name, UUID uuid) throws IOException {
			throw new IOException("Bluetooth is off");
		}
	}

	@Test
	@Config(shadows = ShadowAdapterOff.class)
	public void socketsThatCannotBeMadeReportFailures() throws Exception {
		// A secure listen reaches the overridden method, so the service is expected to report
		// LISTEN_FAILED rather than let the exception escape.
		service.listen(Common.BT_NAME, Common.UUID_SECURE, true);
		awaitState(BtService.STATE_LISTEN_FAILED);
		// With Bluetooth off the framework can't make the insecure client socket either.
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
		service.connect(meter, Common.UUID_SECURE, false);
		awaitState(BtService.STATE_CONNECT_FAILED);
	}
}
