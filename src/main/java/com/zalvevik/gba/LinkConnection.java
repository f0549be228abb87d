/*
 * Runs a two-peer session over a Bluetooth RFCOMM or TCP socket, framing every packet as a 4-byte
 * big-endian length followed by a 2-byte type and its payload. A LinkWorker thread connects, then
 * runSession walks a fixed handshake (version, ROM hash and name, attach, saved state) and reports
 * each stage to the handler as message codes 3, 4, 5 and 1. Code 2 with a reason reports the end
 * of the session. Outgoing packets are queued to a PacketSender thread. After the handshake,
 * incoming packets pass one at a time through pendingPacket to the thread calling processIncoming.
 * The handler side must answer message 4 with attachConsole, because the worker blocks until that
 * acknowledgement.
 */
package com.zalvevik.gba;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothSocket;
import android.os.Build;
import android.os.Handler;
import android.os.Message;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.UUID;

public final class LinkConnection {
	/**
	 * BluetoothLink passes this to createRfcommSocketToServiceRecord, so the remote device must
	 * offer a service under the same UUID.
	 */
	private static final UUID SPP_UUID = UUID
			.fromString("8b4e594c-f39c-457f-a4a4-a11c69f755c9");

	private final Handler handler;
	private boolean serverMode;

	private Console console;

	/**
	 * Handler message code that sendAndWait is blocked on; 0 means nothing is awaited. It is
	 * guarded by this object's monitor.
	 */
	private int awaitedMessage;
	private LinkWorker worker;
	private PacketReceiver receiver;
	private PacketSender sender;
	/**
	 * Single-slot mailbox from the worker (handOff) to processIncoming (takeIncoming); null means
	 * empty, so at most one received packet is ever buffered.
	 */
	private ByteBuffer pendingPacket;
	/**
	 * Set by disconnect so the worker's run() skips the message 2 report for a teardown started
	 * locally.
	 */
	private boolean aborted;

	public LinkConnection(Handler handler) {
		this.handler = handler;
	}

	public boolean isServerMode() {
		return serverMode;
	}

	public void connectBluetooth(String address) throws IOException {
		this.serverMode = false;
		startWorker(new BluetoothLink(address));
	}

	public void connectSocket(InetAddress address, int port) {
		this.serverMode = false;
		startWorker(new TcpLink(address, port));
	}

	public void disconnect(Link link) {
		if (worker == null) {
			throw new IllegalStateException();
		}

		// Set before the worker is woken, so run() already sees it when it exits.
		aborted = true;
		worker.interrupt();
		// Interrupting alone does not unblock a stream read; closing the socket makes readPacket
		// throw, which ends runSession.
		worker.cancel();

		try {
			worker.join();
			worker = null;
		} catch (InterruptedException e) {
			// ignore
		}

		// The sender is stopped only after the worker has exited, so runSession can no longer
		// queue packets to it.
		if (sender != null) {
			sender.interrupt();

			try {
				sender.join();
				sender = null;
			} catch (InterruptedException e) {
				// ignore
			}
		}

		if (console != null) {
			link.removeConsole(console);
			console = null;
		}
	}

	/**
	 * Blocks in takeIncoming and applies reset (5) and state (6) packets until a keys packet (4)
	 * arrives, then returns. Other types are skipped. For example, queued packets 5, 6, 4 cause a
	 * reset, a state load and setKeys, and then the call returns.
	 */
	public void processIncoming() throws InterruptedException {
		while (true) {
			ByteBuffer packet = takeIncoming();
			switch (packet.getShort()) {
			case 4:
				console.setKeys(packet.getInt());
				return;
			case 5:
				console.reset(false);
				break;
			case 6:
				loadState(packet);
				break;
			}
		}
	}

	/**
	 * Type 1 carrying the int 6; a peer in server mode rejects any other value with result 2.
	 */
	private void sendVersion() throws IOException {
		ByteBuffer packet = newPacket((short) 1, 4).putInt(6);
		sender.send(packet);
	}

