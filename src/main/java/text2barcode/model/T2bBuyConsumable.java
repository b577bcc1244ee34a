package text2barcode.model;

/**
 * A store of labels and ribbons listed by BuyConsumableDialog.
 */
public class T2bBuyConsumable {

	public String imageUrl;
	public String pageUrl;
	public String phone;
	public String whatsapp;

	@Override
	public String toString() {
		return pageUrl;
	}
}
