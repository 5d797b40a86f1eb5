// Part of the replacement for the loopj android-async-http fork: the multipart/form-data body that httpclient 4.0.1 lacks.
package com.loopj.android.http;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.Map;
import java.util.Random;

import org.apache.http.entity.AbstractHttpEntity;

/**
 * A multipart/form-data body (RFC 2388): one part per string parameter, then one per file or
 * stream. Reports the bytes written to the handler's onProgress when the total length is known.
 */
class MultipartEntity extends AbstractHttpEntity {

    private static final byte[] CRLF = {'\r', '\n'};

    private final String boundary;
    private final Map<String, String> strings;
    private final Map<String, RequestParams.FilePart> files;
    private final AsyncHttpResponseHandler handler;

    MultipartEntity(Map<String, String> strings, Map<String, RequestParams.FilePart> files, AsyncHttpResponseHandler handler) {
        this.strings = strings;
        this.files = files;
        this.handler = handler;
        StringBuilder sb = new StringBuilder("----------");
        Random random = new Random();
        for (int i = 0; i < 24; i++) {
            sb.append(Character.forDigit(random.nextInt(36), 36));
        }
        boundary = sb.toString();
        setContentType("multipart/form-data; boundary=" + boundary);
    }

    private byte[] stringPart(String key, String value) throws UnsupportedEncodingException {
        return ("--" + boundary + "\r\n"
                + "Content-Disposition: form-data; name=\"" + key + "\"\r\n"
                + "Content-Type: text/plain; charset=UTF-8\r\n\r\n"
                + value + "\r\n").getBytes("UTF-8");
    }

    private byte[] fileHeader(String key, RequestParams.FilePart part) throws UnsupportedEncodingException {
        String contentType = part.contentType != null ? part.contentType : "application/octet-stream";
        return ("--" + boundary + "\r\n"
                + "Content-Disposition: form-data; name=\"" + key + "\"; filename=\"" + part.fileName + "\"\r\n"
                + "Content-Type: " + contentType + "\r\n\r\n").getBytes("UTF-8");
    }

    private byte[] closing() throws UnsupportedEncodingException {
        return ("--" + boundary + "--\r\n").getBytes("UTF-8");
    }

    @Override
    public long getContentLength() {
        try {
            ByteArrayOutputStream heads = new ByteArrayOutputStream();
            long length = 0;
            for (Map.Entry<String, String> entry : strings.entrySet()) {
                heads.write(stringPart(entry.getKey(), entry.getValue()));
            }
            for (Map.Entry<String, RequestParams.FilePart> entry : files.entrySet()) {
                long partLength = entry.getValue().length();
                if (partLength < 0) {
                    return -1;
                }
                heads.write(fileHeader(entry.getKey(), entry.getValue()));
                heads.write(CRLF);
                length += partLength;
            }
            heads.write(closing());
            return length + heads.size();
        } catch (IOException e) {
            return -1;
        }
    }

    @Override
    public boolean isRepeatable() {
        return false;
    }

    @Override
    public boolean isStreaming() {
        return false;
    }

    @Override
    public InputStream getContent() {
        throw new UnsupportedOperationException("A multipart body can only be written");
    }

    @Override
    public void writeTo(OutputStream out) throws IOException {
        long total = getContentLength();
        long written = 0;
        for (Map.Entry<String, String> entry : strings.entrySet()) {
            byte[] part = stringPart(entry.getKey(), entry.getValue());
            out.write(part);
            written += part.length;
        }
        byte[] buffer = new byte[8192];
        for (Map.Entry<String, RequestParams.FilePart> entry : files.entrySet()) {
            byte[] header = fileHeader(entry.getKey(), entry.getValue());
            out.write(header);
            written += header.length;
            InputStream in = entry.getValue().open();
            try {
                int n;
                while ((n = in.read(buffer)) != -1) {
                    out.write(buffer, 0, n);
                    written += n;
                    if (total > 0 && handler != null) {
                        handler.sendProgressMessage((int) written, (int) total);
                    }
                }
            } finally {
                in.close();
            }
            out.write(CRLF);
            written += CRLF.length;
        }
        out.write(closing());
        out.flush();
    }
}
