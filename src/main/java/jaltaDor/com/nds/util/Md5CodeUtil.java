/*
 * Computes the MD5 of a file's contents as a lowercase hex string, using one MessageDigest made in
 * the static initializer and reused by every call.
 */
package jaltaDor.com.nds.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.apache.commons.codec.binary.Hex;

public class Md5CodeUtil {

	static MessageDigest md = null;
	public static void main(String[] args) {
	}
	static {
		try {  
            md = MessageDigest.getInstance("MD5");  
        } catch (NoSuchAlgorithmException ne) {  
            ne.printStackTrace();  
        }  
	}
	public static String getMd5Code(File file){
		String value = null;
        FileInputStream in = null;  
        try {  
            in = new FileInputStream(file);  
            // The file is fed to the digest in chunks of this size, so the whole file is never
            // held in memory.
            byte[] buffer = new byte[892];
            int length;
            // Clears any state left in the shared digest before hashing starts.
            md.reset();
            while ((length = in.read(buffer)) != -1) {
                md.update(buffer, 0, length);
            }
            // The 16-byte MD5 digest becomes 32 hex characters.
            value = new String(Hex.encodeHex(md.digest()));  
        } catch (Exception e) {  
            // On any failure, such as a missing file, the exception is printed and null is
            // returned.
            e.printStackTrace();  
        } finally {  
            if (null != in) {  
                try {  
                    in.close();  
                } catch (IOException e) {  
                    e.printStackTrace();  
                }  
            }  
        } 
        return value;
	}
	
	public enum test{
		MONDAY,TUESDAT,WEDNESDAY,THURSDAY,FRIDAY,SATURDAY,SUNDAY;
	}
}
