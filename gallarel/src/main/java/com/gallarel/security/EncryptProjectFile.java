package com.gallarel.security;

import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.security.Key;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.Security;

import javax.crypto.Cipher;
import javax.crypto.CipherOutputStream;
import javax.crypto.KeyGenerator;
import javax.crypto.spec.IvParameterSpec;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

public class EncryptProjectFile {

	public static void encryptProjectFile(String fileName, String outFileName) throws Exception {
		
		java.security.Security.addProvider(new BouncyCastleProvider());

		//Get keys
		GetKeys keyObject = new GetKeys();
		keyObject.getPublicKey();
		PrivateKey privateKey = keyObject.getPrivateKey();

		//Get key for Blowfish encryption ---------------------------------------
		KeyGenerator keyGen = KeyGenerator.getInstance("Blowfish");
		keyGen.init(128); 
		
		Key secretKey = keyGen.generateKey();
		
		DataOutputStream dataOut =
			new DataOutputStream(new FileOutputStream(outFileName));
		
		//Create cipher using my private key
		Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
		cipher.init(Cipher.ENCRYPT_MODE, privateKey);

		//Create the encryption key for future use
		byte[] encrypted = cipher.doFinal(secretKey.getEncoded());
		dataOut.writeInt(encrypted.length);
		dataOut.write(encrypted);
		
		//Create IV
		SecureRandom sr = new SecureRandom();
		byte[] iv = new byte[8]; // 8 bytes = 64 bits for Blowfish
		sr.nextBytes(iv);

		//Write IV
		dataOut.write(iv);

		//Apply IV to a new cipher for encoding
		IvParameterSpec ivSpec = new IvParameterSpec(iv);
		Cipher encryptCipher = Cipher.getInstance("Blowfish/CBC/PKCS5Padding");
		encryptCipher.init(Cipher.ENCRYPT_MODE, secretKey, ivSpec);
		CipherOutputStream output =
			new CipherOutputStream(dataOut, encryptCipher);

		//Create streams
		FileInputStream in = new FileInputStream(fileName);

		//Read in entire file contents and write to cipher stream
		byte[] buf = new byte[1024];
		int numRead;

		while ((numRead = in.read(buf)) != -1) {
			output.write(buf, 0, numRead);
		}

		in.close();
		output.close();
	}
}
