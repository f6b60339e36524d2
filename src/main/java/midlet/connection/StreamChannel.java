package midlet.connection;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;

/**
 * Custom resource wrapper for bidirectional stream channels (such as socket and 
 * serial port virtual channels). 
 * <br>
 * Its usage depends on the microedition.io.Connector URL used to open channels.
 */
public final class StreamChannel  {
	
	/**
	 * The connection to wrap
	 */
	private StreamConnection connection;
	
	/**
	 * stream of data to receive
	 */
	private InputStream     input;
	
	/**
	 * stream of data to send
	 */
	private OutputStream    output;

	/**
	 * Endpoint of the channel
	 */
	private String url;
    
    /**
     * Creates a new resource wrapper able to operate over this stream
     * channel resource
     * 
     * @param url Endpoint of channel to use
     */
    public StreamChannel(final String url) {
		this.url = url;
    }

	public final int getMode() {
		return 4;
	}

	/**
	 * Returns null before a successful open() and after close() has released the stream.
	 */
	public final InputStream getInput() {
		return input;
	}

	public final OutputStream getOutput() {
		return output;
	}

	/**
	 * Try to open the resource this wrapper refers to.
	 * 
	 * @return True if could get access to the resource with operating streams
	 * open
	 */
    public final boolean open() 
    throws IOException {
    	try {
        	// A SecurityException, for example a denied connection permission, is turned into
        	// false. An IOException still reaches the caller.
        	connection = (StreamConnection) Connector.open(url);
        	
    	} catch (SecurityException e) {
    		return false;
    	}
		if (connection == null) {
			return false;
		}
        
		// When open() returns false after the connection exists, the resources stay held. close()
		// handles such a partial state because it checks each field for null.
		input = connection.openInputStream();
        if (input == null) { 
            return false; 
        }
        
        output = connection.openOutputStream();
        if (output == null) { 
            return false; 
        }
        
        return true;
    }
    
    /**
     * Releases all associated resources. The last error found is thrown
     * after all resources have been tried.
     */
    public final void close ( ) 
    throws IOException {
    	// Closes output, input and then the connection. Each step is tried even if an earlier one
    	// failed. Only the last IOException is rethrown, and a field that failed to close stays
    	// non-null.
    	IOException ioe = null;
        // If an OutputStream has been opened, close it
        if ( output != null ) {
        	try {
	        	output.close();
	        	// Release the object to allow garbage collection
	            output = null;
        	} catch (IOException ex) {
        		ioe = ex;
        	}
        }
        // If an InputStream has been opened, close it
        if ( input != null ) {
        	try {
	        	input.close();
	        	// Release the object to allow garbage collection
	            input = null;
        	} catch (IOException ex) {
        		ioe = ex;
        	}
        }
        if ( connection != null ) {
            // Disconnect the connection object
        	try {
	            connection.close();
	        	// Release the object to allow garbage collection
	            connection = null;
        	} catch (IOException ex) {
        		ioe = ex;
        	}
        } 
        
        if (ioe != null) {
        	throw ioe;
        }
        
    }
}
