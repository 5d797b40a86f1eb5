/*
 * Accepts a server certificate chain, given as PEM text or as a list ordered from leaf to root,
 * and keeps the leaf's public key for checking SHA1withRSA signatures. Both constructors go
 * through init, which throws CertificateException when any check fails, so a constructed object
 * always holds a key from a checked chain. The checks cover validity dates, a leading run of
 * certificates whose CN ends in .bubbly.net, CA key usage and path length for the others,
 * issuer-to-subject links, and each signature, with the root's signature checked against the
 * device's trusted CAs.
 */
package com.garvelin.utils.security;

import com.garvelin.utils.Logger;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringBufferInputStream;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.Signature;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;
import javax.security.auth.x500.X500Principal;

/**
 * ServerSignature verifies that a signature on a message originated from
 * the server, using the public key of the first certificate of a validated
 * Bubbly certificate chain.
 */
public class ServerSignature {
	private PublicKey publicKey;

	private static final int BASE_64_FORMAT = 2;

	public ServerSignature(String certificatePem) throws CertificateException {
		InputStream in = new StringBufferInputStream(certificatePem);
		try {
			CertificateFactory certFactory = CertificateFactory
					.getInstance("X.509");

			Collection<? extends Certificate> certs = certFactory
					.generateCertificates(in);

			List<X509Certificate> chain = new ArrayList<X509Certificate>();
			for (Certificate c : certs) {
				chain.add((X509Certificate) c);
			}
			init(chain);
		} finally {
			try {
				in.close();
			} catch (IOException e) {
			}
		}
	}

	public ServerSignature(List<X509Certificate> chain)
			throws CertificateException {
		init(chain);
	}

	private void init(List<X509Certificate> chain) throws CertificateException {
		// A chain needs at least the leaf and one certificate above it.
		if (chain == null || chain.size() < 2) {
			throw new CertificateException("Certificate chain is too small");
		}

		verifyCertificateChain(chain);
		X509Certificate cert = chain.get(0);
		publicKey = cert.getPublicKey();
	}

	public boolean verifySignature(byte[] data, byte[] signedDataHash)
			throws GeneralSecurityException {
		Signature sig = Signature.getInstance("SHA1withRSA");
		sig.initVerify(publicKey);
		sig.update(data);
		boolean isValid = sig.verify(signedDataHash);
		if (Logger.DETAILED_FRAMEWORK) {
			Logger.i(this,
					"The server's signature on the Diffie-Hellman exchange was valid");
		}
		return isValid;
	}

	private void verifyCertificateChain(List<X509Certificate> chain)
			throws CertificateException {
		int last = chain.size();
		boolean isBubblyCert = true;

		for (int i = 0; i < last; i++) {
			X509Certificate cert = chain.get(i);
			// The last element is treated as the root, and the walk runs from the leaf at index 0
			// upward.
			boolean root = (i == last - 1);
			cert.checkValidity();

			X500Principal subject = cert.getSubjectX500Principal();

			String ou = getOU(subject.getName());
			if (ou.endsWith(".bubbly.net")) {
				// Once a certificate without the suffix has been seen, isBubblyCert stays false,
				// so suffixed certificates must form an unbroken run starting at the leaf.
				if (isBubblyCert) {
					// nothing to do
				} else {
					throw new CertificateException(
							"Bubbly certificates should only be at the end of the chain");
				}
			} else {
				if (i == 0) {
					throw new CertificateException(
							"The certificate chain must start with Bubbly");
				}
				isBubblyCert = false;
				if (!root) {
					boolean[] keyUsage = cert.getKeyUsage();
					// Index 5 of the key usage array is keyCertSign. Certificates outside the
					// suffixed run must have it, except the root.
					if (keyUsage == null || !keyUsage[5]) {
						throw new CertificateException(
								"The Certificate is not a valid CA");
					}
				}

				// getBasicConstraints returns -1 for a non-CA and otherwise the allowed path
				// length. Example: at index 3, maxPathLength is 2, so a path length of 1 throws;
				// at index 1 any CA passes and a non-CA fails.
				int maxPathLength = i - 1;
				if (cert.getBasicConstraints() < maxPathLength) {
					throw new CertificateException(
							"The certificate does not allow the chain to be longer than "
									+ cert.getBasicConstraints());
				}
			}

			if (root) {
				if (Logger.DETAILED_FRAMEWORK) {
					Logger.d(this,
							"Attempting to verify root CA "
									+ cert.getSubjectDN());
				}
				// The root must be signed by one of the device's trusted CAs
				validateSignedRoot(cert);
			} else {
				X509Certificate parent = chain.get(i + 1);
				X500Principal parentIssuer = cert.getIssuerX500Principal();
				X500Principal parentSubject = parent.getSubjectX500Principal();

				// Each certificate's issuer must equal the subject of the next one, which forces
				// leaf-to-root order.
				if (!parentIssuer.equals(parentSubject)) {
					throw new CertificateException(
							"The issuer (" + parentIssuer
									+ ") is not next certificate's subject ("
									+ parentSubject + ")");
				}

				try {
					if (Logger.DETAILED_FRAMEWORK) {
						Logger.d(this,
								"Attempting to verify " + cert.getSubjectDN()
										+ " with " + parent.getSubjectDN());
					}
					cert.verify(parent.getPublicKey());
				} catch (GeneralSecurityException e) {
					throw new CertificateException(
							"The certificate is not correctly signed by its parent: "
									+ cert, e);
				}
			}
		}
		if (Logger.DETAILED_FRAMEWORK) {
			Logger.i(this, "The Certificate Chain was valid");
		}
	}

