package text2barcode.utils.printer.socket;

import java.io.File;
import java.io.IOException;

import javax.print.DocPrintJob;
import javax.print.PrintService;
import javax.print.attribute.standard.PrinterResolution;

import juno.util.Strings;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.SystemUtils;

import text2barcode.utils.Sys;
import text2barcode.utils.Utils;

import tprinter.connection.EthernetPrinter;
import tprinter.connection.PrinterSocket;
import tprinter.connection.desktop.DriverPrinter;

public class MDriverPrinter extends DriverPrinter {

	public MDriverPrinter(Object printername) {
		super(printername);
	}
	
	public MDriverPrinter(PrintService service) {
		super(service);
	}
	
	public String destination() {
		String printername = getPrinterName();
		// Falls back to printerId when no printer name is available.
		return Strings.isNotEmpty(printername)? printername: printerId;
	}
	
	/**
	 * If is output a printer of USB type, it will convert it to UsbPrinter which has better performance on the UNIX operating systems because it saves the need
	 * to use lpr and probably other internal CUPS mechanisms.
	 * @param acelerar indicates whether or not to bypass CUPS
	 * @return a MUsbPrinter for a USB printer, an EthernetPrinter for a network printer, otherwise this DriverPrinter
	 * @throws Exception
	 */
	public PrinterSocket noCups(boolean acelerar) throws Exception {
		if(!acelerar) {
			return this;
		}
		
		// Windows and operating systems that are neither Windows nor Unix always keep this driver
		// printer.
		if(SystemUtils.IS_OS_WINDOWS) {
			return this;
		}
		
		if(SystemUtils.IS_OS_UNIX) {
			//USB?
			String printername = destination();
			
			String lpstat_v = lpstat_v();
			
			// A USB match takes precedence over a network address. If no connected USB printer has
			// that serial, the lookup falls through to the IP search.
			String serialNumber = usbSerialNumberOf(lpstat_v, printername);
			if(serialNumber != null) {
				MUsbPrinter usbPrinter = MUsbPrinter.findBySerialNumber(serialNumber);
				if(usbPrinter != null) {
					return usbPrinter;
				}
			}
			
			String ip = ipOf(lpstat_v, printername);
			if(ip != null) {
				return new EthernetPrinter(ip);
			}
		}

		return this;
	}
	
	//On Unix the raw data is sent through lpr
	@Override
	public void doPrint(DocPrintJob docPrintJob, byte[] data) throws IOException {
		// Every Unix, macOS included, prints through lpr instead of the DocPrintJob.
		if(SystemUtils.IS_OS_UNIX) {
			doPrintUnixOs(data);
		} else {
			super.doPrint(docPrintJob, data);
		}
	}
	
	public void doPrintUnixOs(byte[] data) throws IOException {
		File tmp = File.createTempFile("print_", ".prn");
		FileUtils.writeByteArrayToFile(tmp, data);
		doPrintMacOs(tmp);
	}
	
	public void doPrintMacOs(File file) throws IOException {
		// "-o raw" sends the bytes unfiltered, and "-r" makes lpr remove the file after spooling
		// it.
		Sys.system("lpr", "-P", destination(), "-o", "raw", file, "-r");
	}
	
	/**
	 * Executes the native lpstat. From the results that are generated you can get all the USB printers and their respective network IP's
	 * @return the result of the execution of the command to obtain the printers USB and IP
	 * @throws Exception
	 */
	public static String lpstat_v() throws Exception {
		Process process = Sys.terminal("lpstat", "-v");
		return Utils.readLines(process);
	}
	
	/**
	 * Obtains the USB serial number from the console output A USB printer whose name is <b>printername</b><br/>
	 * <br/>
	 * @param terminal all output generated at the terminal output to display the information from the network printers type USB
	 * @param printername the id of the printer of which to obtain its serial number
	 * @return if <b>found</b> return the tag:<b>serial</b>, otherwise <b>null</b>
	 */
	public static String usbSerialNumberOf(String terminal, String printername) {
		String search = printername + ": usb://";
		return Utils.extractStrFromLines(terminal, search, "?serial=", "&");
	}
	
	//Extracts the IP of an ipp, lpd or socket printer from the lpstat output
	public static String ipOf(String terminal, String printername) {
		// Schemes are tried in the order ipp, lpd, socket. The first one that yields a valid IPv4
		// wins.
		String ipp = Utils.extractStrFromLines(terminal, printername + ": ipp://", "ipp://", "/");
		if(validateIP(ipp)) {
			return ipp;
		}
		String lpd = Utils.extractStrFromLines(terminal, printername + ": lpd://", "lpd://", "/");
		if(validateIP(lpd)) {
			return lpd;
		}
		String socket = Utils.extractStrFromLines(terminal, printername + ": socket://", "socket://", "/");
		if(validateIP(socket)) {
			return socket;
		}
		return null;
	}
	
	public static boolean validateIP(String ip) {
		if(ip == null) {
			return false;
		}
		String PATTERN = "^((0|1\\d?\\d?|2[0-4]?\\d?|25[0-5]?|[3-9]\\d?)\\.){3}(0|1\\d?\\d?|2[0-4]?\\d?|25[0-5]?|[3-9]\\d?)$";
		return ip.matches(PATTERN);
	}

	//Trata de obtener el DPI de la impresora antigua forma de leerlo no usar
	@SuppressWarnings({"unused"})
	private static int getDpi(DriverPrinter printer) {
		PrinterResolution pr = printer.getPrinterResolution();
		return pr == null? -1: pr.getFeedResolution(PrinterResolution.DPI);
	}
}
