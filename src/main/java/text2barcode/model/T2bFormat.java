package text2barcode.model;

import java.io.File;
import java.util.function.Function;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonProperty;
import org.codehaus.jackson.annotate.JsonTypeName;

import text2barcode.db.JsonDao;
import text2barcode.db.JsonModel;
import text2barcode.storage.AppPref;
import text2barcode.utils.Archivo;
import text2barcode.utils.Log;

/**
 * Variable format: ZPL/ESC-POS code whose %column% marks are filled with the values of a CSV record.
 */
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.NONE, setterVisibility = JsonAutoDetect.Visibility.NONE, getterVisibility = JsonAutoDetect.Visibility.NONE, isGetterVisibility = JsonAutoDetect.Visibility.NONE, creatorVisibility = JsonAutoDetect.Visibility.NONE)
@JsonTypeName("format")
public class T2bFormat extends JsonModel {

	public static final JsonDao<T2bFormat> dao = new JsonDao<T2bFormat>(T2bFormat.class)
			.setDir(Archivo.dir(AppPref.get().folderForFormats));

	@JsonProperty
	public String name;

	@JsonProperty
	public String code;

	public static T2bFormat findByUid(String uid) {
		return uid == null ? null : find(it -> uid.equals(it.uuid));
	}

	public static T2bFormat findByName(String name) {
		return name == null ? null : find(it -> it.name != null && it.name.trim().equalsIgnoreCase(name.trim()));
	}

	/**
	 * The format a CSV file name selects: its base name is the format's name, alone or followed by
	 * '_', '-', ' ' or '.' and more text ("Shipping_2024-05-01.csv" selects "Shipping"); the longest name wins.
	 */
	public static T2bFormat findByFileName(File file) {
		String base = Archivo.basename(file).toLowerCase();
		T2bFormat found = null;
		try {
			for (T2bFormat it : dao.all(false)) {
				String n = it.name == null ? "" : it.name.trim().toLowerCase();
				boolean match = !n.isEmpty() && base.startsWith(n)
						&& (base.length() == n.length() || "_- .".indexOf(base.charAt(n.length())) != -1);
				if (match && (found == null || n.length() > found.name.trim().length())) {
					found = it;
				}
			}
		} catch (Exception e) {
			Log.e(e);
		}
		return found;
	}

	private static T2bFormat find(Function<T2bFormat, Boolean> fun) {
		try {
			return dao.find(fun);
		} catch (Exception e) {
			Log.e(e);
			return null;
		}
	}

	@Override
	public String toString() {
		return name;
	}
}
