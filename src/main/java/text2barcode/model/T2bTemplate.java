/*
 * Holds one print template: the printer to use, label size and gap, which files in a watched
 * folder it accepts, and what happens to each file after printing. Only the @JsonProperty fields
 * are stored through the shared dao. The helper methods derive the active printer name, gap mode,
 * file filters and watched folder from those fields, and compareTo decides which template reads a
 * shared folder first.
 */
package text2barcode.model;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonProperty;
import org.codehaus.jackson.annotate.JsonTypeName;
import org.codehaus.jackson.map.annotate.JsonDeserialize;

import text2barcode.db.JsonDao;
import text2barcode.db.JsonModel;
import text2barcode.utils.Archivo;

@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.NONE, setterVisibility = JsonAutoDetect.Visibility.NONE, getterVisibility = JsonAutoDetect.Visibility.NONE, isGetterVisibility = JsonAutoDetect.Visibility.NONE, creatorVisibility = JsonAutoDetect.Visibility.NONE)
@JsonTypeName("template")
public class T2bTemplate extends JsonModel implements Comparable<T2bTemplate> {

	public static final JsonDao<T2bTemplate> dao = new JsonDao<T2bTemplate>(T2bTemplate.class);
	
	/**
	 * Values for postProccesingFieAction: 0 moves the processed file to the trash, 1 renames it to
	 * postChangeExt.
	 */
	public final static int PROCCESING_FILE_DELETE = 0;
	public final static int PROCCESING_FILE_REMAME_FOR = 1;
	
	/**
	 * Values for recordProcessingOpt: 0 sends the file to the printer unchanged, 1 prints it
	 * through the CSV record path.
	 */
	public final static int PROCCESING_RECORD_PASS_TROUGH = 0;
	public final static int PROCCESING_RECORD_COMPACT_MODE= 1;
	
	// ***********************
	// PRINTER CONFIGURATION
	// ***********************
	
	@JsonProperty
	public String name;
	
	@JsonProperty("printeropt")
	public int printerType = 0;
	
	@JsonProperty("printerip")
	public String printerUid;
	
	@JsonProperty("printername")
	public String printerName;
	
	@JsonProperty("printerpath")
	public String printerPath;
	
	@JsonProperty("printerpdf")
	public String printerPdf;
	
	@JsonProperty
	public boolean isHardwareAcceleration = true;
	@JsonProperty("dpi")
	public int printerDpi = 203;
	
	@JsonProperty
	public int printerMode = 0;
	
	@JsonProperty
	public float w;
	@JsonProperty
	public float h;
	
	@JsonProperty
	public boolean isGap = true;

	@JsonProperty
	public float gap = 3;

	@JsonProperty
	public int ditheringOpt = 1;
	
	// ****************************
	// FILE PROCCESING CONFIGURATION
	// ****************************
	
	@JsonProperty
	public String encoding = "UTF-8";
	@JsonProperty
	public String prefix;
	
	@JsonProperty
	public String suffix;
	
	@JsonProperty
	@JsonDeserialize(using = T2bReplacement.DeserializerList.class)
	public List<T2bReplacement> replacements = new ArrayList<T2bReplacement>();
	
	@JsonProperty
	public String path;
	
	/**
	 * File extension splitter on comma
	 */
	@JsonProperty
	public String lookFileExt = "txt,prn";
	
	@JsonProperty
	public boolean isLookFileName;
	
	@JsonProperty
	public String lookFileName= "";
	
	@JsonProperty
	public boolean isUnzip = true;
	
	@JsonProperty
	public boolean removeResiduesTheZip = true;
	
	@JsonProperty
	public String postChangeExt = "dat";
	
	@JsonProperty
	public int postProccesingFieAction = PROCCESING_FILE_REMAME_FOR;
	
	@JsonProperty
	public boolean isLanShare;
	
	@JsonProperty
	public int listenPort = 9100;
	
	@JsonProperty
	public String formatUid;
	
	@JsonProperty
	public boolean firstRecordAsHeader = true;
	
	@JsonProperty
	public int recordProcessingOpt = PROCCESING_RECORD_PASS_TROUGH;
	
	/**
	 * Picks the field that matches printerType: 0 name, 1 uid, 3 path, 4 pdf; 2 or any other value
	 * yields an empty string.
	 */
	public String printername() {
		if(printerType == 0)
			return printerName;
		if(printerType == 1)
			return printerUid;
		if(printerType == 3)
			return printerPath;
		if(printerType == 4)
			return printerPdf;
		
		return "";
	}
	
	/**
	 * Gap mode needs both the flag and a positive gap, so isGap true with gap 0 counts as
	 * continuous.
	 */
	public boolean is_gap() {
		return isGap && gap > 0;
	}
	
	public boolean is_continuous() {
		return !is_gap();
	}
	
	/**
	 * Matching is case-insensitive and ignores surrounding spaces on both sides, and fileExt must
	 * not be null. For example, lookFileExt "txt, PRN" with fileExt " prn" splits into "txt" and "
	 * prn", and the trimmed second entry matches.
	 */
	public boolean validExt(String fileExt) {
		
		String thisExt = lookFileExt.toLowerCase();
		fileExt = fileExt.trim().toLowerCase();
		
		if(! thisExt.contains(",") && thisExt.trim().equals(fileExt))
			return true;
		
		String[] exts = thisExt.split(Pattern.quote(","));
		for(String ext : exts) {
			if(ext.trim().equals(fileExt))
				return true;
		}
		
		return false;
	}
	
	public boolean validExt(File file) {
		return validExt(Archivo.ext(file));
	}
	
	/**
	 * With name filtering off every file passes; otherwise the lowercased name must contain
	 * lookFileName, so an empty lookFileName matches any name.
	 */
	public boolean validLookFileName(String filename) {
		if(!isLookFileName)
			return true;
		
		String fname = filename.toLowerCase();
		String floockFileName = lookFileName.toLowerCase();
		
		return fname.contains(floockFileName);
	}
	
	/**
	 * Keeps the file in its folder and swaps its extension for postChangeExt. If renameTo fails,
	 * the original File is returned, so callers detect the failure by comparing the result with
	 * the argument.
	 */
	public File changeExt(File file) {
		
		File dest = Archivo.rename(file.getParent(), Archivo.basename(file), postChangeExt);
		return file.renameTo(dest) ? dest : file;
	}
	
	/**
	 * Cached File for path, rebuilt only when the path string changes, so the polling loop reuses
	 * one object.
	 */
	private File _p = null;
	public File path() {
		if(path == null) return null;
		
		if(_p == null || ! _p.getPath().equals(path))
			_p = new File(path);
		
		return _p;
	}
	
	/**
	 * Name-filtered templates sort before all others and among themselves by lookFileName. Two
	 * unfiltered templates compare equal, so a stable sort keeps their order.
	 */
	@Override
	public int compareTo(T2bTemplate other) {
		
		if(isLookFileName) {
			if(other.isLookFileName)
				return lookFileName.compareTo(other.lookFileName);
			return -1;
		}
		// Templates that filter by file name go first
		return other.isLookFileName ? 1 : 0;
	}

	@Override
	public String toString() {
		return name;
	}

}
