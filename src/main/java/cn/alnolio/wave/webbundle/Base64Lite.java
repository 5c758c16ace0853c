/*
 * Decodes Base64 text from both the standard and URL-safe alphabets into bytes, using one pass and
 * a bit accumulator.
 */
package cn.alnolio.wave.webbundle;

import java.io.ByteArrayOutputStream;

/** 无依赖的 Base64 解码器，同时接受标准与 URL-safe 字母表。 */
final class Base64Lite {
    private Base64Lite() {
    }

    /** 解码 Base64，忽略填充符与空白。 */
    public static byte[] decode(String s) {
        ByteArrayOutputStream out = new ByteArrayOutputStream(s.length() * 3 / 4);
        int buffer = 0, bits = 0;
        for (int i = 0; i < s.length(); i++) {
            int c = s.charAt(i), value;
            if (c >= 'A' && c <= 'Z') value = c - 'A';
            else if (c >= 'a' && c <= 'z') value = c - 'a' + 26;
            else if (c >= '0' && c <= '9') value = c - '0' + 52;
            else if (c == '+' || c == '-') value = 62;   // '-' 是 URL-safe 变体
            else if (c == '/' || c == '_') value = 63;   // '_' 是 URL-safe 变体
            else if (c == '=' || c == '\n' || c == '\r' || c == ' ') continue;
            else throw new IllegalArgumentException("base64");
            // Old bits keep shifting out of the top of the int, but each output byte only reads
            // the low bits, so that loss does no harm. For "TWE=", 'T' (19) and 'W' (22) give
            // buffer 1238 with bits 12, which writes 1238 >> 4 = 77. 'E' (4) then writes byte 97,
            // and '=' is skipped.
            buffer = (buffer << 6) | value;
            if ((bits += 6) >= 8) out.write(buffer >> (bits -= 8) & 0xff);
        }
        return out.toByteArray();
    }
}
