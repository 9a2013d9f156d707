/*
 * Static helpers that turn strings into numbers, compare and search strings and string lists, join
 * and split lists on "|", read text from files and streams, guess a file's charset, and convert
 * between bytes and uppercase hex. Most helpers use isBlank to treat null or whitespace-only text
 * as empty. Instead of throwing, they return a default such as 0, -1, false, "" or null. Parse and
 * I/O failures are printed and swallowed. The file readers close their streams with
 * FileUtil.closeQuietly in finally blocks, so callers get a result or a default but never an open
 * stream.
 */
package com.alvilin.common.util;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 字符串工具类
 *
 */
public final class StringUtil
{
    /**
     * 转换为整型
     * @param str
     * @return 如果转换异常或为空，则返回0
     */
    public static final int toInt(String str)
    {
        // Stays 0 for blank text and for text parseInt rejects, such as "12a", "3000000000" (out
        // of int range) or " 5", since the text is not trimmed. Callers cannot tell a parsed 0
        // from a failure.
        int value = 0;
        
        try
        {
            if (!isBlank(str))
            {
                value = Integer.parseInt(str);
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        
        return value;
    }
    
    /**
     * Works like toInt with Long.parseLong: blank, non-numeric, untrimmed or out-of-range text
     * gives 0.
     */
    public static final long toLong(String str)
    {
        long value = 0;
        
        try
        {
            if (!isBlank(str))
            {
                value = Long.parseLong(str);
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        
        return value;
    }
    
    public static boolean isArrayNotEmpty(String[] arr)
    {
        // True only for a non-null array with at least one element; the elements may still be null
        // or blank.
        return arr != null && arr.length > 0 ? true : false;
    }
    
    /**
     * 判读字符串是否为空
     * 
     * @param content
     * @return
     */
    public static final boolean isBlank(String content)
    {
        // trim drops leading and trailing characters up to ' ', so "  " and "\t" count as blank.
        return (content == null) || (content.trim().length() == 0);
    }
    
    /**
     * 判断两个字符串是否相同
     * 
     * @param lhs
     * @param rhs
     * @return
     */
    public static final boolean isEqual(String lhs, String rhs)
    {
        // The same reference, including two nulls, is equal. Otherwise a blank lhs matches only a
        // blank rhs, so null, "" and "  " all equal each other. Any other pair uses exact,
        // case-sensitive equals: isEqual(" ", null) is true, isEqual("a", " a") is false.
        return (lhs == rhs) ? true : isBlank(lhs) ? isBlank(rhs) : lhs.equals(rhs);
    }
    
    /**
     * 获取字符串在集合中的索引值
     * 
     * @param words 字符串集合
     * @param content 字符串
     * @return
     */
    public static int indexOf(List<String> words, String content)
    {
        // A blank content never matches, even when the list holds that exact blank string.
        if (words == null || isBlank(content))
        {
            return -1;
        }
        
        int size = words.size();
        for (int i = 0; i < size; i++)
        {
            // Calling equals on content lets null list entries be skipped without error. The index
            // of the first exact match is returned.
            if (content.equals(words.get(i)))
            {
                return i;
            }
        }
        
        return -1;
    }
    
    public static boolean isEqual(List<String> lhs, List<String> rhs)
    {
        try
        {
            // Two null lists, or a null and a non-null list, give false. Two empty lists give true
            // because i starts at 0, which equals size.
            if (lhs != null && rhs != null)
            {
                int size = lhs.size();
                if (size == rhs.size())
                {
                    int i = 0;
                    while (i < size)
                    {
                        if (isEqual(lhs.get(i), rhs.get(i)))
                        {
                            i++;
                        }
                        else
                        {
                            break;
                        }
                    }
                    
                    // i only reaches size if no pair broke the loop. For example, ["a", ""]
                    // against ["a", null] is true because blank entries match.
                    return i == size;
                }
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        
        return false;
    }
    
    /**
     * 判断集合是否包含某字符串
     * 
     * @param words（字符串集合）
     * @param content（字符串）
     * @return
     */
    public static boolean containsString(List<String> words, String content)
    {
        // Uses the same matching rules as indexOf, so the result equals indexOf(words, content) >=
        // 0.
        boolean contains = false;
        
        if (words == null || isBlank(content))
        {
            return false;
        }
        
        for (int i = 0; i < words.size(); i++)
        {
            if (content.equals(words.get(i)))
            {
                contains = true;
                break;
            }
        }
        
        return contains;
    }
    
    /**
     * 合并字符串
     * 
     * @param words
     * @return
     */
    public static String join(List<String> words)
    {
        StringBuilder strBuilder = new StringBuilder();
        
        // A null or empty list gives "". Elements are separated by "|", and a null element is
        // appended as the text "null": ["a", null, "b"] gives "a|null|b".
        if (words != null && words.size() > 0)
        {
            for (int len = 0; len < words.size(); len++)
            {
                if (len > 0)
                {
                    strBuilder.append("|");
                }
                strBuilder.append(words.get(len));
            }
        }
        
        return strBuilder.toString();
    }
    
    /**
     * 分割字符串
     * 
     * @param content
     * @return
     */
    public static List<String> split(String content)
    {
        String[] arrStr = null;
        List<String> mSelectedWords = new ArrayList<String>();
        try
        {
            if (!isBlank(content))
            {
                // String.split drops trailing empty pieces, so "a||" gives ["a"] while "|a" gives
                // ["", "a"]. Blank input yields an empty list, never null.
                arrStr = content.split("\\|"); // 注意，"|"是java正则表达式的保留字符，需要转义
                for (int i = 0; i < arrStr.length; i++)
                {
                    mSelectedWords.add(arrStr[i]);
                }
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        
        return mSelectedWords;
    }
    
    /**
     * 读取本地文件内容
     * 
     * @param context
     * @param name
     * @return
     */
    public static final String readInternalFile(Context context, String name)
    {
        // Result stays null for a blank name, a missing file or any error. Checking
        // getFileStreamPath first keeps openFileInput from being called on a missing file. The
        // text comes from readLines, so line breaks are removed.
        String result = null;
        
        try
        {
            if (!isBlank(name))
            {
                File file = context.getFileStreamPath(name);
                if (file != null && file.exists())
                {
                    InputStream inStream = context.openFileInput(name);
                    result = readLines(inStream);
                }
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        
        return result;
    }
    
    /*
     * 读文件，读取后的文件内容 如果文件不存在，则返回空串。若出现异常，则同样返回空串。
     * @throws IOException 
     * @throws FileNotFoundException 
     */
    public static String readFileFromPath(String filepath) throws FileNotFoundException, IOException
    {
        // A blank path, a missing file or a zero-length file gives "".
        if (isBlank(filepath))
        {
            return "";
        }
        
        File file = new File(filepath);
        // 判断文件是否存在
        if (!file.exists() || file.length() <= 0)
        {
            return "";
        }
        
        FileInputStream in = new FileInputStream(file);
        
        try
        {
            // 获取文件长度
            int fileLength = (int)file.length();
            byte[] filecontent = new byte[fileLength];
            int readLength = 0;
            int offset = 0;
            int count = 0;
            
            // read may return fewer bytes than requested, so the loop moves offset forward until
            // the array is full or the stream reports end.
            while (offset < fileLength)
            {
                readLength = in.read(filecontent, offset, fileLength - offset);
                
                if (readLength == -1)
                {
                    break;
                }
                
                offset += readLength;
                
                // count is tested before the increment, so progress is logged from the twelfth
                // read onward.
                if (count++ > 10)
                {
                    LogUtil.verbose("StringUtil", "read " + offset + " bytes");
                }
            }
            
            // Decodes all fileLength bytes with the platform default charset.
            return new String(filecontent, 0, fileLength);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        finally
        {
            FileUtil.closeQuietly(in);
        }
        
        return "";
    }
    
    /**
     * Decodes with FileReader's default charset and concatenates lines with their terminators
     * removed. Any failure inside the try, including a missing file, is caught and gives "".
     */
    public static String readTextFile(File file) throws FileNotFoundException, IOException
    {
        BufferedReader reader = null;
        
        try
        {
            reader = new BufferedReader(new FileReader(file));
            String temp = null;
            StringBuilder data = new StringBuilder();
            while ((temp = reader.readLine()) != null)
            {
                data.append(temp);
            }
            reader.close();
            
            return data.toString();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        finally
        {
            FileUtil.closeQuietly(reader);
        }
        
        return "";
    }
    
    /**
     * 读取输入流
     * 
     * @param in
     * @return
     */
    public static final String readStream(InputStream in)
    {
        BufferedReader reader = null;
        
        try
        {
            // available() only sizes the builder's starting capacity; the loop reads until end of
            // stream regardless.
            StringBuilder result = new StringBuilder(in.available());
            reader = new BufferedReader(new InputStreamReader(in));
            char[] buffer = new char[1024];
            int count;
            // Reads 1024-char chunks, so unlike readLines the line breaks are kept.
            while ((count = reader.read(buffer)) != -1)
            {
                result.append(new String(buffer, 0, count));
            }
            
            return result.toString();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        finally
        {
            // The caller's stream is closed here as well as the reader, so it cannot be reused
            // after this call.
            FileUtil.closeQuietly(in);
            FileUtil.closeQuietly(reader);
        }
        
        return "";
    }
    
    /**
     * 按行读取输入流
     * 
     * @param in
     * @return
     */
    public static final String readLines(InputStream in)
    {
        BufferedReader reader = null;
        
        try
        {
            StringBuilder result = new StringBuilder(in.available());
            reader = new BufferedReader(new InputStreamReader(in));
            String line = null;
            // readLine strips terminators and the lines are appended directly, so "a\nb" becomes
            // "ab".
            while ((line = reader.readLine()) != null)
            {
                result.append(line);
            }
            
            return result.toString();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        finally
        {
            FileUtil.closeQuietly(in);
            FileUtil.closeQuietly(reader);
        }
        
        return "";
    }
    
    public static String detectCharset(File file)
    {
        // GBK is returned when there is no BOM and the scan below finds no UTF-8 three-byte
        // sequence, and also for an empty file or any error.
        String charset = "GBK";
        byte[] first3Bytes = new byte[3];
        BufferedInputStream bis = null;
        
        try
        {
            boolean checked = false;
            bis = new BufferedInputStream(new FileInputStream(file));
            bis.mark(0);
            
            // For a 1- or 2-byte file the unread slots stay 0, so checks that need those bytes
            // fail.
            int read = bis.read(first3Bytes, 0, 3);
            if (read == -1)
            {
                return charset;
            }
            
            // FF FE and FE FF are the UTF-16 little- and big-endian byte order marks; EF BB BF is
            // the UTF-8 mark.
            if (first3Bytes[0] == (byte)0xFF && first3Bytes[1] == (byte)0xFE)
            {
                charset = "UTF-16LE";
                checked = true;
            }
            else if (first3Bytes[0] == (byte)0xFE && first3Bytes[1] == (byte)0xFF)
            {
                charset = "UTF-16BE";
                checked = true;
            }
            else if (first3Bytes[0] == (byte)0xEF && first3Bytes[1] == (byte)0xBB && first3Bytes[2] == (byte)0xBF)
            {
                charset = "UTF-8";
                checked = true;
            }
            
            bis.close();
            // The file is reopened so the scan starts again from byte 0.
            bis = new BufferedInputStream(new FileInputStream(file));
            // 没有BOM时，根据UTF-8多字节序列特征判断编码
            if (!checked)
            {
                // Bytes below 0x80 are skipped. A byte of 0xF0 or more, or a stray continuation
                // byte (0x80–0xBF), stops the scan and leaves GBK. A two-byte lead (0xC0–0xDF)
                // followed by a continuation byte continues the scan. The first lead 0xE0–0xEF
                // followed by two continuation bytes sets UTF-8 and stops. For example, E4 B8 AD
                // gives UTF-8, while C4 E3 stops at E3 and gives GBK. A file holding only ASCII
                // and two-byte sequences stays GBK.
                int loc = 0;
                while ((read = bis.read()) != -1)
                {
                    loc++;
                    if (read >= 0xF0)
                    {
                        break;
                    }
                    if (0x80 <= read && read <= 0xBF)
                    {
                        break;
                    }
                    if (0xC0 <= read && read <= 0xDF)
                    {
                        read = bis.read();
                        if (0x80 <= read && read <= 0xBF)
                        {
                            continue;
                        }
                        else
                        {
                            break;
                        }
                    }
                    else if (0xE0 <= read && read <= 0xEF)
                    {
                        read = bis.read();
                        if (0x80 <= read && read <= 0xBF)
                        {
                            read = bis.read();
                            if (0x80 <= read && read <= 0xBF)
                            {
                                charset = "UTF-8";
                                break;
                            }
                            else
                            {
                                break;
                            }
                        }
                        else
                        {
                            break;
                        }
                    }
                }
                // Prints to stdout how many lead positions were read and the last byte read; -1 at
                // end of file prints as ffffffff.
                System.out.println(loc + " " + Integer.toHexString(read));
            }
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
        finally
        {
            FileUtil.closeQuietly(bis);
        }
        
        return charset;
    }
    
    /**
     * 解析字符串中的最后一个数字
     * @param content
     * @return 解析失败返回0
     */
    public static int parseLastInt(String content)
    {
        int number = 0;
        
        try
        {
            if (!isBlank(content))
            {
                Pattern mPattern = Pattern.compile("\\d+");
                Matcher mMatcher = mPattern.matcher(content);
                // Each run of digits overwrites number, so the last run wins: "ep12 part3" gives
                // 3. Signs are ignored, so "-5" gives 5. If the last run overflows int, valueOf
                // throws, and number keeps the previous run's value.
                while (mMatcher.find())
                {
                    number = Integer.valueOf(mMatcher.group());
                }
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        
        return number;
    }
    
    public static String bytesToHex(byte[] bytes)
    {
        if (bytes == null)
        {
            return "";
        }
        
        final String hexChars = "0123456789ABCDEF";
        StringBuffer sb = new StringBuffer(bytes.length * 2);
        
        for (int i = 0; i < bytes.length; i++)
        {
            int value = bytes[i];
            // Each byte becomes two uppercase digits, high nibble first. The & 0x0f masks the sign
            // extension from the shift: byte -1 gives 15 and 15, which is "FF".
            sb.append(hexChars.charAt((value >> 4) & 0x0f)).append(hexChars.charAt(value & 0x0f));
        }
        
        return sb.toString();
    }
    
    public static byte[] hexToBytes(String hexStr)
    {
        try
        {
            if (!isBlank(hexStr))
            {
                // Odd-length input drops the last character: "ABC" gives the single byte 0xAB.
                // Integer.valueOf("FF", 16) is 255, and byteValue turns it into -1. Blank or
                // non-hex input returns null.
                int len = hexStr.length() / 2;
                byte[] bytes = new byte[len];
                
                for (int i = 0; i < len; i++)
                {
                    bytes[i] = Integer.valueOf(hexStr.substring(i * 2, i * 2 + 2), 16).byteValue();
                }
                
                return bytes;
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        
        return null;
    }
}
