/*
 * Encrypts traffic with keys agreed per session. renewInternal runs a Diffie-Hellman exchange,
 * verifies the server's signed public key and splits the shared secret into an AES key and an HMAC
 * key. processRequest marks the handler as encrypted and wraps the request in SecureRequest, which
 * packs its parameters into one encrypted field. modifyResponse then decrypts marked responses
 * with the same keys. Both keys are guarded by this object's monitor, so renewal, reset,
 * encryption and decryption see them together. Status 535 disables the channel and re-picks the
 * network config, while 451 only invalidates the session.
 */
package com.garvelin.net;

import android.util.Base64;

import com.garvelin.api.BubblyApi;
import com.garvelin.interfaces.BubblyApplication;
import com.garvelin.interfaces.CommunicationManager;
import com.garvelin.interfaces.Request;
import com.garvelin.utils.DeviceStore;
import com.garvelin.utils.Installation;
import com.garvelin.utils.Logger;
import com.garvelin.utils.Toaster;
import com.garvelin.utils.Utils;
import com.garvelin.utils.security.DiffieHellmanHelper;
import com.garvelin.utils.security.ServerSignature;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.loopj.android.http.RequestParams;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.PublicKey;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.cryptonode.jncryptor.AES256JNCryptor;
import org.cryptonode.jncryptor.CryptorException;
import org.cryptonode.jncryptor.JNCryptor;

import twitter4j.internal.http.RequestMethod;

/**
 * Encrypting sessions for server communication using Diffie-Hellman key exchange
 * and AES-based secure channel.
 */
public class EncryptedSessionManager extends AbstractSessionManager {

    /**
     * Set only by a 535 response; reset() leaves it, and nothing in this class clears it.
     */
    private boolean disabled = false;
    /**
     * JNCryptor's encryptData and decryptData take the AES key and the HMAC key as separate
     * arguments.
     */
    private JNCryptor cryptor = new AES256JNCryptor();
    private SecretKey aesKey;
    private SecretKey hmacKey;

    public EncryptedSessionManager(CommunicationManager cm) {
        super(cm);
    }

    public boolean isDisabled() {
        return disabled;
    }

    @Override
    public boolean requiresSession(Request request) {
        return false;
    }

    @Override
    public synchronized Request processRequest(BasicResponseHandler brh, Request request) {
        // The flag tells modifyResponse to decrypt the matching response; responses to unwrapped
        // requests pass through untouched.
        brh.setEncrypted(true);
        return new SecureRequest(request);
    }

    @Override
    public boolean isSessionInvalidation(HttpResponse resp) {

        // Starts as invalidated; only status codes other than 535 and 451 clear it.
        boolean invalidated = true;

        StatusLine status = resp.getStatusLine();
        int statusCode = status.getStatusCode();
        if (statusCode == ErrorCodes.SERVER_535_USE_HTTPS_INSTEAD) {
            disabled = true;
            // The null context means this config switch never logs the user out.
            BubblyApplication.getInstance().getNetClient().notifyNetworkConfigPreferenceChanged(null);
        } else if (statusCode == ErrorCodes.HTTP_451_DHKEY_EXPIRED) {
            // expired key: the session is invalidated
        } else {
            invalidated = false;
        }

        return invalidated;
    }

    @Override
    public String getSessionToken() {
        return null;
    }

    @Override
    public synchronized void modifyResponse(BasicResponseHandler brh, HttpResponse resp) {

        if (!brh.isEncrypted()) {
            if (Logger.DETAILED_FRAMEWORK && Logger.NETWORK_DATA) {
                Logger.d(this, brh.getPrefix() + "Request was not encrypted - not decrypting response");
            }
            return;
        }

        // If the channel is not established when the response arrives, the response is rejected
        // with an exception.
        if (!isEstablished()) {
            throw new RuntimeException("The encrypted channel has been reset - can't decrypt this packet");
        }

        HttpEntity entity = resp.getEntity();

        Header contentTypeHeader = entity.getContentType();
        String contentType = contentTypeHeader == null ? null : contentTypeHeader.getValue();
        // A missing Content-Type counts as a mismatch; only this exact type is accepted.
        if (!"application/x-bubbly-secure-message".equals(contentType)) {
            throw new RuntimeException("Received an unencrypted response on unencrypted channel");
        }

        byte[] decrypted;
        try {
            // The whole body is read and decrypted in one piece; read and crypto failures surface
            // as unchecked exceptions.
            byte[] enc = EntityUtils.toByteArray(entity);
            decrypted = cryptor.decryptData(enc, aesKey, hmacKey);
            if (Logger.DETAILED_FRAMEWORK && Logger.NETWORK_DATA) {
                Logger.d(this, "Decrypted: " + new String(decrypted));
            }
        } catch (IOException ioe) {
            throw new RuntimeException(ioe);
        } catch (CryptorException ce) {
            throw new RuntimeException(ce);
        }

        // The replacement entity holds the plaintext bytes and sets no content type.
        resp.setEntity(new ByteArrayEntity(decrypted));
    }

