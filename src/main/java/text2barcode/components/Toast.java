/*
 * Shows brief, borderless, rounded popup messages over a Swing component, then fades them out. A
 * factory method or the constructor builds a Toast, and the setters can change it. show() only
 * places it on a queue shared through a lazily created Service. Three daemon dispatcher threads
 * take toasts from that queue. For each toast, a dispatcher builds and fades in its dialog on the
 * event thread, sleeps for the duration, and then schedules the fade-out that disposes the dialog.
 * Up to three toasts can be on screen at once, and setters only affect a toast if they are called
 * before a dispatcher picks it up.
 */
package text2barcode.components;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagLayout;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.geom.RoundRectangle2D;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

public class Toast {

    /**
     * Durations are in milliseconds and are handed straight to Thread.sleep by a dispatcher.
     */
    public static final int LENGTH_SHORT = 3000;
    public static final int LENGTH_LONG = 6000;

    public static enum Style {
        NORMAL,
        SUCCESS,
        ERROR
    };

    public static final Color ERROR_RED = new Color(0x79, 0x0, 0x0);
    public static final Color SUCCESS_GREEN = new Color(0x16, 0x7f, 0x39);
    public static final Color NORMAL_BLACK = new Color(0x00, 0x0, 0x0);

    /**
     * Fade timing: opacity moves 0.05 every 20 ms. Reaching 0.8 therefore takes about 16 ticks,
     * roughly 320 ms.
     */
    private final float MAX_OPACITY = 0.8f;
    private final float OPACITY_INCREMENT = 0.05f;
    private final int FADE_REFRESH_RATE = 20;
    private final int WINDOW_RADIUS = 15;
    private final int CHARACTER_LENGTH = 20;

    /**
     * Created in the constructor but filled and shown only later, on the event thread, by a
     * dispatcher.
     */
    private final JDialog mToast;

    private Component mOwner;
    private String mText;
    private int mDuration;
    private Color mBackgroundColor = Color.BLACK;
    private Color mForegroundColor = Color.WHITE;

    public Toast(Component owner) {
        mToast = new JDialog(ow(owner));
        mOwner = owner;
    }

    /**
     * Finds the owner window: a frame or dialog owns itself, any other component uses its nearest
     * window ancestor, and a null owner gives an unowned dialog.
     */
    static Window ow(Component c) {
        if (c == null) {
            return null;
        }
        if (c instanceof JFrame) {
            return (JFrame) c;
        }
        if (c instanceof JDialog) {
            return (JDialog) c;
        }
        return SwingUtilities.getWindowAncestor(c);
    }

    /**
     * Must run on the event thread before fadeIn. setUndecorated only works while the dialog is
     * not yet displayable, so this has to precede setVisible.
     */
    private void createGUI() {
        mToast.setLayout(new GridBagLayout());
        mToast.addComponentListener(new ComponentAdapter() {

            @Override
            public void componentResized(ComponentEvent e) {
                // The shape is rebuilt on every resize, so the rounded corners track the size set
                // below.
                mToast.setShape(new RoundRectangle2D.Double(0, 0, mToast.getWidth(), mToast.getHeight(), WINDOW_RADIUS, WINDOW_RADIUS));
            }
        });

        mToast.setAlwaysOnTop(true);
        mToast.setUndecorated(true);
        // Not focusable, so a toast never takes keyboard focus away from the owner.
        mToast.setFocusableWindowState(false);
        mToast.setModalityType(Dialog.ModalityType.MODELESS);
        mToast.getContentPane().setBackground(mBackgroundColor);

        final JLabel label = new JLabel(mText);
        label.setForeground(mForegroundColor);
        label.setFont(new Font("Dialog", Font.BOLD, 12));
        // Width is the label's preferred width plus 20 px of padding, and the height is fixed. A
        // label 180 px wide gives a 200 x 25 dialog.
        mToast.setSize(label.getPreferredSize().width + 20, 25);
        mToast.add(label);

    }

    /**
     * Opacity is zeroed before the dialog becomes visible, so it never flashes at full strength.
     * The timer ticks on the event thread, raising opacity until the cap.
     */
    private void fadeIn() {
        final Timer timer = new Timer(FADE_REFRESH_RATE, null);
        timer.setRepeats(true);
        timer.addActionListener(new ActionListener() {
            private float opacity = 0;

            @Override
            public void actionPerformed(ActionEvent e) {
                opacity += OPACITY_INCREMENT;
                // Clamps the final step so opacity never exceeds the cap.
                mToast.setOpacity(Math.min(opacity, MAX_OPACITY));
                if (opacity >= MAX_OPACITY) {
                    timer.stop();
                }
            }
        });
        mToast.setOpacity(0);
        timer.start();
        // Centers the toast over the owner, or on screen when there is no owner.
        mToast.setLocationRelativeTo(mOwner);
        mToast.setVisible(true);
    }

