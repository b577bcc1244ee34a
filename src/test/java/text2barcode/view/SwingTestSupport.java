package text2barcode.view;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.event.MouseEvent;
import java.awt.event.WindowEvent;
import java.lang.reflect.Field;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Predicate;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import text2barcode.utils.SysInfo;

/** Swing test helpers: work on the EDT, find windows, controls and option panes, answer the panes. */
public final class SwingTestSupport {

	/**
	 * Milliseconds, applied to each waitFor separately.
	 */
	static final long TIMEOUT = 20_000;

	public interface Task {
		void run() throws Exception;
	}

	private SwingTestSupport() {
	}

	/** Runs on the EDT and waits for the result (use later() for what opens a modal dialog). */
	public static <T> T edtGet(Callable<T> c) throws Exception {
		// Already on the EDT, so the call runs directly: invokeAndWait throws an Error when called
		// from the EDT.
		if (SwingUtilities.isEventDispatchThread()) {
			return c.call();
		}
		AtomicReference<T> result = new AtomicReference<>();
		AtomicReference<Exception> error = new AtomicReference<>();
		// Checked and runtime exceptions are caught here and rethrown on the caller's thread. An
		// Error such as AssertionError is not caught; invokeAndWait rethrows it wrapped in
		// InvocationTargetException.
		SwingUtilities.invokeAndWait(() -> {
			try {
				result.set(c.call());
			} catch (Exception e) {
				error.set(e);
			}
		});
		if (error.get() != null) {
			throw error.get();
		}
		return result.get();
	}

	public static void edt(Task t) throws Exception {
		edtGet(() -> {
			t.run();
			return null;
		});
	}

	/** Runs on the EDT without waiting (a modal dialog opened by it keeps it busy); the future holds the result. */
	public static <T> CompletableFuture<T> laterGet(Callable<T> c) {
		CompletableFuture<T> f = new CompletableFuture<>();
		// Catches Throwable so failed assertions reach the future as well.
		SwingUtilities.invokeLater(() -> {
			try {
				f.complete(c.call());
			} catch (Throwable e) {
				f.completeExceptionally(e);
			}
		});
		return f;
	}

	public static CompletableFuture<Object> later(Task t) {
		return laterGet(() -> {
			t.run();
			return null;
		});
	}

	/** Waits (checking on the EDT) until the condition gives a value other than null or false. */
	public static <T> T waitFor(String what, Callable<T> condition) throws Exception {
		long end = System.currentTimeMillis() + TIMEOUT;
		while (true) {
			T value = edtGet(condition);
			// Any value other than null or Boolean.FALSE ends the wait, for example TRUE, a window
			// or a pane.
			if (value != null && !Boolean.FALSE.equals(value)) {
				return value;
			}
			if (System.currentTimeMillis() > end) {
				StringBuilder open = new StringBuilder();
				// Names the showing windows in the failure, to show what was open instead.
				for (Window w : Window.getWindows()) {
					open.append(w.isShowing() ? " " + w.getClass().getSimpleName() : "");
				}
				throw new AssertionError("timed out waiting for " + what + "; showing:" + open);
			}
			Thread.sleep(50);
		}
	}

	/** The newest showing window of the type, waiting for it. */
	public static <W extends Window> W window(Class<W> type) throws Exception {
		return waitFor(type.getSimpleName(), () -> {
			W found = null;
			// Keeps the last match in getWindows order.
			for (Window w : Window.getWindows()) {
				if (type.isInstance(w) && w.isShowing()) {
					found = type.cast(w);
				}
			}
			return found;
		});
	}

	/** A component of the type in a showing window, or null. */
	static <T extends Component> T inShowingWindow(Class<T> type) {
		for (Window w : Window.getWindows()) {
			T c = w.isShowing() ? find(w, type, x -> true) : null;
			if (c != null) {
				return c;
			}
		}
		return null;
	}

	/** The option pane of a showing window, waiting for it. */
	public static JOptionPane pane() throws Exception {
		return waitFor("an option pane", () -> inShowingWindow(JOptionPane.class));
	}

	/** Answers the showing option pane (JOptionPane.OK_OPTION, YES_OPTION, ...) and returns its message. */
	public static String answer(int value) throws Exception {
		JOptionPane p = pane();
		// Setting the value closes a pane shown by a JOptionPane show method, and that call
		// returns the value.
		edt(() -> p.setValue(value));
		waitFor("the option pane to close", () -> !p.isShowing());
		// The message may be a component, such as the printer combo box, hence String.valueOf.
		return String.valueOf(p.getMessage());
	}

	/** Closes the window as its title bar's close button does. */
	public static void close(Window w) throws Exception {
		// WINDOW_CLOSING runs the window's listeners and its default close operation.
		edt(() -> w.dispatchEvent(new WindowEvent(w, WindowEvent.WINDOW_CLOSING)));
		waitFor("the window to close", () -> !w.isShowing());
	}

	/** First component of the type inside c that passes the test (depth first). */
	public static <T extends Component> T find(Container c, Class<T> type, Predicate<T> test) {
		for (Component child : c.getComponents()) {
			// A matching container is returned before its own children are searched.
			if (type.isInstance(child) && test.test(type.cast(child))) {
				return type.cast(child);
			}
			if (child instanceof Container cc) {
				T found = find(cc, type, test);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	/** A (private) field of the object: the forms keep their controls in fields. */
	@SuppressWarnings("unchecked")
	public static <T> T field(Object o, String name) throws Exception {
		// Walks up the superclasses so fields declared in a base class are found; a field in a
		// subclass hides one of the same name higher up.
		for (Class<?> k = o.getClass(); k != null; k = k.getSuperclass()) {
			try {
				Field f = k.getDeclaredField(name);
				f.setAccessible(true);
				return (T) f.get(o);
			} catch (NoSuchFieldException e) {
				// look in the superclass
			}
		}
		throw new NoSuchFieldException(name);
	}

	/** Sends a mouse event (MouseEvent.MOUSE_PRESSED, MOUSE_CLICKED) at x,y of the component; call it on the EDT. */
	public static void mouse(Component c, int id, int x, int y) {
		// Dispatched directly, not through the event queue, so the listeners have run when it
		// returns: left button, one click, no modifiers, not a popup trigger.
		c.dispatchEvent(new MouseEvent(c, id, System.currentTimeMillis(), 0, x, y, 1, false, MouseEvent.BUTTON1));
	}

	/** Loads SysInfo as AboutDialog does, cancelling its sudo password prompt: tests run without sudo. */
	public static void sysInfoWithoutSudo() throws Exception {
		// Runs on its own thread because loading may show a modal pane.
		Thread t = new Thread(SysInfo::get);
		t.start();
		// Every poll cancels any option pane showing in any window until the loading thread ends.
		waitFor("SysInfo", () -> {
			JOptionPane p = inShowingWindow(JOptionPane.class);
			if (p != null) {
				p.setValue(JOptionPane.CANCEL_OPTION);
			}
			return !t.isAlive();
		});
	}
}