    @Override
    public synchronized void reset() {
        // Base-class state is reset first, then both keys are dropped under the same monitor used
        // by encrypt and key installation.
        super.reset();
        aesKey = null;
        hmacKey = null;
    }

    /**
     * Gson target for the exchange reply: the server key arrives under the JSON name "B", along
     * with a certificate and a signature.
     */
    static class DHResponse {
        @Expose
        @SerializedName("B")
        String publicKey;
        @Expose
        String certificate;
        @Expose
        String signature;
    }

    @Override
    public int renewInternal() {

        setState(SessionState.NEGOTIATING);

        // Stays ERROR_FAILED unless the whole exchange succeeds; server error statuses are only
        // logged and never returned.
        int returnCode = CommunicationManager.ERROR_FAILED;

        try {
            DiffieHellmanHelper diffieHellmanHelper = new DiffieHellmanHelper();

            // send our parameters
            HttpClient client = getCommunicationManager().getAsyncClient().getHttpClient();
            HttpPost post = new HttpPost(BubblyApi.getDiffieHellman());

            // Our public key goes out as URL-safe, unpadded, unwrapped base64 under "A", together
            // with the installation id.
            String encoded = Base64.encodeToString(
                    diffieHellmanHelper.getPublicKeyBytes(), Base64.NO_PADDING | Base64.NO_WRAP | Base64.URL_SAFE);

            List<NameValuePair> nvps = new ArrayList<NameValuePair>();
            nvps.add(new BasicNameValuePair("device_id", Installation.id()));
            nvps.add(new BasicNameValuePair("channel", "26"));
            nvps.add(new BasicNameValuePair("A", encoded));
            post.setEntity(new UrlEncodedFormEntity(nvps, "UTF-8"));

            if (Logger.NETWORK_DATA && Logger.DETAILED_FRAMEWORK) {
                Logger.d(this, "Sending DHKE request...");
            }

            // A blocking call on the async client's underlying HttpClient.
            HttpResponse response = client.execute(post);

            if (Logger.NETWORK_DATA && Logger.DETAILED_FRAMEWORK) {
                Logger.d(this, "... received DHKE response");
            }

            StatusLine status = response.getStatusLine();
            // The body is read before the status check so that a failure can be logged with it as
            // a ServerError.
            String strResponse = EntityUtils.toString(response.getEntity(), "UTF-8");
            int statusCode = status.getStatusCode();
            if (statusCode == HttpStatus.SC_OK && !Utils.isNullOrEmpty(strResponse)) {

                Gson gson = new GsonBuilder().create();
                DHResponse dhresponse = gson.fromJson(strResponse, DHResponse.class);


                // Flag 0 means standard base64, unlike the URL-safe form we send.
                byte[] bRaw = Base64.decode(dhresponse.publicKey, 0);
                byte[] signatureRaw = Base64.decode(dhresponse.signature, 0);
                ServerSignature ss = new ServerSignature(dhresponse.certificate);
                ss.verifySignature(bRaw, signatureRaw); // throws if not verified

                // The server key is imported only after its signature has been verified.
                PublicKey pk = DiffieHellmanHelper.importRawPublicKey(Base64.decode(dhresponse.publicKey, 0));
                byte[] result = diffieHellmanHelper.doPhase(pk);

                // success - build our channel

                synchronized (this) {
                    // The secret must be at least 64 bytes: bytes 0-31 form the AES key and bytes
                    // 32-63 the HMAC key. A shorter one throws an index exception, which the
                    // RuntimeException handler turns into a failure.
                    byte[] mKey = new byte[32];
                    System.arraycopy(result, 0, mKey, 0, 32);

                    aesKey = new SecretKeySpec(mKey, "AES");

                    mKey = new byte[32];
                    System.arraycopy(result, 32, mKey, 0, 32);

                    hmacKey = new SecretKeySpec(mKey, "AES");
                }

                returnCode = statusCode;
            } else {
                ServerError error = new ServerError(statusCode, strResponse);
                Logger.e(this, "Negotiating Diffie-Hellman key failed: " + error);
            }

        } catch (GeneralSecurityException gse) {
            Logger.w(this, "Invalid Diffie-Hellman response: Certificate chain or signature are invalid: " + gse);
            Logger.logException(gse);
        } catch (IOException ioe) {
            Logger.w(this, "Network failed sending/receiving HTTP: " + ioe);
            Logger.logException(ioe);
        } catch (RuntimeException re) {
            // Also covers malformed JSON or missing reply fields, so renewal reports failure
            // instead of throwing.
            Logger.w(this, "Unexpected exception: " + re);
            Logger.logException(re);
        } finally {
            if (returnCode == HttpStatus.SC_OK) {
                Logger.i(this, "Negotiated secure channel: Diffie-Hellman exchange succeeded");
            } else {
                if (DeviceStore.showDetailedToasts()) {
                    Toaster.toast("Failed to renew secure session with server: DH Key negotiation failed");
                }
                Logger.e(this, "Diffie-Hellman exchange failed");
            }
        }
        return returnCode;
    }


