/*
 * Holds one public int array reference, null until a caller assigns it.
 */
package communication.handler.internal;

final class IntsResult {
	public int[] values;

	IntsResult() {
	}
}
