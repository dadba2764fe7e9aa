package com.landavan.oais.bpmeter;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BtServiceTest implements BtService.OnListenState {

	private final LinkedBlockingQueue<Integer> states = new LinkedBlockingQueue<Integer>();
	private final LinkedBlockingQueue<byte[]> written = new LinkedBlockingQueue<byte[]>();
	private BtService service;
	private BluetoothDevice meter;
	private BluetoothSocket socket;

	@Override
	public void onStateChange(int state) {
		states.add(state);
	}

	@Override
	public void onDataChange(int state, byte[] data) {
		if (state == BtService.DATA_WRITE) {
			written.add(data);
		}
	}

	@Before
	public void setUp() throws Exception {
		service = new BtService();
		service.onListenStateChange(this);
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
			Integer next = states.poll(10, TimeUnit.SECONDS);
			assertNotNull("no state " + state + " after " + before, next);
			if (next == state) {
				return before;
			}
			before.add(next);
		}
	}

	private void connect() throws InterruptedException {
		service.connect(meter, Common.UUID_SECURE, true);
		assertTrue(awaitState(BtService.STATE_CONNECTED).contains(BtService.STATE_CONNECTING));
	}

	@Test
	public void connectReportsConnectingThenConnected() throws Exception {
		connect();
		assertEquals(BtService.STATE_CONNECTED, service.getBtState());
	}

	@Test
	public void connectToASocketThatFailsReportsTheFailure() throws Exception {
		socket.close();
		service.connect(meter, Common.UUID_SECURE, true);
		assertFalse(awaitState(BtService.STATE_CONNECT_FAILED).contains(BtService.STATE_CONNECTED));
	}

	@Test
	public void writeSendsOnlyWhileConnected() throws Exception {
		byte[] start = DataPacket.request(DataPacket.CMD_START);
		service.write(start);
		assertTrue(written.isEmpty());
		assertEquals(0, shadowOf(socket).getOutputStreamSink().available());

		connect();
		service.write(start);
		byte[] sent = new byte[5];
		assertEquals(5, shadowOf(socket).getOutputStreamSink().read(sent));
		assertArrayEquals(start, sent);
		assertArrayEquals(start, written.poll(10, TimeUnit.SECONDS));
	}

	@Test
	public void lostLinkReportsTheInterruption() throws Exception {
		connect();
		// The meter sends its last frame from a thread that then ends, which closes the input side.
		Thread peer = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					shadowOf(socket).getInputStreamFeeder().write(DataPacket.response(DataPacket.RSP_SUCCESS));
				} catch (Exception e) {
					throw new RuntimeException(e);
				}
			}
		});
		peer.start();
		peer.join();
		awaitState(BtService.STATE_CONNECT_INTERRUPT);
	}

	@Test
	public void stopReportsNoneAndEndsTheWorker() throws Exception {
		connect();
		Field field = BtService.class.getDeclaredField("mutualThread");
		field.setAccessible(true);
		Thread worker = (Thread) field.get(service);
		service.stop();
		awaitState(BtService.STATE_NONE);
		worker.join(10000);
		assertFalse(worker.isAlive());
	}
}
