/*
 * Starts the desktop application: main sets two JVM properties and passes the arguments to the
 * inherited init, while start, run and stop override lifecycle hooks of the base class. start
 * reads the system serial number into the stored preferences, saves them and keys KeyGen with it.
 * run builds the tray icon, the main window, a recurring advertising task and the web print
 * server. stop takes down the tray icon, the timer and the server.
 */
package text2barcode;

import java.awt.EventQueue;
import java.util.Timer;

import javax.swing.JFrame;

import juno.util.Strings;

import text2barcode.components.Dock;
import text2barcode.schedule.AdvertisingTask;
import text2barcode.service.webprint.WebPrintServer;
import text2barcode.storage.AppPref;
import text2barcode.utils.BaseApp;
import text2barcode.utils.KeyGen;
import text2barcode.utils.Log;
import text2barcode.utils.SwingUtil;
import text2barcode.utils.SysInfo;
import text2barcode.view.MainFrame;

public class App extends BaseApp {
	
	/**
	 * Set by the private constructor, so getApp returns the instance created in main and null
	 * before that.
	 */
	private static App app;
		
	final KeyGen keyGen = KeyGen.get();
	final Dock dock = Dock.get();	
	/**
	 * A daemon timer, so its pending tasks do not keep the JVM alive; stop cancels it.
	 */
	final Timer tasks = new Timer("Text2 Barcode_tasks", true);
	
	private App() {
		app = this;
	}
	
	public static App getApp() {
		return app;
	}
	
	@Override
	protected void start() throws Exception {
		Log.d("App.start");

		SysInfo.get();
	
		final AppPref appPref = AppPref.get();
		// Throws when no serial number is found, so the preferences are then neither saved nor
		// used to set the key.
		getDeviceInfo(appPref);
		appPref.guardarOrFail();
		
		// Keyed with the device id stored just above, so it relies on getDeviceInfo having
		// succeeded.
		keyGen.setKey(appPref.deviceId);
	}
	
	@Override
	public void run() {
		SwingUtil.init();

		dock.initTryIcon();
		dock.initDock();
		
		if ( Log.isDebug() ) {
			dock.displayMessage("Modo debugger activado", "Cuando se genera un instalador nuevo hay que desactivar el modo debuger en el archivo de Configuración");
		}

		MainFrame mainFrame = MainFrame.getInstance();
		mainFrame.setDefaultCloseOperation(JFrame.HIDE_ON_CLOSE);
		// The window is shown unless --visible is given as false.
		mainFrame.setVisible(arg("--visible").to_b(true));
		mainFrame.updateUI();
				
		if ( arg("--autorun").to_b(false) ) {
			mainFrame.startServices();
		}
		
		// Runs once at once, then every 300000 ms (5 × 60 × 1000, five minutes).
		tasks.schedule(new AdvertisingTask(), 0, 5 * 60 * 1000);

		WebPrintServer httpServer = WebPrintServer.getInstance();
		httpServer.startIfNecessary();
	}
	
	@Override
	protected void stop() {
		Log.d("App.stop");
		// Tray removal is posted to the AWT event thread instead of running on the caller's
		// thread.
		EventQueue.invokeLater(() -> dock.destroyTrayIcon());
		tasks.cancel();
		WebPrintServer httpServer = WebPrintServer.getInstance();
		httpServer.stop();		
	}

	public void getDeviceInfo(final AppPref appPref) throws Exception {
		final SysInfo info = SysInfo.get();
		String sn = info.serialnumber;
		if (Strings.isEmpty(sn)) {
			throw new Exception("Could not find the app code");
		}
		appPref.deviceId = sn;
	}

	public static void main(String[] args) {
		// Both properties are set before init, so they are in place when graphics and networking
		// code first reads them.
		System.setProperty("sun.java2d.cmm", "sun.java2d.cmm.kcms.KcmsServiceProvider");
		System.setProperty("java.net.preferIPv4Stack", "true");
		
		new App().init((Object[]) args);
	}

}
