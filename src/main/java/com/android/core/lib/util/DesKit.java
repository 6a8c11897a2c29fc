/*
 * Encrypts and decrypts strings with DES in CBC mode with PKCS5 padding. One key and IV are built
 * once in the static initializer and shared by every call. encode turns UTF-8 text into Base64
 * ciphertext, and decode reverses it. Both return an empty string when anything fails, so an empty
 * decode result cannot be told apart from a failure.
 */
package com.android.core.lib.util;

import java.io.UnsupportedEncodingException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.InvalidKeySpecException;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

import sun.misc.BASE64Decoder;
import sun.misc.BASE64Encoder;

/**
 * Des加密
 */
public class DesKit {
    /**
     * 单例
     */
    static DesKit des = null;
    /**
     * 算法向量参数生成
     */
    private static AlgorithmParameterSpec iv = null;
    /**
     * DES密钥
     */
    private static Key key = null;

    static {
        // DESKeySpec uses the first 8 key bytes and throws InvalidKeyException if there are fewer.
        // On any failure here, key and iv stay null, so every later encode or decode fails and
        // returns "".
        try {
            String DESkey = "DES_KEY_PLACEHOLDER";// 自定义密钥
            byte[] DESkeys = DESkey.getBytes("UTF-8");// 设置密钥
            DESKeySpec keySpec = new DESKeySpec(DESkeys);
            // CBC needs an 8-byte IV that matches the DES block size, and encode and decode must
            // share it or decryption yields garbage or a padding error.
            iv = new IvParameterSpec(new byte[]{2, 0, 1, 7, 0, 9, 1, 9});
            // 获得密钥工厂
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DES");
            // 得到密钥对象
            key = keyFactory.generateSecret(keySpec);
        } catch (UnsupportedEncodingException | InvalidKeyException
                | NoSuchAlgorithmException | InvalidKeySpecException e) {
            e.printStackTrace();
        }

    }


    /**
     * 加密，字符串明文输入，Base64密文输出，失败时返回空串
     */
    public static String encode(String data) {
        String pasStr = "";
        try {
            // A new Cipher is made per call because Cipher instances carry state between init and
            // doFinal.
            Cipher enCipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
            enCipher.init(Cipher.ENCRYPT_MODE, key, iv);
            // 密文
            byte[] pasByte = enCipher.doFinal(data.getBytes("utf-8"));
            // 此处使用Base64编码
            BASE64Encoder base64Encoder = new BASE64Encoder();
            pasStr = base64Encoder.encode(pasByte);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return pasStr;
    }

    /**
     * 解密，Base64密文输入，字符串明文输出，失败时返回空串
     */
    public static String decode(String data) {
        String decodeStr = "";
        try {
            Cipher deCipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
            deCipher.init(Cipher.DECRYPT_MODE, key, iv);
            BASE64Decoder base64Decoder = new BASE64Decoder();
            // 先解码
            byte[] pasByte = deCipher.doFinal(base64Decoder.decodeBuffer(data));
            decodeStr = new String(pasByte, "UTF-8");
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return decodeStr;
    }

    /**
     * 生成对象(单例模式)
     */
    public static DesKit getDes() {
        // Instances hold no state and every method is static, so the returned object adds nothing
        // beyond the static calls.
        if (des == null) {
            des = new DesKit();
        }
        return des;
    }

    public static void main(String[] args) {
        try {
            String test = "123qwe#";
            System.out.println("加密前的字符：" + test);
            System.out.println("加密后的字符：" + encode(test));
            System.out.println("解密后的字符：" + decode(encode(test)));
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

}
