/*
 * Turns a text template holding tags such as xTxt:, xQR:, x1D:, xPDF417:, xCut: and xPrintArea:
 * into a string in which each tag is replaced by ESC/POS bytes. load scans the template with one
 * regex per tag kind. Each write method parses that tag's comma-separated arguments and drives the
 * ESCPos generator, which writes into the shared in-memory buffer; the method then takes those
 * bytes and clears the buffer. The tag text and its bytes are stored at matching indexes of groups
 * and commands, and toEscPos uses them to substitute every tag in the template.
 */
package text2barcode.utils.printer;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.util.ArrayList;
import java.util.StringTokenizer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import juno.io.IOUtils;
import juno.util.Collect;
import juno.util.Convert;
import juno.util.Strings;

import text2barcode.utils.Log;

import tprinter.connection.OutputStreamSocket;
import tprinter.escpos.ESCPos;

public class XEscPos implements Closeable {

	/**
	 * Eight unquoted fields and then a quoted text are required; a field holding a comma, or
	 * unquoted text, leaves the tag unmatched, so it stays in the output as plain text.
	 */
	private static final Pattern xTxt = Pattern.compile("xTxt:([^,]*),([^,]*),([^,]*),([^,]*),([^,]*),([^,]*),([^,]*),([^,]*),\"([^\"]*)\"");
	private static final Pattern xQR = Pattern.compile("xQR:\"([^\"]*)\"");
	private static final Pattern x1D = Pattern.compile("x1D:(\\d+),(\\d+),\"([^\"]*)\"");
	private static final Pattern xPDF417 = Pattern.compile("xPDF417:\"([^\"]*)\"");
	private static final Pattern xCut = Pattern.compile("xCut:");
	private static final Pattern xPrintArea = Pattern.compile("xPrintArea:\\d+,\\d+,\\d+,\\d+");

	/**
	 * Shared by every write method; each one must call takeBytes after generating so its bytes do
	 * not leak into the next command.
	 */
	public final ByteArrayOutputStream buffer;
	public final ESCPos esc;
	/**
	 * Parallel lists: groups.get(i) is the exact tag text whose generated bytes are
	 * commands.get(i).
	 */
	public final ArrayList<String> groups = new ArrayList<>();
	public final ArrayList<byte[]> commands = new ArrayList<>();

	public XEscPos() {
		buffer = IOUtils.arrayOutputStream();
		esc = new ESCPos(new OutputStreamSocket(buffer));
	}

	public void addCommand(String group, byte[] cmd) {
		groups.add(group);
		commands.add(cmd);
	}

	public void writeQr(String group) {	
		String[] args = getArgs(group, "xQR:");
		String content = getContent(args, 0);
		esc.init().printQR(content, 50, 4, 49);
		addCommand(group, takeBytes());
	}

	//region | BARCODE |

	public void writeBarcode(String group) {
		String[] args = getArgs(group, "x1D:");
		// An empty first or second argument defaults to 2 or 40; printBarcode receives the second
		// argument before the first.
		int ancho = getInt(args, 0, 2);
		int largo = getInt(args, 1, 40);
		String content = getContent(args, 2);
		esc.init().printBarcode(content, (byte) 73, largo, ancho, (byte) 0, (byte) 2);
		addCommand(group, takeBytes());
	}

	//endregion

	public void writePdf417(String group) {
		String[] args = getArgs(group, "xPDF417:");
		String content = getContent(args, 0);
		esc.init().printPSDCode(content, 0, 4, 3, 0, 0, 49);
		addCommand(group, takeBytes());
	}

	public void writeCut(String group) {
		esc.cut().init();
		addCommand(group, takeBytes());
	}

	//region | Print Area |

	public void writePrintArea(String group) {
		String[] args = getArgs(group, "xPrintArea:");
		//10,0,400,10
		int x = getInt(args, 0, 400);
		int y = getInt(args, 1, 0);
		int w = getInt(args, 2, 0);
		int h = getInt(args, 3, 0);
		esc.init().setPrintArea(x, y, w, h);
		addCommand(group, takeBytes());
	}

	//endregion

	//region | ESC/POS |

	//1:Ancho
	//2:Alto
	//3:Condensed
	//4:Inverse
	//5:DoubleStrike
	//6:Justify
	//7:Negrita
	//8:Subrayar
	//9:Text
	public void writeText(String group) {
		// Fields follow the order listed above; empty boolean fields read as false and empty sizes
		// as 0.
		String[] args = getArgs(group, "xTxt:");
		int ancho = getInt(args, 0, 0); //0..7
		int alto = getInt(args, 1, 0); //0..7
		boolean condensed = getBool(args, 2);
		boolean reversed = getBool(args, 3);
		boolean doubleStrike = getBool(args, 4);
		String position = getString(args, 5).trim().toUpperCase();
		boolean negrita = getBool(args, 6);
		boolean underline = getBool(args, 7);
		String contenido = getContent(args, 8);

		esc.setFontSize(ancho, alto); //0..7
		esc.setInverse(reversed);
		esc.setDoubleStrike(doubleStrike);
		// Example: position " c " becomes "C" after trimming and upper-casing and selects 1; "L",
		// an empty field or any other letter falls to 0.
		switch (position) {
			case "C":
				esc.setAlignment((byte) 1);
				break;
			case "R":
				esc.setAlignment((byte) 2);
				break;
			case "L":
			default:
				esc.setAlignment((byte) 0);
				break;
		}
		esc.setBold(negrita);
		esc.setUnderline(underline ? (byte) 2 : (byte) 0);
		esc.print(contenido);

		addCommand(group, takeBytes());
	}

	//endregion

