/*
 * Loads an RSA key pair from two classpath resources when constructed, after registering the
 * Bouncy Castle provider. The public key is decoded from X.509 bytes and the private key from
 * PKCS#8 bytes, both through the RSA KeyFactory, and stored in fields the getters return. A failed
 * load passes the exception text to ErrorHandler and leaves that key null.
 */
package com.gallarel.security;

import com.gallarel.util.ErrorHandler;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Security;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

public class GetKeys {

	private PublicKey publicKey;
	private PrivateKey privateKey;

	/**
	 * Both keys are loaded here, so the getters return ready values once construction finishes.
	 */
	public GetKeys() {
		java.security.Security.addProvider(new BouncyCastleProvider());
		getPublicKeyFromFile();
		getPrivateKeyFromFile();
	}
	
	public PublicKey getPublicKey() {
		return publicKey;
	}
	
	public PrivateKey getPrivateKey() {
		return privateKey;
	}
	public void getPublicKeyFromFile() {
		try{
			InputStream fp = ClassLoader.getSystemResourceAsStream("com/gallarel/security/Keys/public.key");

			int v;
			ByteArrayOutputStream encodedKey = new ByteArrayOutputStream();
	
			// Copies the resource a byte at a time until read returns -1, collecting the whole
			// encoded key in memory.
			while ((v = fp.read()) != -1) {
				encodedKey.write(v);
			}
			fp.close();
			byte[] data = encodedKey.toByteArray();
			encodedKey.close();
			X509EncodedKeySpec pubKeySpec = new X509EncodedKeySpec(data);
			KeyFactory keyFactory = KeyFactory.getInstance("RSA");
			publicKey = keyFactory.generatePublic(pubKeySpec);
		}
		catch (Exception ex) {
			ErrorHandler.handleError(ex.toString());
		}
	}
	
	public void getPrivateKeyFromFile() {
		try{
			InputStream fp = ClassLoader.getSystemResourceAsStream("com/gallarel/security/Keys/private.key");

			int v;
			ByteArrayOutputStream encodedKey = new ByteArrayOutputStream();
	
			while ((v = fp.read()) != -1) {
				encodedKey.write(v);
			}
			fp.close();
			byte[] data = encodedKey.toByteArray();
			encodedKey.close();
			// Private keys use the PKCS#8 encoding, unlike the X.509 spec used for the public key.
			PKCS8EncodedKeySpec pubKeySpec = new PKCS8EncodedKeySpec(data);
			KeyFactory keyFactory = KeyFactory.getInstance("RSA");
			privateKey = keyFactory.generatePrivate(pubKeySpec);
		}
		catch (Exception ex) {
			ErrorHandler.handleError(ex.toString());
		}

	}
}
