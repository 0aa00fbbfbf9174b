/*
 * Loads only the RSA public key from the same classpath resource that GetKeys uses, decoding its
 * X.509 bytes with the RSA KeyFactory during construction so getPublicKey can return it.
 */
package com.gallarel.security;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Security;
import java.security.spec.X509EncodedKeySpec;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

public class GetYBIKey {

	private PublicKey publicKey;

	public GetYBIKey() {
		getPublicKeyFromFile();
	}
	
	public PublicKey getPublicKey() {
		return publicKey;
	}
	
	public void getPublicKeyFromFile() {
		// Any exception here is caught with no action, so publicKey stays null and getPublicKey
		// returns null.
		try{
			Security.addProvider(new BouncyCastleProvider());

			InputStream fp = ClassLoader.getSystemResourceAsStream("com/gallarel/security/Keys/public.key");

			int v;
			ByteArrayOutputStream encodedKey = new ByteArrayOutputStream();
	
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
		}
	}
}