	/**
	 * Layout after the type: raw hash bytes with no prefix, a 2-byte name length, then the name.
	 * runSession reads exactly 32 hash bytes, so romHash must encode to 32 bytes. A 10-byte name
	 * gives a 44-byte payload, a 46-byte length field and a 50-byte buffer.
	 */
	public void sendStringPair(String romHash, String romName) throws IOException {
		byte[] hashBytes = romHash.getBytes();
		byte[] nameBytes = romName.getBytes();
		ByteBuffer packet = newPacket((short) 2, hashBytes.length + 2
				+ nameBytes.length).put(hashBytes).putShort((short) nameBytes.length)
				.put(nameBytes);
		sender.send(packet);
	}

	/**
	 * Keeps the console for later incoming packets, sends the attach packet, and calls onAck(4) to
	 * release the worker waiting in sendAndWait.
	 */
	public void attachConsole(Console console) throws IOException {
		this.console = console;
		ByteBuffer packet = newPacket((short) 3);
		sender.send(packet);
		onAck(4);
	}

	public void sendKeys(int keys) throws IOException {
		ByteBuffer packet = newPacket((short) 4, 4).putInt(keys);
		sender.send(packet);
	}

	public void sendReset() throws IOException {
		ByteBuffer packet = newPacket((short) 5);
		sender.send(packet);
	}

	/**
	 * Payload is the state length as an int, then the bytes, the layout loadState reads back.
	 */
	public void sendState(byte[] state) throws IOException {
		ByteBuffer packet = newPacket((short) 6, state.length + 4)
				.putInt(state.length).put(state);
		sender.send(packet);
	}

	/**
	 * Returns 0 on success and 1 for a malformed length or a failed load. It returns 3 when the
	 * console reports -5. runSession returns these codes unchanged as its session result.
	 */
	private int loadState(ByteBuffer packet) {
		int stateLength = packet.getInt();
		// Rejecting negative or oversized lengths keeps the allocation bounded by the bytes
		// actually received.
		if (stateLength < 0 || stateLength > packet.remaining()) {
			return 1;
		}
		byte[] state = new byte[stateLength];
		packet.get(state);

		switch (console.loadStateFromMemory(state)) {
		case -5:
			return 3;
		case 0:
			return 0;
		default:
			return 1;
		}
	}

	/**
	 * Only one worker may run at a time; clearing aborted lets the new session's end be reported.
	 */
	private void startWorker(LinkWorker worker) {
		if (this.worker != null) {
			throw new IllegalStateException();
		}
		aborted = false;
		this.worker = worker;
		this.worker.start();
	}

	/**
	 * The type occupies 2 bytes of the framed length, and allocatePacket adds the 4-byte length
	 * prefix. The caller must fill exactly the remaining length, because the whole backing array
	 * is written.
	 */
	private ByteBuffer newPacket(short type, int length) {
		return PacketSender.allocatePacket(2 + length).putShort(type);
	}

	private ByteBuffer newPacket(short type) {
		return newPacket(type, 0);
	}

	/**
	 * Setting awaitedMessage after posting is fine, because onAck needs this monitor and wait() is
	 * the first point at which it is released. The loop re-checks because handOff and takeIncoming
	 * notify on the same monitor. An interrupt clears the wait and becomes an IOException, giving
	 * reason 1.
	 */
	private void sendAndWait(Message message) throws IOException {
		/*
		 * This allows outgoing messages to be synchronous with incoming
		 * communication.
		 */

		synchronized (this) {
			message.sendToTarget();
			awaitedMessage = message.what;
			try {
				while (true) {
					wait();
					if (awaitedMessage == 0) {
						break;
					}
				}
			} catch (InterruptedException e) {
				awaitedMessage = 0;
				throw new IOException();
			}
		}
	}

	/**
	 * Acknowledgements for a code that is not being awaited are ignored.
	 */
	private synchronized void onAck(int message) {
		if (awaitedMessage == message) {
			awaitedMessage = 0;
			notify();
		}
	}

	/**
	 * Holds the worker until the previous packet is taken, so the socket is not read further while
	 * the consumer lags. An interrupt from disconnect exits here.
	 */
	private void handOff(ByteBuffer packet) throws InterruptedException {
		synchronized (this) {
			while (pendingPacket != null) {
				wait();
			}
			pendingPacket = packet;
			notify();
		}
	}

