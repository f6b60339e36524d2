/*
 * Sends channel commands and value requests, then blocks the caller until the reader thread
 * delivers the reply through respondTrue/respondFalse or storeValue/storeValues2/storeValues3.
 * replyLock and requestLock each allow one outstanding command and one outstanding request at a
 * time. The boolResult and intsResult monitors carry the reply itself, and cancel wakes both kinds
 * of waiter.
 */
package communication.handler.internal;

import communication.handler.MessageHandler;
import communication.protocol.ProtocolReader;
import communication.protocol.ProtocolWriter;

import java.io.IOException;

public final class CommandHandler extends MessageHandler {
	private Object requestLock;
	private Object replyLock;
	private BoolResult boolResult;
	private IntsResult intsResult;

	public final int attach(ProtocolReader channel, ProtocolWriter protocol) {
		super.attach(channel, protocol);
		this.requestLock = new Object();
		this.replyLock = new Object();
		this.boolResult = new BoolResult();
		this.intsResult = new IntsResult();
		channel.setInternalHandler(this);

		// Mask 1 places this handler in slot 0 of the controller.
		return 1;
	}

	public final void release() {
		this.channel.setInternalHandler(null);
		this.boolResult = null;
		this.intsResult = null;
		super.release();
	}

	public final void cancel() {
		super.cancel();
		// clearResult nulls the pending array so that a waiting requestCommand counts as failed,
		// and respondFalse wakes a waiting sendCommand. Each of them rechecks cancelled after
		// waking.
		clearResult();
		respondFalse();
	}

	public final void respondFalse() {
		synchronized (this.boolResult) {
			this.boolResult.value = false;
			this.boolResult.notify();
		}
	}

	public final void respondTrue() {
		synchronized (this.boolResult) {
			this.boolResult.value = true;
			this.boolResult.notify();
		}
	}

	public final void clearResult() {
		synchronized (this.intsResult) {
			this.intsResult.values = null;
			this.intsResult.notify();
		}
	}

	/**
	 * The values go straight into the array that a pending requestCommand installed, so a reply
	 * needs such a request in flight.
	 */
	public final void storeValue(int v1) {
		synchronized (this.intsResult) {
			this.intsResult.values[0] = v1;
			this.intsResult.notify();
		}
	}

	public final void storeValues2(int v1, int v2) {
		synchronized (this.intsResult) {
			this.intsResult.values[0] = v1;
			this.intsResult.values[1] = v2;
			this.intsResult.notify();
		}
	}

	public final void storeValues3(int v1, int v2, int v3) {
		synchronized (this.intsResult) {
			this.intsResult.values[0] = v1;
			this.intsResult.values[1] = v2;
			this.intsResult.values[2] = v3;
			this.intsResult.notify();
		}
	}

	public final boolean sendCommand(int channelType, int channelIndex, int[] value)
			throws IOException, InterruptedException {
		if (this.cancelled) {
			throw new InterruptedException("Operation cancelled");
		}
		final boolean flag;
		synchronized (this.replyLock) {
			synchronized (this.boolResult) {
				// The array length picks the message: 1 value sends a triple, 2 a quad and 3 a
				// quint. Any other length throws before anything is sent.
				switch (value.length) {
					case 1:
						this.protocol.sendChannelTriple(channelType, channelIndex,
								value[0]);
						break;
					case 2:
						this.protocol.sendChannelQuad(channelType, channelIndex,
								value[0], value[1]);
						break;
					case 3:
						this.protocol.sendChannelQuint(channelType, channelIndex,
								value[0], value[1], value[2]);
						break;
					default:
						throw new IllegalArgumentException(
								"Unsupported array length for argument <value>");
				}

				// Sending while boolResult is held keeps respondTrue or respondFalse from running
				// before this wait starts, so the reply cannot be lost. The wait has no timeout.
				this.boolResult.wait();
				flag = this.boolResult.value;
			}

			if (this.cancelled) {
				throw new InterruptedException("Operation cancelled");
			}
		}
		return flag;
	}

	public final boolean requestCommand(int channelType, int channelIndex, int[] result)
			throws IOException, InterruptedException {
		if (this.cancelled) {
			throw new InterruptedException("Operation cancelled");
		}
		final boolean flag;
		synchronized (this.requestLock) {
			synchronized (this.intsResult) {
				switch (result.length) {
					case 1:
						// The caller's array becomes the reply target. For length 2, storeValues2
						// fills result[0] and result[1], and the call returns true.
						this.intsResult.values = result;
						this.protocol.requestValue(channelType, channelIndex);
						break;
					case 2:
						this.intsResult.values = result;
						this.protocol.requestValues2(channelType, channelIndex);
						break;
					case 3:
						this.intsResult.values = result;
						this.protocol.requestValues3(channelType, channelIndex);
						break;
					default:
						throw new IllegalArgumentException(
								"Unsupported array length for argument <value>");
				}

				this.intsResult.wait();
				// After clearResult, values is null, which reports failure. values is then reset
				// for the next request.
				flag = (this.intsResult.values != null);
				this.intsResult.values = null;
			}

			if (this.cancelled) {
				throw new InterruptedException("Operation cancelled");
			}
		}
		return flag;
	}

}
