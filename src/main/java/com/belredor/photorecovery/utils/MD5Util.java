/*
 * Hashes a string with MD5 and returns the digest as 32 lowercase hex characters; the main method
 * prints three sample digests.
 */
package com.belredor.photorecovery.utils;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/*
 * MD5摘要工具类
 */
public class MD5Util {

    public static String MD5Encode(String origin) {
        String resultString = "";
        try {
            resultString = origin;
            MessageDigest md = MessageDigest.getInstance("MD5");
            // getBytes() uses the platform default charset, which the digest depends on.
            md.update(resultString.getBytes());

            byte[] byteArray = md.digest();

            StringBuffer md5StrBuff = new StringBuffer("");
            for (int i = 0; i < byteArray.length; i++) {
                //将整型 十进制 转换为16进制 再转换为字符
                int result = byteArray[i];
                // Maps a signed byte to 0..255 and pads values below 16, so -1 becomes "ff" and 10
                // becomes "0a".
                if (result < 0) {
                    result += 256;
                }
                if (result < 16) {
                    md5StrBuff.append("0");
                }
                md5StrBuff.append(Integer.toHexString(result));
            }
            resultString = md5StrBuff.toString();
        } catch (NoSuchAlgorithmException e) {
            System.out.println(e);
        }
        return resultString;
    }

  public static void main(String[] args) {
    System.out.println(MD5Encode("1"));
    System.out.println(MD5Encode("&"));
    System.out.println(MD5Encode("amp;"));
  }
}
