package midlet.connection;

import java.util.Enumeration;
import java.util.Vector;

import javax.bluetooth.BluetoothStateException;
import javax.bluetooth.DataElement;
import javax.bluetooth.DeviceClass;
import javax.bluetooth.DiscoveryAgent;
import javax.bluetooth.DiscoveryListener;
import javax.bluetooth.LocalDevice;
import javax.bluetooth.RemoteDevice;
import javax.bluetooth.ServiceRecord;
import javax.bluetooth.UUID;
import javax.microedition.lcdui.List;

import midlet.IdroidControlMIDlet;
import midlet.config.ConfigStore;
import midlet.config.Localization;

/**
 * Helper class to (re)scan devices and services.
 * 
 * <p>Inquiry lists the cached and preknown devices (if enabled), starts a 
 * new inquiry and waits until it has finished. Device names are completed 
 * afterwards in the same thread.</p>
 * 
 * <p>Service search waits (passive) until all services are received from remote
 * device and fills GUI list from a ServiceRecord repository.</p>
 */
public final class BluetoothScanner implements DiscoveryListener {
	/**
	 * Resolved once when the class loads. refreshDeviceNames finds unnamed entries by this label
	 * as a prefix, so addDevice and refreshDeviceNames must both write this same string.
	 */
	private static final String unknownServiceLabel = 
			Localization.getMessage("label.service-unknown");
	
	private static final String unknownDeviceLabel = 
			Localization.getMessage("label.device-unknown");

	/** Controller member to signal discovering state. */
	private IdroidControlMIDlet midlet;

	/** Local device if bluetooth is enabled */
	private LocalDevice localDevice;

	/** Device discovering service */
	private DiscoveryAgent discoveryAgent;
	

	/** Service search ID for stop feature */
	private int serviceSearchId;

	/** Repository of services already found */
	private Vector services;

	/** Repository of devices already found */
	private Vector devices;

	/** GUI list for adding discovered devices */
	private List deviceList;

	/** GUI list for adding discovered services */
	private List serviceList;

	/** Device discovering thread */
	private Thread inquiryThread;

	/** Service discovering thread */
	private Thread serviceThread;
	
	/** If true makes the threads to quit searching */
	private volatile boolean cancelled;

	/**
	 * Configure a new BluetoothScanner able to perform scanning operations.
	 * @throws BluetoothStateException If bluetooth manager is not enabled.
	 */
	public BluetoothScanner(IdroidControlMIDlet midlet)
	throws BluetoothStateException {
		this.midlet = midlet;
	    
		// This throws BluetoothStateException when the local stack is unavailable, and the
		// constructor passes it on to the caller.
		this.localDevice = LocalDevice.getLocalDevice();
	    // make the local device discoverable
	    this.localDevice.setDiscoverable(DiscoveryAgent.GIAC);

		this.discoveryAgent = localDevice.getDiscoveryAgent();
		// -1 means there is no service search to cancel. stopServiceSearch tests for this value
		// before calling cancelServiceSearch.
		this.serviceSearchId = -1;
		
		this.services = new Vector();
		this.devices = new Vector();
	}

	/**
	 * Retrieve the string content up to the first NULL character
	 * @param aString
	 * @return
	 */
	private static String cutAtNull(String aString) {
		// Copies characters until the first '\0'. For example, "Phone\0\0" gives "Phone". A string
		// with no '\0' is returned whole, and an empty string gives an empty string.
		StringBuffer s = new StringBuffer();
		for (int i = 0, len = aString.length(); i < len; i++) {
			char chr = aString.charAt(i);
			if (chr == '\0') {
				break;
			}
			s.append(chr);
		}
		return s.toString();
	}
	
