package com.galsavik.CryptoManager;

import com.galsavik.CryptoManager.model.AESCipher;
import com.galsavik.CryptoManager.model.RSACipher;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.security.Key;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.interfaces.RSAKey;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.RSAPublicKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Calendar;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.PBEParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CryptoManager {
	private static final int AES_KEYSIZE = 256;
	private static final int RSA_KEYSIZE = 2048;
	private String 			 KEYSTORE = "rsakey.pvt";
	private String 			 RSAKEYPUB = "rsakey.pub";
	private static final String pubHeader = "-----BEGIN PUBLIC KEY-----\r\n";
	private static final String pubFooter = "\r\n-----END PUBLIC KEY-----\r\n";
	private boolean isInit = false;

	private static Logger logger = LoggerFactory.getLogger(CryptoManager.class);


	/**
	 * Gives the user the option to generate the Key pair to disk or to encrypt/decrypt payloads.
	 * 
	 * @param args
	 *            <pre>
	 *            args[0] = '-generate'|'-encrypt'|'-decrypt'|'-stdio'
	 *            -encrypt: args[1] = path/keyfile.ext, args[2] = path/inputfile, args[3] = path/outputfile
	 *            -decrypt: args[1] = path/inputfile, args[2] = path/outputfile
	 *            -stdio:   optional args[1] = '-keystore', args[2] = path/keystore</pre>
	 * @throws Exception 
	 */
	public static void main (String []args) throws Exception {
		logger.info("Starting stand-alone session.");

		if (args.length < 1){
			printUsage();
			System.exit(0);
		}

		CryptoManager cryptomanager = new CryptoManager();
		String msg = "";
		if (args[0].equalsIgnoreCase("-generate") && args.length == 1) {
			msg = "Generating Key Pair";
			logger.info(msg);
			System.exit(cryptomanager.generateKeyPair());
		}

		cryptomanager.init();
		
		if (args[0].equalsIgnoreCase("-encrypt") && args.length == 4) {
			// Get Key
			byte[] pubKey = cryptomanager.getPublicKey(args[1]);
			KeyFactory aKeyFactory = KeyFactory.getInstance("RSA");
			RSAPublicKey rsaPubKey = (RSAPublicKey) aKeyFactory.generatePublic(new X509EncodedKeySpec(pubKey));

			// encrypt payload
			msg = "Encrypting " + args[2]  + " to "+ args[3] + " using keyfile: " + args[1];
			logger.info(msg);
			System.out.println(msg);
			cryptomanager.encryptPayload(rsaPubKey,args[2],args[3]);
		}else if (args[0].equalsIgnoreCase("-stdio")) { 
			if (args.length > 2 && args[1].equalsIgnoreCase("-keystore") )
				cryptomanager.KEYSTORE = args[2];
			String pid = java.lang.management.ManagementFactory.getRuntimeMXBean().getName(); 
			String tstamp;
			msg =  "Decrypting from stdin to stdout: " + (tstamp = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(Calendar.getInstance().getTime()));
			msg = pid + ": " + msg;
			logger.info(msg);
			if (!cryptomanager.decryptPayload(System.in,System.out).equals("Success"))
				System.exit(1);
			logger.info(pid +  " Finished processing. Start: " + tstamp + " End: " + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(Calendar.getInstance().getTime()));
			System.exit(0); // stdout holds only the plaintext
		}else if (args[0].equalsIgnoreCase("-decrypt") && args.length == 3) { 
			// decrypt payload		
			msg = "Decrypting " + args[1]  + " to "+ args[2] + " using local private keyfile: " + cryptomanager.KEYSTORE;
			logger.info(msg);
			System.out.println(msg);
			if (!cryptomanager.decryptPayload(args[1],args[2]).equals("Success"))
				System.exit(1);
		}else{
			System.out.println("Invalid Switch or argument list");
			printUsage();
			logger.info("Invalid Switch or argument list");
			System.exit(1);
		}

		msg = "Success";
		System.out.println(msg);
		logger.info(msg);

		System.exit(0);
	}

	private static void printUsage() {
		System.out.println("\nUsage:	CryptoManager [-options] [[path]inputfile [path]outputfile]" +
				"\n		(to encrypt a file or decrypt a file)" +
				"\n\n	where options include:" +
				"\n		-generate" +
				"\n			Generates new keypair or overwrites existing keypair." +
				"\n		-encrypt <RSAKey>" +
				"\n			Encrypt the inputfile using the supplied public key." +
				"\n		-decrypt" +
				"\n			Decrypt the inputfile using the private key stored" +
				"\n		in the keyStore." +
				"\n			If no keystore exists, it will be created but" +
				"\n			 decription will fail." +
				"\n			A file with the public key will also be created.\n");
	}

	private static final String b64encode(byte[] data) {
		return Base64.getMimeEncoder().encodeToString(data).trim();
	}

	private static boolean b64encode(byte[] data, OutputStream aStream) throws IOException {
		aStream.write(Base64.getMimeEncoder().encode(data));
		aStream.write("\r\n".getBytes());
		return true;
	}

	private static final byte[] b64decode(String data) {
		try {
			return Base64.getMimeDecoder().decode(data.trim());
		}catch (IllegalArgumentException e) {
			System.err.println("Exception caught when base64 decoding!" + e.toString());
			logger.trace("Padding is Bad",e);
		}
		return null;
	}

	private static final byte[] b64decode(InputStream in) {
		try {
			// each line holds whole groups; the file holds two padded blocks, so decode line by line
			BufferedReader reader = new BufferedReader(new InputStreamReader(in));
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			String line;
			while ((line = reader.readLine()) != null)
				bytes.write(Base64.getMimeDecoder().decode(line));
			return bytes.toByteArray();
		}catch (IOException | IllegalArgumentException e) {
			System.err.println("Exception caught when base64 decoding!" + e.toString());
			logger.trace("Padding is Bad",e);
		}
		return null;
	}

	/**
	 * Must be run after constructor.
	 * @return 0 on success, 2 if only one of the key files exists, 3 if the algorithm is missing
	 * @throws InvalidKeySpecException
	 * @throws IOException
	 */
	public int init() throws InvalidKeySpecException, IOException {
		String msg = "";
		// if both files do not exists, generate pair of files.
		if (!(new File(RSAKEYPUB)).exists() && !(new File(KEYSTORE)).exists()){
			try {
				msg = "Generating Key pair.";
				logger.info(msg);
				generateKeyPair();
			} catch (NoSuchAlgorithmException e) {
				msg = "No Algorithm found";
				logger.info(msg);
				logger.trace(msg,e);
				return 3;
			}
		}else if (!(new File(RSAKEYPUB)).exists() || !(new File(KEYSTORE)).exists()){
			msg = "Warning one keyfile is missing. Delete files";
			logger.info(msg);
			return 2;
		}
		isInit = true;
		return 0;
	}

	public int init(String pubKey, String keystore ) throws InvalidKeySpecException, IOException{
		RSAKEYPUB = pubKey;
		KEYSTORE = keystore;
		return init ();
	}
	
	/**
	 * Decrypts the given file into the output file.
	 * @param fileName
	 * @param out
	 */
	public String decryptPayload(String fileName, String out) {
		logger.info("Starting Decryption: " + fileName  + " to "+ out);
		if (!isInit) {
			String msg = "Object not init";
			logger.info(msg);
			return msg;
		}

		try (InputStream in = new FileInputStream(fileName); OutputStream os = new FileOutputStream(out)) {
			return decryptPayload(in, os);

		} catch (IOException e) {
			logger.trace("Could not find Key", e);			
			System.exit(1);
		}
		return "Unknown failure!";
	}

	/**
	 * 1) Gets first 256 bytes - decrypts them using RSA Private key
	 * 2) Decrypts remaining bytes using the AES key derived in step 1
	 * @param fiStream - base64 of AESKey data || EncryptedData
	 * @param out - receives the decrypted payload
	 * @return status message
	 */
	public String decryptPayload(InputStream fiStream, OutputStream out){
		try {
			// Must convert first to cipher bytes - then get size of RSA Key
			byte[] allBytes = b64decode(fiStream);
			if (allBytes.length <= AES_KEYSIZE) {
				// no Data received
				logger.error("No data to decrypt..received only: " + allBytes.length +  " bytes - not even the key!");
				return "Failed!";
			}
			byte[] AESKey = new byte[AES_KEYSIZE];
			System.arraycopy(allBytes, 0, AESKey, 0, AES_KEYSIZE);

			//now convert the remainder of the bytes
			byte[] AESBytes = new byte[allBytes.length - AES_KEYSIZE];
			System.arraycopy(allBytes, AES_KEYSIZE, AESBytes, 0, allBytes.length - AES_KEYSIZE);

			// get rsa key
			RSACipher rsaCipher = new RSACipher();
			RSAPrivateKey rsaPvtKey = (RSAPrivateKey) KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(getPrivateKey(KEYSTORE)));
			byte[] decryptedKey =  rsaCipher.decrypt(AESKey, rsaPvtKey);
			Key key = new SecretKeySpec(decryptedKey, "AES");

			// Now decrypt remainder using AESKEY
			AESCipher aesCipher = new AESCipher();
			aesCipher.setAESKey(key);
			aesCipher.decrypt(AESBytes, out);

		} catch (IOException e) {
			logger.trace("Could not find Key", e);			
			System.exit(1);
		} catch (InvalidKeySpecException e) {
			logger.trace("InvalidKeySpecException", e);			
			System.exit(1);
		} catch (NoSuchAlgorithmException e) {
			logger.trace("NoSuchAlgorithmException", e);			
			System.exit(1);
		} catch (Exception e) {
			logger.trace("NoSuchAlgorithmException", e);			
			System.exit(1);
		}

		logger.trace("Successfully finished decrypting session!");
		return "Success";
	}



	/**
	 * Encrypts payload using RSA to encrypt AES key and encrypts payload using
	 * AES key.
	 * @param out 
	 * @param rsaPubKey 
	 * @param fileName 
	 */
	public String encryptPayload(RSAPublicKey rsaPubKey, String fileName, String out) throws InvalidKeySpecException, NoSuchAlgorithmException{
		logger.info("Starting Encryption");
		AESCipher cipher = new AESCipher();
		Key AESKey = cipher.getAESKey();
		byte[] encryptedBytes = null;

		try {
			// encrypt the payload, then the AESKey w/ public key
			encryptedBytes = cipher.encrypt(fileName);
			RSACipher rsaCipher = new RSACipher();
			byte[] encryptedKey = rsaCipher.encrypt(AESKey.getEncoded(), rsaPubKey);
			FileOutputStream outFile = new FileOutputStream(out);
			b64encode(encryptedKey, outFile);						
			b64encode(encryptedBytes, outFile);						
			outFile.close();
		} catch (Exception e) {
			logger.debug(e.getMessage(),e);
			System.exit(1);
		}

		return "Success";
	}


	/**
	 * The Private Key is stored on local disk password-encrypted in PKCS8 encoding
	 * and the Public Key in PEM form of its X509 encoding.
	 * @return 0
	 * @throws NoSuchAlgorithmException 
	 * @throws IOException 
	 * @throws InvalidKeySpecException 
	 */
	public int generateKeyPair() throws NoSuchAlgorithmException, IOException, InvalidKeySpecException {
		logger.info("Generating Keypair");
		// first generate a new kepar
		KeyPairGenerator keyGen = KeyPairGenerator.getInstance("RSA");
		keyGen.initialize(RSA_KEYSIZE);
		KeyPair keyPair = keyGen.genKeyPair();

		RSAPublicKey publicKey = (RSAPublicKey) keyPair.getPublic();
		RSAPrivateKey privateKey = (RSAPrivateKey)keyPair.getPrivate(); 

		/** PUBLIC KEY **/
		// Store in X509 format 
		RSAPublicKeySpec keySpec = new RSAPublicKeySpec(publicKey.getModulus(), publicKey.getPublicExponent());
		KeyFactory keyFactory = KeyFactory.getInstance("RSA");
		PublicKey key = keyFactory.generatePublic(keySpec);
		String pem = pubHeader + b64encode(key.getEncoded()) + pubFooter; 
		logger.info(pem);
		byte[] publicKeyBytes = pem.getBytes();

		/* PUBLIC KEY SAVE TO DISK IN PEM FORMAT*/
		try {				
			FileOutputStream fos = new FileOutputStream(RSAKEYPUB);
			fos.write(publicKeyBytes);
			fos.close();
		} catch (java.io.FileNotFoundException e1) {
			System.err.println("File Not Found. See log.");
			logger.debug(e1.getMessage(),e1);
			System.exit(1);
		} catch (IOException e) {
			logger.debug(e.getMessage(),e);
			System.exit(2);
		}
				
		/* SAVE PRIVATE TO KEYSTORE */
		try {				
			savePrivateKey(privateKey,KEYSTORE);
				} catch (Exception e) {
					System.err.println("Failed to Save file: " + KEYSTORE );
					logger.debug(e.getMessage(),e);
					System.exit(3);
				}	
				return 0;
			}

			private void savePrivateKey (RSAKey key, String keyring) throws Exception{
				Cipher cipher = createCipher(Cipher.ENCRYPT_MODE);
				applyCipher(key,keyring,cipher);

			}

			private byte[] getPrivateKey (String keyring) throws Exception{
				Cipher cipher = createCipher(Cipher.DECRYPT_MODE);
				return decryptCipher(keyring,cipher);
			}


			public byte[] getPublicKey(String keyring) {
				try {
					File keyFile = new File(keyring);
					byte[] encodedKey = new byte[(int) keyFile.length()];
					FileInputStream in = new FileInputStream(keyFile);
					in.read(encodedKey);
					in.close();
					String RSAPubKey = new String(encodedKey).replace(pubHeader,"");
					RSAPubKey = RSAPubKey.replace(pubFooter,"");
					return (b64decode(RSAPubKey));
				} catch (java.io.FileNotFoundException e1) {
					System.err.println("File not found. Or key is malformed. See Log for trace.");
					logger.debug(e1.getMessage(),e1);
					System.exit(1);
				} catch (IOException e) {
					System.err.println("File not readable or not saveable. See Log for trace.");
					logger.debug(e.getMessage(),e);
					System.exit(1);				
				}
				return null;
			}

			

			private Cipher createCipher(int mode) throws Exception{
				// Generate Key
				PBEKeySpec keySpec = new PBEKeySpec("KEYSTORE_PASSWORD".toCharArray());
				SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("PBEWithMD5AndDES");
				SecretKey key = keyFactory.generateSecret(keySpec);

				// Generate Salt. The same salt MUST be used by encrypter and decrypter
				byte[] salt;

				MessageDigest md = MessageDigest.getInstance("MD5");
				md.update("input".getBytes());
				byte[] digest = md.digest();
				salt = new byte[8];
				for (int i=0; i<8; i++) {
					salt[i] = digest[i];
				}

				// iteration count
				int count = 20;
				PBEParameterSpec paramSpec = new PBEParameterSpec(salt, count);

				// Create cipher
				Cipher cipher = Cipher.getInstance("PBEWithMD5AndDES");
				cipher.init(mode, key, paramSpec);
				return cipher;
			}

			private void applyCipher(RSAKey key, String outFile, Cipher cipher) throws Exception{
				byte[] bytes = ((PrivateKey) key).getEncoded();
				
				CipherInputStream in = new CipherInputStream(new ByteArrayInputStream(bytes), cipher);
				BufferedOutputStream out = new BufferedOutputStream(new FileOutputStream(outFile));

				// Read in the cleartext bytes and write to out to encrypt
				int BUFFER_SIZE = 8;
				byte[] buffer = new byte[BUFFER_SIZE];
				int numRead = 0;
				do {
					numRead = in.read(buffer);
					if (numRead > 0) {
						out.write(buffer, 0, numRead);
					}
				} while (numRead == BUFFER_SIZE);
				out.flush();
				out.close();
			}

			private byte[] decryptCipher(String keyring, Cipher cipher) throws Exception{
				CipherInputStream in = new CipherInputStream(new FileInputStream(keyring), cipher);
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				// Read in the decrypted bytes and write the cleartext to out
				int BUFFER_SIZE = 8;
				byte[] buffer = new byte[BUFFER_SIZE];
				int numRead = 0;
				do {
					numRead = in.read(buffer);
					if (numRead > 0) {
						out.write(buffer, 0, numRead);
					}
				} while (numRead == BUFFER_SIZE);
				in.close();
				return out.toByteArray();
			}


		}
