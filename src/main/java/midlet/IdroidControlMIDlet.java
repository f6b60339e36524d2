/*
 * Runs a MIDP phone app that finds a Bluetooth device and its serial-port service, stores the
 * service name, connects to it and offers menus for driving, video size, behaviours and settings.
 * Each List screen has a create method run by buildScreens, a show method that makes it current,
 * and a handler that its CommandListener forwards to; handlers move between screens by calling the
 * show methods. Connecting and disconnecting run on their own threads, and once the link is set up
 * a java.util.Timer schedules TemperatureUpdateTask, BatteryUpdateTask and a ping task. The
 * BluetoothScanner reports search progress through the on...Started and on...Ended methods, which
 * update the device and server lists and finish a selection made during a search. Static access
 * methods at the end let other classes in the package reach this instance's private members.
 */
package midlet;

import communication.handler.ConnectionController;
import communication.handler.internal.CommandHandler;
import communication.handler.video.VideoHandler;
import midlet.config.ConfigStore;
import midlet.config.Localization;
import midlet.connection.BluetoothScanner;
import midlet.connection.StreamChannel;
import midlet.graphics.ImageUtils;
import midlet.wrappers.HandlerWrapper;

import java.util.Timer;
import java.util.TimerTask;

import javax.bluetooth.RemoteDevice;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.Ticker;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class IdroidControlMIDlet extends MIDlet {

    /**
     * Set after the first initialize, so later startApp calls (resuming from pause) only restart
     * the timers instead of rebuilding every screen.
     */
    private boolean started;
    
    /**
     * Cached on/off state per behaviour item, indexed like behaviorMenu. The select command
     * toggles from this cache, so it is refreshed after every change and each time the menu is
     * shown.
     */
    private boolean [] behaviorStates;

    private Display display;

    private CommandHandler internalHandler;
    private VideoHandler videoHandler;
    private ConnectionController connectionHandler;

    /**
     * A new channel is created for each connection attempt from a btspp URL, and connectionHandler
     * is built on top of it.
     */
    private StreamChannel btConnection;

    private BluetoothScanner deviceSearcher;

    private List mainMenu;
    private List robotMenu;
    private List deviceMenu;

    private Command newSearchCommand;
    private Command stopSearchCommand;
    private Command backCommand;
    private Command enableCommand;
    private Command disableCommand;

    private MainCanvas controlScreen;
    private SplashCanvas splashScreen;
    private HelpScreen helpScreen;

    private List settingsMenu;
    private List languageMenu;

    private List advOptionsMenu;
    private List behaviorMenu;
    private List serverMenu;

    /**
     * Both threads are tested with isAlive to tell whether a connect or disconnect is still
     * running; isConnected, requestDisconnect and onDisconnected all depend on this.
     */
    private Thread connectThread;
    private Thread disconnectThread;

    /**
     * Reset to null each time the device menu is shown, so onDeviceSearchEnded moves on to
     * services only when the user picked a device during the current visit.
     */
    private RemoteDevice selectedDevice = null;
    /**
     * Index picked in serverMenu, -1 meaning none yet. onServerSearchEnded configures the server
     * only when this is zero or more.
     */
    private int selectedServerIndex = -1;

    private Image onIcon;
    private Image offIcon;

    private Ticker searchDeviceTicker;
    private Ticker searchServerTicker;
    private Ticker connectingTicker;
    private Ticker disconnectingTicker;
    private Ticker connectedTicker;

    /**
     * Each startPingTimers creates a fresh Timer, because a java.util.Timer accepts no new tasks
     * after cancel.
     */
    private Timer timer;

    private List videoMenu;

	/**
	 * Set by the first disconnect request made while connectThread is still running, so that a
	 * second request aborts the connection. Cleared at the start of every connectTo.
	 */
	boolean abortRequested;

    // --- AVVIO / VITA DELL'APP ---

    protected void startApp() throws MIDletStateChangeException
    { if (started) resumeIfConnected();
      else { initialize(); started = true; }
    }

    /**
     * Before pausing a live link, a message is sent through a HandlerWrapper around the command
     * handler, then every timer task is cancelled; resumeIfConnected restarts them.
     */
    protected void pauseApp()
    { if (isConnected())
      { new HandlerWrapper(internalHandler).transmit(2, 1, new int [] {0});
        stopTimers();
    } }
    
    /**
     * Timers restart only when the link is fully up in the sense of isConnected, not while a
     * connect or disconnect thread is still running.
     */
    private void resumeIfConnected()
    { if (isConnected()) startPingTimers(); }

    /**
     * Closes the configuration store. exitApplication calls this itself, because MIDP does not
     * call destroyApp after a MIDlet calls notifyDestroyed.
     */
    protected void destroyApp(boolean unconditional)
                            throws MIDletStateChangeException
    { ConfigStore.closeStore(); }


	/**
	 * Runs once, from the first startApp. It sets up the display, then the config store (recreated
	 * when loading fails), the language, the splash screen, the scanner and finally the screens.
	 * If the scanner constructor throws, the method returns before buildScreens, so no menus exist
	 * and the alert's command exits the app.
	 */
	private void initialize() throws MIDletStateChangeException
    { // Ottiene il riferimento al gestore del display.
      display = Display.getDisplay(this);

      // Inizializza l'area persistente.
      if (!ConfigStore.loadStore())
        ConfigStore.recreateStore();

      // Inizializza la lingua.
      Localization.setLanguage(ConfigStore.getLocale());

      // Mostra la schermata iniziale.
      splashScreen = new SplashCanvas(Localization.getCurrentLocale(),
                     getAppProperty("MIDlet-Version"));
      // The splash stays current until buildScreens shows the main menu.
      display.setCurrent(splashScreen);

      // Crea lo scanner Bluetooth.
      try
      { deviceSearcher = new BluetoothScanner(this); }
      catch (Exception ex)
      { Alert alert = new Alert(Localization.getMessage("title.error"),
                       Localization.getMessage("error.bluetooth"), null,
                       AlertType.ERROR);
        // A FOREVER timeout makes the alert modal, so it stays until the user picks its command,
        // which runs the exit runnable.
        alert.setTimeout(Alert.FOREVER);
        showAlertThenRun(alert, new Runnable()
        { public final void run() { exitApplication(); } });
        return;
      }

      // Forza la disabilitazione dei thread speciali.
      ConnectionController.daemonEnabled = false;
      // Both flags are static on ConnectionController, so they hold for every controller that
      // connectTo creates later.
      ConnectionController.interruptEnabled = false;

      // Crea le schermate dell'app.
      buildScreens();

      // The scanner gets the lists it fills. This has to follow buildScreens, which creates them,
      // and is repeated after a language change rebuilds them.
      deviceSearcher.setLists(deviceMenu, serverMenu);

      // Pausa di 1 secondo.
      try
      { Thread.sleep(1000); }
      catch (InterruptedException ex) {}
    }

    /**
     * Builds every screen in the current language, at start and again after a language change.
     * Each run replaces all lists, commands, tickers and the control screen's handlers.
     * createCommonResources comes first because the later menus use its commands, tickers and
     * icons. The run ends with the main menu current.
     */
    private void buildScreens()
    { ConfigStore.initLabels();
      MenuSettings.initLabels();
      createCommonResources();
      createMainMenu();
      createRobotMenu();
      createVideoMenu();
      createDeviceMenu();
      createServerMenu();
      createOptionsMenu();
      createBehaviorMenu();
      createSettingsMenu();
      createControlScreen();

      showMainMenu();

      // The language and help screens are built lazily on first show, so clearing them here makes
      // them rebuild in the new language.
      languageMenu = null;
      helpScreen = null;
    }

    /**
     * Setting a listener on the alert replaces its default dismiss action. The runnable therefore
     * runs on whichever alert command is chosen, and no screen is restored automatically.
     */
    private void showAlertThenRun(Alert alert, final Runnable runnable)
    { alert.setCommandListener(new CommandListener()
      { public void commandAction(Command c, Displayable d)
        { runnable.run(); }
      });
      display.setCurrent(alert);
    }

    /**
     * Queued with callSerially so it runs on the UI event thread, which matters when it is called
     * from the connect thread or from onDisconnected. The target screen is made current first, so
     * MIDP returns to it once the alert is dismissed.
     */
    private void showAlertThenShow(Alert alert, final Displayable displayable)
    { final Alert alertToShow = alert;
      display.callSerially(new Runnable()
      { public final void run()
        { display.setCurrent(displayable);
          display.setCurrent(alertToShow);
        } }
      );
    }

    /**
     * notifyDestroyed alone would skip destroyApp, so destroyApp is called first to close the
     * store; its exception is ignored because the app exits anyway.
     */
    private void exitApplication()
    { try { destroyApp(false); }
      catch (MIDletStateChangeException ex) {}
      notifyDestroyed();
    }

    // --- LISTENER PER GLI EVENTI DI CONNECTIONCONTROLLER ---

    public final void onConnected()
    { System.out.println("Connected"); }

    /**
     * Called by the ConnectionController this MIDlet was registered with in connectTo. A drop
     * while disconnectThread is alive is the user's own disconnect and is left to that thread.
     * Otherwise the timers stop, the ticker is cleared and the main menu shows an alert.
     */
    public final void onDisconnected()
    { System.out.println("Disconnected");

      if (disconnectThread != null && disconnectThread.isAlive())
        return; // disconnessione richiesta dall'utente

      stopTimers();
      robotMenu.setTicker(null);
      showMainMenu();
      showAlertThenShow(new Alert(Localization.getMessage("title.info"),
                        Localization.getMessage("info.dropped"), null,
                        AlertType.ERROR), mainMenu);
    }

    /**
     * TemperatureUpdateTask first runs at 1 s, BatteryUpdateTask at 3 s and the ping at 7 s. The
     * first two then repeat every 10 s and the ping every 5 s, so pings go out at 7, 12, 17 s and
     * so on. All three share one Timer thread, so a slow task delays the others.
     */
    private void startPingTimers()
    { timer = new Timer();
      timer.schedule(new TemperatureUpdateTask(this), 1000,
          10000);

      timer.schedule(new BatteryUpdateTask(this), 3000,
          10000);

      timer.schedule(new TimerTask()
      { public final void run()
        { System.out.println("ping"); connectionHandler.ping(-1L); }
        }, 7000,
          5000);
    }

    /**
     * cancel leaves the field set; the next startPingTimers replaces it with a new Timer.
     */
    private void stopTimers()
    { if (timer != null) timer.cancel(); }

    // --- GESTIONE DELLA CONNESSIONE ---

    private void connectTo(String serviceName)
    { // Mostra un messaggio di stato.
      // The ticker goes on robotMenu, which handleMainMenu makes current just before calling this.
      robotMenu.setTicker(connectingTicker);

      // Crea un nuovo canale.
      String url = new StringBuffer().append("btspp://").
                                     append(serviceName).toString();
      System.out.println(url);
      this.abortRequested = false;
      // A new channel and controller are made for each attempt. The command and video handlers are
      // added to the controller, and this MIDlet is added as the listener for onConnected and
      // onDisconnected.
      this.btConnection = new StreamChannel(url);

      // Mette in pipeline i gestori di dati.
      this.connectionHandler = new ConnectionController(btConnection, 230400);
      this.connectionHandler.addHandler(internalHandler);
      this.connectionHandler.addHandler(videoHandler);
      this.connectionHandler.addListener(this);

      // Avvia un apposito thread di connessione.
      this.connectThread = new Thread(new Runnable()
      { public final void run()
        { if (connectionHandler.start())
          { if (connectionHandler.setup(10000))
            { robotMenu.setTicker(connectedTicker);
              // The control screen is refreshed before the ping timers start.
              controlScreen.refreshAll();
              startPingTimers();
              return;
            }
            connectionHandler.disconnect(true);
          }
          // Il setup è fallito: torna al menu principale.
          robotMenu.setTicker(null);
          showMainMenu();
          Alert alert = new Alert(Localization.getMessage("title.error"),
                       Localization.getMessage("error.connection"), null,
                       AlertType.ERROR);
          showAlertThenShow(alert, mainMenu);
      } });
      // connectThread stays alive until start and setup return, and that is what isConnected and
      // requestDisconnect test.
      this.connectThread.start();
    }

    /**
     * There are three cases. While connecting, the first call only warns and sets abortRequested,
     * and a second call aborts with disconnect(true). While disconnecting, it only warns.
     * Otherwise it stops the timers, shows the disconnecting ticker and runs DisconnectTask on a
     * new thread.
     */
    private void requestDisconnect()
    { // Il thread di connessione è ancora vivo?
      if (connectThread != null && connectThread.isAlive())
      { // L'utente intende interrompere la connessione?
        if (this.abortRequested)
        { // Interrompe il thread.
          this.connectionHandler.disconnect(true);
          return;
        }
        // Segnala che l'utente ha espresso l'intenzione di interrompere.
        this.abortRequested = true;
        Alert alert = new Alert(Localization.getMessage("title.warning"),
                      Localization.getMessage("warning.connecting"), null,
                      AlertType.WARNING);
        display.setCurrent(alert);
        return;
      }
      // Il thread di disconnessione è ancora vivo?
      else if (disconnectThread != null && disconnectThread.isAlive())
      { Alert alert = new Alert(Localization.getMessage("title.warning"),
                      Localization.getMessage("warning.disconnecting"), null,
                      AlertType.WARNING);
        display.setCurrent(alert);
        return;
      }
      // Arresta il timer di PING.
      stopTimers();
      // Mostra un messaggio di stato.
      robotMenu.setTicker(disconnectingTicker);
      // Avvia un apposito thread di disconnessione.
      this.disconnectThread = new Thread(new DisconnectTask(this));
      disconnectThread.start();
    }

    /**
     * The link counts as up only when the controller reports connected and neither the connect nor
     * the disconnect thread is alive. During setup or teardown, the behaviour and control screens
     * therefore refuse to open.
     */
    private boolean isConnected()
    { return (connectionHandler != null && connectionHandler.isConnected() &&
            (connectThread == null || !connectThread.isAlive()) &&
            (disconnectThread == null || !disconnectThread.isAlive())); }

    // --- MENU PRINCIPALE ---

    private void createCommonResources()
    { searchDeviceTicker = new Ticker(Localization.getMessage("info.searchdev"));
      searchServerTicker = new Ticker(Localization.getMessage("info.searchsrv"));
      connectedTicker    = new Ticker(Localization.getMessage("info.connected"));
      connectingTicker   = new Ticker(Localization.getMessage("info.connecting"));
      disconnectingTicker= new Ticker(Localization.getMessage("info.disconnecting"));

      // Comandi comuni a molti menu.
      enableCommand = new Command(Localization.getMessage("command.enable"),
                                  Command.ITEM, 1);
      disableCommand= new Command(Localization.getMessage("command.disable"),
                                  Command.ITEM, 2);
      newSearchCommand = new Command(Localization.getMessage("command.newsearch"),
                                     Command.SCREEN, 3);
      stopSearchCommand= new Command(Localization.getMessage("command.stopsearch"),
                                     Command.SCREEN, 2);
      backCommand   = new Command(Localization.getMessage("command.back"),
                                  Command.BACK, 4);

      // Carica le icone.
      onIcon  = ImageUtils.loadImage("/item-on.png");
      offIcon = ImageUtils.loadImage("/item-off.png");
    }

    private void createMainMenu()
    { mainMenu = new List(Localization.getMessage("title.mainmenu"),
                          Choice.IMPLICIT);
      // The append order fixes the indices that handleMainMenu switches on.
      mainMenu.append(Localization.getMessage("label.connection"), null);
      mainMenu.append(Localization.getMessage("label.settings"), null);
      mainMenu.append(Localization.getMessage("label.help"), null);
      mainMenu.append(Localization.getMessage("label.exit"), null);
      mainMenu.setCommandListener(new CommandListener()
      { public final void commandAction(Command command, Displayable displayable)
        { handleMainMenu(command); } });
    }

    private void showMainMenu()
    { display.setCurrent(mainMenu); }

    /**
     * Connecting needs a service name stored earlier by configureSelectedServer. Without one, the
     * user is sent to the device menu with an error alert. Otherwise the first robot item is
     * preselected, the robot menu is shown and the connection starts.
     */
    private void handleMainMenu(Command command)
    { if (command == List.SELECT_COMMAND)
        switch (mainMenu.getSelectedIndex())
        { case 0: // Connessione al server.
            String deviceName;
            // Verifica se è già stata scelta una periferica.
            if ((deviceName = ConfigStore.getName()) == null)
            { // Mostra lista periferiche.
              showDeviceMenu();
              // Mostra un messaggio di errore.
              Alert alert = new Alert(Localization.getMessage("title.error"),
                            Localization.getMessage("error.pleasesearch"), null,
                            AlertType.ERROR);
              showAlertThenShow(alert, deviceMenu);
              break;
            }
            // La connessione può essere avviata immediatamente.
            robotMenu.setSelectedIndex(0, true);
            showRobotMenu();
            connectTo(deviceName);
            break;
          case 1: // Impostazioni.
            showSettingsMenu();
            break;
          case 2: // Aiuto.
            showHelpScreen(mainMenu);
            break;
          case 3: // Chiudi applicazione.
            exitApplication();
        }
    }


    // --- MENU VIDEO ---

    private void createVideoMenu()
    { videoMenu = new List(Localization.getMessage("title.videomenu"),
                           Choice.IMPLICIT);
      // One item per mode, so list indices match ConfigStore mode indices, which showVideoMenu and
      // handleVideoMenu both depend on.
      String modes[] = ConfigStore.getModes();
      for (int i=0; i<modes.length; ++i)
        videoMenu.append(modes[i], null);
      videoMenu.addCommand(backCommand);
      videoMenu.setCommandListener(new CommandListener()
      { public final void commandAction(Command command, Displayable displayable)
        { handleVideoMenu(command); } });
    }

    /**
     * Preselects the mode whose width is the stored video width.
     */
    private void showVideoMenu()
    { videoMenu.setSelectedIndex(ConfigStore.findModeIndex(
            ConfigStore.getVideoWidth()), true);
      display.setCurrent(videoMenu); }

    private void handleVideoMenu(Command command)
    { if (command == backCommand)
      { showRobotMenu();
        return;
      }
      if (command == List.SELECT_COMMAND)
      { int selectedIdx = videoMenu.getSelectedIndex();
        // Stores the chosen mode's width and goes back; nothing is sent to the robot here.
        ConfigStore.setVideoWidth(ConfigStore.getModeWidth(selectedIdx));
        showRobotMenu();
    } }

    // --- MENU ROBOT ---

    private void createRobotMenu()
    { robotMenu = new List(Localization.getMessage("title.robotmenu"),
                           Choice.IMPLICIT);
      // Items 0 to 6 in this order drive the switch in handleRobotMenu. Items 2 and 4 show flag
      // labels that are rewritten when toggled.
      robotMenu.append(Localization.getMessage("label.drive"), null);
      robotMenu.append(Localization.getMessage("label.behavior"), null);
      robotMenu.append(ConfigStore.getFlagLabel(ConfigStore.simpleGui), null);
      robotMenu.append(Localization.getMessage("label.videosize"), null);
      robotMenu.append(ConfigStore.getFlagLabel(ConfigStore.smoothResize), null);
      robotMenu.append(Localization.getMessage("label.help"), null);
      robotMenu.append(Localization.getMessage("label.disconnection"), null);
      robotMenu.setSelectedIndex(0, true);
      robotMenu.setCommandListener(new CommandListener()
      { public final void commandAction(Command command, Displayable displayable)
        { handleRobotMenu(command); } });
    }

    private void showRobotMenu()
    { display.setCurrent(robotMenu); }

    private void handleRobotMenu(Command command)
    { if (command == List.SELECT_COMMAND)
      { int selectedIdx;
        switch (selectedIdx = robotMenu.getSelectedIndex())
        { case 0: // Mostra lo schermo di controllo.
            showControlScreen();
            break;
          case 1: // Mostra il gestore dei modelli di comportamento.
            showBehaviorMenu();
            break;
          case 2: // Inverti modalità controlli.
            // The flag is inverted and its item is rewritten in place, so the label shows the new
            // state without rebuilding the menu.
            ConfigStore.setFlag(ConfigStore.simpleGui,
                                !ConfigStore.isFlagSet(ConfigStore.simpleGui));
            robotMenu.set(selectedIdx, ConfigStore.getFlagLabel(ConfigStore.simpleGui), null);
            break;
          case 3: // Mostra il menù per la scelta della dimensione video.
            showVideoMenu();
            break;
          case 4: // Inverti modalità interpolazione video.
            ConfigStore.setFlag(ConfigStore.smoothResize,
                                !ConfigStore.isFlagSet(ConfigStore.smoothResize));
            robotMenu.set(selectedIdx, ConfigStore.getFlagLabel(ConfigStore.smoothResize), null);
            break;
          case 5: // Mostra la schermata di aiuto.
            showHelpScreen(robotMenu);
            break;
          case 6: // Disconnessione.
            requestDisconnect();
        }
      }
    }

    // --- MENÙ DI SELEZIONE DELLA PERIFERICA BLUETOOTH ---

    private void createDeviceMenu()
    { deviceMenu = new List(Localization.getMessage("title.devselect"),
                            Choice.IMPLICIT);
      // Long device names wrap instead of being cut off.
      deviceMenu.setFitPolicy(Choice.TEXT_WRAP_ON);
      deviceMenu.addCommand(backCommand);
      deviceMenu.setCommandListener(new CommandListener()
      { public final void commandAction(Command command, Displayable displayable)
        { handleDeviceMenu(command); } });
    }

    /**
     * Discovery starts by itself only when the list is empty. Coming back later keeps the earlier
     * results until the user asks for a new search.
     */
    private void showDeviceMenu()
    { // Reset.
      selectedDevice = null;
      // Se la lista è vuota avvia automaticamente una nuova ricerca.
      if (deviceMenu.size() == 0)
        deviceSearcher.startDiscovery();
      // Mostra la lista.
      display.setCurrent(deviceMenu);
    }

    private void handleDeviceMenu(Command command)
    { if (command == backCommand) // Torna al menù delle impostazioni.
      { showSettingsMenu();
        return;
      }
      if (command == List.SELECT_COMMAND) // Periferica selezionata
      { selectedDevice = deviceSearcher.getDevice(deviceMenu.getSelectedIndex());
        if (deviceSearcher.isDiscovering())
        { // Interrompe la discovery dei dispositivi.
          deviceSearcher.stopDiscovery();
          return;
        }
        showServerMenu();
        return;
      }
      if (command == newSearchCommand) // Avvia una nuova ricerca.
      { deviceSearcher.startDiscovery();
        return;
      }
      if (command == stopSearchCommand) // Interrompe la ricerca.
      { deviceSearcher.stopDiscovery();
        return;
    } }

    // --- MENÙ DI SELEZIONE DEL SERVER IDROID ---

    private void createServerMenu()
    { serverMenu = new List(Localization.getMessage("title.servselect"),
                            Choice.IMPLICIT);
      serverMenu.addCommand(backCommand);
      serverMenu.setCommandListener(new CommandListener()
      { public final void commandAction(Command command, Displayable displayable)
        { handleServerMenu(command); } });
    }

    /**
     * A service search starts on every show, even for the same device. Resetting the index makes a
     * search that ends without a pick leave the configuration unchanged.
     */
    private void showServerMenu()
    { // Reset.
      selectedServerIndex = -1;
      // Avvia incondizionatamente la ricerca di un servizio.
      deviceSearcher.startServiceSearch(selectedDevice);
      // Mostra la lista.
      display.setCurrent(serverMenu);
    }

    private void handleServerMenu(Command command)
    { if (command == backCommand) // Torna al menù dei dispositivi.
      { showDeviceMenu();
        return;
      }
      if (command == List.SELECT_COMMAND) // Servizio selezionato
      { selectedServerIndex = serverMenu.getSelectedIndex();
        if (deviceSearcher.isSearchingServices())
        { // Interrompe la ricerca dei servizi.
          deviceSearcher.stopServiceSearch();
          return;
        }
        // Aggiorna la configurazione e torna al menu principale.
        configureSelectedServer();
        return;
      }
      if (command == newSearchCommand) // Avvia una nuova ricerca.
      { deviceSearcher.startServiceSearch(selectedDevice);
        return;
      }
      if (command == stopSearchCommand) // Interrompe la ricerca.
      { deviceSearcher.stopServiceSearch();
        return;
    } }

    private void configureSelectedServer()
    { String url = deviceSearcher.getServiceUrl(selectedServerIndex);
      int index = url.indexOf("//");
      // È stato trovato un URL valido?
      if (index > 0)
      { // Estrai il nome del servizio dall'URL e memorizzalo in configurazione.
        index += 2;
        int end = url.indexOf(';', index);
        if (end < 0) end = url.length();
        ConfigStore.setName(url.substring(index, end));
      }
      // Torna al menu principale.
      mainMenu.setSelectedIndex(0, true);
      showMainMenu();
      // Mostra un messaggio informativo.
      Alert alert = new Alert(Localization.getMessage("title.info"),
                    Localization.getMessage("info.configured"), null,
                    AlertType.INFO);
      showAlertThenShow(alert, mainMenu);
    }

    // --- SCHERMATA DI CONTROLLO ---

    private void createControlScreen()
    { internalHandler = new CommandHandler();
      videoHandler = new VideoHandler();
      controlScreen = new MainCanvas(internalHandler, videoHandler);
      controlScreen.addCommand(backCommand);
      controlScreen.setCommandListener(new CommandListener()
      { public final void commandAction(Command command, Displayable displayable)
        { handleControlScreen(command); } });
    }

    /**
     * Refuses with a warning unless isConnected holds.
     */
    private void showControlScreen()
    { if (!isConnected())
      { Alert alert = new Alert(Localization.getMessage("title.warning"),
                      Localization.getMessage("warning.offline"), null,
                      AlertType.WARNING);
        display.setCurrent(alert);
        return;
      }
      display.setCurrent(controlScreen);
    }

    private void handleControlScreen(Command command)
    { if (command == backCommand)
        showRobotMenu();
    }

    // --- SCHERMATA DI AIUTO ---

    private void createHelpScreen()
    { helpScreen = new HelpScreen();
      helpScreen.addCommand(backCommand);
    }

    /**
     * The listener is replaced on every call, so Back returns to the screen that opened help (the
     * main or the robot menu).
     */
    private void showHelpScreen(final Displayable displayable)
    { if (helpScreen == null)
        createHelpScreen();
      helpScreen.setCommandListener(new CommandListener()
      { public final void commandAction(Command command, Displayable d)
        { if (command == backCommand)
            display.setCurrent(displayable); } });
      display.setCurrent(helpScreen);
    }

    // --- MENÙ DELLE IMPOSTAZIONI ---

    private void createLanguageMenu()
    { languageMenu = new List(Localization.getMessage("title.language"),
                          Choice.IMPLICIT);
      languageMenu.addCommand(backCommand);
      Localization.fillList(languageMenu);
      languageMenu.setCommandListener(new CommandListener()
      { public final void commandAction(Command command, Displayable displayable)
        { handleLanguageMenu(command); } });
    }

    private void showLanguageMenu()
    { if (languageMenu == null) createLanguageMenu();
      display.setCurrent(languageMenu);
    }

    /**
     * A selection switches and saves the language, then rebuilds every screen, ending on the main
     * menu. The new device and server lists are empty, so the scanner is handed them again, and
     * the next visit to the device menu starts a new discovery.
     */
    private void handleLanguageMenu(Command command)
    { if (command == List.SELECT_COMMAND)
      { int selectedIdx = languageMenu.getSelectedIndex();
        Localization.selectLanguage(selectedIdx);
        // Memorizza la nuova lingua.
        ConfigStore.setLocale(Localization.getCurrentLocale());
        // Ricrea tutti i menù per utilizzare la nuova lingua.
        buildScreens();
        deviceSearcher.setLists(deviceMenu, serverMenu);
        return;
      }
      if (command == backCommand)
        showSettingsMenu();
    }

    private void createOptionsMenu()
    { advOptionsMenu = new List("[Options]", Choice.IMPLICIT);
      advOptionsMenu.setFitPolicy(Choice.TEXT_WRAP_ON);
      advOptionsMenu.addCommand(enableCommand);
      advOptionsMenu.addCommand(disableCommand);
      advOptionsMenu.addCommand(backCommand);
    }

    /**
     * Items are rebuilt on every show so labels match the stored flags. List item i stands for
     * flag advancedFlagsStart + i.
     */
    private void showOptionsMenu()
    { advOptionsMenu.deleteAll();
      advOptionsMenu.setTitle(Localization.getMessage("title.advoptions"));
      int i;
      for (i=ConfigStore.advancedFlagsStart; i<ConfigStore.advancedFlagsEnd; ++i)
        advOptionsMenu.append(ConfigStore.getFlagLabel(i), null);
      advOptionsMenu.setCommandListener(new CommandListener()
      { public final void commandAction(Command command, Displayable displayable)
        { handleOptionCommand(command, ConfigStore.advancedFlagsStart); } });
      display.setCurrent(advOptionsMenu);
    }

    /**
     * The flag number is the offset plus the list index: with an offset of 5 and item 2 selected,
     * flag 7 is used. Select toggles it, enable and disable set it, and the label is rewritten
     * afterwards.
     */
    private void handleOptionCommand(Command command, int foffs)
    { int flag = foffs+advOptionsMenu.getSelectedIndex();
      if (command == List.SELECT_COMMAND)
      { ConfigStore.setFlag(flag, !ConfigStore.isFlagSet(flag));
        advOptionsMenu.set(flag, ConfigStore.getFlagLabel(flag), null);
        return;
      }
      if (command == enableCommand)
      { ConfigStore.setFlag(flag, true);
        advOptionsMenu.set(flag, ConfigStore.getFlagLabel(flag), null);
        return;
      }
      if (command == disableCommand)
      { ConfigStore.setFlag(flag, false);
        advOptionsMenu.set(flag, ConfigStore.getFlagLabel(flag), null);
        return;
      }
      if (command == backCommand)
        showSettingsMenu();
    }

    private void createBehaviorMenu()
    { behaviorMenu = new List(Localization.getMessage("title.behaviormanager"),
                              Choice.IMPLICIT);
      behaviorMenu.setFitPolicy(Choice.TEXT_WRAP_ON);
      // Initial states are read with a null handler; showBehaviorMenu reloads them through
      // internalHandler before the menu is first seen.
      behaviorStates = new boolean[MenuSettings.COUNT];
      for (int i=0; i<MenuSettings.COUNT; ++i)
      { behaviorStates[i] = MenuSettings.isEnabled(i, null);
        behaviorMenu.append(MenuSettings.getLabel(i, null), null);
      }
      behaviorMenu.addCommand(enableCommand);
      behaviorMenu.addCommand(disableCommand);
      behaviorMenu.addCommand(backCommand);
      behaviorMenu.setCommandListener(new CommandListener()
      { public final void commandAction(Command command, Displayable displayable)
        { handleBehaviorMenu(command); } });
    }

    /**
     * Opens only while connected, and refreshes every item through internalHandler before showing
     * the menu.
     */
    private void showBehaviorMenu()
    { if (!isConnected())
      { Alert alert = new Alert(Localization.getMessage("title.warning"),
                      Localization.getMessage("warning.offline"), null,
                      AlertType.WARNING);
        display.setCurrent(alert);
        return;
      }
      for (int i=0; i<MenuSettings.COUNT; ++i)
        refreshBehaviorItem(i);
      display.setCurrent(behaviorMenu);
    }

    /**
     * Stores the state that was read and picks the on or off icon to match.
     */
    private void refreshBehaviorItem(int index)
    { behaviorStates[index] = MenuSettings.isEnabled(index, internalHandler);
      behaviorMenu.set(index, MenuSettings.getLabel(index, null),
            behaviorStates[index] ? onIcon : offIcon);
    }

    /**
     * Each change is sent, then the UI thread waits 500 ms and reads the state back. The icon
     * therefore shows the state as read back, not the one requested. Toggle inverts the cached
     * state, which the re-read keeps current.
     */
    private void handleBehaviorMenu(Command command)
    { int selectedIdx = behaviorMenu.getSelectedIndex();
      if (command == List.SELECT_COMMAND)
      { MenuSettings.setEnabled(selectedIdx, !behaviorStates[selectedIdx], internalHandler);
        try { Thread.sleep(500); } catch (InterruptedException ex) {}
        refreshBehaviorItem(selectedIdx);
        return;
      }
      if (command == enableCommand)
      { MenuSettings.setEnabled(selectedIdx, true, internalHandler);
        try { Thread.sleep(500); } catch (InterruptedException ex) {}
        refreshBehaviorItem(selectedIdx);
        return;
      }
      if (command == disableCommand)
      { MenuSettings.setEnabled(selectedIdx, false, internalHandler);
        try { Thread.sleep(500); } catch (InterruptedException ex) {}
        refreshBehaviorItem(selectedIdx);
        return;
      }
      if (command == backCommand)
        showRobotMenu();
    }

    private void createSettingsMenu()
    { settingsMenu = new List(Localization.getMessage("title.settings"),
                              Choice.IMPLICIT);
      // The append order fixes the indices that handleSettingsMenu switches on.
      settingsMenu.append(Localization.getMessage("label.changedevice"), null);
      settingsMenu.append(Localization.getMessage("label.advoptions"), null);
      settingsMenu.append(Localization.getMessage("label.language"), null);
      settingsMenu.addCommand(backCommand);
      settingsMenu.setCommandListener(new CommandListener()
      { public final void commandAction(Command command, Displayable displayable)
        { handleSettingsMenu(command); } });
    }

    private void showSettingsMenu()
    { display.setCurrent(settingsMenu); }

    private void handleSettingsMenu(Command command)
    { if (command == List.SELECT_COMMAND)
      { switch (settingsMenu.getSelectedIndex())
        { case 0: // Cambio periferica.
            showDeviceMenu();
            break;
          case 1: // Opzioni avanzate.
            showOptionsMenu();
            break;
          case 2: // Lingua.
            showLanguageMenu();
        }
        return;
      }
      if (command == backCommand) // Torna al menu principale.
        showMainMenu();
    }

    // --- LISTENER PER IL BLUETOOTHSCANNER ---

    public final void onDeviceSearchEnded()
    { deviceMenu.addCommand(newSearchCommand);
      // With the search over, the new-search command replaces the stop command and the ticker is
      // cleared.
      deviceMenu.removeCommand(stopSearchCommand);
      deviceMenu.setTicker(null);
      Thread.yield();
      // Controlla se è stata trovata almeno una periferica.
      if (deviceMenu.isShown() && deviceMenu.size() == 0)
      { // Torna in automatico al menu delle impostazioni.
        // Only when the device list is on screen and empty does the user go back to settings with
        // an info alert.
        showSettingsMenu();
        // Mostra un messaggio informativo.
        Alert alert = new Alert(Localization.getMessage("title.info"),
                      Localization.getMessage("info.nodevice"), null,
                      AlertType.INFO);
        showAlertThenShow(alert, settingsMenu);
        return;
      }
      // Se è stata scelta una periferica durante la ricerca, passa ai servizi.
      if (selectedDevice != null)
      { display.callSerially(new Runnable()
        { public final void run()
          { // Mostra il menù dei servizi della periferica selezionata.
            // Posted with callSerially so the service search and the screen change run on the UI
            // thread, for the device picked while discovery was running.
            showServerMenu(); } });
      }
    }

    /**
     * The stop command appears only when the intSearch flag is set; the new-search command is
     * hidden while a search runs.
     */
    public final void onDeviceSearchStarted()
    { if (ConfigStore.isFlagSet(ConfigStore.intSearch))
        deviceMenu.addCommand(stopSearchCommand);
      deviceMenu.removeCommand(newSearchCommand);
      deviceMenu.setTicker(searchDeviceTicker);
      Thread.yield();
    }

    /**
     * An empty server list on screen sends the user back to the device menu. If a service was
     * picked during the search, it is configured now.
     */
    public final void onServerSearchEnded()
    { serverMenu.addCommand(newSearchCommand);
      serverMenu.removeCommand(stopSearchCommand);
      serverMenu.setTicker(null);
      Thread.yield();
      // Controlla se è stato trovato almeno un servizio.
      if (serverMenu.isShown() && serverMenu.size() == 0)
      { // Torna in automatico al menu delle periferiche.
        showDeviceMenu();
        // Mostra un messaggio informativo.
        Alert alert = new Alert(Localization.getMessage("title.info"),
                      Localization.getMessage("info.noservice"), null,
                      AlertType.INFO);
        showAlertThenShow(alert, deviceMenu);
        return;
      }
      // Se occorre, riconfigura la periferica.
      if (selectedServerIndex >= 0)
        configureSelectedServer();
    }

    /**
     * Mirrors onDeviceSearchStarted for the server list.
     */
    public final void onServerSearchStarted()
    { if (ConfigStore.isFlagSet(ConfigStore.intSearch))
        serverMenu.addCommand(stopSearchCommand);
      serverMenu.removeCommand(newSearchCommand);
      serverMenu.setTicker(searchServerTicker);
      Thread.yield();
    }

    // --- ACCESSO DALLE CLASSI ESTERNE ---

    static Display accessDisplay(IdroidControlMIDlet midlet)
    { return midlet.display; }

    /**
     * These package-private static bridges, like accessDisplay above, let other classes in the
     * midlet package reach this instance's private fields and methods. Each one only returns or
     * calls the member it names.
     */
    static void accessExitApplication(IdroidControlMIDlet midlet)
    { midlet.exitApplication(); }

    static MainCanvas accessControlScreen(IdroidControlMIDlet midlet)
    { return midlet.controlScreen; }

    static ConnectionController accessConnectionHandler(IdroidControlMIDlet midlet)
    { return midlet.connectionHandler; }

    static List accessRobotMenu(IdroidControlMIDlet midlet)
    { return midlet.robotMenu; }

    static Ticker accessConnectedTicker(IdroidControlMIDlet midlet)
    { return midlet.connectedTicker; }

    static void accessStartPingTimers(IdroidControlMIDlet midlet)
    { midlet.startPingTimers(); }

    static void accessShowMainMenu(IdroidControlMIDlet midlet)
    { midlet.showMainMenu(); }

    static List accessMainMenu(IdroidControlMIDlet midlet)
    { return midlet.mainMenu; }

    static void accessShowAlertThenShow(IdroidControlMIDlet midlet, Alert alert,
                                        Displayable displayable)
    { midlet.showAlertThenShow(alert, displayable); }

    static void accessHandleMainMenu(IdroidControlMIDlet midlet, Command command)
    { midlet.handleMainMenu(command); }

    static void accessHandleVideoMenu(IdroidControlMIDlet midlet, Command command)
    { midlet.handleVideoMenu(command); }

    static void accessHandleRobotMenu(IdroidControlMIDlet midlet, Command command)
    { midlet.handleRobotMenu(command); }

    static void accessHandleDeviceMenu(IdroidControlMIDlet midlet, Command command)
    { midlet.handleDeviceMenu(command); }

    static void accessHandleServerMenu(IdroidControlMIDlet midlet, Command command)
    { midlet.handleServerMenu(command); }

    static void accessHandleControlScreen(IdroidControlMIDlet midlet, Command command)
    { midlet.handleControlScreen(command); }

    static Command accessBackCommand(IdroidControlMIDlet midlet)
    { return midlet.backCommand; }

    static void accessHandleLanguageMenu(IdroidControlMIDlet midlet, Command command)
    { midlet.handleLanguageMenu(command); }

    /**
     * foffs is the first flag number shown by the options menu, as in handleOptionCommand.
     */
    static void accessHandleOptionCommand(IdroidControlMIDlet midlet, Command command,
                                          int foffs)
    { midlet.handleOptionCommand(command, foffs); }

    static void accessHandleBehaviorMenu(IdroidControlMIDlet midlet, Command command)
    { midlet.handleBehaviorMenu(command); }

    static void accessHandleSettingsMenu(IdroidControlMIDlet midlet, Command command)
    { midlet.handleSettingsMenu(command); }

    static void accessShowServerMenu(IdroidControlMIDlet midlet)
    { midlet.showServerMenu(); }
}
