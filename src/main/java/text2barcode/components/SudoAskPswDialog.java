/*
 * Asks for an administrator password in a modal dialog, then runs a command through sudo and sends
 * that password to its standard input, retrying until the command succeeds or the user cancels.
 * system() reuses one lazily created dialog and shows its root pane inside a JOptionPane confirm
 * box whose title comes from the arguments. It then builds a Request that puts "sudo -S" in front
 * of the arguments and executes it. A non-zero exit or an exception puts text into the red error
 * label and loops back to the prompt. Cancelling returns a default Result.
 */
package text2barcode.components;

import java.awt.Color;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.ResourceBundle;

import javax.swing.GroupLayout;
import javax.swing.GroupLayout.Alignment;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPasswordField;
import javax.swing.LayoutStyle.ComponentPlacement;

import juno.util.Collect;
import juno.util.Strings;

import text2barcode.utils.Log;
import text2barcode.utils.SwingUtil;
import text2barcode.utils.Sys;
import text2barcode.utils.Utils;

public class SudoAskPswDialog extends JDialog {

    /**
     * One dialog shared by every call; it is created on first use and never replaced, so its
     * fields keep their state between system() calls.
     */
    private static SudoAskPswDialog instance;

    /**
     * Private so that instances come only from getInstance; modality is set after the components
     * exist.
     */
    private SudoAskPswDialog() {
        initComponents();
        setModal(true);
    }

    public static SudoAskPswDialog getInstance() {
        if (instance == null) {
            instance = new SudoAskPswDialog();
        }
        return instance;
    }

