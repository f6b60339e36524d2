package midlet.wrappers;

import communication.handler.internal.CommandHandler;

public final class HandlerWrapper {
	CommandHandler handler;
	
	public HandlerWrapper(CommandHandler h){
		handler = h;
	}
	
	public final boolean transmit(int dev, int begin, int[] data){
		try { return handler.sendCommand(dev, begin, data); }
		catch(Exception e){
			e.printStackTrace();
			return false;
		}
	}
	
	public final boolean receive(int dev, int begin, int[] buffer){
		try { return handler.requestCommand(dev, begin, buffer); }
		catch(Exception e){
			e.printStackTrace();
			return false;
		}
	}
}
