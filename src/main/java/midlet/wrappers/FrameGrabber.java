/*
 * Pulls RGB565 byte chunks from a VideoHandler on a worker thread, unpacks them into one int pixel
 * array, and passes each complete frame to a MainCanvas along with the elapsed milliseconds. Call
 * open, then start, then stop. The loop ends when nextFrame returns null or any exception occurs.
 */
package midlet.wrappers;

import java.io.IOException;

import communication.handler.video.VideoHandler;
import midlet.MainCanvas;
import midlet.config.ConfigStore;
import midlet.graphics.ImageUtils;

public final class FrameGrabber implements Runnable {
	private boolean running;
	private VideoHandler videoHandler;
	private Thread worker;
	private MainCanvas listener;
	private int[] frameBuffer;
	
	public FrameGrabber(VideoHandler h, MainCanvas l){
		videoHandler = h;
		listener = l;
	}
	
	public final void open(){
		try { videoHandler.configure(ConfigStore.getVideoWidth(), ConfigStore.getVideoHeight(), 0, 2); }
		catch(IOException e){ e.printStackTrace(); }
		catch(InterruptedException e){ e.printStackTrace(); }
	}
	
	public final void start(){
		// Two bytes per pixel times width is one row, or six rows when the flag is set; width 176
		// gives 352 or 2112 bytes.
		int bufferSize = 2 * videoHandler.getWidth() * (ConfigStore.isFlagSet(ConfigStore.bufferSize) ? 6:1);
		frameBuffer = new int[videoHandler.getWidth() * videoHandler.getHeight()];
		try { videoHandler.start(bufferSize, 0); }
		catch(IOException e){ e.printStackTrace(); }
		catch(InterruptedException e){ e.printStackTrace(); }
		running = true;
		worker = new Thread(this);
		worker.start();
	}
	
	public final void stop(){
		try {
			videoHandler.stop();
			worker.join();
		}
		catch(Exception e){ e.printStackTrace(); }
	}
	
	public final void run(){
		int offset = 0;
		int total = frameBuffer.length;
		long lastFrame = System.currentTimeMillis();
		while(running){
			try {
				byte[] buffer = videoHandler.nextFrame();
				if(buffer == null) break;
				ImageUtils.unpackRgb565(buffer, frameBuffer, offset);
				// Two bytes per pixel, so offset advances by the number of pixels unpacked.
				offset += buffer.length / 2;
				videoHandler.returnBuffer(buffer);
				// A frame is delivered only when offset lands exactly on width*height, so chunk
				// sizes must add up to the frame size exactly.
				if(offset == total){
					long now = System.currentTimeMillis();
					listener.updateFrame(frameBuffer, now - lastFrame);
					// The timestamp is taken again after the callback, so the next interval does
					// not include time spent in updateFrame.
					lastFrame = System.currentTimeMillis();
					offset = 0;
				}
			}
			catch(Exception e){
				e.printStackTrace();
				break;
			}
		}
	}
}
