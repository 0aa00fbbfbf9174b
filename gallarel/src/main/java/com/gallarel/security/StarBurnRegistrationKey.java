package com.gallarel.security;

public class StarBurnRegistrationKey {

	// Placeholder for the StarBurn registration key bytes
	private static byte[] keyBytes = {(byte)0x00};

	public static byte[] getBytes() {
		return keyBytes;
	}
}