	public void load(String content) throws Exception {
		//region | Search |
		Matcher matcher = xTxt.matcher(content);
		// Tag kinds are collected in a fixed order (all text, then QR, barcode, PDF417, cut, print
		// area), not in template order, and toEscPos replaces them in that same order.
		while(matcher.find()) {
			writeText(matcher.group());
		}

		matcher = xQR.matcher(content);
		while(matcher.find()) {
			writeQr(matcher.group());
		}

		matcher = x1D.matcher(content);
		while(matcher.find()) {
			writeBarcode(matcher.group());
		}

		matcher = xPDF417.matcher(content);
		while(matcher.find()) {
			writePdf417(matcher.group());
		}

		matcher = xCut.matcher(content);
		while(matcher.find()) {
			writeCut(matcher.group());
		}

		matcher = xPrintArea.matcher(content);
		while(matcher.find()) {
			writePrintArea(matcher.group());
		}
		//endregion
	}

	@Override
	public void close() throws IOException {
		buffer.close();
	}

	public String toEscPos(String content) {
		for(int i = 0; i < groups.size(); i++) {
			// String.replace swaps every occurrence, so identical tags repeated in the template
			// all get the bytes of the first recorded entry, and the later duplicate entries find
			// nothing left to replace.
			content = content.replace(groups.get(i), toString(commands.get(i)));
		}
		return content;
	}

	//region | STATIC |

	//content:xQR:\"Hola\"
	//Cmd: QR
	//Args: Hola
	public static String[] getArgs(String group, String cmd) {
		// replace removes every occurrence of the prefix, not only the leading one.
		group = group.replace(cmd, "");
		// The lookahead splits only on commas followed by an even number of double quotes up to
		// the end; for example 1,"a,b" becomes 1 and "a,b".
		return group.split(",(?=(?:[^\"]*\"[^\"]*\")*[^\"]*$)"); // commas inside quotes belong to the content
	}

	public static String getContent(String[] args, int index) {
		String value = Collect.get(args, index);
		if(Strings.isEmpty(value)) {
			return "";
		}
		// An empty value gives ""; otherwise Strings.subStr is asked for the text between double
		// quotes.
		return Strings.subStr(value, "\"", "\"");
	}

	public static String getString(String[] args, int index) {
		String value = Collect.get(args, index);
		if(Strings.isEmpty(value)) {
			return "";
		}
		return value;
	}

	public static int getInt(String[] args, int index, int defaultValue) {
		String value = Collect.get(args, index);
		if(Strings.isEmpty(value)) {
			return defaultValue;
		}
		// Trimming lets a spaced value such as " 40" parse, and Convert.toInt is given
		// defaultValue as its fallback.
		return Convert.toInt(value.trim(), defaultValue);
	}

	public static boolean getBool(String[] args, int index) {
		String value = Collect.get(args, index);
		if(Strings.isEmpty(value)) {
			return false;
		}
		return Convert.toBool(value.trim(), false);
	}

	private byte[] takeBytes() {
		// The snapshot is taken before the reset in finally, so the buffer is empty for the next
		// command even if copying throws.
		try {
			return buffer.toByteArray();
		} finally {
			buffer.reset();
		}
	}

	public static String toString(byte[] bytes) {
		char[] chars = new char[bytes.length];
		for(int i = 0; i < bytes.length; i++) {
			chars[i] = (char) (bytes[i] & 0xFF);
		}
		return new String(chars);
	}
	//endregion

	public static String replaceEscPos(String content) throws Exception {
		Log.d("xEscPos.replaceEscPos");
		// try-with-resources closes the buffer once the substituted string is built.
		try(XEscPos xEscPos = new XEscPos()) {
			xEscPos.load(content);
			return xEscPos.toEscPos(content);
		}
	}

	/**
	 * Demo that runs the sample template through load and toEscPos and prints each resulting line
	 * after passing it through ESCPos.toPrintableString.
	 */
	public static void main(String[] args) throws Exception {
		//region | Content |
		String content = "NOM\n" +
			"xQR:QR Test Text\n" +
			"\n" +
			"xTxt:2,2,,,,L,,,Texto Grande\n" +
			"xTxt:1,1,,,,L,,,Texto Chico\n" +
			"xTxt:,,,,,L,,,Texto Chico 2\n" +
			"\n" +
			"\n" +
			"xTxt:,,,,,L,,,Izquierda\n" +
			"x1D: 40, 2,1234\n" +
			"xQR:QR Test Text\n" +
			"xTxt:,,,,,C,,,Centro\n" +
			"x1D: 40, 2,1234\n" +
			"xQR:QR Test Text\n" +
			"xTxt:,,,,,R,,,Derecha\n" +
			"x1D: 40, 2,1234\n" +
			"xQR:QR Test Text\n" +
			"\n" +
			"\n" +
			"xTxt:,,,,,L,,True,Subrayar\n" +
			"xTxt:,,,,,L,True,,Negrita\n" +
			"xTxt:,,,True,,L,,,Invertido\n" +
			"\n" +
			"xPDF417:PDF417 \n" +
			"\n" +
			"xTxt:2,2,,,,L,True,True,Texto Grande/Negrita/Subrayar\n" +
			"\n" +
			"xTxt:,,,,,L,,,\n" +
			"xCut:\n" +
			"";
		//endregion
		try(XEscPos xEsc = new XEscPos()) {
			xEsc.load(content);
			String sEscPos = xEsc.toEscPos(content);
			StringTokenizer st = new StringTokenizer(sEscPos, "\n");
			while(st.hasMoreTokens()) {
				String token = st.nextToken();
				token = ESCPos.toPrintableString(token);
				System.out.println(token);
			}
		}
	}
}
