/*
 * Wraps a CommandHandler so sending and requesting commands never throw: any exception is printed
 * and reported as false, alongside the handler's own false result.
 */
package midlet.wrappers;

import communication.handler.internal.CommandHandler;

public final class HandlerWrapper {
	CommandHandler handler;
	
	public HandlerWrapper(CommandHandler h){
		handler = h;
	}
	
	public final boolean transmit(int channelType, int channelIndex, int[] data){
		try { return handler.sendCommand(channelType, channelIndex, data); }
		catch(Exception e){
			e.printStackTrace();
			return false;
		}
	}
	
	public final boolean receive(int channelType, int channelIndex, int[] buffer){
		try { return handler.requestCommand(channelType, channelIndex, buffer); }
		catch(Exception e){
			e.printStackTrace();
			return false;
		}
	}
}
