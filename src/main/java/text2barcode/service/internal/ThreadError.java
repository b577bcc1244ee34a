/*
 * Exception carrying a title, a flag telling whether the service should stop, and a mutable buy
 * flag. Wrapping constructors take the title from the wrapped exception's class name and keep it
 * as the cause.
 */
package text2barcode.service.internal;

public class ThreadError extends Exception {
    public final String title;
    public final boolean stopService;
    public boolean buy;

    public ThreadError(String title, String message, boolean stopService) {
        super(message);
        this.title = title;
        this.stopService = stopService;
    }

    public ThreadError(String title, String message) {
        this(title, message, false);
    }

    public ThreadError(Exception exception, boolean stopService) {
        super(exception.getMessage(), exception);
        this.title = exception.getClass().getCanonicalName();
        this.stopService = stopService;
    }

    public ThreadError(Exception exception) {
        this(exception, false);
    }

    public ThreadError(String message) {
        this(new Exception(message));
    }

    /**
     * Returns an existing ThreadError unchanged, so wrapping never nests; any other exception is
     * wrapped with stopService false.
     */
    public static ThreadError of(Exception e) {
        if (e instanceof ThreadError) {
            return (ThreadError) e;
        }
        return new ThreadError(e);
    }

    /**
     * Returns this so the flag can be set in a chain after construction.
     */
    public ThreadError setBuy(boolean buy) {
        this.buy = buy;
        return this;
    }
}
