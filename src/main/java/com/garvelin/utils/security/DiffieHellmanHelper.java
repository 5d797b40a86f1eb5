/*
 * Runs one side of a Diffie-Hellman key agreement over a fixed prime and generator. Each instance
 * makes its own key pair when constructed, and getPublicKeyBytes exports its public value Y as
 * unsigned big-endian bytes. The peer's key is imported from Base64 X.509 text or from raw Y
 * bytes, and doPhase combines it with the private key to give the shared secret.
 */
package com.garvelin.utils.security;

import android.util.Base64;

import com.garvelin.utils.Logger;

import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.KeyAgreement;
import javax.crypto.interfaces.DHPublicKey;
import javax.crypto.spec.DHParameterSpec;
import javax.crypto.spec.DHPublicKeySpec;

public class DiffieHellmanHelper {
	private static final String ALGORITHM = "DH";
	// 1024-bit p value
	private static final BigInteger PRIME = new BigInteger(
			"179769313486231590770839156793787453197860296048756011706444423684197180216158519368947833795864925541502180565485980503646440548199239100050792877003355816639229553136239076508735759914822574862575007425302077447712589550957937778424442426617334727629299387668709205606050270810842907692932019128194467627007");

	/** The generator g */
	private static final BigInteger GENERATOR = new BigInteger("2");

	/**
	 * The third argument, 1023, is the bit length of the random private exponent.
	 */
	private static final DHParameterSpec DH_SPEC = new DHParameterSpec(PRIME,
			GENERATOR, 1023);

	/**
	 * After logging, returns null when the key factory rejects the decoded bytes, so callers must
	 * check for null.
	 */
	public static PublicKey importX509PublicKey(String b64PubKey) {
		PublicKey publicKey = null;
		try {
			byte[] inBytes = Base64.decode(b64PubKey, Base64.DEFAULT);

			X509EncodedKeySpec keySpec = new X509EncodedKeySpec(inBytes);
			KeyFactory keyFactory = KeyFactory.getInstance(ALGORITHM);
			publicKey = keyFactory.generatePublic(keySpec);
		} catch (GeneralSecurityException e) {
			Logger.e(DiffieHellmanHelper.class.getSimpleName(),
					"Failed to convert DH public key from X509: " + b64PubKey);
			Logger.logException(e);
		}
		return publicKey;
	}
	
	public static PublicKey importRawPublicKey(byte[] inBytes) {
		DHPublicKey publicKey = null;
		try {
			publicKey = bytesToPublicKey(inBytes);
		} catch (GeneralSecurityException e) {
			Logger.e(DiffieHellmanHelper.class.getSimpleName(),
					"Failed to convert DH public key from Y");
			Logger.logException(e);
		}
		return publicKey;
	}
	
	/**
	 * Inverse of getPublicKeyBytes: the bytes are read as an unsigned big-endian Y and paired with
	 * this class's fixed prime and generator.
	 */
	public static DHPublicKey bytesToPublicKey(byte[] yBytes)
			throws GeneralSecurityException {
		// Prepend a zero byte so Y is read as a positive number
		byte[] yWithSign = new byte[yBytes.length + 1];
		// Example: {0x80} alone would parse as -128, but as {0x00, 0x80} it parses as 128.
		System.arraycopy(yBytes, 0, yWithSign, 1, yBytes.length);
		BigInteger y = new BigInteger(yWithSign);
		DHPublicKeySpec publicSpec = new DHPublicKeySpec(y, PRIME, GENERATOR);
		KeyFactory keyFactory = KeyFactory.getInstance(ALGORITHM);
		return (DHPublicKey) keyFactory.generatePublic(publicSpec);
	}

	private KeyPair keyPair;

	public DiffieHellmanHelper() {
		try {
			KeyPairGenerator kpg = KeyPairGenerator.getInstance(ALGORITHM);
			kpg.initialize(DH_SPEC);
			// Each instance has its own key pair, so the same instance must serve both
			// getPublicKeyBytes and doPhase.
			keyPair = kpg.generateKeyPair();
		} catch (GeneralSecurityException e) {
			// This should be impossible, as we use standard algorithms and have
			// the modules to access them at runtime.
			throw new RuntimeException(
					"Unexpected exception - cannot find DiffieHellman algorithm",
					e);
		}
	}

	public DHPublicKey getPublicKey() {

		return (DHPublicKey) keyPair.getPublic();
	}

	public byte[] getPublicKeyBytes() {
		BigInteger y = getPublicKey().getY();
		byte[] yArray = y.toByteArray();
		// Strip the leading sign byte
		if (yArray[0] == 0x00) {
			byte[] noZero = new byte[yArray.length - 1];
			System.arraycopy(yArray, 1, noZero, 0, yArray.length - 1);
			return noZero;
		}
		return yArray;
	}
	
	public byte[] doPhase(PublicKey otherPublicKey) throws InvalidKeyException {
		// Do the phase with the other people's keys
		KeyAgreement keyAgree;
		try {
			keyAgree = KeyAgreement.getInstance(ALGORITHM);
		} catch (NoSuchAlgorithmException e) {
			// This should never happen because we know it works from the
			// constructor.
			throw new RuntimeException(
					"Internal error: KeyAgreement should not throw exception because Provider has already been used",
					e);
		}

		keyAgree.init(keyPair.getPrivate());
		// With two parties, a single phase marked as last is enough; an InvalidKeyException from
		// init or doPhase goes to the caller.
		keyAgree.doPhase(otherPublicKey, true);
		
		return keyAgree.generateSecret();
	}

}
