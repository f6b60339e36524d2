/*
 * Drives the peer's video stream through state.value. configure sends a size and waits for
 * setWidth to set 1; start requires 1 and waits for allocateBuffers to set 2; stop requires 2,
 * waits, and then sets 1. Frame buffers cycle from bufferPool through takeBuffer, into frameQueue
 * through addFrame, out through nextFrame and back through returnBuffer, with each side guarded by
 * its own lock. cancel wakes the pool, queue and state waiters.
 */
package communication.handler.video;

import communication.handler.MessageHandler;
import communication.protocol.ProtocolReader;
import communication.protocol.ProtocolWriter;

import java.io.IOException;
import java.util.Stack;
import java.util.Vector;

public final class VideoHandler extends MessageHandler {
	private int width;
	private int height;
	private int bufferCount;
	private VideoState state;
	private Stack bufferPool;
	private Vector frameQueue;

	private Object poolLock = new Object();
	private Object queueLock = new Object();

	public final int attach(ProtocolReader channel, ProtocolWriter protocol) {
		this.state = new VideoState();
		this.bufferPool = new Stack();
		this.frameQueue = new Vector();
		super.attach(channel, protocol);
		channel.setVideoHandler(this);

		// Mask 8 places this handler in slot 3 of the controller.
		return 8;
	}

	public final void release() {
		this.channel.setVideoHandler(null);
		this.state = null;
		this.bufferPool = null;
		this.frameQueue = null;
		super.release();
	}

	public final void cancel() {
		try {
			// returnBuffer throws once cancelled is set, so the null entry that wakes a takeBuffer
			// waiter is pushed before super.cancel().
			returnBuffer(null);
		} catch (InterruptedException ie) {
		}
		super.cancel();
		// A null frame wakes a nextFrame waiter, which then throws on its cancelled check.
		addFrame(null);
		synchronized (this.state) {
			this.state.notify();
		}
	}

	public final void setWidth(int width, int quality) {
		synchronized (this.state) {
			this.width = width;
			// The height is three quarters of the width, so 160 gives 120.
			this.height = 3 * width / 4;
			this.state.value = 1;
			this.state.notify();
		}
	}

	public final void allocateBuffers(int length) {
		synchronized (this.state) {
			this.state.value = 2;
			this.state.notify();

			synchronized (this.queueLock) {
				this.frameQueue.ensureCapacity(this.bufferCount);
			}
			synchronized (this.poolLock) {
				// Creates bufferCount arrays of the given length. With 4, the loop pushes four
				// arrays and leaves bufferCount at -1, so a new start must set it again.
				while (this.bufferCount-- > 0) {
					this.bufferPool.push(new byte[length]);
				}
			}
		}
	}

	public final void clearBuffers() {
		synchronized (this.state) {
			// Setting 3 and notifying wakes a stop waiting on state, which then writes 1. The
			// queue notify wakes nextFrame, which returns null when the queue is empty.
			this.state.value = 3;
			this.state.notify();

			synchronized (this.poolLock) {
				this.bufferPool.removeAllElements();
			}
			synchronized (this.queueLock) {
				this.frameQueue.removeAllElements();
				this.queueLock.notify();
			}
		}
	}

	public final synchronized void configure(int width, int height,
			int quality, int filter) throws IOException, InterruptedException {
		if (this.cancelled) {
			throw new InterruptedException("Operation cancelled");
		}
		// The width must be a multiple of 8 and the height exactly three quarters of it. 160x120
		// passes because 8*120 equals 6*160, while 160x100 is rejected.
		if (((width & 7) != 0) || (8 * height != 6 * width)) {
			throw new IllegalArgumentException(
					"Video frame size must be multiple of 8x6");
		}
		synchronized (this.state) {
			if (this.state.value == 2) {
				throw new IllegalArgumentException(
						"Video streaming must not be active during configuration");
			}
			this.state.value = 0;

			this.protocol.sendVideoSize(width, quality, filter);
			this.state.wait();
		}

		if (this.cancelled) {
			throw new InterruptedException("Operation cancelled");
		}
	}

	public final synchronized void start(int chunkSize, int bufferCount)
			throws IOException, InterruptedException {
		if (this.cancelled) {
			throw new InterruptedException("Operation cancelled");
		}
		if (bufferCount == 0) {
			// A count of 0 falls back to four buffers. allocateBuffers reads the count when the
			// peer's reply arrives.
			bufferCount = 4;
		}

		synchronized (this.state) {
			if (this.state.value != 1) {
				throw new IllegalArgumentException(
						"Video streaming must be configured before activation");
			}
			this.bufferCount = bufferCount;

			this.protocol.sendVideoStart(chunkSize);
			this.state.wait();
		}
		if (this.cancelled) {
			throw new InterruptedException("Operation cancelled");
		}
	}

	public final synchronized void stop() throws IOException,
			InterruptedException {
		if (this.cancelled) {
			throw new InterruptedException("Operation cancelled");
		}
		synchronized (this.state) {
			if (this.state.value != 2) {
				throw new IllegalArgumentException(
						"Video streaming must be active before stopping");
			}

			this.protocol.sendVideoStop();
			this.state.wait();
			this.state.value = 1;
		}

		if (this.cancelled) {
			throw new InterruptedException("Operation cancelled");
		}
	}

	public final byte[] takeBuffer() {
		synchronized (this.poolLock) {
			if (this.bufferPool.size() == 0) {
				// Waits only once for a returned buffer; an interrupt gives null.
				try {
					this.poolLock.wait();
				} catch (InterruptedException ie) {
					return null;
				}
			}
			return (byte[]) this.bufferPool.pop();
		}
	}

	public final void addFrame(byte[] buffer) {
		synchronized (this.queueLock) {
			this.frameQueue.addElement(buffer);
			this.queueLock.notify();
		}
	}

	public final byte[] nextFrame() throws InterruptedException {
		if (this.cancelled) {
			throw new InterruptedException("Operation cancelled");
		}
		synchronized (this.state) {
			if (this.state.value != 2) {
				return null;
			}
		}

		byte[] buffer = null;

		synchronized (this.queueLock) {
			// Waits only once. After waking, the queue can still be empty, as it is after
			// clearBuffers, and then null is returned.
			if (this.frameQueue.size() == 0) {
				try {
					this.queueLock.wait();
				} catch (InterruptedException ie) {
					return null;
				}
			}
			if (this.cancelled) {
				throw new InterruptedException("Operation cancelled");
			}

			if (this.frameQueue.size() > 0) {
				// Frames leave in arrival order, from the front of the queue.
				buffer = (byte[]) this.frameQueue.firstElement();
				this.frameQueue.removeElementAt(0);
			}

			return buffer;
		}
	}

	public final void returnBuffer(byte[] buffer) throws InterruptedException {
		if (this.cancelled) {
			throw new InterruptedException("Operation cancelled");
		}
		synchronized (this.poolLock) {
			this.bufferPool.push(buffer);
			this.poolLock.notify();
		}
		if (this.cancelled) {
			throw new InterruptedException("Operation cancelled");
		}
	}

	public final int getHeight() {
		return this.height;
	}

	public final int getWidth() {
		return this.width;
	}
}
