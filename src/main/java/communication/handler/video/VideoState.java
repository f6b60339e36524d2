/*
 * Holds one mutable int, set to zero by the constructor.
 */
package communication.handler.video;

final class VideoState {
	public int value;

	VideoState() {
		this.value = 0;
	}
}
