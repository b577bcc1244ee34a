/*
 * An undecorated dialog that shows an advertising banner with contact details and keeps its hide
 * control out of reach until a countdown ends. showDialog positions the window, raises it and
 * makes it visible. When the dialog was built as modal, that call blocks, so the returned flag
 * reflects whether the hide label was pressed. The first time the window opens, loadBanner fetches
 * the next Advertising and fills or hides the page, email, phone and WhatsApp rows. waitTimer then
 * counts down from the configured seconds before swapping the count label for the hide label.
 * Clicks on the banner or a contact value build a URL and pass it to Sys.openUrl.
 */
package text2barcode.view;

import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.event.MouseEvent;
import java.awt.event.WindowEvent;
import java.net.URLEncoder;
import java.util.ResourceBundle;

import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.Timer;

import juno.util.Strings;

import text2barcode.config.Conf;
import text2barcode.model.Advertising;
import text2barcode.utils.Sys;
import text2barcode.utils.Utils;

public class AdvertisingDialog extends javax.swing.JDialog {

	/**
	 * Reset to false by every showDialog call and set to true only in btnHideMousePressed, so any
	 * other way the dialog ends reports false.
	 */
	private boolean resultOk;
	/**
	 * Created anew in waitTimer; the tick lambda reads this field so it can stop its own timer
	 * once the countdown reaches zero.
	 */
	private Timer timer;
	/**
	 * Remaining countdown seconds, read once from Conf per instance. The timer decrements it and
	 * nothing resets it, so a later countdown on the same instance starts from whatever value is
	 * left.
	 */
	private int second = Conf.getSecsWaitingHideAds();
	/**
	 * Stays null when Advertising.nextAdvertising returns nothing, and lblBannerMousePressed
	 * checks for that before opening a page.
	 */
	private Advertising advertising;


	/**
	 * With no decorations there is no title-bar close button, and the hide label starts hidden
	 * with the count label in its place.
	 */
	public AdvertisingDialog(java.awt.Frame parent, boolean modal) {
		super(parent, modal);
		setUndecorated(true);
		initComponents();
		setBtnHideEnabled(false);
	}


