/*
 * Holds a reader and writer pair for handler subclasses; attach stores both and clears the
 * cancelled flag, cancel sets only the flag, and release also drops both references.
 */
package communication.handler;

import communication.protocol.ProtocolReader;
import communication.protocol.ProtocolWriter;

public abstract class MessageHandler {
	protected ProtocolWriter protocol = null;
	protected ProtocolReader channel = null;
	protected volatile boolean cancelled = true;

	public int attach(ProtocolReader channel, ProtocolWriter protocol) {
		this.channel = channel;
		this.protocol = protocol;
		this.cancelled = false;
		return 0;
	}

	public void cancel() {
		this.cancelled = true;
	}

	public void release() {
		this.channel = null;
		this.protocol = null;
		this.cancelled = true;
	}
}
