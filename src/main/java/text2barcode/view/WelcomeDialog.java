/*
 * Shows a start-up window with four clickable icon tiles and a checkbox. Two tiles and the
 * checkbox have side effects: one tile opens the template import dialog, and the checkbox value is
 * saved to user preferences when the window is disposed. The other tiles open documentation pages
 * through Sys.openUrl. showDialog counts each opening in a static counter, clears the result flag
 * and shows the window. When the dialog was built as modal, setVisible blocks until it closes, so
 * the return value reports whether a template import succeeded during that showing.
 */
package text2barcode.view;

import javax.swing.JComponent;

import text2barcode.config.Conf;
import text2barcode.utils.json.Pref;
import text2barcode.utils.Sys;

public class WelcomeDialog extends javax.swing.JDialog {

    /**
     * Set to true only by the import tile, when its dialog reports success. showDialog clears it
     * before each showing, so the other tiles leave it false.
     */
    private boolean resultOk;
    /**
     * Static, so it is shared by every instance and counts all showDialog calls made in this
     * process. Nothing here resets it or stores it.
     */
    private static int openings = 0;

    /**
     * The modal flag decides whether showDialog waits for the user. If it is false, setVisible
     * returns at once and showDialog returns false before any tile can be pressed.
     */
    public WelcomeDialog(java.awt.Frame parent, boolean modal) {
        super(parent, modal);
        initComponents();
    }

