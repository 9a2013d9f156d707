/*
 * Provides string transforms built on three primitives. The first is AES in ECB mode with
 * hex-encoded cipher text, used by encrypt and decrypt. The second is a hand-written Base64
 * decoder. The third is a code-point shift against a repeating key, used for string resources and,
 * at class load, for the decoder's alphabet. The alphabet and alphabetIndex tables are filled
 * during class initialization, which completes before any static method such as base64Decode can
 * run.
 */
package com.alvilin.common.util;

import android.content.Context;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public final class CipherUtils {

    /**
     * Returns the decrypted string for hex cipher text, or null when the text is null or
     * decryption fails.
     */
    public static String decrypt(String text){
        return aesDecrypt(text, "");
    }
    
    /**
     * Returns the AES cipher text as hex, or null when text is null or encryption fails.
     */
    public static String encrypt(String text){
        return aesEncrypt(text, "");
    }
    
    public static byte[] base64Decode(String data){
        byte[] result = new byte[0];
        try{
            if(!StringUtil.isBlank(data)){
                
                int padding = 0;
                if(data.endsWith("==")){
                    padding = 2;
                } else if(data.endsWith("=")){
                    padding = 1;
                }
                
                // Output size is length*3/4 minus the padding count, so 8 characters ending in one
                // "=" give 6-1=5 bytes. Blank input skips this and returns an empty array.
                result = new byte[data.length()*3/4-padding];
                
                int index = 0;
                // Each pass reads four characters into a 24-bit block. After two characters, the
                // top 8 of 12 bits form the first byte. After three, the 18 bits shifted right by
                // 2 give the second byte, and after four, the low 8 bits give the third.
                for(int i = 0; i < data.length();){
                    int decodeBlock = 0;
                    decodeBlock = alphabetIndex[(int) data.charAt(i++)];
                    decodeBlock = (decodeBlock<<6)|alphabetIndex[(int) data.charAt(i++)];
                    result[index++] = (byte)((decodeBlock>>4)&0xff);
                    // Stopping once the array is full keeps the padding characters from being
                    // decoded into extra bytes.
                    if(index >= result.length) break;
                    
                    decodeBlock = (decodeBlock<<6)|alphabetIndex[(int) data.charAt(i++)];
                    result[index++] = (byte)((decodeBlock>>2)&0xff);
                    if(index >= result.length) break;
                    
                    decodeBlock = (decodeBlock<<6)|alphabetIndex[(int) data.charAt(i++)];
                    result[index++] = (byte)(decodeBlock&0xff);
                }        
            }        
        } catch(Exception e){
            e.printStackTrace();
        }
        
        return result;
    }
    
    /**
     * An empty key returns the salt resource unchanged, and a salt equal to the key gives an empty
     * string. Otherwise the key, with a fixed suffix appended, is cycled over the salt text.
     */
    public static String decodeResourceString(Context context, int keyResId, int saltResId){
        String result = "";
        try {
            String key = context.getResources().getString(keyResId);
            String saltCoded = context.getResources().getString(saltResId);
            if(key.length() == 0){
                result = saltCoded;
            } else if(!saltCoded.equals(key)){
                key = key+"com.alvilin.livevideo";
                int keyIndex = 0;
                for(int i = 0; i < saltCoded.length(); i++){
                    if(keyIndex > key.length()-1){
                        keyIndex = keyIndex%key.length();
                    }
                    // Each code point is shifted back by the key's. For 100 with key 3,
                    // 100+65535-3=65632 is above 65535 and reduces to 97. For 3 with key 100, the
                    // sum 65438 is kept unchanged.
                    int decodeInt = saltCoded.codePointAt(i)+65535-key.codePointAt(keyIndex);
                    if(decodeInt > 65535){
                        decodeInt = decodeInt%65535;
                    }
                    result += ((char)decodeInt);
                    keyIndex++;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        
        return result;
    }
    
    /**
     * Shifts each code point of text back by the code point of the repeating key.
     * Returns an empty string if either is blank or both are equal.
     */
    private static String xorTransform(String text, String key) 
    {
        if( StringUtil.isBlank(text) || StringUtil.isBlank(key))
        {
            return "";
        }
        
        String result = "";
        try
        {
            int j = 0;
            
            if(key.length() == 0)
            {
                result = text;
            }
            else if(!text.equals(key))
            {
                for (int i = 0; i < text.length(); i++)
                {
                    // Failures are caught per character, so j still advances and the remaining
                    // characters stay aligned with the key.
                    try{
                        if(j > key.length()-1)
                        {
                            j = j%key.length();
                        }
                        int decodeInt = text.codePointAt(i)+65535-key.codePointAt(j);
                        if(decodeInt > 65535)
                        {
                            decodeInt = decodeInt%65535;
                        }
                        result += ((char)decodeInt);
                    }catch(Exception ex)
                    {
                        ex.printStackTrace();
                    }
                    j++;
                }
            }
        }catch(Exception ex)
        {
            ex.printStackTrace();
        }
        return result;
    }

    /**
     * AES/ECB encrypts text with the key and encodes the result with StringUtil.bytesToHex.
     * @return the encoded result, or null on failure
     */
    private static String aesEncrypt(String text, String key) {
        String result = null;
        if(text == null || key == null){
            return result;
        }
        
        try{
            SecretKeySpec skeySpec = new SecretKeySpec(key.getBytes(), "AES");
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS7Padding");
            cipher.init(Cipher.ENCRYPT_MODE, skeySpec);
            // String.getBytes uses the platform default charset, which must match the new String
            // call in aesDecrypt for a round trip to return the same text.
            byte[] encrypted = cipher.doFinal(text.getBytes());
            result = StringUtil.bytesToHex(encrypted);
        } catch(Throwable e){
            e.printStackTrace();
        }
        
        return result;
    }

    /**
     * Decodes hex with StringUtil.hexToBytes, decrypts with AES/ECB/PKCS7Padding and builds the
     * String in the platform default charset. It returns null for null input or any failure, since
     * Throwable is caught.
     */
    private static String aesDecrypt(String cipherText, String key) {
        String result = null;
        if(cipherText == null || key == null){
            return result;
        }
        
        try{
            SecretKeySpec skeySpec = new SecretKeySpec(key.getBytes(), "AES");
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS7Padding");
            cipher.init(Cipher.DECRYPT_MODE, skeySpec);
            byte[] encrypted = cipher.doFinal(StringUtil.hexToBytes(cipherText));
            result = new String(encrypted);
        } catch(Throwable e){
            e.printStackTrace();
        }
        
        return result;
    }
    
    /**
     * Static fields are initialized in textual order, so the static block must stay after these
     * declarations for alphabet to be set when alphabetIndex is filled.
     */
    private static char[] alphabet = xorTransform("", "").toCharArray();
    /**
     * Maps each ASCII character to its position in alphabet; characters not in alphabet map to 0.
     */
    private static int[] alphabetIndex = new int[128];
    
    static{
        for(int i = 0; i < alphabet.length; i++){
            alphabetIndex[alphabet[i]] = i;
        }
    }
}