	/**
	 * Returns the whole pair, "CN=" prefix included, taken from the reversed list, so the last CN
	 * in the DN string wins. With no CN it returns an empty string, which never ends with the
	 * suffix. Example: "CN=api.bubbly.net,O=Example" gives "CN=api.bubbly.net".
	 */
	private static String getOU(String dn) {
		List<String> names = parseDN(dn);
		for (String pair : names) {
			if (pair.toUpperCase(Locale.US).startsWith("CN=")) {
				return pair;
			}
		}
		return "";
	}

	/** Splits a DN into its parts, in reverse order. */
	private static List<String> parseDN(String dn) {
		// Splits on commas and semicolons that are neither escaped nor inside double quotes.
		// Example: CN=a\,b,O=X skips the comma after the backslash, yields CN=a\,b and O=X, and
		// reverses them.
		if (dn == null || dn.length() == 0) {
			return new ArrayList<String>();
		}

		List<String> items = new ArrayList<String>();

		int currentStart = 0;
		int countQuotes = 0;
		int currentPos = 0;

		while (true) {
			int nextComma = dn.indexOf(',', currentPos);
			int nextSemicolon = dn.indexOf(';', currentPos);
			// Stops when neither delimiter appears after currentPos; a delimiter at index 0 also
			// counts as absent.
			if (!(nextComma > 0) && !(nextSemicolon > 0)) {
				break;
			}

			int nextPos;
			if (nextSemicolon < 0) {
				nextPos = nextComma;
			} else if (nextComma < 0) {
				nextPos = nextSemicolon;
			} else {
				nextPos = Math.min(nextComma, nextSemicolon);
			}

			// Quotes are summed across skipped delimiters and reset only when a field closes, so a
			// count of 1 means a quote is still open.
			countQuotes += countQuotes(dn, currentPos, nextPos);

			if (nextPos < 0 || countQuotes == 1
					|| escaped(nextPos, currentPos, dn)) {
				currentPos = nextPos + 1;
				continue;
			}

			// this is a field delimiter
			items.add(dn.substring(currentStart, nextPos));
			currentStart = nextPos + 1;
			countQuotes = 0;
			currentPos = nextPos + 1;
		}
		items.add(dn.substring(currentStart));

		Collections.reverse(items);
		return items;
	}

	/**
	 * A delimiter is escaped when a backslash precedes it and that backslash is not itself
	 * escaped. When two backslashes precede it, every backslash from startPosition to the
	 * delimiter is counted, and an odd total means escaped. For a\\, the count is 2, so the comma
	 * splits.
	 */
	private static boolean escaped(int atChar, int startPosition, String dn) {
		if (atChar == 1 && dn.charAt(atChar - 1) == '\\') {
			return true;
		} else if (atChar > 1 && dn.charAt(atChar - 1) == '\\'
				&& dn.charAt(atChar - 2) != '\\') {
			return true;
		} else if (atChar > 1 && dn.charAt(atChar - 1) == '\\'
				&& dn.charAt(atChar - 2) == '\\') {
			int slashes = 0;
			// count slashes up to the beginning
			for (int i = atChar - 1; i >= startPosition; i--) {
				if (dn.charAt(i) == '\\') {
					slashes++;
				}
			}
			if (slashes % 2 == 1) {
				return true;
			} else {
				return false;
			}
		} else {
			return false;
		}
	}

	private static int countQuotes(String s, int start, int end) {
		int n = 0;
		// A quote at start is counted without looking back, which keeps charAt(i - 1) off index
		// -1. Any later quote counts only when no backslash precedes it.
		for (int i = start; i < end; i++) {
			if ((s.charAt(i) == '"' && i == start)
					|| (s.charAt(i) == '"' && s.charAt(i - 1) != '\\')) {
				n++;
			}
		}
		return n;
	}

	private void validateSignedRoot(X509Certificate cert)
			throws CertificateException {
		// Returns as soon as any trusted CA's key verifies the root; failures are ignored until
		// every key has been tried.
		Set<X509Certificate> cas = getCARoots();

		for (X509Certificate possibleParent : cas) {
			try {
				cert.verify(possibleParent.getPublicKey());
				return;
			} catch (GeneralSecurityException e) {
				// don't provide the exception because we don't know all the
				// possible parents we tried and it wouldn't
				// be helpful
			}
		}
		throw new CertificateException("Not validated by a root CA Cert");
	}

	private static Set<X509Certificate> getCARoots() {
		Set<X509Certificate> result = new HashSet<X509Certificate>();
		TrustManager[] trustManagers = getTrustManagers();
		for (TrustManager trustManager : trustManagers) {
			if (trustManager instanceof X509TrustManager) {
				X509TrustManager x509tm = (X509TrustManager) trustManager;
				result.addAll(Arrays.asList(x509tm.getAcceptedIssuers()));
			}
		}
		return result;
	}

	private static TrustManager[] getTrustManagers() {
		try {
			TrustManagerFactory tmf = TrustManagerFactory
					.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			// A null KeyStore makes the factory load the platform's default trusted CAs; on either
			// exception the method returns null.
			tmf.init((KeyStore) null);
			return tmf.getTrustManagers();
		} catch (NoSuchAlgorithmException e) {
		} catch (KeyStoreException e) {
		}
		return null;
	}
}
