// Replaces com.loopj.android.http.RequestParams of the loopj android-async-http fork (not served): only the members the app calls.
package com.loopj.android.http;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.message.BasicNameValuePair;

/**
 * The parameters of one request: string values, and file or stream parts. Without a file or
 * stream part the body is form-urlencoded UTF-8, with one it is multipart/form-data.
 */
public class RequestParams {

    private final Map<String, String> urlParams = new LinkedHashMap<String, String>();
    private final Map<String, FilePart> fileParams = new LinkedHashMap<String, FilePart>();

    public RequestParams() {
    }

    /**
     * A null key or value adds nothing.
     */
    public void put(String key, String value) {
        if (key != null && value != null) {
            urlParams.put(key, value);
        }
    }

    /**
     * Sends the file as a part named key, under the file's own name.
     *
     * @throws FileNotFoundException if the file does not exist
     */
    public void put(String key, File file, String contentType) throws FileNotFoundException {
        if (file == null || !file.exists()) {
            throw new FileNotFoundException(String.valueOf(file));
        }
        if (key != null) {
            fileParams.put(key, new FilePart(file, null, file.getName(), contentType));
        }
    }

    public void put(String key, InputStream stream, String fileName, String contentType) {
        if (key != null && stream != null) {
            fileParams.put(key, new FilePart(null, stream, fileName, contentType));
        }
    }

    public void remove(String key) {
        urlParams.remove(key);
        fileParams.remove(key);
    }

    /**
     * @return a copy of the string parameters: changing this object afterwards leaves it as it is
     */
    public Map<String, String> getUrlParameters() {
        return new LinkedHashMap<String, String>(urlParams);
    }

    /**
     * The string parameters as a query string (UTF-8 form encoding), then file parts as key=FILE.
     */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(getParamString());
        for (String key : fileParams.keySet()) {
            if (sb.length() > 0) {
                sb.append('&');
            }
            sb.append(key).append("=FILE");
        }
        return sb.toString();
    }

    String getParamString() {
        return URLEncodedUtils.format(getParamsList(), "UTF-8");
    }

    HttpEntity getEntity(AsyncHttpResponseHandler handler) {
        if (fileParams.isEmpty()) {
            try {
                return new UrlEncodedFormEntity(getParamsList(), "UTF-8");
            } catch (UnsupportedEncodingException e) {
                throw new RuntimeException(e);
            }
        }
        return new MultipartEntity(urlParams, fileParams, handler);
    }

    private List<NameValuePair> getParamsList() {
        List<NameValuePair> list = new ArrayList<NameValuePair>();
        for (Map.Entry<String, String> entry : urlParams.entrySet()) {
            list.add(new BasicNameValuePair(entry.getKey(), entry.getValue()));
        }
        return list;
    }

    /**
     * A file, or an already opened stream, with the name and content type it is sent under.
     */
    static class FilePart {
        final File file;
        final InputStream stream;
        final String fileName;
        final String contentType;

        FilePart(File file, InputStream stream, String fileName, String contentType) {
            this.file = file;
            this.stream = stream;
            this.fileName = fileName;
            this.contentType = contentType;
        }

        /** The length of the content, or -1 for a stream. */
        long length() {
            return file != null ? file.length() : -1;
        }

        InputStream open() throws FileNotFoundException {
            return file != null ? new FileInputStream(file) : stream;
        }
    }
}
