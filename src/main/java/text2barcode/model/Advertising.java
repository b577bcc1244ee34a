/*
 * Stores banners as a JSON table through a shared JsonDao and picks them in round-robin order.
 * nextAdvertising returns the first banner not yet shown, marks it, and writes the whole list
 * back, so the order carries over between runs. When every banner has been shown, all flags are
 * cleared and the first banner starts a new round. getBanner loads the stored image file as an
 * Async task and scales it to the dialog size.
 */
package text2barcode.model;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.List;

import javax.imageio.ImageIO;

import juno.concurrent.Async;
import juno.concurrent.AsyncTask;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonProperty;
import org.codehaus.jackson.annotate.JsonTypeName;

import text2barcode.components.ResizedIcon;
import text2barcode.db.JsonDao;
import text2barcode.db.JsonModel;

/**
 * A banner of the free version, cached by AdvertisingTask and shown by AdvertisingDialog.
 */
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.NONE, setterVisibility = JsonAutoDetect.Visibility.NONE, getterVisibility = JsonAutoDetect.Visibility.NONE, isGetterVisibility = JsonAutoDetect.Visibility.NONE, creatorVisibility = JsonAutoDetect.Visibility.NONE)
@JsonTypeName("advertising")
public class Advertising extends JsonModel {

	public static final JsonDao<Advertising> dao = new JsonDao<Advertising>(Advertising.class);

	@JsonProperty
	public String bannerName;

	@JsonProperty
	public String bannerPath;

	@JsonProperty
	public String pageUrl;

	@JsonProperty
	public String email;

	@JsonProperty
	public String phone;

	@JsonProperty
	public String whatsapp;

	@JsonProperty
	public boolean wasShown;

	/**
	 * Returns true only for an entry with that exact name whose flag is set; a null bannerName
	 * argument never matches.
	 */
	public static boolean wasShown(String bannerName, List<Advertising> list) {
		for (Advertising it : list) {
			if (it.wasShown && it.bannerName != null && it.bannerName.equals(bannerName)) {
				return true;
			}
		}
		return false;
	}

	/** The next banner not yet shown (a new round once all were shown), marked as shown and saved; null if none. */
	public static Advertising nextAdvertising() throws Exception {
		List<Advertising> list = dao.all();
		if (list.isEmpty()) {
			return null;
		}
		Advertising next = null;
		for (Advertising it : list) {
			if (!it.wasShown) {
				next = it;
				break;
			}
		}
		// Every banner has been shown, so the flags are reset before the first one is taken; with
		// three banners the order is 1, 2, 3, 1, 2, 3.
		if (next == null) {
			for (Advertising it : list) {
				it.wasShown = false;
			}
			next = list.get(0);
		}
		next.wasShown = true;
		// The whole list is saved, which keeps the other entries' flags, including the resets
		// above.
		dao.writeObjects(list);
		return next;
	}

	/** Loads the cached banner image, scaled to the advertising dialog. */
	public Async<ResizedIcon> getBanner() {
		return new AsyncTask<>(() -> {
			BufferedImage image = bannerPath == null ? null : ImageIO.read(new File(bannerPath));
			// ImageIO.read returns null for a file no reader understands; that case and a null
			// path both become an IOException, so the task fails instead of yielding an empty
			// icon.
			if (image == null) {
				throw new IOException("No banner image: " + bannerPath);
			}
			return ResizedIcon.rescaleImage(image, 880, 540);
		});
	}
}
