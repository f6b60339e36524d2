/*
 * Holds one mutable boolean, false until a caller sets it.
 */
package communication.handler;

final class Signal {

	Signal() {
		this.signalled = false;
	}

	public boolean signalled;
}
