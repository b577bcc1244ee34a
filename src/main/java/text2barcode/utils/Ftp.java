/*
 * Wraps an Apache Commons Net FTPClient with connection defaults set in the constructor, a login
 * that enters passive mode and binary transfers, and helpers to upload files by bare name,
 * download single files, mirror a remote tree into a local directory, and print that tree as an
 * indented listing. connect must run before any transfer or listing, and close logs out and
 * disconnects, so putFiles and main hold instances in try-with-resources. Progress goes to Log.d.
 */
package text2barcode.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Collections;
import java.util.List;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPFile;
import org.apache.commons.net.ftp.FTPFileFilter;

public class Ftp implements AutoCloseable {

  public FTPClient client;

  public String ip;
  public int puerto;
  public String usuario;
  public String password;
  /**
   * Joins remote path parts in place of the local File.separator, since the server side is
   * addressed with this character.
   */
  public char fileSeparator = '/';

  public Ftp() {
    this.ip = "ftp.files.example";
    this.puerto = FTP.DEFAULT_PORT;
    this.usuario = "uploader@files.example";
    this.password = "CHANGE_ME";
    this.client = new FTPClient();
  }

  public void connect() throws IOException {
    Log.d("#FTP connecting '%s':%s", this.ip, this.puerto);
    // Timeout in milliseconds for opening the control socket; passive mode is entered after
    // connect because connecting resets the client's data connection mode.
    this.client.setConnectTimeout(14000);
    this.client.setControlEncoding("UTF-8");
    this.client.setAutodetectUTF8(true);
    this.client.connect(this.ip, this.puerto);
    this.client.enterLocalPassiveMode();
    Log.d("#FTP conected");

    Log.d("#FTP loging '%s'", this.usuario);
    // On a false login the control connection stays open; close still disconnects it because it
    // checks isConnected.
    final boolean login = this.client.login(this.usuario, this.password);
    if (!login) {
      throw new IOException("#FTP Acceso denegado.");
    }
    // Binary type keeps transferred bytes unchanged instead of converting line endings as ASCII
    // mode does.
    this.client.setFileType(FTP.BINARY_FILE_TYPE);
  }

  @Override
  public void close() {
    // Does nothing when connect never reached the server; logout and disconnect are caught
    // separately so a failed logout still lets the socket close.
    if (client.isConnected()) {
      Log.d("#FTP close '%s':%s", this.ip, this.puerto);
      try {
        this.client.logout();
      } catch (Exception e) {
      }
      try {
        this.client.disconnect();
      } catch (Exception e) {
      }
    }
  }

  public boolean up(File file) throws IOException {
    Log.d("#FTP uploading '%s'", file);
    try ( FileInputStream in = new FileInputStream(file)) {
      // Stores under the file's bare name, so the upload goes to the server's current working
      // directory; false means the server refused the transfer.
      return this.client.storeFile(file.getName(), in);
    }
  }

  public boolean down(String ftpFile, File localFile) throws IOException {
    Log.d("#FTP dowloading '%s' => '%s'", ftpFile, localFile);
    try ( final FileOutputStream out = new FileOutputStream(localFile)) {
      // The stream creates localFile before retrieval starts, so a false result can leave an empty
      // or partial local file behind.
      return this.client.retrieveFile(ftpFile, out) && localFile.exists();
    }
  }

  public boolean down(FTPFile ftpFile, File localFile) throws IOException {
    return down(ftpFile.getName(), localFile);
  }

  public boolean down(FTPFile ftpDir, FTPFile ftpFile, File localFile) throws IOException {
    // Joins only the two names, e.g. dir 'in' and file 'a.txt' give 'in/a.txt', relative to the
    // current remote directory.
    return down(ftpDir.getName() + this.fileSeparator + ftpFile.getName(), localFile);
  }

  public void downAll(String ftpDir, File localDir, FTPFileFilter filter) throws IOException {
    // A null or empty directory is read as the root.
    if (ftpDir == null || ftpDir.isEmpty()) {
      ftpDir = String.valueOf(fileSeparator);
    }
    // Only the listing path has its spaces escaped; ftpPath below is built from the raw ftpDir and
    // escaped again on recursion.
    final FTPFile[] ftpFiles = this.client.listFiles(fPath(ftpDir));
    for (FTPFile ftpFile : ftpFiles) {
      final String ftpPath = Archivo.fPath(fileSeparator, ftpDir, ftpFile.getName());
      // Subdirectories are always descended and created locally; the filter is applied to plain
      // files only, and the '.' and '..' entries are skipped by both checks.
      if (isDirectory(ftpFile)) {
        final File localSubDir = new File(localDir, ftpFile.getName());
        localSubDir.mkdirs();
        downAll(ftpPath, localSubDir, filter);
      } else if (isFile(ftpFile) && filter.accept(ftpFile)) {
        final File localFile = new File(localDir, ftpFile.getName());
        down(ftpPath, localFile);
      }
    }
  }

  public void downAll(String ftpDir, File localDir) throws IOException {
    downAll(ftpDir, localDir, new FTPFileFilter() {
      @Override
      public boolean accept(FTPFile ftpf) {
        return true;
      }

    });
  }

  /**
   * Returns false for '.' and '..' so recursive walks do not revisit the same or parent directory.
   */
  public static boolean isDirectory(FTPFile ftpFile) {
    final String name = ftpFile.getName();
    if (name.equals(".") || name.equals("..")) {
      return false;
    }
    return ftpFile.isDirectory();
  }

  public static boolean isFile(FTPFile ftpFile) {
    final String name = ftpFile.getName();
    if (name.equals(".") || name.equals("..")) {
      return false;
    }
    return ftpFile.isFile();
  }

  public void printFiles(String ftpDir, int count) throws IOException {
    if (ftpDir == null || ftpDir.isEmpty()) {
      ftpDir = String.valueOf(fileSeparator);
    }
    System.out.println(ftpDir);
    final FTPFile[] ftpFiles = this.client.listFiles(fPath(ftpDir));
    for (FTPFile ftpFile : ftpFiles) {
      final String ftpPath = Archivo.fPath(fileSeparator, ftpDir, ftpFile.getName());
      if (isDirectory(ftpFile)) {
        printFiles(ftpPath, count + 1);
      } else {
        // Prints count+1 tabs, so files at depth 0 get one tab while directory paths are printed
        // unindented by the recursive call.
        for (int i = 0; i <= count; i++) {
          System.out.print("\t");
        }
        System.out.println(ftpFile.getName());
      }
    }
  }

  public void printFiles() throws IOException {
    System.out.println("#PrintFiles");
    printFiles("/", 0);
  }

  public static String fPath(String path) {
    // Escapes each space with a backslash, e.g. 'my dir' becomes 'my\ dir'; null passes through.
    return path == null ? null : path.replace(" ", "\\ ");
  }

  public static void putFile(File file) throws IOException {
    putFiles(Collections.singletonList(file));
  }

  public static void putFiles(List<File> files) throws IOException {
    // Returns before opening any connection when there is nothing to send.
    if (files.isEmpty()) {
      return;
    }
    try (final Ftp ftp = new Ftp()) {
      ftp.connect();
      for (final File file : files) {
        // Stops at the first refused upload; files sent before it stay on the server and
        // try-with-resources still closes the connection.
        if (!ftp.up(file)) {
          throw new IOException("#FTP No se pudo subir '" + file + "'");
        }
      }
    }

  }

  public static void main(String[] args) throws IOException {

    try (final Ftp ftp = new Ftp()) {
      ftp.connect();
      ftp.printFiles();
    }

  }

}