	public boolean showDialog(Component component) {
		resultOk = false;
		setLocationRelativeTo(component);
		setAlwaysOnTop(true);
		toFront();
		requestFocus();
		// For a modal dialog this blocks until dispose, so the next line reads the flag that the
		// hide-label handler set.
		setVisible(true);
		return resultOk;
	}

	
	@SuppressWarnings("unchecked")
	private void initComponents() {

        containerPane = new javax.swing.JPanel();
        topPane = new javax.swing.JPanel();
        jLabel1 = new javax.swing.JLabel();
        btnHide = new javax.swing.JLabel();
        lblWait = new javax.swing.JLabel();
        lblCount = new javax.swing.JLabel();
        centerPane = new javax.swing.JPanel();
        lblBanner = new javax.swing.JLabel();
        btnPane = new javax.swing.JPanel();
        infoPane2 = new javax.swing.JPanel();
        lblEmail = new javax.swing.JLabel();
        txtEmail = new javax.swing.JLabel();
        lblPhone = new javax.swing.JLabel();
        txtPhone = new javax.swing.JLabel();
        lblWhatsapp = new javax.swing.JLabel();
        txtWhatsapp = new javax.swing.JLabel();
        infoPane = new javax.swing.JPanel();
        lblPage = new javax.swing.JLabel();
        txtPage = new javax.swing.JLabel();

        // Close requests from the window system are ignored, leaving the hide label as the only
        // way this dialog disposes itself.
        setDefaultCloseOperation(javax.swing.WindowConstants.DO_NOTHING_ON_CLOSE);
        // windowOpened fires when the window is first shown, which is what starts the banner load
        // and the countdown.
        addWindowListener(new java.awt.event.WindowAdapter() {
            public void windowOpened(java.awt.event.WindowEvent evt) {
                formWindowOpened(evt);
            }
        });
        // The content pane holds a single card, added at the end of this method as "card2".
        getContentPane().setLayout(new java.awt.CardLayout());

        containerPane.setBorder(new javax.swing.border.LineBorder(java.awt.Color.lightGray, 1, true));
        containerPane.setLayout(new java.awt.BorderLayout());

        topPane.setBackground(new java.awt.Color(251, 251, 251));

        jLabel1.setFont(new java.awt.Font("Trebuchet MS", java.awt.Font.PLAIN, 20)); // NOI18N
        jLabel1.setForeground(java.awt.Color.darkGray);
        ResourceBundle bundle = ResourceBundle.getBundle("text2barcode/lang/string"); // NOI18N
        jLabel1.setText(bundle.getString("AdvertisingDialog.jLabel1.text")); // NOI18N
        jLabel1.setBorder(javax.swing.BorderFactory.createEmptyBorder(1, 10, 1, 1));

        btnHide.setBackground(new java.awt.Color(195, 79, 63));
        btnHide.setFont(new java.awt.Font("Verdana", java.awt.Font.BOLD, 18)); // NOI18N
        btnHide.setForeground(new java.awt.Color(255, 255, 255));
        btnHide.setHorizontalAlignment(javax.swing.SwingConstants.CENTER);
        btnHide.setText(bundle.getString("AdvertisingDialog.btnHide.text")); // NOI18N
        btnHide.setBorder(javax.swing.BorderFactory.createEmptyBorder(2, 8, 2, 8));
        btnHide.setOpaque(true);
        btnHide.addMouseListener(new java.awt.event.MouseAdapter() {
            public void mousePressed(java.awt.event.MouseEvent evt) {
                btnHideMousePressed(evt);
            }
        });

        lblWait.setFont(new java.awt.Font("Trebuchet MS", java.awt.Font.BOLD, 20)); // NOI18N
        lblWait.setForeground(java.awt.Color.darkGray);
        lblWait.setHorizontalAlignment(javax.swing.SwingConstants.CENTER);
        lblWait.setText(bundle.getString("AdvertisingDialog.lblWait.text")); // NOI18N

        lblCount.setFont(new java.awt.Font("Trebuchet MS", java.awt.Font.BOLD, 20)); // NOI18N
        lblCount.setForeground(java.awt.Color.darkGray);
        lblCount.setText(bundle.getString("AdvertisingDialog.lblCount.text")); // NOI18N

        javax.swing.GroupLayout topPaneLayout = new javax.swing.GroupLayout(topPane);
        topPane.setLayout(topPaneLayout);
        // The stretchable gap after jLabel1 pushes the wait text, the count and the hide label to
        // the right edge as the width grows.
        topPaneLayout.setHorizontalGroup(
            topPaneLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(topPaneLayout.createSequentialGroup()
                .addGap(0, 0, 0)
                .addComponent(jLabel1)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED, 271, Short.MAX_VALUE)
                .addComponent(lblWait)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(lblCount)
                .addGap(8, 8, 8)
                .addComponent(btnHide)
                .addGap(0, 0, 0))
        );
        topPaneLayout.setVerticalGroup(
            topPaneLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(javax.swing.GroupLayout.Alignment.CENTER, topPaneLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                .addComponent(lblWait)
                .addComponent(lblCount))
            .addComponent(btnHide, javax.swing.GroupLayout.Alignment.CENTER, javax.swing.GroupLayout.DEFAULT_SIZE, 36, Short.MAX_VALUE)
            .addComponent(jLabel1, javax.swing.GroupLayout.Alignment.CENTER, javax.swing.GroupLayout.DEFAULT_SIZE, 36, Short.MAX_VALUE)
        );

        containerPane.add(topPane, java.awt.BorderLayout.PAGE_START);

        centerPane.setBackground(java.awt.Color.white);
        centerPane.setLayout(new java.awt.BorderLayout());

        lblBanner.setHorizontalAlignment(javax.swing.SwingConstants.CENTER);
        // The bundled logo is shown until loadBanner replaces it.
        lblBanner.setIcon(new javax.swing.ImageIcon(getClass().getResource("/text2barcode/img/logo.png"))); // NOI18N
        lblBanner.setBorder(javax.swing.BorderFactory.createEmptyBorder(2, 4, 2, 4));
        lblBanner.setCursor(new java.awt.Cursor(java.awt.Cursor.HAND_CURSOR));
        lblBanner.addMouseListener(new java.awt.event.MouseAdapter() {
            public void mousePressed(java.awt.event.MouseEvent evt) {
                lblBannerMousePressed(evt);
            }
        });
        centerPane.add(lblBanner, java.awt.BorderLayout.CENTER);

