/*
 * Renders each T2bBuyConsumable row of a JList as a panel with an image slot on the left and page,
 * phone and WhatsApp values on the right. One instance acts as a rubber stamp:
 * getListCellRendererComponent refills the same labels for every row and returns itself. Images
 * come from a static cache keyed by URL. On a miss the icon is cleared and the image is fetched on
 * a shared background dispatcher and stored in the cache. The list is then repainted, so the next
 * render of that row finds the image in the cache.
 */
package text2barcode.view;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.net.URL;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.ResourceBundle;

import javax.imageio.ImageIO;
import javax.swing.GroupLayout;
import javax.swing.GroupLayout.Alignment;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.LayoutStyle.ComponentPlacement;
import javax.swing.ListCellRenderer;
import javax.swing.SwingConstants;

import juno.concurrent.Dispatcher;

import text2barcode.components.ResizedIcon;
import text2barcode.model.T2bBuyConsumable;
import text2barcode.utils.Log;

public class BuyConsumableListCell extends JPanel implements ListCellRenderer<T2bBuyConsumable> {

    /**
     * Shared by every renderer instance; loadImage queues each cache miss here, so downloads do
     * not run on the thread that paints the list.
     */
    private static final Dispatcher IMAGE_DISPATCHER = new Dispatcher("Image-Dispatcher", 4);
    
    /**
     * Maps an image URL to its rescaled icon and is shared across all instances. getImageIcon is
     * the one place that adds entries. The synchronized wrapper lets loadImage read on the
     * painting thread while dispatcher threads write.
     */
    private static final Map<String, ImageIcon> LRU_CACHE = Collections.synchronizedMap(new HashMap<>());
    
    /**
     * Even rows get COLOR_DEFAULT_1 and odd rows COLOR_DEFAULT_2 in getListCellRendererComponent,
     * giving alternating stripes.
     */
    public final static Color COLOR_DEFAULT_1 = Color.decode("#FAFAFA");
    public final static Color COLOR_DEFAULT_2 = Color.decode("#FFFFFF");
    public final static Color COLOR_ENTERED = Color.decode("#BBDEFB");
    
    public BuyConsumableListCell() {
        initComponents();
    }