	/** Discover services and wait for its completion. */
	private void searchServices(final RemoteDevice device) {
		final UUID[] uuidSet = new UUID[1];
		// Only services that advertise the Serial Port class are reported.
		uuidSet[0] = new UUID(0x1101); // SERIAL_PORT_UUID
		try {
			// server UUID and service search ID must be available by other
			// possible calls of this method
			synchronized (services) {
			    // set the discoverable mode again before a service discovery
			    localDevice.setDiscoverable(DiscoveryAgent.GIAC);
				serviceSearchId = discoveryAgent.searchServices(null,
						uuidSet, device, this);
				// block until search ends
				try {
					// wait() releases the services lock. This lets serviceSearchCompleted or
					// stopServiceSearch enter and notify. An interrupt just ends the wait.
					services.wait();
				} catch (Exception e) {
				}
			}
		} catch (BluetoothStateException e) {
			System.out.println("BluetoothStateException: " + e.getMessage());
		}
	}

	/** Discover devices and wait for end of discovery. */
	private void discoverDevices() {
		final boolean useCache = 
				ConfigStore.isFlagSet(ConfigStore.deviceCache);
		
		// The lock is held for the whole discovery and released only inside devices.wait().
		// stopDiscovery and inquiryCompleted therefore block until the inquiry has actually
		// started.
		synchronized (devices) {
			// device inquiry tasks rely on this lock of devices
			devices.removeAllElements();
			if (useCache) {
				// stopDiscovery sets cancelled before it takes the lock, so these checks end the
				// cached listing early while stopDiscovery waits.
				if (cancelled) {
					return;
				}
				// first search cached and preknown devices 
				RemoteDevice [ ] cachedDevices = null;
				// retrieveDevices returns null when the stack has no such devices, so each phase
				// guards against null.
				if ((cachedDevices = discoveryAgent.
					retrieveDevices(DiscoveryAgent.CACHED)) != null) {
					for (int i = 0; i < cachedDevices.length; i++) {
						if (cancelled) {
							break;
						}
						addDevice (cachedDevices[i]);
					}
				}
				if (cancelled) {
					return;
				}
				RemoteDevice [ ] preknownDevices = null;
				if ((preknownDevices = discoveryAgent.
					retrieveDevices (DiscoveryAgent.PREKNOWN)) != null) {
					for (int i = 0; i < preknownDevices.length; i++){
						if (cancelled) {
							break;
						}
						addDevice (preknownDevices[i]);
					}
				}
			}
			if (cancelled) {
				return;
			}
			// force a new inquiry. Buffering of found values in devices 
			// vector and GUI list is reached through events deviceDiscovered
			// and inquiryCompleted
			try {
			    localDevice.setDiscoverable(DiscoveryAgent.GIAC);
                // Results arrive through deviceDiscovered, which adds entries, and
                // inquiryCompleted, which wakes the wait below.
                discoveryAgent.startInquiry(DiscoveryAgent.GIAC, this);
			    try {
			        devices.wait();
			    } catch (Exception e) {
			    }
			} catch (BluetoothStateException e) {
				System.out.println("Unable to find new devices");
			}
		}
	}

	/**
	 * Add new device into the device list and the associated GUI list
	 * @param device Remote device to insert.
	 */
	private void addDevice(RemoteDevice device) {
		// only into devices by LAP address
		for (Enumeration deviceCache = devices.elements(); 
				deviceCache.hasMoreElements();) {
			RemoteDevice existentDevice = 
					(RemoteDevice) deviceCache.nextElement();
			// A device that is already present, by identity or by address, is skipped. A device
			// that is both cached and found by the inquiry is listed once.
			if (device.equals(existentDevice)
					|| device.getBluetoothAddress().
						equals(existentDevice.getBluetoothAddress())) {
				// device already contained
				return;
			}
		}
		// false reads only the locally known name without contacting the device. An empty or
		// missing name gets the placeholder, which refreshDeviceNames retries later.
		String name = null;
		try {
			// maybe the remote device is not connected.
			name = device.getFriendlyName(false);
		} catch (Exception e) {
			// ignored;
		}
		if (name == null || name.length() == 0) {
			name = unknownDeviceLabel;
		}
		// delete NULL characters returned by some WIDCOMM devices
		name = cutAtNull(name) + " (" + device.getBluetoothAddress() + ")";
		// The vector and the GUI list are appended in the same order. Index i of deviceList always
		// refers to devices.elementAt(i), which getDevice and refreshDeviceNames rely on.
		devices.addElement(device);
		deviceList.append(name, null);
		// Lets the UI thread repaint the list while inquiry results are still arriving.
		Thread.yield();
	}