        containerPane.add(centerPane, java.awt.BorderLayout.CENTER);

        btnPane.setLayout(new java.awt.BorderLayout());

        infoPane2.setBackground(new java.awt.Color(251, 251, 251));
        infoPane2.setLayout(new java.awt.FlowLayout(java.awt.FlowLayout.CENTER, 0, 2));

        lblEmail.setBackground(new java.awt.Color(251, 251, 251));
        lblEmail.setFont(new java.awt.Font("Trebuchet MS", java.awt.Font.BOLD, 15)); // NOI18N
        lblEmail.setForeground(java.awt.Color.darkGray);
        lblEmail.setText(bundle.getString("AdvertisingDialog.lblEmail.text")); // NOI18N
        lblEmail.setBorder(javax.swing.BorderFactory.createEmptyBorder(2, 4, 2, 4));
        lblEmail.setOpaque(true);
        infoPane2.add(lblEmail);

        txtEmail.setFont(new java.awt.Font("Trebuchet MS", java.awt.Font.PLAIN, 15)); // NOI18N
        txtEmail.setForeground(java.awt.Color.darkGray);
        txtEmail.setText(bundle.getString("AdvertisingDialog.txtEmail.text")); // NOI18N
        txtEmail.setBorder(javax.swing.BorderFactory.createEmptyBorder(2, 2, 2, 24));
        txtEmail.setCursor(new java.awt.Cursor(java.awt.Cursor.HAND_CURSOR));
        txtEmail.addMouseListener(new java.awt.event.MouseAdapter() {
            public void mousePressed(java.awt.event.MouseEvent evt) {
                txtEmailMousePressed(evt);
            }
        });
        infoPane2.add(txtEmail);

        lblPhone.setBackground(new java.awt.Color(251, 251, 251));
        lblPhone.setFont(new java.awt.Font("Trebuchet MS", java.awt.Font.BOLD, 15)); // NOI18N
        lblPhone.setForeground(java.awt.Color.darkGray);
        lblPhone.setText(bundle.getString("AdvertisingDialog.lblPhone.text")); // NOI18N
        lblPhone.setBorder(javax.swing.BorderFactory.createEmptyBorder(2, 4, 2, 4));
        lblPhone.setOpaque(true);
        infoPane2.add(lblPhone);

        txtPhone.setFont(new java.awt.Font("Trebuchet MS", java.awt.Font.PLAIN, 15)); // NOI18N
        txtPhone.setForeground(java.awt.Color.darkGray);
        txtPhone.setText(bundle.getString("AdvertisingDialog.txtPhone.text")); // NOI18N
        txtPhone.setToolTipText(bundle.getString("AdvertisingDialog.txtPhone.toolTipText")); // NOI18N
        txtPhone.setBorder(javax.swing.BorderFactory.createEmptyBorder(2, 2, 2, 24));
        txtPhone.setCursor(new java.awt.Cursor(java.awt.Cursor.HAND_CURSOR));
        txtPhone.addMouseListener(new java.awt.event.MouseAdapter() {
            public void mousePressed(java.awt.event.MouseEvent evt) {
                txtPhoneMousePressed(evt);
            }
        });
        infoPane2.add(txtPhone);

        lblWhatsapp.setBackground(new java.awt.Color(251, 251, 251));
        lblWhatsapp.setFont(new java.awt.Font("Trebuchet MS", java.awt.Font.BOLD, 15)); // NOI18N
        lblWhatsapp.setForeground(java.awt.Color.darkGray);
        lblWhatsapp.setText(bundle.getString("AdvertisingDialog.lblWhatsapp.text")); // NOI18N
        lblWhatsapp.setBorder(javax.swing.BorderFactory.createEmptyBorder(2, 4, 2, 4));
        lblWhatsapp.setOpaque(true);
        infoPane2.add(lblWhatsapp);

        txtWhatsapp.setFont(new java.awt.Font("Trebuchet MS", java.awt.Font.PLAIN, 15)); // NOI18N
        txtWhatsapp.setForeground(java.awt.Color.darkGray);
        txtWhatsapp.setText(bundle.getString("AdvertisingDialog.txtWhatsapp.text")); // NOI18N
        txtWhatsapp.setBorder(javax.swing.BorderFactory.createEmptyBorder(2, 2, 2, 24));
        txtWhatsapp.setCursor(new java.awt.Cursor(java.awt.Cursor.HAND_CURSOR));
        txtWhatsapp.addMouseListener(new java.awt.event.MouseAdapter() {
            public void mousePressed(java.awt.event.MouseEvent evt) {
                txtWhatsappMousePressed(evt);
            }
        });
        infoPane2.add(txtWhatsapp);

