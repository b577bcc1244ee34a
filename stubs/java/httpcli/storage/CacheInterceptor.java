/*
 * Stand-in for the maker's httpcli library (not served by any registry): httpcli.storage.CacheInterceptor.
 * Written from the callers in src/main/java. A disk cache of successful responses, one file per
 * method + url + body. The expiry is written into the entry (a new interceptor is made for every call),
 * and an entry is used only while that stored expiry lies in the future.
 */
package httpcli.storage;

import httpcli.Headers;
import httpcli.HttpRequest;
import httpcli.Interceptor;
import httpcli.ResponseBody;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.util.Calendar;

public class CacheInterceptor implements Interceptor {

    private final File dir;
    private final long expireAt;

    public CacheInterceptor(File dir, Calendar expireAt) {
        this.dir = dir;
        this.expireAt = expireAt == null ? Long.MAX_VALUE : expireAt.getTimeInMillis();
    }

    @Override
    public ResponseBody intercept(HttpRequest request, Chain next) throws Exception {
        File file = new File(dir, key(request) + ".cache");
        if (file.isFile()) {
            try (DataInputStream in = new DataInputStream(new FileInputStream(file))) {
                if (in.readLong() > System.currentTimeMillis()) {
                    int code = in.readInt();
                    Headers headers = new Headers(in.readUTF().split("\n"));
                    byte[] data = new byte[in.readInt()];
                    in.readFully(data);
                    return new ResponseBody(code, headers, data);
                }
            } catch (IOException e) {
                // unreadable entry: fetch again
            }
        }
        ResponseBody res = next.proceed(request);
        if (res.isSuccessful()) {
            try {
                write(file, res);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return res;
    }

    private void write(File file, ResponseBody res) throws IOException {
        dir.mkdirs();
        File tmp = new File(dir, file.getName() + ".tmp");
        try (DataOutputStream out = new DataOutputStream(new FileOutputStream(tmp))) {
            out.writeLong(expireAt);
            out.writeInt(res.code);
            out.writeUTF(res.headers.toString());
            out.writeInt(res.bytes().length);
            out.write(res.bytes());
        }
        Files.move(tmp.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
    }

    private static String key(HttpRequest request) throws Exception {
        MessageDigest md = MessageDigest.getInstance("SHA-256");
        md.update((request.method() + " " + request.url() + "\n").getBytes(StandardCharsets.UTF_8));
        if (request.body() != null) md.update(request.body().bytes());
        StringBuilder sb = new StringBuilder();
        for (byte b : md.digest()) sb.append(String.format("%02x", b));
        return sb.toString();
    }
}
