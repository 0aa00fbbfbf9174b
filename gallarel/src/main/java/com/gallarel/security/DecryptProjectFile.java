package com.gallarel.security;

import com.gallarel.model.Project;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.security.PublicKey;
import java.util.zip.ZipInputStream;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;

public class DecryptProjectFile {

	private static Cipher cipher = null;

	public static Project decryptProjectFile(File in) throws Exception {
		
		//Get key
		GetYBIKey publicKeyObject = new GetYBIKey();
		PublicKey key = publicKeyObject.getPublicKey();
		
		//Cipher for decryption
		if (cipher == null)
			cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");

		cipher.init(Cipher.DECRYPT_MODE, key);
		
		DataInputStream inData =
			new DataInputStream(new FileInputStream(in.getAbsolutePath()) );
		try {
		
		//Read key
		int length = inData.readInt();
		byte[] encryptedKey = new byte[length];
		inData.readFully(encryptedKey);
		
		//Extract the real secret key and instantiate for Blowfish use
		byte[] secretKeyBytes = cipher.doFinal(encryptedKey);
		SecretKeySpec secretKeySpec =
		    new SecretKeySpec(secretKeyBytes, "Blowfish");
		
		//Read IV
		byte[] iv = new byte[8]; // 8 bytes = 64 bits for Blowfish
		inData.read(iv);

		//Apply IV to a new cipher for decoding
		IvParameterSpec ivSpec = new IvParameterSpec(iv);
		Cipher decryptCipher = Cipher.getInstance("Blowfish/CBC/PKCS5Padding");
		decryptCipher.init(Cipher.DECRYPT_MODE, secretKeySpec, ivSpec);
		
		CipherInputStream input =
			new CipherInputStream(inData, decryptCipher);

		//Decompress file data
		ZipInputStream zipStream =
			new ZipInputStream(input);

		//Get the one and only entry
		zipStream.getNextEntry();

		//Get content into jdom form
		Project project = null;
		SAXBuilder builder = new SAXBuilder();
		Document doc = builder.build(zipStream);
		Element root = doc.getRootElement();
		project = Project.parseProject(root, in);

		return project;
		} finally {
			inData.close();
		}
	}
}