        // infoPane2 carries the email, phone and WhatsApp rows below infoPane, which holds the
        // page row.
        btnPane.add(infoPane2, java.awt.BorderLayout.PAGE_END);

        infoPane.setBackground(new java.awt.Color(251, 251, 251));
        FlowLayout flowLayout1 = new java.awt.FlowLayout(java.awt.FlowLayout.CENTER, 0, 2);
        flowLayout1.setAlignOnBaseline(true);
        infoPane.setLayout(flowLayout1);

        lblPage.setBackground(new java.awt.Color(251, 251, 251));
        lblPage.setFont(new java.awt.Font("Trebuchet MS", java.awt.Font.BOLD, 15)); // NOI18N
        lblPage.setForeground(java.awt.Color.darkGray);
        lblPage.setText(bundle.getString("AdvertisingDialog.lblPage.text")); // NOI18N
        lblPage.setBorder(javax.swing.BorderFactory.createEmptyBorder(2, 4, 2, 4));
        lblPage.setOpaque(true);
        infoPane.add(lblPage);

        txtPage.setFont(new java.awt.Font("Trebuchet MS", java.awt.Font.PLAIN, 15)); // NOI18N
        txtPage.setForeground(java.awt.Color.darkGray);
        txtPage.setText(bundle.getString("AdvertisingDialog.txtPage.text")); // NOI18N
        txtPage.setBorder(javax.swing.BorderFactory.createEmptyBorder(2, 2, 2, 24));
        infoPane.add(txtPage);

        btnPane.add(infoPane, java.awt.BorderLayout.PAGE_START);

        containerPane.add(btnPane, java.awt.BorderLayout.PAGE_END);

        getContentPane().add(containerPane, "card2");

