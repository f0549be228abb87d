/*
 * Stand-in for the remote link peer, a game's server, written from the client side of the
 * protocol in com.zalvevik.gba.LinkConnection. It listens on this machine's loopback address and
 * serves one client: packets are a 4-byte big-endian length, a 2-byte type and the payload.
 */
package com.zalvevik.gba.linkpeer;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;

/**
 * Answers version (1), ROM hash and name (2), console attached (3) and state (6), then each key
 * packet (4) with its own keys (none pressed); reset (5) and later states are read and dropped.
 * A peer of another protocol version does not go past the handshake: it answers every packet
 * with its version packet.
 */
public final class LinkPeer implements Runnable {

	private final ServerSocket server;
	private final int version;
	private final String romHash;
	private final String romName;
	private final Thread thread;
	private volatile int keyPackets;

	/** Listens on the loopback address at port, or at any free port for 0. */
	public LinkPeer(int port, int version, String romHash, String romName)
			throws IOException {
		server = new ServerSocket(port, 1, InetAddress.getLoopbackAddress());
		this.version = version;
		this.romHash = romHash;
		this.romName = romName;
		thread = new Thread(this);
		thread.start();
	}

	public int getPort() {
		return server.getLocalPort();
	}

	/** How many key packets of the client were answered. */
	public int getKeyPackets() {
		return keyPackets;
	}

	/** True once the client has gone and the session ended. */
	public boolean isFinished() {
		return !thread.isAlive();
	}

	public void close() throws IOException {
		server.close();
	}

	@Override
	public void run() {
		try (Socket socket = server.accept()) {
			DataInputStream in = new DataInputStream(socket.getInputStream());
			DataOutputStream out = new DataOutputStream(socket.getOutputStream());
			ByteBuffer packet = read(in);
			if (packet.getShort() != 1 || packet.getInt() != version) {
				while (true) {
					send(out, 1, ByteBuffer.allocate(4).putInt(version));
					read(in);
				}
			}
			send(out, 1, ByteBuffer.allocate(4).putInt(version));
			byte[] hash = romHash.getBytes();
			byte[] name = romName.getBytes();
			send(out, 2, ByteBuffer.allocate(hash.length + 2 + name.length).put(hash)
					.putShort((short) name.length).put(name));
			send(out, 3, ByteBuffer.allocate(0));
			byte[] state = null;
			while (true) {
				packet = read(in);
				switch (packet.getShort()) {
				case 4:
					send(out, 4, ByteBuffer.allocate(4).putInt(0));
					keyPackets++;
					break;
				case 6:
					// The client's state opens the session; the peer answers with the same state.
					if (state == null) {
						state = new byte[packet.remaining()];
						packet.get(state);
						send(out, 6, ByteBuffer.wrap(state));
					}
					break;
				}
			}
		} catch (IOException e) {
			// the client hung up, or close() stopped the wait
		}
	}

	private static ByteBuffer read(DataInputStream in) throws IOException {
		byte[] packet = new byte[in.readInt()];
		in.readFully(packet);
		return ByteBuffer.wrap(packet);
	}

	private static void send(DataOutputStream out, int type, ByteBuffer payload)
			throws IOException {
		out.writeInt(2 + payload.capacity());
		out.writeShort(type);
		out.write(payload.array());
		out.flush();
	}
}