    @SuppressWarnings("unchecked")
    // <editor-fold defaultstate="collapsed" desc="Generated Code">
    private void initComponents() {

        container = new javax.swing.JPanel();
        lblTutorial = new javax.swing.JLabel();
        lblImportTemplates = new javax.swing.JLabel();
        lblvideos = new javax.swing.JLabel();
        lblFaq = new javax.swing.JLabel();
        chckRememberWhenOpening = new javax.swing.JCheckBox();

        // DISPOSE_ON_CLOSE makes closing the window dispose it, which fires windowClosed. With
        // HIDE_ON_CLOSE only windowClosing would fire, and the preference save below would not
        // run.
        setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
        // The bundle is loaded for the default locale. A key missing from it throws
        // MissingResourceException and stops construction.
        java.util.ResourceBundle bundle = java.util.ResourceBundle.getBundle("text2barcode/lang/string"); // NOI18N
        setTitle(bundle.getString("WelcomeDialog.title")); // NOI18N
        addWindowListener(new java.awt.event.WindowAdapter() {
            public void windowClosed(java.awt.event.WindowEvent evt) {
                formWindowClosed(evt);
            }
        });

        container.setBackground(new java.awt.Color(255, 255, 255));

        lblTutorial.setBackground(new java.awt.Color(255, 255, 255));
        lblTutorial.setHorizontalAlignment(javax.swing.SwingConstants.CENTER);
        // getResource yields null for a missing image, and building the icon from null fails, so
        // each icon path must exist on the classpath.
        lblTutorial.setIcon(new javax.swing.ImageIcon(getClass().getResource("/text2barcode/img/docs_24.png"))); // NOI18N
        lblTutorial.setText(bundle.getString("WelcomeDialog.lblTutorial.text")); // NOI18N
        lblTutorial.setBorder(javax.swing.BorderFactory.createLineBorder(java.awt.Color.lightGray));
        lblTutorial.setHorizontalTextPosition(javax.swing.SwingConstants.CENTER);
        lblTutorial.setOpaque(true);
        // Centring the text horizontally and placing it at the bottom puts the caption under the
        // icon, so each label reads as a tile.
        lblTutorial.setVerticalTextPosition(javax.swing.SwingConstants.BOTTOM);
        // The action runs on mousePressed rather than mouseClicked, so it fires as soon as the
        // button goes down, even if the pointer then leaves the tile.
        lblTutorial.addMouseListener(new java.awt.event.MouseAdapter() {
            public void mousePressed(java.awt.event.MouseEvent evt) {
                lblTutorialMousePressed(evt);
            }
        });

        lblImportTemplates.setBackground(new java.awt.Color(255, 255, 255));
        lblImportTemplates.setHorizontalAlignment(javax.swing.SwingConstants.CENTER);
        lblImportTemplates.setIcon(new javax.swing.ImageIcon(getClass().getResource("/text2barcode/img/download_24.png"))); // NOI18N
        lblImportTemplates.setText(bundle.getString("WelcomeDialog.lblImportTemplates.text")); // NOI18N
        lblImportTemplates.setBorder(javax.swing.BorderFactory.createLineBorder(java.awt.Color.lightGray));
        lblImportTemplates.setHorizontalTextPosition(javax.swing.SwingConstants.CENTER);
        lblImportTemplates.setOpaque(true);
        lblImportTemplates.setVerticalTextPosition(javax.swing.SwingConstants.BOTTOM);
        lblImportTemplates.addMouseListener(new java.awt.event.MouseAdapter() {
            public void mousePressed(java.awt.event.MouseEvent evt) {
                lblImportTemplatesMousePressed(evt);
            }
        });

        lblvideos.setBackground(new java.awt.Color(255, 255, 255));
        lblvideos.setHorizontalAlignment(javax.swing.SwingConstants.CENTER);
        lblvideos.setIcon(new javax.swing.ImageIcon(getClass().getResource("/text2barcode/img/ic_action_code_dark.png"))); // NOI18N
        lblvideos.setText(bundle.getString("WelcomeDialog.lblvideos.text")); // NOI18N
        lblvideos.setBorder(javax.swing.BorderFactory.createLineBorder(java.awt.Color.lightGray));
        lblvideos.setHorizontalTextPosition(javax.swing.SwingConstants.CENTER);
        lblvideos.setOpaque(true);
        lblvideos.setVerticalTextPosition(javax.swing.SwingConstants.BOTTOM);
        lblvideos.addMouseListener(new java.awt.event.MouseAdapter() {
            public void mousePressed(java.awt.event.MouseEvent evt) {
                lblvideosMousePressed(evt);
            }
        });

        lblFaq.setBackground(new java.awt.Color(255, 255, 255));
        lblFaq.setHorizontalAlignment(javax.swing.SwingConstants.CENTER);
        lblFaq.setIcon(new javax.swing.ImageIcon(getClass().getResource("/text2barcode/img/about_24.png"))); // NOI18N
        lblFaq.setText(bundle.getString("WelcomeDialog.lblFaq.text")); // NOI18N
        lblFaq.setBorder(javax.swing.BorderFactory.createLineBorder(java.awt.Color.lightGray));
        lblFaq.setHorizontalTextPosition(javax.swing.SwingConstants.CENTER);
        lblFaq.setOpaque(true);
        lblFaq.setVerticalTextPosition(javax.swing.SwingConstants.BOTTOM);
        lblFaq.addMouseListener(new java.awt.event.MouseAdapter() {
            public void mousePressed(java.awt.event.MouseEvent evt) {
                lblFaqMousePressed(evt);
            }
        });

        // The box starts selected on every construction. The stored preference is only written
        // here and never read back into the box.
        chckRememberWhenOpening.setSelected(true);
        chckRememberWhenOpening.setText(bundle.getString("WelcomeDialog.chckRememberWhenOpening.text")); // NOI18N

        javax.swing.GroupLayout containerLayout = new javax.swing.GroupLayout(container);
        container.setLayout(containerLayout);
        // Two columns of 150-pixel tiles with a fixed 24-pixel gap. The outer gaps prefer 38 and
        // may grow, so the preferred width is 38+150+24+150+38 = 400. The left column holds
        // tutorial and videos, the right column import and FAQ.
        containerLayout.setHorizontalGroup(
            containerLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(containerLayout.createSequentialGroup()
                .addContainerGap(38, Short.MAX_VALUE)
                .addGroup(containerLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.TRAILING)
                    .addComponent(lblvideos, javax.swing.GroupLayout.PREFERRED_SIZE, 150, javax.swing.GroupLayout.PREFERRED_SIZE)
                    .addComponent(lblTutorial, javax.swing.GroupLayout.PREFERRED_SIZE, 150, javax.swing.GroupLayout.PREFERRED_SIZE))
                .addGap(24, 24, 24)
                .addGroup(containerLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                    .addComponent(lblFaq, javax.swing.GroupLayout.PREFERRED_SIZE, 150, javax.swing.GroupLayout.PREFERRED_SIZE)
                    .addComponent(lblImportTemplates, javax.swing.GroupLayout.PREFERRED_SIZE, 150, javax.swing.GroupLayout.PREFERRED_SIZE))
                .addContainerGap(38, Short.MAX_VALUE))
            .addGroup(containerLayout.createSequentialGroup()
                .addContainerGap()
                .addComponent(chckRememberWhenOpening)
                .addContainerGap(javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );
        // Rows are 80 pixels with 20 above and 24 between, so the preferred height is
        // 20+80+24+80+24 plus the checkbox and the bottom gap. The top row is tutorial and import,
        // the bottom row videos and FAQ.
        containerLayout.setVerticalGroup(
            containerLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(containerLayout.createSequentialGroup()
                .addGap(20, 20, 20)
                .addGroup(containerLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.CENTER)
                    .addComponent(lblImportTemplates, javax.swing.GroupLayout.PREFERRED_SIZE, 80, javax.swing.GroupLayout.PREFERRED_SIZE)
                    .addComponent(lblTutorial, javax.swing.GroupLayout.PREFERRED_SIZE, 80, javax.swing.GroupLayout.PREFERRED_SIZE))
                .addGap(24, 24, 24)
                .addGroup(containerLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.CENTER)
                    .addComponent(lblFaq, javax.swing.GroupLayout.PREFERRED_SIZE, 80, javax.swing.GroupLayout.PREFERRED_SIZE)
                    .addComponent(lblvideos, javax.swing.GroupLayout.PREFERRED_SIZE, 80, javax.swing.GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED, 24, Short.MAX_VALUE)
                .addComponent(chckRememberWhenOpening)
                .addContainerGap())
        );

        // The content pane holds only the panel, which stretches to fill any extra size.
        javax.swing.GroupLayout layout = new javax.swing.GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addComponent(container, javax.swing.GroupLayout.Alignment.TRAILING, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
        );
        layout.setVerticalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addComponent(container, javax.swing.GroupLayout.Alignment.TRAILING, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
        );

        // pack sizes the window to the preferred layout computed above.
        pack();
    }// </editor-fold>