	private ByteBuffer takeIncoming() throws InterruptedException {
		synchronized (this) {
			while (pendingPacket == null) {
				wait();
			}
			ByteBuffer packet = pendingPacket;
			pendingPacket = null;
			// Wakes a worker waiting in handOff for the slot to empty.
			notify();
			return packet;
		}
	}

	/**
	 * The client speaks first with its version, and the server answers only after checking the
	 * peer's. Both sides then read the peer's hash and name, wait for the local attach, and read
	 * the peer's attach and state packets. Any unexpected type or malformed field returns 2. Once
	 * message 1 is posted, every packet goes through handOff until the worker is interrupted.
	 */
	private int runSession(InputStream input, OutputStream output)
			throws IOException {
		receiver = new PacketReceiver(input);
		sender = new PacketSender(output);

		if (!serverMode) {
			sendVersion();
		}

		ByteBuffer packet = receiver.readPacket();
		if (packet.getShort() != 1) {
			return 2;
		}
		if (serverMode) {
			// Only server mode checks the version value; the client accepts any type-1 packet.
			if (packet.remaining() < 4 || packet.getInt() != 6) {
				return 2;
			}
			sendVersion();
		}

		handler.obtainMessage(3).sendToTarget();

		packet = receiver.readPacket();
		if (packet.getShort() != 2) {
			return 2;
		}
		// The hash field is fixed at 32 bytes; the name length is a signed short, so negative
		// values are rejected.
		byte[] hashBytes = new byte[32];
		if (packet.remaining() < hashBytes.length + 2) {
			return 2;
		}
		packet.get(hashBytes);
		short nameLength = packet.getShort();
		if (nameLength < 0 || nameLength > packet.remaining()) {
			return 2;
		}
		byte[] nameBytes = new byte[nameLength];
		packet.get(nameBytes);

		// Blocks this worker until attachConsole calls onAck(4).
		sendAndWait(handler.obtainMessage(4,
				new String[] { new String(hashBytes), new String(nameBytes) }));

		packet = receiver.readPacket();
		if (packet.getShort() != 3) {
			return 2;
		}

		// The client posts message 5 before the peer's state arrives, and the server posts it only
		// after loading the state.
		if (!serverMode) {
			handler.obtainMessage(5).sendToTarget();
		}

		packet = receiver.readPacket();
		if (packet.getShort() != 6) {
			return 2;
		}

		int result = loadState(packet);
		if (result != 0) {
			return result;
		}

		if (serverMode) {
			handler.obtainMessage(5).sendToTarget();
		}

		handler.obtainMessage(1).sendToTarget();

		// A failed read throws out of runSession; only an interrupt in handOff reaches the return
		// below.
		while (true) {
			try {
				handOff(receiver.readPacket());
			} catch (InterruptedException e) {
				break;
			}
		}

		return 0;
	}

	private abstract class LinkWorker extends Thread {
		@Override
		public void run() {
			// Stays 1 when an IOException ends the connection or the session.
			int reason = 1;
			try {
				reason = runConnection();
			} catch (IOException e) {
				// Will use the default reason code
			}
			if (!aborted) {
				handler.obtainMessage(2, reason, 0)
						.sendToTarget();
			}
		}

		protected abstract int runConnection() throws IOException;

		public abstract void cancel();
	}

	@TargetApi(Build.VERSION_CODES.ECLAIR)
	private class BluetoothLink extends LinkWorker {
		private final BluetoothSocket socket;

		public BluetoothLink(String address) throws IOException {
			BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
			socket = adapter.getRemoteDevice(address)
					.createRfcommSocketToServiceRecord(SPP_UUID);
			adapter.cancelDiscovery();
		}

		@Override
		public void cancel() {
			try {
				socket.close();
			} catch (IOException e) {
			}
		}

		@Override
		protected int runConnection() throws IOException {
			socket.connect();
			return runSession(socket.getInputStream(), socket.getOutputStream());
		}
	}

	private class TcpLink extends LinkWorker {
		private final Socket socket;
		private InetSocketAddress address;

		public TcpLink(InetAddress address, int port) {
			this.address = new InetSocketAddress(address, port);
			socket = new Socket();
		}

		@Override
		public void cancel() {
			try {
				socket.close();
			} catch (IOException e) {
			}
		}

