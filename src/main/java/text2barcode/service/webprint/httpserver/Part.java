/*
 * Splits a multipart body into Parts using Commons FileUpload's MultipartStream: each part's
 * header block is cut on CRLF into trimmed, non-empty header lines, and its body is copied into an
 * in-memory buffer. The content accessors then read that buffer back as text, bytes or a new
 * stream.
 */
package text2barcode.service.webprint.httpserver;

import httpcli.Headers;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import juno.util.Strings;

import org.apache.commons.fileupload.MultipartStream;

public class Part {
    public final Headers headers = new Headers();
    public final ByteArrayOutputStream content = new ByteArrayOutputStream();

    /**
     * Decodes with the platform default charset.
     */
    public String contentAsString() {
        return content.toString();
    }

    public String contentAsString(String charset) throws IOException {
        return content.toString(charset);
    }

    public byte[] contentAsBytes() {
        return content.toByteArray();
    }

    public InputStream contentAsInpuStream() {
        return new ByteArrayInputStream(contentAsBytes());
    }

    @Override
    public String toString() {
        return "Part(\n" +
                "headers=" + headers.toString().trim() +
                ", \n" +
                "content=" + contentAsString() + "\n" +
                ")";
    }

    public static ArrayList<Part> parseParts(InputStream content, String boundary) throws IOException {
        MultipartStream multipartStream;
        boolean nextPart;
        ArrayList<Part> parts = new ArrayList<>();
        // boundary is the bare token; MultipartStream adds the CRLF and leading dashes itself, and
        // getBytes uses the default charset.
        multipartStream = new MultipartStream(content, boundary.getBytes());
        // false means no opening boundary was found, so an empty list is returned.
        nextPart = multipartStream.skipPreamble();
        while (nextPart) {
            Part part = new Part();
            String sHeaders = multipartStream.readHeaders();
            String[] aHeaders = sHeaders.split("\r\n");
            for (String header : aHeaders) {
                String h = Strings.trim(header);
                if (Strings.isNotEmpty(h)) {
                    part.headers.add(h);
                }
            }
            multipartStream.readBodyData(part.content);
            parts.add(part);
            // readBoundary returns false after the closing boundary, which ends the loop.
            nextPart = multipartStream.readBoundary();
        }
        return parts;
    }
}
