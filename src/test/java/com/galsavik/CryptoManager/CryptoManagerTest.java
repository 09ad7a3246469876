/*
 * Drives CryptoManager end to end inside a JUnit temporary folder. The encrypt helper calls init
 * to write a key pair, reads the public key back, and encrypts a file for it. Tests then decrypt
 * through file paths or streams and check the status strings. The run helper launches the class's
 * main in a child JVM to check exit codes.
 */
package com.galsavik.CryptoManager;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyFactory;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class CryptoManagerTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * JUnit 4 makes a new test instance for each test method, so whatever init leaves here never
	 * carries over from one test to the next.
	 */
	private CryptoManager cryptomanager = new CryptoManager();

	private String path(String name) {
		return new File(tmp.getRoot(), name).getPath();
	}

	/** Makes the key pair in the temporary folder, encrypts data for its public key as main does for -encrypt. */
	private String encrypt(byte[] data) throws Exception {
		// init must return 0 before the next calls, because getPublicKey and encryptPayload read
		// the key files it writes.
		assertEquals(0, cryptomanager.init(path("rsakey.pub"), path("rsakey.pvt")));
		byte[] pubKey = cryptomanager.getPublicKey(path("rsakey.pub"));
		// The test expects getPublicKey to return X.509 encoded bytes, which this turns into the
		// RSAPublicKey that encryptPayload takes.
		RSAPublicKey rsaPubKey = (RSAPublicKey) KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(pubKey));
		Files.write(Paths.get(path("in")), data);
		assertEquals("Success", cryptomanager.encryptPayload(rsaPubKey, path("in"), path("enc")));
		return path("enc");
	}

	/** Runs the program in the temporary folder as a user would, stdin from the named file there; returns the exit code. */
	private int run(String stdin, String... args) throws Exception {
		// The child uses the test JVM's own java binary and classpath, so it finds the compiled
		// CryptoManager and its main.
		List<String> command = new ArrayList<>(Arrays.asList(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
				"-cp", System.getProperty("java.class.path"), CryptoManager.class.getName()));
		command.addAll(Arrays.asList(args));
		// The working directory is the temporary folder, so relative arguments like "short"
		// resolve there. Output is discarded so a full pipe cannot stall the child, and waitFor
		// returns its exit code.
		return new ProcessBuilder(command).directory(tmp.getRoot()).redirectInput(new File(path(stdin)))
				.redirectOutput(ProcessBuilder.Redirect.DISCARD).redirectError(ProcessBuilder.Redirect.DISCARD).start().waitFor();
	}

	@Test
	public void generatedKeysEncryptAndDecryptFiles() throws Exception {
		byte[] text = "Hello, world.\r\nSecond line\n".getBytes();
		String enc = encrypt(text);
		assertTrue(new String(Files.readAllBytes(Paths.get(path("rsakey.pub")))).startsWith("-----BEGIN PUBLIC KEY-----"));
		assertTrue(new File(path("rsakey.pvt")).length() > 0);

		assertEquals("Success", cryptomanager.decryptPayload(enc, path("out")));
		assertArrayEquals(text, Files.readAllBytes(Paths.get(path("out"))));
	}

	@Test
	public void stdioDecryptsBinaryPayload() throws Exception {
		byte[] data = new byte[100000];
		// The fixed seed 7 makes the 100000 bytes repeatable while covering every byte value over
		// many AES blocks.
		new Random(7).nextBytes(data);
		String enc = encrypt(data);

		ByteArrayOutputStream out = new ByteArrayOutputStream();
		assertEquals("Success", cryptomanager.decryptPayload(new FileInputStream(enc), out));
		assertArrayEquals(data, out.toByteArray());
	}

	@Test
	public void refusesMissingKeyfileAndShortInput() throws Exception {
		tmp.newFile("rsakey.pub");
		assertEquals(2, cryptomanager.init(path("rsakey.pub"), path("rsakey.pvt")));
		// After the failed init, decryption must refuse with this exact string and must not create
		// the output file.
		assertEquals("Object not init", cryptomanager.decryptPayload(path("enc"), path("out")));
		assertFalse(new File(path("out")).exists());

		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Four bytes are too short to be a payload, so decryption reports failure and writes
		// nothing to the stream.
		assertEquals("Failed!", cryptomanager.decryptPayload(new ByteArrayInputStream(new byte[] {'A', 'A', 'A', 'A'}), out));
		assertEquals(0, out.size());

		// main reports both failures with exit code 1
		Files.write(Paths.get(path("short")), "AAAA".getBytes());
		// run always redirects stdin, so the -decrypt case also gets the file, though only -stdio
		// reads it.
		assertEquals(1, run("short", "-decrypt", "short", "out"));
		assertEquals(1, run("short", "-stdio"));
	}
}
