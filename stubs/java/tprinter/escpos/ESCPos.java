/*
 * Stand-in for the maker's tprinter library (not served by any registry): tprinter.escpos.ESCPos,
 * ESC/POS command writer for receipt printers, written from the callers in src/main/java.
 * Text is ISO-8859-1 (one byte per char); socket IOExceptions are rethrown as UncheckedIOException.
 */
package tprinter.escpos;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;

import tprinter.connection.PrinterSocket;
import tprinter.image.PixelImage;

public class ESCPos {
    private static final int ESC = 0x1B, GS = 0x1D;
    private static final String[] CONTROL_NAMES = {"NUL", "SOH", "STX", "ETX", "EOT", "ENQ", "ACK", "BEL", "BS", "HT", "LF",
        "VT", "FF", "CR", "SO", "SI", "DLE", "DC1", "DC2", "DC3", "DC4", "NAK", "SYN", "ETB", "CAN", "EM", "SUB", "ESC",
        "FS", "GS", "RS", "US"};

    private final PrinterSocket printer;

    public ESCPos(PrinterSocket printer) {
        this.printer = printer;
    }

    private ESCPos write(byte[] b) {
        try {
            printer.write(b);
            return this;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private ESCPos cmd(int... codes) {
        byte[] b = new byte[codes.length];
        for (int i = 0; i < b.length; i++) {
            b[i] = (byte) codes[i];
        }
        return write(b);
    }

    private static byte[] bytes(String s) {
        return s == null ? new byte[0] : s.getBytes(StandardCharsets.ISO_8859_1);
    }

    /** GS ( k pL pH cn fn [m] data: a 2D symbol function. */
    private ESCPos symbol(int cn, int fn, int m, byte[] data) {
        int len = data.length + 3;
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        b.write(GS);
        b.write('(');
        b.write('k');
        b.write(len & 0xFF);
        b.write(len >> 8);
        b.write(cn);
        b.write(fn);
        b.write(m);
        b.write(data, 0, data.length);
        return write(b.toByteArray());
    }

    private ESCPos symbol(int cn, int fn, int n) {
        return cmd(GS, '(', 'k', 3, 0, cn, fn, n);
    }

    public ESCPos init() {
        return cmd(ESC, '@');
    }

    public ESCPos cut() {
        return cmd(GS, 'V', 0);
    }

    public ESCPos feed(int lines) {
        return cmd(ESC, 'd', lines);
    }

    public ESCPos print(String text) {
        return write(bytes(text));
    }

    /** QR code: model (49 = 1, 50 = 2), module size in dots (1-16), error correction (48 L, 49 M, 50 Q, 51 H). */
    public ESCPos printQR(String data, int model, int size, int errorCorrection) {
        cmd(GS, '(', 'k', 4, 0, 49, 65, model, 0);
        symbol(49, 67, size);
        symbol(49, 69, errorCorrection);
        symbol(49, 80, 48, bytes(data));
        return symbol(49, 81, 48);
    }

    /** GS k barcode; CODE128 (73) data gets the "{B" code-set prefix when it has none. hriFont 0/1, hriPosition 0-3. */
    public ESCPos printBarcode(String data, byte type, int height, int width, byte hriFont, byte hriPosition) {
        if (data == null) {
            data = "";
        }
        if (type == 73 && !data.startsWith("{")) {
            data = "{B" + data;
        }
        byte[] d = bytes(data);
        cmd(GS, 'h', height, GS, 'w', width, GS, 'f', hriFont, GS, 'H', hriPosition);
        if (type >= 65) {
            cmd(GS, 'k', type, d.length);
            return write(d);
        }
        write(new byte[]{GS, 'k', type});
        write(d);
        return cmd(0);
    }

    /** PDF417: columns (0 auto), module width (2-8), row height (2-8), rows (0 auto), option (0 standard, 1 truncated), error level (48-56). */
    public ESCPos printPSDCode(String data, int columns, int moduleWidth, int rowHeight, int rows, int option, int errorLevel) {
        symbol(48, 65, columns);
        symbol(48, 66, rows);
        symbol(48, 67, moduleWidth);
        symbol(48, 68, rowHeight);
        cmd(GS, '(', 'k', 4, 0, 48, 69, 48, errorLevel);
        symbol(48, 70, option);
        symbol(48, 80, 48, bytes(data));
        return symbol(48, 81, 48);
    }

    /** ESC W: print area of page mode, in dots. */
    public ESCPos setPrintArea(int x, int y, int width, int height) {
        return cmd(ESC, 'W', x, x >> 8, y, y >> 8, width, width >> 8, height, height >> 8);
    }

    /** Character size multipliers, 0 (normal) to 7. */
    public ESCPos setFontSize(int width, int height) {
        return cmd(GS, '!', (width & 7) << 4 | (height & 7));
    }

    public ESCPos setInverse(boolean on) {
        return cmd(GS, 'B', on ? 1 : 0);
    }

    public ESCPos setDoubleStrike(boolean on) {
        return cmd(ESC, 'G', on ? 1 : 0);
    }

    /** 0 left, 1 centre, 2 right. */
    public ESCPos setAlignment(byte align) {
        return cmd(ESC, 'a', align);
    }

    public ESCPos setBold(boolean on) {
        return cmd(ESC, 'E', on ? 1 : 0);
    }

    /** 0 off, 1 thin, 2 thick. */
    public ESCPos setUnderline(byte mode) {
        return cmd(ESC, '-', mode);
    }

    /** GS v 0 raster image, 1 bit per dot, dark pixels black, rows padded to whole bytes. */
    public ESCPos printImage(PixelImage image) {
        int w = image.getWidth(), h = image.getHeight(), rowBytes = (w + 7) / 8;
        byte[] b = new byte[8 + rowBytes * h];
        b[0] = GS;
        b[1] = 'v';
        b[2] = '0';
        b[3] = 0;
        b[4] = (byte) rowBytes;
        b[5] = (byte) (rowBytes >> 8);
        b[6] = (byte) h;
        b[7] = (byte) (h >> 8);
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                if (image.isBlack(x, y)) {
                    b[8 + y * rowBytes + x / 8] |= 0x80 >> (x % 8);
                }
            }
        }
        return write(b);
    }

    /** Control characters as [NAME] (line feeds kept), other non-printable bytes as \xNN. */
    public static String toPrintableString(String s) {
        StringBuilder sb = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '\n') {
                sb.append(c);
            } else if (c < 32) {
                sb.append('[').append(CONTROL_NAMES[c]).append(']');
            } else if (c >= 0x7F && c < 0xA0 || c > 0xFF) {
                sb.append(String.format("\\x%02X", c & 0xFF));
            } else {
                sb.append(c);
            }
        }
        return sb.toString();
    }
}
