/*
 * Stand-in for the maker's httpcli library (not served by any registry): httpcli.convert.FileResponseBodyConvert.
 * Written from the callers in src/main/java. Saves a successful response body as dir/name and returns
 * that file; without a name, the Content-Disposition file name or the last URL path segment is used.
 */
package httpcli.convert;

import httpcli.HttpRequest;
import httpcli.ResponseBody;
import httpcli.ResponseBodyConverter;

import java.io.File;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class FileResponseBodyConvert implements ResponseBodyConverter<File> {

    private static final Pattern EXT_NAME = Pattern.compile("filename\\*\\s*=\\s*(?:[^']*'[^']*')?\"?([^\";]+)", Pattern.CASE_INSENSITIVE);
    private static final Pattern NAME = Pattern.compile("filename\\s*=\\s*(?:\"([^\"]*)\"|([^;]+))", Pattern.CASE_INSENSITIVE);

    private String dir;
    private String name;

    public FileResponseBodyConvert setDir(String dir) {
        this.dir = dir;
        return this;
    }

    public FileResponseBodyConvert setName(String name) {
        this.name = name;
        return this;
    }

    @Override
    public File convert(HttpRequest request, ResponseBody response) throws Exception {
        response.ensureSuccess();
        String fileName = name;
        if (isEmpty(fileName)) fileName = baseName(dispositionName(response.headers.value("Content-Disposition")));
        if (isEmpty(fileName)) fileName = baseName(urlName(request.url()));
        if (isEmpty(fileName)) fileName = "download-" + System.currentTimeMillis();
        File folder = new File(isEmpty(dir) ? System.getProperty("java.io.tmpdir") : dir);
        File file = new File(folder, fileName);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), response.bytes());
        return file;
    }

    private static boolean isEmpty(String s) {
        return s == null || s.trim().isEmpty();
    }

    private static String baseName(String s) {
        if (s == null) return null;
        s = s.substring(Math.max(s.lastIndexOf('/'), s.lastIndexOf('\\')) + 1).trim();
        return s.equals(".") || s.equals("..") ? null : s;
    }

    static String dispositionName(String disposition) {
        if (disposition == null) return null;
        Matcher m = EXT_NAME.matcher(disposition);
        if (m.find()) return URLDecoder.decode(m.group(1).trim().replace("+", "%2B"), StandardCharsets.UTF_8);
        m = NAME.matcher(disposition);
        if (!m.find()) return null;
        return m.group(1) != null ? m.group(1) : m.group(2).trim();
    }

    static String urlName(String url) {
        try {
            String path = new URL(url).getPath();
            return URLDecoder.decode(path.substring(path.lastIndexOf('/') + 1).replace("+", "%2B"), StandardCharsets.UTF_8);
        } catch (Exception e) {
            return null;
        }
    }
}
