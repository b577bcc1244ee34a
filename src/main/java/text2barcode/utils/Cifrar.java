/*
 * Encrypts and decrypts strings with a DESede cipher whose key is derived from a passphrase, and
 * wraps the ciphertext in Base64 text. `obtieneCipher` builds a fresh cipher on each call. The
 * byte helpers fix the charset to UTF-8. The static `cifrar`/`descifrar` helpers use one shared
 * default instance and return a fallback value instead of throwing.
 */
package text2barcode.utils;

import java.nio.charset.Charset;
import java.security.Key;
import java.security.MessageDigest;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import juno.util.Base64;

public class Cifrar {

  private static final Cifrar CIFRAR = new Cifrar();
  private static final Charset CHARSET = Charset.forName("UTF-8");

  /**
   * The passphrase is hashed into key bytes again each time a cipher is built.
   */
  public final String llave;

  public Cifrar(String llave) {
    this.llave = llave;
  }

  public Cifrar() {
    this("CHANGE_ME_KEY");
  }

  public static byte[] bytes(String str) {
    return str.getBytes(CHARSET);
  }

  public static String str(byte[] bytes) {
    return new String(bytes, CHARSET);
  }

  public Cipher obtieneCipher(boolean paraCifrar) throws Exception {
    MessageDigest md = MessageDigest.getInstance("MD5");
    final byte[] digestOfPassword = md.digest(bytes(this.llave));
    // MD5 yields 16 bytes; `copyOf` pads to the 24 bytes DESede needs, so the last 8 key bytes are
    // zero.
    final byte[] keyBytes = Arrays.copyOf(digestOfPassword, 24);

    final Key key = new SecretKeySpec(keyBytes, "DESede");

    // With no mode or padding named, the provider's default transformation for DESede is used, so
    // both directions must run on the same provider setup.
    final Cipher aes = Cipher.getInstance("DESede");
    if (paraCifrar) {
      aes.init(Cipher.ENCRYPT_MODE, key);
    } else {
      aes.init(Cipher.DECRYPT_MODE, key);
    }

    return aes;
  }

  public byte[] cifra(byte[] sinCifrar) throws Exception {
    final Cipher aes = obtieneCipher(true);
    final byte[] cifrado = aes.doFinal(sinCifrar);
    return cifrado;
  }

  public byte[] descifra(byte[] cifrado) throws Exception {
    final Cipher aes = obtieneCipher(false);
    final byte[] bytes = aes.doFinal(cifrado);
    return bytes;
  }

  public String cifraString(String sinCifrar) throws Exception {
    final byte[] bytes = bytes(sinCifrar);
    final byte[] cifrado = cifra(bytes);
    // `descifraString` reverses these steps in the opposite order: Base64 decode, decrypt, then
    // UTF-8 decode.
    return Base64.encode(cifrado);
  }

  public String descifraString(String cifrado) throws Exception {
    final byte[] bytes = Base64.decode(cifrado);
    final byte[] data = descifra(bytes);
    return str(data);
  }

  /**
   * A null input returns `defaultVal` without logging; any cipher failure is logged and also
   * returns `defaultVal`.
   */
  public static String cifrar(String sinCifrar, String defaultVal) {
    if (sinCifrar == null) {
      return defaultVal;
    }
    try {
      Log.d("Cifrar.cifrar(sinCifrar=***)");
      return CIFRAR.cifraString(sinCifrar);
    } catch (Exception e) {
      Log.e(e);
      return defaultVal;
    }
  }

  public static String descifrar(String cifrado, String defaultVal) {
    if (cifrado == null) {
      return defaultVal;
    }
    try {
      Log.d("Cifrar.descifrar(cifrado='%s')", cifrado);
      return CIFRAR.descifraString(cifrado);
    } catch (Exception e) {
      Log.e(e);
      return defaultVal;
    }
  }

  /**
   * Round-trips each sample, printing the ciphertext and then the recovered text. Because each
   * text is its own default, a failure prints the input unchanged.
   */
  public static void main(String... args) throws Exception {
    final String[] textos = {
      "00:00:5E:00:53:01,b,",};

    for (String texto : textos) {
      texto = cifrar(texto, texto);
      System.out.println(texto);
      texto = descifrar(texto, texto);
      System.out.println(texto);
      System.out.println("--");
    }

  }

}
