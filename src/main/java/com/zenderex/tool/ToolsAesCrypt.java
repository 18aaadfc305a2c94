package com.zenderex.tool;

/**
 * Hex text for the AES bytes of PackageInfoModule.encrypt and decrypt.
 */
public class ToolsAesCrypt {

    // 字节数组转为大写十六进制字符串
    public static String byte2hex(byte[] b) {
        StringBuilder hs = new StringBuilder();
        for (byte n : b) {
            String stmp = Integer.toHexString(n & 0xFF);
            if (stmp.length() == 1) {
                hs.append('0');
            }
            hs.append(stmp);
        }
        return hs.toString().toUpperCase();
    }

    // 十六进制字符(ASCII)数组转回字节数组
    public static byte[] hex2byte(byte[] b) {
        byte[] b2 = new byte[b.length / 2];
        for (int n = 0; n < b.length; n += 2) {
            String item = new String(b, n, 2);
            b2[n / 2] = (byte) Integer.parseInt(item, 16);
        }
        return b2;
    }
}