    /**
     * Sends the URL parameters encrypted and makes the device id the only query parameter; all
     * other calls delegate to the wrapped request.
     */
    class SecureRequest implements Request {
        private final Request request;

        SecureRequest(final Request request) {
            this.request = request;
        }

        @Override
        public RequestParams getRequestParams() {
            // Edits the wrapped request's parameter object in place. For example, a=1 and b=2 are
            // removed, serialized as JSON {"a":"1","b":"2"}, encrypted and put back as the single
            // parameter enc.
            RequestParams original = request.getRequestParams();
            Map<String, String> params = original.getUrlParameters();
            for (String key : params.keySet()) {
                original.remove(key);
            }

            // parameters are sent as encrypted JSON
            Gson gson = new Gson();
            String json = gson.toJson(params);

            String enc = encrypt(json);

            // all requests are encrypted for this channel
            original.put("enc", enc);

            if (Logger.DETAILED_FRAMEWORK && Logger.NETWORK_DATA) {
                Logger.i(this, "Secure request parameters: " + original);
            }

            return original;
        }

        @SuppressWarnings("deprecation")
        private String encrypt(String text) {

            // Locks the outer manager so that renewal or reset cannot change the keys during
            // encryption.
            synchronized (EncryptedSessionManager.this) {
                if (!isEstablished()) {
                    throw new RuntimeException("The channel is no longer encrypted");
                }

                // Uses the platform default charset.
                byte[] data = text.getBytes();
                try {
                    // Unpadded, unwrapped, URL-safe base64 so the ciphertext fits in a form field.
                    return Base64.encodeToString(cryptor.encryptData(data, aesKey, hmacKey),
                        Base64.NO_PADDING | Base64.NO_WRAP | Base64.URL_SAFE);
                } catch (CryptorException e) {
                    throw new RuntimeException("Failed to encrypt text: " + text, e);
                }
            }
        }

        @Override
        public void setHttpMethod(final RequestMethod method) {
            request.setHttpMethod(method);
        }

        @Override
        public RequestMethod getHttpMethod() {
            return request.getHttpMethod();
        }

        @Override
        public boolean isIdempotent() {
            return request.isIdempotent();
        }

        @Override
        public void setCacheable(final boolean cacheable) {
            request.setCacheable(cacheable);
        }

        @Override
        public boolean isCacheable() {
            return request.isCacheable();
        }

        @Override
        public boolean requiresUserSession() {
            return request.requiresUserSession();
        }

        @Override
        public String getURL() {

            // the device id is always appended to the URL

            String url = request.getURL();
            // Any existing query is dropped, not merged: items?page=2 becomes items?device_id=
            // followed by the installation id, losing page.
            if (url.contains("?")) {
                Logger.e(this, "URL contains parameters in " + request.toString());
                Logger.e(this, "Trimming URL - it is unlikely to work");
                url = url.substring(0, url.indexOf("?"));
            }
            return url + "?device_id=" + Installation.id();
        }

        @Override
        public void validate() {
            request.validate();
        }

        @Override
        public String toString() {
            return "Secure{" + request + "}";
        }
    }
}
