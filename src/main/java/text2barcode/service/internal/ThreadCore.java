/*
 * Runs a subclass's run() on one daemon thread at minimum priority; start() first stops any
 * earlier thread, and stop() clears isRun, interrupts and drops the thread, then calls the
 * interrupt() hook.
 */
package text2barcode.service.internal;

public abstract class ThreadCore implements Runnable {
    private Thread thread;
    protected volatile boolean isRun;

    public final void start() {
        synchronized (this) {
            stop();

            thread = new Thread(this);
            thread.setName(getName());
            thread.setPriority(Thread.MIN_PRIORITY);
            thread.setDaemon(true);
            isRun = true;
            thread.start();
        }
    }


    public final void stop() {
        synchronized (this) {
            isRun = false;
            if (thread != null) {
                thread.interrupt();
                thread = null;
                // The hook runs only when a thread existed, after isRun is already false, so
                // subclasses can release blocking resources here.
                interrupt();
            }
        }
    }

    public boolean isRun() {
        return isRun;
    }

    protected void interrupt() {
    }

    public abstract String getName();
}