		@Override
		protected int runConnection() throws IOException {
			socket.connect(address);
			address = null;

			try {
				// readFully retries on SocketTimeoutException, so the 500 ms timeout never ends a
				// session by itself. Failures applying either option are ignored.
				socket.setSoTimeout(500);
				socket.setTcpNoDelay(true);
			} catch (SocketException e) {
			}
			return runSession(socket.getInputStream(), socket.getOutputStream());
		}
	}

	private static class PacketReceiver {
		private final InputStream input;
		private final byte[] header;

		public PacketReceiver(InputStream input) {
			this.input = input;
			this.header = new byte[4];
		}

		public ByteBuffer readPacket() throws IOException {
			readFully(header);
			// Each byte is shifted and masked to undo sign extension; header 00 00 01 02 gives
			// 258. A set high bit gives a negative length, which the check below rejects.
			int length = (header[0] << 24) & 0xFF000000 | //
					(header[1] << 16) & 0x00FF0000 | //
					(header[2] << 8) & 0x0000FF00 | //
					(header[3] << 0) & 0x000000FF;
			// Every packet starts with its two-byte type.
			if (length < 2) {
				throw new IOException("Invalid packet length");
			}
			// Grow the buffer as data actually arrives
			byte[] packet = new byte[Math.min(length, 4096)];
			// A claimed length of 10000 is read as 4096 bytes, then the buffer grows to 8192 and
			// 10000 as each added part is filled.
			readFully(packet, 0, packet.length);
			while (packet.length < length) {
				int filled = packet.length;
				packet = Arrays.copyOf(packet,
						(int) Math.min(length, filled * 2L));
				readFully(packet, filled, packet.length - filled);
			}
			return ByteBuffer.wrap(packet);
		}

		public byte[] readFully(byte[] buffer) throws IOException {
			readFully(buffer, 0, buffer.length);
			return buffer;
		}

		/**
		 * Loops until count bytes have arrived; end of stream throws, and read timeouts are
		 * retried.
		 */
		private void readFully(byte[] buffer, int offset, int count)
				throws IOException {
			int totalBytesRead = 0;
			int bytesReadNow = 0;
			int remaining = count;

			while (totalBytesRead < count) {
				try {
					bytesReadNow = input.read(buffer, offset + totalBytesRead,
							remaining);
					if (bytesReadNow < 0) {
						// End of stream reached
						throw new IOException();
					}
					totalBytesRead += bytesReadNow;
					remaining -= bytesReadNow;
				} catch (SocketTimeoutException e) {
					// Timed out; keep reading
				}
			}
		}
	}

	/**
	 * The thread starts in the constructor and writes queued packets in FIFO order until the
	 * stream fails or it is interrupted. After that, send throws.
	 */
	private static class PacketSender extends Thread {
		private final ArrayList<ByteBuffer> queue;
		private final OutputStream output;

		public PacketSender(OutputStream output) {
			queue = new ArrayList<ByteBuffer>(4);
			this.output = output;
			start();
		}

		public static ByteBuffer allocatePacket(int length) {
			// The length field counts the type and payload but not itself, matching the header
			// readPacket decodes.
			return ByteBuffer.allocate(length + 4).putInt(length);
		}

		public void send(ByteBuffer packet) throws IOException {
			if (!isAlive()) {
				throw new IOException("Sender thread is dead.");
			}
			enqueue(packet);
		}

		@Override
		public void run() {
			try {
				while (true) {
					ByteBuffer packet = dequeue();
					// Writes the whole backing array and ignores the buffer's position.
					output.write(packet.array());
					output.flush();
				}
			} catch (IOException e) {
				// Cease when stream is closed
			} catch (InterruptedException e) {
				// Or when interrupted
			}
		}

		private synchronized void enqueue(ByteBuffer packet) {
			// The sender waits only while the queue is empty, so a notify is needed only on that
			// transition.
			if (queue.isEmpty()) {
				notify();
			}
			queue.add(packet);
		}

		private ByteBuffer dequeue() throws InterruptedException {
			synchronized (this) {
				while (queue.isEmpty()) {
					wait();
				}
				return queue.remove(0);
			}
		}
	}
}