        // Fixed initial size, centred on screen here; showDialog centres it again relative to the
        // caller's component.
        setSize(new java.awt.Dimension(908, 669));
        setLocationRelativeTo(null);
    }


	private void formWindowOpened(WindowEvent evt) {
		loadBanner();
		waitTimer();
	}


	/**
	 * Any exception is printed and swallowed, so the dialog still opens and counts down with
	 * whatever icon and rows were set before the failure.
	 */
	private void loadBanner() {
		try {
			ImageIcon defaultImage = new ImageIcon(getClass().getResource("/text2barcode/img/logo.png"));

			advertising = Advertising.nextAdvertising();
			if (advertising != null) {
				// The banner icon is set through callbacks: success shows the fetched image, and
				// an error falls back to the bundled logo loaded above.
				advertising.getBanner().then(
					banner -> lblBanner.setIcon(banner),
					error -> lblBanner.setIcon(defaultImage)
				);
				
				setPage(advertising.pageUrl);
				setEmail(advertising.email);
				setPhone(advertising.phone);
				setWhatsapp(advertising.whatsapp);
			} else {
				// With no advertising, the logo is shown and every contact row is hidden by
				// passing null.
				lblBanner.setIcon(new ImageIcon(getClass().getResource("/text2barcode/img/logo.png")));
				setPage(null);
				setEmail(null);
				setPhone(null);
				setWhatsapp(null);
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Shows the label and value together when the text is non-empty; otherwise it hides both and
	 * clears the value. Callers pass null when there is no advertising. The three setters below
	 * follow the same pattern for their own rows.
	 */
	private void setPage(String page) {
		if (Strings.isNotEmpty(page)) {
			lblPage.setVisible(true);
			txtPage.setText(page);
			txtPage.setVisible(true);
		} else {
			lblPage.setVisible(false);
			txtPage.setText("");
			txtPage.setVisible(false);
		}
	}
	
	private void setEmail(String email) {
		if (Strings.isNotEmpty(email)) {
			lblEmail.setVisible(true);
			txtEmail.setText(email);
			txtEmail.setVisible(true);
		} else {
			lblEmail.setVisible(false);
			txtEmail.setText("");
			txtEmail.setVisible(false);
		}
	}

	private void setPhone(String phone) {
		if (Strings.isNotEmpty(phone)) {
			lblPhone.setVisible(true);
			txtPhone.setText(phone);
			txtPhone.setVisible(true);
		} else {
			lblPhone.setVisible(false);
			txtPhone.setText("");
			txtPhone.setVisible(false);
		}
	}

	private void setWhatsapp(String whatsapp) {
		if (Strings.isNotEmpty(whatsapp)) {
			lblWhatsapp.setVisible(true);
			txtWhatsapp.setText(whatsapp);
			txtWhatsapp.setVisible(true);
		} else {
			lblWhatsapp.setVisible(false);
			txtWhatsapp.setText("");
			txtWhatsapp.setVisible(false);
		}
	}


	/**
	 * Only visibility changes here: exactly one of the hide label and the count label is visible
	 * at a time, so clicks on the hide label are impossible while the count shows.
	 */
	public void setBtnHideEnabled(boolean b) {
		if (b) {
			btnHide.setVisible(true);
			lblCount.setVisible(false);
		} else {
			btnHide.setVisible(false);
			lblCount.setVisible(true);
		}
	}


	/**
	 * The tick runs every 1000 ms, and the first tick comes after one delay. With second = 3,
	 * ticks show 3, 2 and 1; the fourth tick sees 0, reveals the hide label, hides the wait text
	 * and stops. The hide label therefore appears about four seconds after opening. If second
	 * starts at zero or below, the first tick reveals it at once. Until that first tick, lblCount
	 * shows its bundle text.
	 */
	private void waitTimer() {
		setBtnHideEnabled(false);
		lblWait.setVisible(true);
		timer = new Timer(1000, event -> {
			if (second > 0) {
				// Drops the always-on-top state that showDialog set, once the countdown is
				// running.
				setAlwaysOnTop(false);
				lblCount.setText(String.format("%s", second));
				second--;	
			} else {
				setBtnHideEnabled(true);
				lblWait.setVisible(false);
				timer.stop();
			}
		});
		timer.start();
	}


	private void lblBannerMousePressed(MouseEvent evt) {
		if (advertising != null) {
			// Opens the advertiser's page URL after converting it with Utils.urlOf; clicks do
			// nothing when no advertising was loaded.
			Sys.openUrl(Utils.urlOf(advertising.pageUrl));
		}
	}


	/**
	 * Handles presses on the hide label, which is only visible once the countdown has finished.
	 */
	private void btnHideMousePressed(MouseEvent evt) {
		if (btnHide.isEnabled()) {
			// Set before dispose so that a blocked showDialog call returns true.
			resultOk = true;
			dispose();
		}
	}


	private void txtWhatsappMousePressed(MouseEvent evt) {
		// The displayed number is normalised by clearNumberPhone and URL-encoded, then placed in
		// the phone parameter of the WhatsApp send URL.
		String whatsapp = URLEncoder.encode(Utils.clearNumberPhone(txtWhatsapp.getText()));
		Sys.openUrl("https://api.whatsapp.com/send/?phone=" + whatsapp + "&text&type=phone_number&app_absent=0");
	}

	private void txtPhoneMousePressed(MouseEvent evt) {
		// Reads the number back from the label, so it uses whatever setPhone last displayed.
		String phone = URLEncoder.encode(Utils.clearNumberPhone(txtPhone.getText()));
		Sys.openUrl("tel:" + phone);
	}

	private void txtEmailMousePressed(MouseEvent evt) {
		// Reads the address back from the label and URL-encodes it before prefixing mailto:.
		String email = URLEncoder.encode(txtEmail.getText());
		Sys.openUrl("mailto:" + email);
	}

    /**
     * All widgets are created in initComponents, which the constructor calls before anything else
     * touches them.
     */
    private JLabel btnHide;
    private JPanel btnPane;
    private JPanel centerPane;
    private JPanel containerPane;
    private JPanel infoPane;
    private JPanel infoPane2;
    private JLabel jLabel1;
    private JLabel lblBanner;
    private JLabel lblCount;
    private JLabel lblEmail;
    private JLabel lblPage;
    private JLabel lblPhone;
    private JLabel lblWait;
    private JLabel lblWhatsapp;
    private JPanel topPane;
    private JLabel txtEmail;
    private JLabel txtPage;
    private JLabel txtPhone;
    private JLabel txtWhatsapp;
    
}