    /**
     * Always starts from the cap rather than the current opacity. Once opacity reaches zero, the
     * dialog is hidden and disposed.
     */
    private void fadeOut() {
        final Timer timer = new Timer(FADE_REFRESH_RATE, null);
        timer.setRepeats(true);
        timer.addActionListener(new ActionListener() {
            private float opacity = MAX_OPACITY;

            @Override
            public void actionPerformed(ActionEvent e) {
                opacity -= OPACITY_INCREMENT;
                mToast.setOpacity(Math.max(opacity, 0));
                if (opacity <= 0) {
                    timer.stop();
                    mToast.setVisible(false);
                    mToast.dispose();
                }
            }
        });
        mToast.setOpacity(MAX_OPACITY);
        timer.start();
    }

    /**
     * Returns at once; the toast appears when one of the three dispatchers is free.
     */
    public void show() {
        Service.getService().queue.add(this);
    }

    public void setText(String text) {
        this.mText = text;
    }

    public void setDuration(int duration) {
        this.mDuration = duration;
    }

    public void setBackground(Color backgroundColor) {
        this.mBackgroundColor = backgroundColor;
    }

    public void setForeground(Color foregroundColor) {
        this.mForegroundColor = foregroundColor;
    }

    public static Toast makeToast(Component owner, String text) {
        return makeToast(owner, text, LENGTH_SHORT);
    }

    public static Toast makeToast(Component owner, String text, Style style) {
        return makeToast(owner, text, LENGTH_SHORT, style);
    }

    public static Toast makeToast(Component owner, String text, int duration) {
        return makeToast(owner, text, duration, Style.NORMAL);
    }

    /**
     * The style picks the background, and a null style keeps the default black. The foreground
     * stays white unless setForeground is called.
     */
    public static Toast makeToast(Component owner, String text, int duration, Style style) {
        Toast toast = new Toast(owner);
        toast.mText = text;
        toast.mDuration = duration;
        if (style == Style.SUCCESS) {
            toast.mBackgroundColor = SUCCESS_GREEN;
        }
        if (style == Style.ERROR) {
            toast.mBackgroundColor = ERROR_RED;
        }
        if (style == Style.NORMAL) {
            toast.mBackgroundColor = NORMAL_BLACK;
        }
        return toast;
    }

    /**
     * Singleton that owns the shared queue and the dispatcher threads.
     */
    private static class Service {

        private static Service _instance;
        private LinkedBlockingQueue<Toast> queue = new LinkedBlockingQueue<Toast>();
        private Dispatchers[] mDispatchers = new Dispatchers[3];

        public void start() {
            // Stops any running dispatchers first, so calling start again replaces the threads
            // instead of adding more.
            stop();
            for (int i = 0; i < mDispatchers.length; i++) {
                mDispatchers[i] = new Dispatchers(queue);
                mDispatchers[i].start();
            }
        }

        public void stop() {
            for (int i = 0; i < mDispatchers.length; i++) {
                if (mDispatchers[i] != null) {
                    mDispatchers[i].interrupt();
                    mDispatchers[i] = null;
                }
            }
        }

        /**
         * The first show() creates the service and starts its threads.
         */
        public static Service getService() {
            if (_instance == null) {
                _instance = new Service();
                _instance.start();
            }
            return _instance;
        }
    }

    /**
     * Daemon threads at minimum priority, so idle dispatchers never keep the JVM running.
     */
    private static class Dispatchers extends Thread {

        private final BlockingQueue<Toast> queue;
        private volatile boolean quit = false;

        private Dispatchers(BlockingQueue<Toast> queue) {
            this.queue = queue;
            this.setPriority(Thread.MIN_PRIORITY);
            this.setDaemon(true);
        }

        @Override
        public void interrupt() {
            // The quit flag lets run tell a stop request apart from any other interrupt.
            quit = true;
            super.interrupt();
        }

        @Override
        public void run() {
            while (true) {
                Toast t;
                try {
                    t = queue.take();
                } catch (InterruptedException ex) {
                    // Only an interrupt from stop() ends the loop; any other interrupt goes back
                    // to waiting.
                    if (quit) {
                        return;
                    } else {
                        continue;
                    }
                }

                try {
                    // invokeAndWait holds the dispatcher until the dialog is built and fading in,
                    // so the sleep counts from display, fade-in time included. If anything in this
                    // block throws, that toast is skipped and the loop goes on.
                    SwingUtilities.invokeAndWait(() -> {
                        t.createGUI();
                        t.fadeIn();
                    });
                    Thread.sleep(t.mDuration);
                    // The fade-out is queued without waiting, so this dispatcher can take the next
                    // toast while the dialog fades.
                    SwingUtilities.invokeLater(t::fadeOut);
                } catch (Exception e) {
                    // Nothing to do...
                }
            }
        }
    }

    /**
     * ONLY FOR TESTING
     */
    public static void main(String... args) {
        // Demo frame: each button click queues a one-second toast.
        final JFrame frame = new JFrame();
        frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        frame.setSize(new Dimension(500, 300));

        final JButton b = new JButton("Toast!");
        b.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent e) {
                final Toast t2 = Toast.makeToast(frame, "Annotations were successfully saved.", 1000);
                t2.show();
            }
        });
        frame.add(b);
        frame.setVisible(true);
    }

}
