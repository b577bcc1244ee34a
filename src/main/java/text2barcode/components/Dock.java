/*
 * Manages the system tray icon and its popup menu, plus a desktop reopen handler; all of them act
 * on the MainFrame singleton. A lazily created singleton holds the TrayIcon. initTryIcon adds the
 * icon only when a tray is supported, and displayMessage and destroyTrayIcon cope with it being
 * absent. The menu items are instance fields built during construction, so popupMenu can add them.
 * Exit removes the icon and ends the JVM.
 */
package text2barcode.components;

import java.awt.Desktop;
import java.awt.Font;
import java.awt.MenuItem;
import java.awt.PopupMenu;
import java.awt.SystemTray;
import java.awt.TrayIcon;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.lang.reflect.Method;

import text2barcode.config.Conf;
import text2barcode.lib.Img;
import text2barcode.utils.Log;
import text2barcode.utils.SwingUtil;
import text2barcode.utils.Utils;
import text2barcode.view.MainFrame;

public class Dock {
    
    private static Dock instance;

    private TrayIcon trayIcon;

    private Dock() {
    }
        
    /**
     * Creates the instance on the first call; later calls return that same object.
     */
    public static Dock get() {
        if ( instance == null ) {
            instance = new Dock();
        }
        return instance;
    }

    public void initTryIcon() {
        Log.d("Dock.initTryIcon");
        try {
            if ( SystemTray.isSupported() ) {

                String title = "Text2 Barcode";

                // popupMenu uses the four item fields, which field initializers filled in when
                // Dock was constructed.
                trayIcon = new TrayIcon(Img.ICON_64.image(), title, popupMenu());
                trayIcon.setImageAutoSize(true);
                trayIcon.setToolTip(title);
                // Activating the icon itself brings the main window to the front, the same as the
                // bold title item.
                trayIcon.addActionListener(evt -> openItemActionPerformed(evt));

                SystemTray tray = SystemTray.getSystemTray();
                tray.add(trayIcon);
            }
        } catch (Exception e) {
            // Any failure, including one from tray.add, is printed and swallowed, so startup goes
            // on without a working tray icon.
            e.printStackTrace();
        }
    }

    public PopupMenu popupMenu() {
        PopupMenu popup = new PopupMenu();
        String title = "Text2 Barcode" + " v" + Conf.APP_VERSION;

        MenuItem titleItem = new MenuItem(title);
        titleItem.setFont(new Font("Arial", Font.BOLD, 14));
        titleItem.addActionListener(evt -> openItemActionPerformed(evt));
        popup.add(titleItem);
        popup.add(iShow);
        popup.add(iHide);
        popup.add(iStartOrStop);
        popup.addSeparator();
        popup.add(iExit);
        return popup;
    }
    
    /**
     * Does nothing if MainFrame.getInstance returns null; otherwise it hands the window to
     * SwingUtil.frameFocus.
     */
    public void openItemActionPerformed(ActionEvent evt) {
        MainFrame mainFrame = MainFrame.getInstance();
        if ( mainFrame != null ) {
            SwingUtil.frameFocus( mainFrame );
        }
    }
    
    public static MenuItem newMenuItem(String label, ActionListener al) {
        MenuItem item = new MenuItem(label);
        item.setFont(new Font("Arial", Font.PLAIN, 14));
        item.addActionListener(al);
        return item;
    }
    
    public MenuItem iShow = newMenuItem("Show", evt -> {
        MainFrame mainFrame = MainFrame.getInstance();
        if ( mainFrame == null ) return;
        SwingUtil.frameFocus(mainFrame);
    });
    
    public MenuItem iHide = newMenuItem("Hide", evt -> {
        MainFrame mainFrame = MainFrame.getInstance();
        if ( mainFrame == null ) return;
        mainFrame.setVisible(false);
    });
    
    /**
     * The label is fixed. On each click the action checks services.isRun and then stops or starts
     * the services.
     */
    public MenuItem iStartOrStop = newMenuItem("Start", evt -> {
        MainFrame mainFrame = MainFrame.getInstance();
        if ( mainFrame == null ) return;
        if ( mainFrame.services.isRun() ) {
            mainFrame.stopServives();
        } else {
            mainFrame.startServices();
        }
    });
    
    public MenuItem iExit = newMenuItem("Exit", evt -> {
        // The icon is removed first, because System.exit does not return.
        destroyTrayIcon();
        System.exit(0);
    });
    
    public void destroyTrayIcon() {
        Log.d("Dock.destroy");
        try {
            if ( SystemTray.isSupported() ) {
                SystemTray tray = SystemTray.getSystemTray();
                // SystemTray.remove ignores null, so this is harmless when the icon was never
                // created or was already removed.
                tray.remove(trayIcon);
                trayIcon = null;
            }
        } catch ( Exception e) {
            e.printStackTrace();
        }
    }
    
    public void displayMessage(String caption, String message, TrayIcon.MessageType messageType) {
        // Messages are dropped when no icon exists, for example with no tray support or after
        // destroyTrayIcon.
        if ( trayIcon != null ) {
            trayIcon.displayMessage(caption, message, messageType);
        }
    }
    
    public void displayMessage(String caption, String message) {
        displayMessage(caption, message, TrayIcon.MessageType.NONE);
    }
    
    public void initDock() {
        
        try {
            Desktop desktop = Desktop.getDesktop();

            // Registro por reflexión para no depender de java.awt.desktop en tiempo de compilación
            Method desktopMethod = Utils.getMethod( desktop.getClass(), "addAppEventListener", "java.awt.desktop.SystemEventListener");
            // The lambda has the InvocationHandler shape. It shows the main window only for the
            // method named appReopened and returns null for every other method name.
            Object appReopenedListener = Utils.newInstance("java.awt.desktop.AppReopenedListener", (proxy, method, args) -> {
                if ( method.getName().equals("appReopened") ) {
                    MainFrame frame = MainFrame.getInstance();
                    if ( frame != null ) {
                        frame.setVisible(true);
                    }
                }
                return null;
            });
            desktopMethod.invoke(desktop, appReopenedListener);
        } catch (Exception e) {
            // Any exception, such as UnsupportedOperationException from getDesktop where desktop
            // support is absent, only logs its message.
            Log.d("Dock.initDock.error: " + e.getMessage());
        }
    }
    
    
    
}