    @SuppressWarnings("unchecked")
    // <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
    private void initComponents() {

        jLabel1 = new JLabel();
        txtPsw = new JPasswordField();
        txtError = new JLabel();
        jLabel2 = new JLabel();
        jLabel3 = new JLabel();

        // The windowOpened listener below moves keyboard focus to the password field.
        setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
        this.addWindowListener(new WindowAdapter() {
            @Override
            public void windowOpened(WindowEvent evt) {
                formWindowOpened(evt);
            }
        });

        ResourceBundle bundle = ResourceBundle.getBundle("text2barcode/lang/string"); // NOI18N
        jLabel1.setText(bundle.getString("SudoAskPswDialog.jLabel1.text")); // NOI18N

        txtPsw.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                txtPswActionPerformed(evt);
            }
        });

        txtError.setForeground(Color.red);
        txtError.setText(bundle.getString("SudoAskPswDialog.txtError.text")); // NOI18N

        jLabel2.setFont(new Font("Lucida Grande", Font.BOLD, 13)); // NOI18N
        jLabel2.setText(bundle.getString("SudoAskPswDialog.jLabel2.text")); // NOI18N

        jLabel3.setText(bundle.getString("SudoAskPswDialog.jLabel3.text")); // NOI18N

        GroupLayout layout = new GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        // Horizontally, jLabel1 sits beside a column holding the password field above the error
        // label, while jLabel2 and jLabel3 span the full width.
        layout.setHorizontalGroup(
                layout.createParallelGroup(Alignment.LEADING)
                .addGroup(Alignment.TRAILING, layout.createSequentialGroup()
                        .addContainerGap()
                        .addGroup(layout.createParallelGroup(Alignment.TRAILING)
                                .addComponent(jLabel3, GroupLayout.DEFAULT_SIZE, 321, Short.MAX_VALUE)
                                .addComponent(jLabel2, Alignment.LEADING, GroupLayout.PREFERRED_SIZE, 0, Short.MAX_VALUE)
                                .addGroup(Alignment.LEADING, layout.createSequentialGroup()
                                        .addComponent(jLabel1)
                                        .addPreferredGap(ComponentPlacement.UNRELATED)
                                        .addGroup(layout.createParallelGroup(Alignment.LEADING)
                                                .addComponent(txtError, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                                                .addComponent(txtPsw)))).addContainerGap())
                );
        // Vertically, the bold jLabel2 (preferred height 86) and txtError (preferred 72) absorb
        // extra height, and jLabel1 shares a baseline row with the password field.
        layout.setVerticalGroup(
                layout.createParallelGroup(Alignment.LEADING)
                .addGroup(Alignment.TRAILING, layout.createSequentialGroup()
                        .addContainerGap()
                        .addComponent(jLabel2, GroupLayout.DEFAULT_SIZE, 86, Short.MAX_VALUE)
                        .addPreferredGap(ComponentPlacement.UNRELATED)
                        .addComponent(jLabel3)
                        .addPreferredGap(ComponentPlacement.RELATED)
                        .addGroup(layout.createParallelGroup(Alignment.BASELINE)
                                .addComponent(jLabel1)
                                .addComponent(txtPsw, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                        .addPreferredGap(ComponentPlacement.RELATED)
                        .addComponent(txtError, GroupLayout.DEFAULT_SIZE, 72, Short.MAX_VALUE)
                        .addContainerGap())
                );

        // pack() sizes the dialog, but system() only embeds its rootPane in an option pane; it
        // never shows the dialog itself.
        pack();
    }// </editor-fold>//GEN-END:initComponents

    /**
     * Builds a new String from the field's char array on every call.
     */
    public String getPassword() {
        return new String(txtPsw.getPassword());
    }

    /**
     * Null or empty clears the label. Otherwise platform line separators become <br> so multi-line
     * output renders as HTML lines, e.g. "a\nb" on Unix becomes "a<br>b".
     */
    public void setError(String error) {
        if (Strings.isEmpty(error)) {
            txtError.setText("");
        } else {
            String s = error.replace(System.lineSeparator(), "<br>");
            SwingUtil.setTextHtml(txtError, s);
        }
    }

    private void formWindowOpened(WindowEvent evt) {//GEN-FIRST:event_formWindowOpened
        txtPsw.requestFocus();
    }//GEN-LAST:event_formWindowOpened

    private void txtPswActionPerformed(ActionEvent evt) {//GEN-FIRST:event_txtPswActionPerformed

    }//GEN-LAST:event_txtPswActionPerformed

    // Variables declaration - do not modify//GEN-BEGIN:variables
    private JLabel jLabel1;
    private JLabel jLabel2;
    private JLabel jLabel3;
    private JLabel txtError;
    private JPasswordField txtPsw;
    // End of variables declaration//GEN-END:variables


    private static String title(Object[] args) {
        // Picks the confirm-box title: no arguments gives "System"; ["mkdir","-p","/x"] gives the
        // new-folder title; any chmod or chown gives the permissions title; otherwise the joined
        // text itself.
        if (args.length < 1) {
            return "System";
        }

        // Matching is by substring on the joined text, so an argument such as a path that merely
        // contains "mkdir" also selects that title.
        String arg = Collect.join(args);

        if (arg.contains("mkdir")) {
            return "Create a new folder";
        }
        if (arg.contains("chmod") || arg.contains("chown")) {
            return "Assign folder access permissions";
        }

        return arg;
    }

    /**
     * Blocks until the command exits with 0 or the user cancels, re-prompting after each failure
     * with the same title.
     */
    public static Result system(Object... args) {
        Log.d("SudoAskPswDialog.system('%s')", Arrays.toString(args));
        final SudoAskPswDialog rootView = getInstance();
        // Clears any error left from an earlier call, since the dialog instance is shared.
        rootView.setError(null);

        while (true) {
            // Returns OK_OPTION only for the OK button; Cancel or closing the box yields another
            // value and ends the loop.
            int ok = JOptionPane.showConfirmDialog(null, rootView.rootPane, title(args), JOptionPane.OK_CANCEL_OPTION);

            if (ok != JOptionPane.OK_OPTION) {
                // Cancel returns resultOk false, exitValue -1 and empty lines.
                return new Result();
            }

            try {
                Request request = new Request(args);
                request.psw = rootView.getPassword();

                Result result = request.execute();
                
                if ( result.resultOk == false ) {
                    // Shows the command's collected output and loops back to the prompt.
                    rootView.setError(result.lines);
                    continue;
                }
                return result;
            } catch ( Exception e ) {
                // Launch, write or wait errors are shown the same way; a null message simply
                // clears the label through setError.
                rootView.setError(e.getMessage());
            }
        }
    }

    /**
     * Comando sudo a ejecutar y la contraseña que se le pasa por la entrada estándar.
     */
    public static final class Request {
        public ArrayList<String> command = new ArrayList<>();
        public String psw;

        public Request(Object... args) {
            // -S makes sudo read the password from standard input instead of the terminal.
            command.add("sudo");
            command.add("-S");
            for (Object arg : args) {
                // Each argument is converted with toString, so a null argument throws
                // NullPointerException, which system() catches and reports in the label.
                command.add(arg.toString());
            }
        }

        private Result execute() throws Exception {
            Log.d("SudoAskPswDialog.executeCommand()");

            Result result = new Result();
            Process process = Sys.terminal(command.toArray());

            // Closing the stream after the password line gives sudo end-of-input, so it does not
            // keep waiting for more.
            try ( OutputStream os = process.getOutputStream() ) {
                Log.d("SudoAskPswDialog.write psw");
                Utils.writeLine(os, psw);
            } catch ( IOException e ) {
                // sudo no pidió la contraseña y el comando ya terminó: cuenta su código de salida
                Log.d("SudoAskPswDialog.write psw: %s", e.getMessage());
            }

            Log.d("SudoAskPswDialog.wait for");
            // Output is read only after the process has exited.
            process.waitFor();

            result.lines = Utils.readLines(process);
            result.exitValue = process.exitValue();
            // Only exit code 0 counts as success; any other code leaves resultOk false.
            if (result.exitValue == 0) {
                result.resultOk = true;
            }

            return result;
        }

    }

    /**
     * Resultado de ejecutar el comando sudo.
     */
    public static final class Result {
        /**
         * These defaults mean "not run", which is what system() returns on cancel.
         */
        public boolean resultOk = false;
        public int exitValue = -1;
        public String lines = "";
    }

}