	/** Try to complete device names in the GUI list */
	private void refreshDeviceNames() {
		// i is the GUI list index, kept in step with the vector order.
		int i = 0;
		for (Enumeration deviceCache = devices.elements(); 
				deviceCache.hasMoreElements(); i++) {
			RemoteDevice device = (RemoteDevice) deviceCache.nextElement();
			String currentName = deviceList.getString(i);
			// Only placeholder entries are retried. getFriendlyName(true) queries the remote
			// device and can block for a long time.
			if (currentName.startsWith(unknownDeviceLabel)) {
				String name = null;
				try {
					// try to get locally stored name
					name = device.getFriendlyName(false);
				} catch (Exception e) {
					// ignored;
				}
				if (name == null || name.length() == 0) {
					try {
					    // try to complete from remote server (and update cache)
						name = device.getFriendlyName(true);
					} catch (Exception e) {
						// ignored;
					}
				}
				if (name == null || name.length() == 0) {
					name = unknownDeviceLabel;
				}
				// delete NULL characters returned by some WIDCOMM devices
				name = cutAtNull(name) + " (" + device.getBluetoothAddress() + ")";
				deviceList.set(i, name, null);
				Thread.yield();
			}
		}
	}

	/**
	 * BluetoothScanner listener for discovered device. Buffers the given
	 * device into internal vector.
	 */
	public final void deviceDiscovered(RemoteDevice remoteDevice,
			DeviceClass deviceClass) {
		addDevice(remoteDevice);
	}

	/**
	 * BluetoothScanner listener for complete device inquiry. Notifies a
	 * thread waiting on internal vector.
	 */
	public final void inquiryCompleted(int discType) {
		synchronized (devices) {
			devices.notify();
		}
	}

	/**
	 * BluetoothScanner listener for complete service search. Notifies a
	 * thread waiting on internal vector.
	 */
	public final void serviceSearchCompleted(int transID, int respCode) {
		synchronized (services) {
			services.notify();
		}
	}

	/**
	 * BluetoothScanner listener for discovered service. Buffers the given
	 * service into internal vector.
	 */
	public final void servicesDiscovered(int transID, ServiceRecord[] serviceRecords) {
		// This may be called several times during one search. Each call appends to the entries
		// already present.
		for (int i = 0; i < serviceRecords.length; i++) {
			// get connection description
			String s = unknownServiceLabel;
			String connection = (serviceRecords[i].getConnectionURL(
					ServiceRecord.NOAUTHENTICATE_NOENCRYPT, false));
			 int j = connection.lastIndexOf(':');
			 // use higher value to cut from char just after ':'
			 j++;
			 int k;
			 if (j > 0 && (k = connection.indexOf(';', j)) > j) {
				// build name of service being a simple key
			 	s = Localization.getMessage("label.channel") + 
			 			connection.substring(j, k);
			 }
			// fill the GUIList
			serviceList.append(s, null);
			// buffer connection description for later connect with service
			services.addElement(serviceRecords[i]);
			Thread.yield();
		}
	}

	/** Recover names of services found at service list */
	private void updateServiceNames() {
		// populateRecord fetches this attribute from the remote device. When it fails, the entry
		// keeps its channel label.
		int[] attrIDs = new int[] { 0x100 // Service name
		};
		// update connections names 
		for (int i = 0; i < serviceList.size(); i++) {
			ServiceRecord serviceRecord = (ServiceRecord) services.elementAt(i);
			try {
				serviceRecord.populateRecord(attrIDs);
				DataElement de = serviceRecord.getAttributeValue(attrIDs[0]);
				String s = (String) de.getValue();
				s = cutAtNull(s);
				serviceList.set(i, s, null);
			} catch (Exception e) {
				// names are not available
			}
		}
	}

	/**
	 * Set destination GUI element for next devices and services search
	 * operations. Must be called once before a discovering start.
	 */
	public final void setLists(final List deviceList, final List serviceList) {
		// Clears any earlier stop request, so the next search is not cut short.
		this.cancelled = false;
		this.serviceList = serviceList;
		this.deviceList = deviceList;
	}