    /**
     * Runs on each disposal and stores the checkbox state under a boolean key. commit is what
     * persists the put; without it the value would only be staged.
     */
    private void formWindowClosed(java.awt.event.WindowEvent evt) {
        Pref pref = Pref.user();
        pref.put("welcomeRememberWhenOpening", chckRememberWhenOpening.isSelected());
        pref.commit();
    }

    private void lblTutorialMousePressed(java.awt.event.MouseEvent evt) {
        // The tutorial address comes from Conf, unlike the two documentation tiles, which use
        // literal addresses.
        Sys.openUrl(Conf.URL_TUTORIAL);
    }

    private void lblImportTemplatesMousePressed(java.awt.event.MouseEvent evt) {
        // The import dialog is owned by the main frame and is modal, so this handler waits until
        // it closes. Success only sets the flag; the welcome window stays open until the user
        // closes it.
        MainFrame win = MainFrame.getInstance();
        ImportTemplateWebDialog dialog = new ImportTemplateWebDialog(win, true);
        if (dialog.showDialog(win)) {
            resultOk = true;
        }
    }

    private void lblvideosMousePressed(java.awt.event.MouseEvent evt) {
        // Opens the special-commands documentation page through the same helper as the tutorial
        // tile.
        Sys.openUrl("https://docs-site.example/text2barcode/docs/special-commands.html");
    }

    private void lblFaqMousePressed(java.awt.event.MouseEvent evt) {
        // Opens the FAQ section of the documentation index.
        Sys.openUrl("https://docs-site.example/text2barcode/docs/index.html#faqs");
    }

    // Variables declaration - do not modify
    private javax.swing.JCheckBox chckRememberWhenOpening;
    private javax.swing.JPanel container;
    private javax.swing.JLabel lblFaq;
    private javax.swing.JLabel lblImportTemplates;
    private javax.swing.JLabel lblTutorial;
    private javax.swing.JLabel lblvideos;
    // End of variables declaration

    public boolean showDialog(JComponent parent) {
        // The count rises before the window is shown, so a showing the user closes at once still
        // counts.
        WelcomeDialog.openings++;
        // Clearing the flag keeps a success from an earlier showing of the same instance from
        // being reported again.
        this.resultOk = false;
        // A null parent centres the window on the screen.
        this.setLocationRelativeTo(parent);
        // For a modal dialog this call returns only after the window closes, so the flag read next
        // reflects this showing.
        setVisible(true);
        return this.resultOk;
    }

    /**
     * Returns the process-wide count of showDialog calls across all instances.
     */
    public static int getOpenings() {
        return WelcomeDialog.openings;
    }
}
