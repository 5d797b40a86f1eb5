/*
 * Turns a failed HTTP response or a thrown exception into one error record holding a numeric code,
 * a code label, a message and a hint. Known network exceptions map straight to fixed negative
 * codes. HTTP status codes and bodies go through init(Integer, String), which classifies by status
 * range and otherwise expects a JSON body carrying code, message and hint. Every path ends in the
 * four-argument init, and toString and toMultiLine format the result.
 */
package com.garvelin.net;

import com.garvelin.interfaces.NoSessionException;
import com.garvelin.utils.Logger;
import com.garvelin.utils.Utils;

import java.net.ConnectException;
import java.net.UnknownHostException;
import java.util.Locale;

import javax.net.ssl.SSLException;

import org.apache.http.client.HttpResponseException;
import org.json.JSONException;
import org.json.JSONObject;

public class ServerError {

    /**
     * Negative codes mark failures raised on the framework side, keeping them apart from real HTTP
     * statuses and codes supplied by the server.
     */
    public static final int INTERNAL_EXCEPTION = -100;
    public static final int NO_BODY = -101;
    public static final int JSON_PARSE_FAILURE = -102;
    public static final int NOT_SUBMITTED = -103;
    public static final int REDIRECT = -300;
    public static final int HTTP_EXCEPTION = -500;
    public static final int CONNECT_EXCEPTION = -400;
    public static final int READ_EXCEPTION = -401;
    public static final int NO_SESSION_EXCEPTION = -402;
    public static final int UNKNOWN_HOST_EXCEPTION = -404;

    private int code = INTERNAL_EXCEPTION;
    private String codeStr = "UNKNOWN_EXCEPTION";
    private String message = "Failed to process error";
    private String hint = "Bug in Bubbly framework";

    public ServerError(int httpCode, String content) {
        init(httpCode, content);
    }

    public ServerError(Throwable e, String content) {
        if (e instanceof UnknownHostException) {
            init(UNKNOWN_HOST_EXCEPTION, "UNKNOWN_HOST", "Unknown host exception", "Network down?");
        } else if (e instanceof ConnectException || e instanceof SSLException) {
            init(CONNECT_EXCEPTION, "CONNECT", "Could not connect", "Network down?");
        } else if (e instanceof NoSessionException) {
            init(NO_SESSION_EXCEPTION, "NO SESSION", "Could not establish session", "Network down?");
        } else if (e instanceof HttpResponseException) {
            HttpResponseException httpEx = (HttpResponseException)e;
            int code = httpEx.getStatusCode();
            String internalMessage = content;
            // With no content, the exception message stands in as the body, stripped of its "HTTP
            // response <code>: " prefix when present. For status 404 and the message "HTTP
            // response 404: Not Found", the body becomes "Not Found".
            if (Utils.isNullOrEmpty(content)) {
                String msg = e.getMessage();
                String compareData = "HTTP response " + code + ": ";
                if (!Utils.isNullOrEmpty(msg) && msg.startsWith(compareData)) {
                    internalMessage = msg.substring(compareData.length());
                } else {
                    internalMessage = msg;
                }
            }
            // A 4xx status falls through to body parsing. With a plain-text body such as "Not
            // Found", JSONObject fails, and the record becomes PARSE_FAIL with that text as the
            // message.
            init(code, internalMessage);

        } else {
            init(INTERNAL_EXCEPTION, "INTERNAL", e.getClass().getSimpleName() +": " + e.getMessage(), "Bug in Bubbly");
        }
    }

    /**
     * Status ranges are tested before the body. NOT_SUBMITTED keeps its own code, 5xx and codes of
     * 600 and above become HTTP_EXCEPTION, and 3xx becomes REDIRECT, each labelled "HTTP <code>";
     * for example, 503 gives code -500 with the label "HTTP 503". Other codes, including 2xx, 4xx
     * and null, are judged by the body.
     */
    private void init(Integer httpCode, String body) {
        // Handle HTTP error codes first
        if (httpCode != null) {
            if (httpCode == NOT_SUBMITTED) {
                init(NOT_SUBMITTED, "NOT_SUBMITTED", "Not submitted to server", "Network? Multiple requests?");
                return;
            } else if (httpCode >= 500 && httpCode <= 599) {
                init(HTTP_EXCEPTION, "HTTP " + httpCode, body, "Server/network failure?");
                return;
            } else if (httpCode >=300 && httpCode <=399) {
                init(REDIRECT, "HTTP " + httpCode, body, "Client used wrong URI?");
                return;
            } else if (httpCode >= 600) {
                init(HTTP_EXCEPTION, "HTTP " + httpCode, body, "Unrecognized HTTP error code");
                return;
            }
        }

        if (Utils.isNullOrEmpty(body)) {
            init(NO_BODY, "NO_BODY", "No JSON in response", "Server bug?");
            return;
        }

        String bodyLower = body.toLowerCase(Locale.US);
        // A body that opens like an HTML page is treated as a server failure page rather than JSON
        // and is kept verbatim as the message.
        if (bodyLower.startsWith("<html") || bodyLower.startsWith("<head") || bodyLower.startsWith("<body")) {
            init(JSON_PARSE_FAILURE, "SERVER_FAIL", body, "Network failure?");
            return;
        }

        try {
            JSONObject jObject = new JSONObject(body);
            // A missing or non-integer "code" throws JSONException, while a missing message or
            // hint becomes an empty string. For {"code":42,"message":"x"}, the result is code 42
            // with the label "42" and an empty hint.
            init(jObject.getInt("code"), null, jObject.optString("message"), jObject.optString("hint"));
        } catch (JSONException e) {
            init(JSON_PARSE_FAILURE, "PARSE_FAIL", body, "Client/server bug?");
        } catch (RuntimeException ex) {
            init(JSON_PARSE_FAILURE, "PARSE_FAIL", body, "Client/server bug?");
            Logger.logException(ex);
        }
    }

    private void init(int code, String codeStr, String message, String hint) {
        this.code = code;
        // A null label falls back to the number, as happens for codes read from JSON.
        this.codeStr = (codeStr == null) ? String.valueOf(code) : codeStr;
        this.message = message;
        this.hint = hint;

    }

    public int getCode() {
        return code;
    }

    public String toMultiLine() {
        StringBuilder sb = new StringBuilder();
        sb.append("Code ").append(codeStr).append(": ").append(message);
        sb.append("\n");
        sb.append("Hint: ").append(hint);
        return sb.toString();
    }

    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("ServerError: ");
        sb.append("Code=").append(codeStr).append(", ");
        sb.append("Message=").append(message).append(", ");
        sb.append("Hint=").append(hint);
        return sb.toString();
    }
}