    @SuppressWarnings("unchecked")
    private void initComponents() {
        lblImage = new JLabel();
        jPanel1 = new JPanel();
        jLabel2 = new JLabel();
        jLabel3 = new JLabel();
        lblPage = new JLabel();
        lblPhone = new JLabel();
        lblWhatsaap = new JLabel();
        jLabel4 = new JLabel();

        lblImage.setHorizontalAlignment(SwingConstants.CENTER);

        // Transparent so the striped background set on the outer panel shows behind the text
        // column.
        jPanel1.setOpaque(false);

        jLabel2.setFont(new Font("Trebuchet MS", Font.BOLD, 15)); // NOI18N
        // Captions and placeholder values come from this bundle; the three value labels are
        // overwritten for each row at render time.
        ResourceBundle bundle = ResourceBundle.getBundle("text2barcode/lang/string");
        jLabel2.setText(bundle.getString("BuyConsumableListCell.jLabel2.text")); // NOI18N

        jLabel3.setFont(new Font("Trebuchet MS", Font.BOLD, 15)); // NOI18N
        jLabel3.setText(bundle.getString("BuyConsumableListCell.jLabel3.text")); // NOI18N

        lblPage.setFont(new Font("Trebuchet MS", Font.PLAIN, 15)); // NOI18N
        lblPage.setText(bundle.getString("BuyConsumableListCell.lblPage.text")); // NOI18N

        lblPhone.setFont(new Font("Trebuchet MS", Font.PLAIN, 15)); // NOI18N
        lblPhone.setText(bundle.getString("BuyConsumableListCell.lblPhone.text")); // NOI18N

        lblWhatsaap.setFont(new Font("Trebuchet MS", Font.PLAIN, 15)); // NOI18N
        lblWhatsaap.setText(bundle.getString("BuyConsumableListCell.lblWhatsaap.text")); // NOI18N

        jLabel4.setFont(new Font("Trebuchet MS", Font.BOLD, 15)); // NOI18N
        jLabel4.setText(bundle.getString("BuyConsumableListCell.jLabel4.text")); // NOI18N

        GroupLayout jPanel1Layout = new GroupLayout(jPanel1);
        jPanel1.setLayout(jPanel1Layout);
        jPanel1Layout.setHorizontalGroup(
            jPanel1Layout.createParallelGroup(Alignment.LEADING)
            .addGroup(jPanel1Layout.createSequentialGroup()
                .addGap(17, 17, 17)
                .addGroup(jPanel1Layout.createParallelGroup(Alignment.TRAILING, false)
                    .addComponent(jLabel3, Alignment.LEADING, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .addComponent(jLabel2, Alignment.LEADING, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .addComponent(jLabel4, GroupLayout.PREFERRED_SIZE, 110, GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(ComponentPlacement.RELATED)
                .addGroup(jPanel1Layout.createParallelGroup(Alignment.LEADING)
                    .addComponent(lblPage)
                    .addComponent(lblPhone)
                    .addComponent(lblWhatsaap))
                .addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );
        jPanel1Layout.setVerticalGroup(
            jPanel1Layout.createParallelGroup(Alignment.LEADING)
            .addGroup(jPanel1Layout.createSequentialGroup()
                .addGap(10, 10, 10)
                .addGroup(jPanel1Layout.createParallelGroup(Alignment.BASELINE)
                    .addComponent(jLabel2)
                    .addComponent(lblPage))
                .addPreferredGap(ComponentPlacement.RELATED)
                .addGroup(jPanel1Layout.createParallelGroup(Alignment.BASELINE)
                    .addComponent(jLabel3)
                    .addComponent(lblPhone))
                .addPreferredGap(ComponentPlacement.RELATED)
                .addGroup(jPanel1Layout.createParallelGroup(Alignment.BASELINE)
                    .addComponent(jLabel4)
                    .addComponent(lblWhatsaap))
                .addGap(10, 10, 10))
        );

        GroupLayout layout = new GroupLayout(this);
        this.setLayout(layout);
        // The image label is fixed at 200 wide and 100 tall, the same size getImageIconByUrl
        // rescales to; the text panel takes the remaining width.
        layout.setHorizontalGroup(
            layout.createParallelGroup(Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addGap(10, 10, 10)
                .addComponent(lblImage, GroupLayout.PREFERRED_SIZE, 200, GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(ComponentPlacement.RELATED)
                .addComponent(jPanel1, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                .addContainerGap())
        );
        layout.setVerticalGroup(
            layout.createParallelGroup(Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addGap(8, 8, 8)
                .addGroup(layout.createParallelGroup(Alignment.LEADING, false)
                    .addComponent(lblImage, GroupLayout.PREFERRED_SIZE, 100, GroupLayout.PREFERRED_SIZE)
                    .addComponent(jPanel1, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
                .addGap(8, 8, 8))
        );
    }

    @Override
    public Component getListCellRendererComponent(JList<? extends T2bBuyConsumable> list, T2bBuyConsumable value,
            int index, boolean isSelected, boolean cellHasFocus) {
        // The same panel is returned for every row, so each per-row field must be set here, or the
        // last painted row's value would show. Example: index 3 gives 3 % 2 = 1, so
        // COLOR_DEFAULT_2.
        this.setBackground(index % 2 == 0 ? COLOR_DEFAULT_1 : COLOR_DEFAULT_2);
        loadImage(lblImage, value.imageUrl, list);
        lblPage.setText(value.pageUrl);
        lblPhone.setText(value.phone);
        lblWhatsaap.setText(value.whatsapp);
        return this;
    }

    /**
     * Downloads and decodes the image with ImageIO, then scales it to the 200 by 100 image slot;
     * it does no caching, and read errors propagate as IOException.
     */
    public synchronized ImageIcon getImageIconByUrl(String url) throws IOException {
        BufferedImage bufferedImage = ImageIO.read(new URL(url));
        return ResizedIcon.rescaleImage(bufferedImage, 200, 100);
    }
    
    /**
     * Synchronized on the renderer instance, so the cache check, download and put run as one step
     * and dispatcher threads load one image at a time per instance. If the list repaints before a
     * download finishes, loadImage queues a second task for the same URL. That task waits here and
     * then returns the cached icon without downloading again.
     */
    public synchronized ImageIcon getImageIcon(String url) throws IOException {
        if (LRU_CACHE.containsKey(url)) {
            return LRU_CACHE.get(url);
        }
        Log.d("BuyConsumableListCell.getImageIcon %s", url);
    	ImageIcon imageIcon = getImageIconByUrl(url);
        LRU_CACHE.put(url, imageIcon);
        return imageIcon;
    }
    
    /**
     * A cache hit sets the icon at once. On a miss the icon is cleared first, so the reused label
     * does not show the previous row's image, and the download is queued. On success the icon is
     * set and the whole list repainted, which renders the row again and this time hits the cache.
     * A failed load is not cached, so the next render of that row queues a new attempt.
     */
    private void loadImage(JLabel lblImage, String url, JList list) {
        if (LRU_CACHE.containsKey(url)) {
            lblImage.setIcon(LRU_CACHE.get(url));
            return;
        }
        lblImage.setIcon(null);
        IMAGE_DISPATCHER.execute(() -> {
            return getImageIcon(url);
        }, result -> {
            lblImage.setIcon(result);
            list.repaint();
        }, error -> {
            error.printStackTrace();
            lblImage.setIcon(null);
        });
    }

    private JLabel lblImage;

    private JLabel jLabel2;
    private JLabel jLabel3;
    private JLabel jLabel4;
    private JLabel lblPage;
    private JLabel lblPhone;
    private JLabel lblWhatsaap;
    private JPanel jPanel1;
}
