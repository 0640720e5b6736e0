/*
 * Encrypts and decrypts strings with AES in CBC mode, turning a text password into key material by
 * hashing its UTF-8 bytes. The constructor prepares the key, the IV and one Cipher. encrypt
 * produces Base64 text and decrypt accepts it, and each re-initialises that shared Cipher before
 * use. Because both methods use that one Cipher, one instance must not be used by two threads at
 * once.
 */
package net.obmevia.api.filerelay.v1_1.directio;

import com.zallenor.utils.codec.Base64;
import com.zallenor.utils.codec.MD5;

import java.io.UnsupportedEncodingException;
import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class AESEncryption {

	private static final String UNICODE_FORMAT = "UTF8";
	public static final String  AES_ALGORITHM = "AES";  //Advanced Encryption Standard
	public static final String TRANSFORM = "AES/CBC/PKCS5Padding";  //AES with CBC using PKCS#5 padding; the hashed key also serves as the IV.
	private Cipher cipher;
	private SecretKeySpec skeySpec;
	private IvParameterSpec iv;
	
	
	public AESEncryption(String encryptionKey) throws GeneralSecurityException
	{
		// The digest is used as both key and IV, so it must be 16 bytes to fit the AES block size.
		// A null or empty password yields an empty array, which SecretKeySpec rejects with
		// IllegalArgumentException.
		byte[] keyAsBytes=hashKey(encryptionKey);
		skeySpec = new SecretKeySpec(keyAsBytes, AES_ALGORITHM);
 		iv=new IvParameterSpec(keyAsBytes);
		cipher = Cipher.getInstance(TRANSFORM);
	}

	public String encrypt(String unencryptedString) {

		// Stays null if anything fails, because every exception below is caught and only printed.
		String encryptedString = null;
		try 
		{
 			byte[] plainText = unencryptedString.getBytes(UNICODE_FORMAT);
 			cipher.init(Cipher.ENCRYPT_MODE, skeySpec, iv);
			byte[] encrypted = cipher.doFinal(plainText);
			encryptedString = Base64.encodeToString(encrypted);
 		}
		catch (Exception e) 
		{
			e.printStackTrace();
 		}
		return encryptedString;    	

	}
 
	public String decrypt(String encryptedString) throws InvalidKeyException, InvalidAlgorithmParameterException, IllegalBlockSizeException, BadPaddingException {

		String decryptedText = null;
 		// Unlike encrypt, cipher failures propagate from here. A wrong key usually shows up as
 		// BadPaddingException from doFinal. The method returns null only if UTF8 decoding is
 		// unsupported.
 		cipher.init(Cipher.DECRYPT_MODE, skeySpec, iv);
		byte[] encryptedText = Base64.decode(encryptedString);
		byte[] plainText = cipher.doFinal(encryptedText);
		try {
			decryptedText = new String(plainText, "UTF8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return decryptedText;
	}

    private byte[] hashKey(String encryptionKey)
    {
        if (encryptionKey == null || encryptionKey.length() == 0)
        	return new byte[]{};
        	try 
        	{
 				return MD5.digest(encryptionKey.getBytes("UTF8"));
        } 
        catch (UnsupportedEncodingException e) 
        {
        	e.printStackTrace();
        }
        return new byte[]{};
    }
	
    /**
     * Round-trips a sample string through one instance and prints the ciphertext, the decrypted
     * text and the input so they can be compared.
     */
    public static void main(String[] args) throws Exception
    {
    	AESEncryption des = new AESEncryption("3745AA980B7F498FB1E88D7734CC6736");
    	String test="1111111111111111111111><AAA";
    	String _des = des.encrypt(test);
    			
    	String _test = des.decrypt(_des);
    	
    	System.out.println("enc="+_des);
    	System.out.println("_test="+_test);
    	System.out.println("input="+test);
    }
}
