/*
 * Connects a printer socket to a USB device through a Usb4 helper, so text and bytes can be sent
 * to a USB printer. A printer is picked by a device, a port number, a "USB:n" string or a serial
 * number. open must come before any read or write, because those calls use the pipe that open
 * stores, and close drops it again. Output goes to the pipe in direct buffers built by usb4java.
 */
package text2barcode.utils.printer.socket;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.List;

import javax.swing.JComboBox;

import org.usb4java.BufferUtils;
import org.usb4java.LibUsb;

import tprinter.connection.PrinterSocket;

import welrivan.Usb4;

public class MUsbPrinter extends PrinterSocket {

    /**
     * One shared helper serves every lookup and the device listing.
     */
    private static final Usb4 USB4 = new Usb4();

    public final Usb4.Device device;
    Usb4.Pipe pipe;

    public MUsbPrinter(Usb4.Device device) {
        this.device = device;
    }

    public MUsbPrinter(int port) {
        this(USB4.findByPort(port));
    }

    public MUsbPrinter(String port) {
        this(parsePort(port));
    }

    /**
     * The prefix is matched in any case, so "usb:3" becomes "USB:3", then "3", then 3; any other
     * text makes parseInt throw NumberFormatException.
     */
    public static int parsePort(String str) {
        String port = str.toUpperCase().replace("USB:", "");
        return Integer.parseInt(port);
    }

    public static void fill(JComboBox cb) {
        List<Usb4.Device> list = USB4.getDevices();
        for (Usb4.Device device : list) {
            // These entries use the same "USB:n" form that parsePort reads back.
            cb.addItem("USB:" + device.portNumber);
        }
    }

    public static MUsbPrinter findBySerialNumber(String sn) {
        Usb4.Device device = USB4.findBySerialNumber(sn);
        if (device == null) {
            return null;
        }
        // Returns null when no device matches or when its first interface is not of the printer
        // class.
        return device.bInterfaceClass(0) == LibUsb.CLASS_PRINTER ? new MUsbPrinter(device) : null;
    }

    @Override
    public void open(int timeount) throws IOException {
        pipe = device.open();
    }

    public boolean isConnected() throws IOException {
        // This only checks that open has run and close has not; the device itself is not queried.
        return pipe != null;
    }

    @Override
    public void close() {
        if (pipe != null) {
            pipe.close();
            pipe = null;
        }
    }

    @Override
    public String name() {
        return "" + device.portNumber;
    }

    @Override
    public String toString() {
        return "USB:" + device.portNumber + ", " + device.deviceDescriptor.dump();
    }

    public byte[] read() throws IOException {
        ByteBuffer buffer = pipe.read(1024);
        return buffer.array();
    }

    public void writeByte(int b) throws IOException {
        ByteBuffer buffer = BufferUtils.allocateByteBuffer(1);
        buffer.put((byte) b);
        pipe.write(buffer);
    }

    public void write(byte[] b, int off, int len) throws IOException {
        if (b == null) {
            throw new NullPointerException();
        }
        // The check off + len < 0 catches int overflow when both values are large.
        if (off < 0 || off > b.length || len < 0
                || off + len > b.length || off + len < 0) {
            throw new IndexOutOfBoundsException();
        }
        if (len == 0) {
            return;
        }
        ByteBuffer buffer = BufferUtils.allocateByteBuffer(len);
        for (int i = 0; i < len; i++) {
            buffer.put(b[off + i]);
        }
        pipe.write(buffer);
    }

    @Override
    public void writeAscii(CharSequence str) throws IOException {
        // Text is sent in chunks of at most 1024 bytes, and each char keeps only its low 8 bits;
        // for 2500 chars the writes are 1024, 1024 and 452 bytes, and an empty string writes
        // nothing.
        byte[] buffer = new byte[Math.min(str.length(), 1024)];
        int index = 0;
        int limit = Math.min(buffer.length, str.length());
        for (int j = 0; j < str.length(); j++) {
            int b = str.charAt(j);
            if (index < limit) {
                buffer[index] = (byte) b;
                index++;
            }
            // Flushes a full buffer, and also flushes the last partial chunk after the final char.
            if (index >= limit || j == str.length() - 1) {
                write(buffer, 0, index);
                index = 0;
            }
        }
    }

}
