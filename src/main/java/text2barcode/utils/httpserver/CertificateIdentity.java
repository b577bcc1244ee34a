/*
 * Holds a PKCS12 key store stream and its passphrase and turns them into a TLS server socket
 * factory. The static of methods read the PKCS12 bytes from an array, a stream, a file or a URL
 * fetched by HTTP GET, and wrap them in an in-memory stream; newSSLSocketFactory() then loads the
 * key store and builds key and trust managers from it. installCert downloads an X.509 certificate
 * and adds it to the Android CA key store.
 */
package text2barcode.utils.httpserver;

import httpcli.HttpRequest;
import httpcli.ResponseBody;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.util.Arrays;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocketFactory;
import javax.net.ssl.TrustManagerFactory;

import juno.io.IOUtils;

public class CertificateIdentity {

    public final InputStream p12;

    public final char[] passphrase;

    public CertificateIdentity(InputStream p12, char[] passphrase){
        this.p12 = p12;
        this.passphrase = passphrase;
    }

    public KeyStore keyStore() throws CertificateException, IOException, NoSuchAlgorithmException, KeyStoreException {
        KeyStore store = KeyStore.getInstance("PKCS12");
        // load reads p12 from its current position, so the stream must still hold the full PKCS12
        // data when this is called.
        store.load(p12, passphrase);
        return store;
    }

    public SSLServerSocketFactory newSSLSocketFactory(KeyStore loadedKeyStore, KeyManager[] keyManagers) throws IOException {
        try {
            TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            // Trust anchors come from this same key store rather than from the platform default
            // store.
            trustManagerFactory.init(loadedKeyStore);
            SSLContext ctx = SSLContext.getInstance("TLS");
            // A null SecureRandom lets the context use its default source.
            ctx.init(keyManagers, trustManagerFactory.getTrustManagers(), null);
            return ctx.getServerSocketFactory();
        } catch (Exception e) {
            // Any failure is rethrown as an IOException carrying only the original message.
            throw new IOException(e.getMessage());
        }
    }

    public SSLServerSocketFactory newSSLSocketFactory() throws IOException {
        try {
            KeyStore keystore = keyStore();
            KeyManagerFactory keyManagerFactory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            // The same passphrase is used both to open the store and to recover its private keys.
            keyManagerFactory.init(keystore, passphrase);
            return newSSLSocketFactory(keystore, keyManagerFactory.getKeyManagers());
        } catch (Exception e) {
            throw new IOException(e.getMessage());
        }
    }

    public static byte[] readBytes(URL url) throws Exception {
        HttpRequest request = new HttpRequest("GET", url.toString());
        try (ResponseBody body = request.execute()) {
            return body.bytes();
        }
    }

    /**
     * passphrase must not be null, as toCharArray is called on it.
     */
    public static CertificateIdentity of(byte[] p12Data, String passphrase) throws Exception {
        ByteArrayInputStream p12 = new ByteArrayInputStream(p12Data);
        return new CertificateIdentity(p12, passphrase.toCharArray());
    }

    public static CertificateIdentity of(InputStream p12Stream, String passphrase) throws Exception {
        // The caller's stream is closed once all of its bytes are read into memory.
        try (InputStream in = p12Stream) {
            return of(IOUtils.readByteArray(in), passphrase);
        }
    }

    public static CertificateIdentity of(File p12File, String passphrase) throws Exception {
        try (FileInputStream in = new FileInputStream(p12File)) {
            return of(IOUtils.readByteArray(in), passphrase);
        }
    }

    public static CertificateIdentity of(URL p12URL, String passphrase) throws Exception {
        byte[] p12Data = readBytes(p12URL);
        return of(p12Data, passphrase);
    }

    public static void installCert(URL rootCertURL) throws Exception {

        byte[] data = readBytes(rootCertURL);
        ByteArrayInputStream in = new ByteArrayInputStream(data);

        // The alias is the hash of the certificate bytes, so installing the same file again finds
        // the alias and skips adding it.
        int hash = Arrays.hashCode(data);
        String alias = Integer.toString(hash);

        CertificateFactory cf = CertificateFactory.getInstance("X.509");
        Certificate cert = cf.generateCertificate(in);

        KeyStore defaultCAs = KeyStore.getInstance("AndroidCAStore");
        if(defaultCAs != null){
            try{
                // Loading with null arguments opens the platform store instead of reading a file.
                defaultCAs.load(null, null);
                if(!defaultCAs.containsAlias(alias)){
                    defaultCAs.setCertificateEntry(alias, cert);
                }
            }catch (Exception e){
                throw new KeyStoreException("Error adding "+e, e);
            }
        }
    }

}
