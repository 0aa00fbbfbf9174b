/*
 * Licence stand-in for com.gallarel.licensing.ProductKey, whose sources are not in the tree.
 * It ALWAYS REFUSES: isKeyValid answers false for every key, no key is made or accepted, and
 * getType reports TRIAL. The program's own checks (NeedsProductKey, NoProductKeyTrialMode,
 * LimitedTrial) stay in force; without a valid key it runs in TRIAL mode.
 */
package com.gallarel.licensing;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Product key checks. {@link #init(InputStream)} must be given the key store before a key is
 * checked.
 */
public final class ProductKey {

	/** The run modes a key can give; no key is valid, so the only one is TRIAL. */
	public enum APP_TYPES {
		TRIAL
	}

	/** The applications a key can be for, by the application's key name (Res "AppKeyName"). */
	public enum GALLAREL_APPS {
		GALLAREL("Gallarel");

		private final String value;

		private GALLAREL_APPS(String value) {
			this.value = value;
		}

		/** @return the application with this key name, or null if there is none */
		public static GALLAREL_APPS getByValue(String value) {
			for (GALLAREL_APPS app : values()) {
				if (app.value.equals(value)) {
					return app;
				}
			}
			return null;
		}
	}

	/** The key store read by init; null until a key store has been read. */
	private static byte[] keyStore;

	private ProductKey() {
	}

	/**
	 * Reads the key store from the stream and closes it. A null stream (the key store resource
	 * is missing) or a read failure leaves ProductKey uninitialised, so the checks that follow
	 * throw NotInitializedException.
	 */
	public static synchronized void init(InputStream is) {
		if (is == null) {
			return;
		}
		try {
			try {
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				byte[] buffer = new byte[4096];
				for (int n; (n = is.read(buffer)) != -1;) {
					out.write(buffer, 0, n);
				}
				keyStore = out.toByteArray();
			} finally {
				is.close();
			}
		} catch (IOException e) {
			keyStore = null;
		}
	}

	/**
	 * No key can be validated here: every key is refused.
	 *
	 * @return false, always
	 * @throws NotInitializedException if no key store has been read
	 */
	public static synchronized boolean isKeyValid(String key, GALLAREL_APPS app, int majorVersion)
			throws NotInitializedException {
		checkInitialized();
		return false;
	}

	/**
	 * @return the run mode of the last valid key; as no key is valid, TRIAL
	 * @throws NotInitializedException if no key store has been read
	 */
	public static synchronized APP_TYPES getType() throws NotInitializedException {
		checkInitialized();
		return APP_TYPES.TRIAL;
	}

	private static void checkInitialized() throws NotInitializedException {
		if (keyStore == null) {
			throw new NotInitializedException("ProductKey used before init read a key store");
		}
	}
}
