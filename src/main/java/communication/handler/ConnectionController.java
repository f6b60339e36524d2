/*
 * Manages one stream connection. start opens it, wires the ProtocolReader input and the
 * ProtocolWriter output, and runs a reader thread that processes incoming commands until the
 * stream ends or fails. Handlers claim slots by bit, and setup offers their combined mask to the
 * peer; the reply narrows the mask and cancels handlers that are left out. ping and setup block
 * the caller on their own Signal until the reader thread's onPong or onSetupReply sets it.
 * Teardown goes through disconnect or shutdown, and the closed flag lets only the first of them
 * tear down.
 */
package communication.handler;

import communication.protocol.ProtocolReader;
import communication.protocol.ProtocolWriter;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

import midlet.IdroidControlMIDlet;
import midlet.connection.StreamChannel;

public final class ConnectionController implements Runnable {

	private ProtocolWriter protocol;
	private ProtocolReader channel;
	private MessageHandler[] handlers;

	private int handlerMask;
	private int baudRate;
	private StreamChannel connection;
	private Thread thread;
	private Vector listeners;

	public static boolean interruptEnabled = true;
	public static boolean daemonEnabled = true;
	private boolean connected;
	private volatile boolean closed;
	private Signal pingLock;
	private Signal setupLock;

	public ConnectionController(StreamChannel connection, int baudRate) {
		this.connection = connection;
		this.pingLock = new Signal();
		this.setupLock = new Signal();
		this.protocol = new ProtocolWriter();
		this.channel = new ProtocolReader();
		this.channel.setBasicHandler(this);
		// The thread is created once, so start can succeed only once per instance, because
		// Thread.start rejects a second call.
		this.thread = new Thread(this);
		this.handlers = new MessageHandler[8];
		this.listeners = new Vector(1);
		this.baudRate = baudRate;
	}

	private void clearHandlers() {
		for (int i = 0; i < this.handlers.length; i++) {
			if (this.handlers[i] != null) {
				this.handlers[i].release();
				this.handlers[i] = null;
			}
		}
		// Listeners are dropped along with the handlers, so after a teardown they must be added
		// again to hear later events.
		listeners.removeAllElements();
	}

	private void stopHandlers() {
		for (int i = 0; i < this.handlers.length; i++) {
			if (this.handlers[i] != null) {
				this.handlers[i].cancel();
			}
		}
	}

	public final synchronized void addHandler(MessageHandler handler) {
		final int bits = handler.attach(this.channel, this.protocol);
		for (int i = 0; i < this.handlers.length; i++) {
			// CommandHandler returns 1 and takes slot 0, and VideoHandler returns 8 and takes slot
			// 3, leaving handlerMask at 9. A later handler claiming bit 0 or 3 is rejected.
			if ((bits & (1 << i)) != 0) {
				if (this.handlers[i] != null) {
					throw new IllegalArgumentException(
							"Duplicate <handler> found, cannot proceed");
				}
				this.handlers[i] = handler;
			}
		}
		this.handlerMask |= bits;
	}

	private void notifyListeners(boolean connected) {
		this.connected = connected;
		Enumeration elements = this.listeners.elements();
		while (elements.hasMoreElements()) {
			if (connected) {
				((IdroidControlMIDlet) elements.nextElement()).onConnected();
			} else {
				((IdroidControlMIDlet) elements.nextElement()).onDisconnected();
			}
		}
	}

	public final synchronized void addListener(IdroidControlMIDlet listener) {
		if (listener == null)
			throw new IllegalArgumentException(
					"Connection <listener> cannot be null");
		this.listeners.addElement(listener);
	}

	public final synchronized boolean start() {
		try {
			if (!this.connection.open()) {
				this.connection.close();
				return false;
			}

			this.channel.attach(this.connection.getInput(),
					(this.connection.getMode() & 1) != 0);
			this.protocol.setOut(this.connection.getOutput());
		} catch (IOException ioe) {
			closeConnection();
			return false;
		}

		this.connected = true;
		this.closed = false;
		if (daemonEnabled) {
			this.thread.setDaemon(true);
		}
		this.thread.start();
		return true;
	}

