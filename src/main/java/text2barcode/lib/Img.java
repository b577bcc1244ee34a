package text2barcode.lib;

import java.awt.Image;

import javax.swing.ImageIcon;

/**
 * Images of the classpath folder /text2barcode/img/ (file name: the constant in lower case + ".png").
 */
public enum Img {
    ICON_64,
    LOGO_192;

    private ImageIcon icon;

    public synchronized ImageIcon icon() {
        if (icon == null) {
            icon = new ImageIcon(Img.class.getResource("/text2barcode/img/" + name().toLowerCase() + ".png"));
        }
        return icon;
    }

    public Image image() {
        return icon().getImage();
    }

}
