/*
 * Holds one public boolean value, left at Java's default false.
 */
package communication.handler.internal;

final class BoolResult {
	public boolean value;

	BoolResult() {
	}
}