	/** Start device discovering in a new thread. */
	public final boolean startDiscovery() {
		// Only one inquiry thread may run at a time. A second call returns false and does not
		// touch the lists.
		if (isDiscovering()) {
			return false;
		}
		// clear cache and list
		devices.removeAllElements();
		deviceList.deleteAll();
		cancelled = false;
		inquiryThread = new Thread(new Runnable() {

			public final void run() {
				midlet.onDeviceSearchStarted();
				// device discovering and waiting for completed
				discoverDevices();
				// complete device names in GUI list 
				refreshDeviceNames();
				midlet.onDeviceSearchEnded();
			}
		});
		inquiryThread.start();
		return true;
	}

	/** Stop device discovery. */
	public final void stopDiscovery() {
		if (!isDiscovering()) {
			return;
		}
		// force loop finalization
		cancelled = true;
		// release the thread waiting for the inquiry
	    synchronized (devices) {
	        // With intSearch, cancelInquiry makes the stack report inquiryCompleted, which wakes
	        // discoverDevices. Otherwise the waiting thread is woken directly.
	        if (ConfigStore.isFlagSet (ConfigStore.intSearch)) {
	        	// cancel device inquiry
	            discoveryAgent.cancelInquiry(this);
	        } else {
	        	// discoverDevices() waits for this notification
	        	devices.notify();
	        }
	    }
	}

	/**
	 * Starts service discovering for a given remote device in a new thread.
	 * Its result uses the GUI list configured by setLists().
	 */
	public final boolean startServiceSearch(final RemoteDevice device) {
		// Only one service search thread runs at a time. A call made while one is running returns
		// false.
		if (isSearchingServices()) {
			return false;
		}
		services.removeAllElements();
		serviceList.deleteAll();
		cancelled = false;
		serviceThread = new Thread(new Runnable() {

			public final void run() {
				midlet.onServerSearchStarted();
				// discover services and wait for its completion
				searchServices(device);
				// complete the service names after the search has ended
				updateServiceNames();
				midlet.onServerSearchEnded();
			}
		});
		serviceThread.start();
		return true;
	}

	/** Stop service search. */
	public final void stopServiceSearch() {
		if (!isSearchingServices()) {
			return;
		}
		// removes thread waits
		synchronized (services) {
			if (ConfigStore.isFlagSet (ConfigStore.intSearch)) {
				// cancel service search 
				if (serviceSearchId != -1) {
					// Cancelling makes the stack report serviceSearchCompleted, which releases the
					// thread waiting in searchServices.
					discoveryAgent.cancelServiceSearch(serviceSearchId);
				}
				// clear search id, to avoid new cancelations if 
				// cancelServiceSearch() is called twice, and for the
				// next service search
				this.serviceSearchId = -1;		
			} else {
				// notify that service search is completed. Services will be not
				// updated if force exit here
				services.notify();
			}
		}
	}

	/** True while the service search thread is running. */
	public final boolean isSearchingServices() {
		// Becomes false only after run() has returned, so the midlet's end callback has already
		// been made.
		if (serviceThread == null || !serviceThread.isAlive()) {
			return false;
		}
		// else, searching service
		return true;
	}

	/** True while the device discovery thread is running. */
	public final boolean isDiscovering() {
		if (inquiryThread == null || !inquiryThread.isAlive()) {
			return false;
		}
		// else, searching devices
		return true;
	}

	/** Return handler to a device found from last search. */
	public final RemoteDevice getDevice(int selectedIndex) {
		// The index refers to the last discovery, in the order shown in deviceList.
		return (RemoteDevice) devices.elementAt(selectedIndex);
	}

	/** Read service locator from last service search. */
	public final String getServiceUrl(int selectedIndex) {
		// Builds the URL without authentication or encryption and without requiring the master
		// role.
		return ((ServiceRecord) services.elementAt(selectedIndex))
				.getConnectionURL(ServiceRecord.NOAUTHENTICATE_NOENCRYPT, false);
	}
}
