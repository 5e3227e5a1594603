package com.evvalio.emm.client;

import com.evvalio.emm.aslp.DeviceRegister;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;

/** DeviceRegister.main: "22" encrypted under the key of "adminadmin" and decrypted again. */
public class DeviceRegisterMainTest {

	@Test
	public void printsTheCipherTextAndThePlainTextAgain() throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// System.out is restored in finally, so a failing main does not leave later tests printing
		// into the buffer; the output is read as UTF-8 because the stream is created that way.
		PrintStream saved = System.out;
		System.setOut(new PrintStream(out, true, "UTF-8"));
		try {
			DeviceRegister.main(new String[0]);
		} finally {
			System.setOut(saved);
		}
		// AES-128/ECB/PKCS5 in Base64, the same as `openssl enc -aes-128-ecb -base64` under that key
		assertArrayEquals(new String[] { "bGrdh/pycHHLbgT3wIMgfw==", "22" }, out.toString("UTF-8").trim().split("\\R"));
	}
}