	// Returns true once the reader thread has terminated.
	public final synchronized boolean disconnect(boolean silent) {
		if (!this.connected) {
			return true;
		}
		if (!silent) {
			try {
				this.protocol.sendDisconnect();
			} catch (IOException ioe) {
			}
		}
		// Stopping the reader and then sleeping a second gives the run loop time to leave
		// processCommand on its own. The interrupt is the fallback if it has not.
		this.channel.stop();
		try {
			Thread.sleep(1000L);
		} catch (Exception e) {
		}
		if (this.thread.isAlive() && interruptEnabled) {
			this.thread.interrupt();
		}
		// The reader thread's shutdown needs this object's monitor, which disconnect holds. It
		// therefore waits until disconnect returns, then finds closed already set and does
		// nothing.
		if (!this.closed) {
			this.closed = true;
			stopHandlers();
			closeConnection();
			notifyListeners(false);
			if (this.thread.isAlive()) {
				try {
					Thread.sleep(1000L);
					if (interruptEnabled) {
						this.thread.interrupt();
					}
				} catch (Exception e) {
				}
			}
			clearHandlers();
		}
		// True only when the reader thread has already ended; it can still be alive while blocked
		// on this monitor in shutdown.
		return !this.thread.isAlive();
	}

	private void closeConnection() {
		this.channel.detachIn();
		this.protocol.detachOut();
		try {
			connection.close();
		} catch (IOException ioe) {
			ioe.printStackTrace();
		}
	}

	public final boolean isConnected() {
		return this.connected;
	}

	public final void run() {
		notifyListeners(true);

		try {
			// Loops until processCommand returns false or throws; either way, shutdown then tears
			// the connection down.
			while (this.channel.processCommand())
				;
		} catch (Exception ioe) {
			ioe.printStackTrace();
		}

		shutdown();
	}

	public final boolean ping(long timeout) {
		if (!this.connected) {
			return false;
		}
		// The ping is sent while pingLock is held, so onPong cannot set the flag until wait
		// releases the lock, and no pong is missed. A negative timeout only sends, and a timeout
		// of 0 waits with no limit, as Object.wait(0) does.
		synchronized (this.pingLock) {
			this.pingLock.signalled = false;
			try {
				this.protocol.sendPing();
			} catch (IOException ioe) {
				ioe.printStackTrace();
				shutdown();
				return false;
			}
			if (timeout < 0) {
				return true;
			}
			try {
				this.pingLock.wait(timeout);
			} catch (InterruptedException ie) {
				return false;
			}
			if (!this.pingLock.signalled) {
				System.err.println("ping timed out");
			}
			return this.pingLock.signalled;
		}
	}

	private void shutdown() {
		synchronized (this) {
			// closed makes teardown run once, whether shutdown is reached from run, from a failed
			// ping or setup send, or after disconnect.
			if (!this.closed) {
				this.closed = true;
				stopHandlers();
				closeConnection();
				notifyListeners(false);
				clearHandlers();
			}
		}
	}

	public final boolean setup(long timeout) {
		if (!this.connected) {
			return false;
		}
		synchronized (this.setupLock) {
			this.setupLock.signalled = false;
			try {
				this.protocol.sendSetup(this.handlerMask, this.baudRate);
			} catch (IOException ioe) {
				ioe.printStackTrace();
				shutdown();
				return false;
			}
			if (timeout < 0) {
				return true;
			}
			try {
				this.setupLock.wait(timeout);
			} catch (InterruptedException ie) {
				return false;
			}
			if (!this.setupLock.signalled) {
				System.err.println("setup timed out");
			}
			return this.setupLock.signalled;
		}
	}

	public final void onPong() {
		System.out.println("rx Pong");
		synchronized (this.pingLock) {
			this.pingLock.signalled = true;
			this.pingLock.notify();
		}
	}

	public final void onSetupReply(int bits, int baudRate) {
		synchronized (this) {
			this.baudRate = baudRate;
			// Only slots that both sides accept survive. For example, mask 9 and reply bits 1 give
			// mask 1, so the handler in slot 3 is cancelled. The reply's baud rate replaces the
			// requested one.
			this.handlerMask &= bits;

			for (int i = 0; i < this.handlers.length; i++) {
				if (((this.handlerMask & (1 << i)) == 0)
						&& (this.handlers[i] != null)) {
					this.handlers[i].cancel();
				}
			}

			synchronized (this.setupLock) {
				this.setupLock.signalled = true;
				this.setupLock.notify();
			}
		}
	}

	public final void onPing() {
		try {
			this.protocol.sendPong();
		} catch (IOException ioe) {
			// A failed pong write stops the reader, so run ends and shuts the connection down.
			this.channel.stop();
		}
	}
}
