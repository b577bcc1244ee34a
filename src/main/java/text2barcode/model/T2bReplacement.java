package text2barcode.model;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonProperty;
import org.codehaus.jackson.map.DeserializationContext;
import org.codehaus.jackson.map.JsonDeserializer;

import text2barcode.lib.Lang;
import text2barcode.utils.Log;
import text2barcode.utils.printer.socket.MDriverPrinter;

import tprinter.connection.EthernetPrinter;
import tprinter.connection.FileSocket;
import tprinter.connection.PrinterSocket;
import tprinter.zpl.ZplResize;

/**
 * A find/replace pair applied to the printed text, and the special commands (in the style of XEscPos, xName:args)
 * that are taken out of the printed text: xPrinter:"driver name", xIp:"host[:port]", xFile:"path", xFormat:"name",
 * xResize:sourceDpi,targetDpi.
 */
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.NONE, setterVisibility = JsonAutoDetect.Visibility.NONE, getterVisibility = JsonAutoDetect.Visibility.NONE, isGetterVisibility = JsonAutoDetect.Visibility.NONE, creatorVisibility = JsonAutoDetect.Visibility.NONE)
public class T2bReplacement {

	// a command and the line break that follows it are removed from the text
	private static final Pattern xPrinters = Pattern.compile("x(Printer|Ip|File):\"([^\"]*)\"(\\r?\\n)?");
	private static final Pattern xFormat = Pattern.compile("xFormat:\"([^\"]*)\"(\\r?\\n)?");
	private static final Pattern xResize = Pattern.compile("xResize:(\\d+),(\\d+)(\\r?\\n)?");
	// ZPL label width and length; in ZPL mode the template's label setup sets them
	private static final Pattern SIZE_COMMANDS = Pattern.compile("\\^(PW|LL)[^\\^~]*", Pattern.CASE_INSENSITIVE);

	@JsonProperty
	public String find;

	@JsonProperty
	public String replace;

	public T2bReplacement(String find, String replace) {
		this.find = find;
		this.replace = replace;
	}

	@SafeVarargs
	public static String replaceAll(String content, List<T2bReplacement>... lists) {
		for (List<T2bReplacement> list : lists) {
			if (list == null) continue;
			for (T2bReplacement it : list) {
				if (it != null && it.find != null && !it.find.isEmpty()) {
					content = content.replace(it.find, it.replace == null ? "" : it.replace);
				}
			}
		}
		return content;
	}

	public static String replaceSizeCommands(String content) {
		return SIZE_COMMANDS.matcher(content).replaceAll("");
	}

	/** Takes every special command out of the text: adds the printers, sets the ZPL resize, drops the formats. */
	public static String extract(String content, List<PrinterSocket> printers, ZplResize zplResize) throws Exception {
		if (content == null) return null;
		content = extractPrinters(content, printers);
		content = xFormat.matcher(content).replaceAll("");
		Matcher m = xResize.matcher(content);
		while (m.find()) {
			zplResize.setDpi(Integer.parseInt(m.group(1)), Integer.parseInt(m.group(2)));
		}
		return m.replaceAll("");
	}

	public static String extractPrinters(String content, List<PrinterSocket> printers) throws Exception {
		Matcher m = xPrinters.matcher(content);
		while (m.find()) {
			String arg = m.group(2);
			switch (m.group(1)) {
				case "Printer": add(printers, new MDriverPrinter(arg)); break;
				case "Ip": add(printers, new EthernetPrinter(arg.trim())); break;
				default: add(printers, new FileSocket(new File(arg)));
			}
		}
		return m.replaceAll("");
	}

	public static String extractFormats(String content, List<T2bFormat> formats) throws Exception {
		Matcher m = xFormat.matcher(content);
		while (m.find()) {
			T2bFormat format = T2bFormat.findByName(m.group(1));
			if (format == null) {
				throw new Exception(Lang.get("format_not_found", m.group(1)));
			}
			formats.add(format);
		}
		return m.replaceAll("");
	}

	// a printer already in the list (same kind and name) is not added twice, so it does not print twice
	private static void add(List<PrinterSocket> printers, PrinterSocket printer) {
		for (PrinterSocket it : printers) {
			if (it.getClass() == printer.getClass() && Objects.equals(it.name(), printer.name())) return;
		}
		Log.d("T2bReplacement.add printer %s", printer.name());
		printers.add(printer);
	}

	/** Reads a list of {"find":..,"replace":..} objects, of [find, replace] pairs, or one {find: replace} object. */
	public static class DeserializerList extends JsonDeserializer<List<T2bReplacement>> {

		@Override
		public List<T2bReplacement> deserialize(JsonParser jp, DeserializationContext ctxt) throws IOException {
			JsonNode node = jp.readValueAsTree();
			List<T2bReplacement> list = new ArrayList<>();
			if (node == null) return list;
			if (node.isObject()) {
				Iterator<Map.Entry<String, JsonNode>> fields = node.getFields();
				while (fields.hasNext()) {
					Map.Entry<String, JsonNode> e = fields.next();
					list.add(new T2bReplacement(e.getKey(), text(e.getValue())));
				}
			} else if (node.isArray()) {
				for (JsonNode it : node) {
					if (it.isArray()) list.add(new T2bReplacement(text(it.get(0)), text(it.get(1))));
					else if (it.isObject()) list.add(new T2bReplacement(text(it.get("find")), text(it.get("replace"))));
				}
			}
			return list;
		}

		private static String text(JsonNode n) {
			return n == null || n.isNull() ? null : n.asText();
		}
	}
}
