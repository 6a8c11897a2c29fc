package com.ralrito.crm.widget.sort;

import java.io.UnsupportedEncodingException;

/**
 * Turns Chinese text into pinyin letters for sorting and indexing: each common Chinese character
 * (GB2312 level 1, which is ordered by pinyin) becomes the upper-case initial of its pinyin;
 * other characters are kept as they are.
 */
public class CharacterParser {

    /** GB2312 codes where each pinyin initial starts, and the end of level 1. */
    private static final int[] CODES = {0xB0A1, 0xB0C5, 0xB2C1, 0xB4EE, 0xB6EA, 0xB7A2, 0xB8C1,
            0xB9FE, 0xBBF7, 0xBFA6, 0xC0AC, 0xC2E8, 0xC4C3, 0xC5B6, 0xC5BE, 0xC6DA, 0xC8BB,
            0xC8F6, 0xCBFA, 0xCDDA, 0xCEF4, 0xD1B9, 0xD4D1, 0xD7FA};
    /**
     * CODES must hold one more entry than INITIALS, because the loop below reads CODES[i + 1].
     */
    private static final char[] INITIALS = "ABCDEFGHJKLMNOPQRSTWXYZ".toCharArray();

    private static final CharacterParser characterParser = new CharacterParser();

    public static CharacterParser getInstance() {
        return characterParser;
    }

    public String getSelling(String chs) {
        if (chs == null) {
            return "";
        }
        StringBuilder buffer = new StringBuilder();
        for (int i = 0; i < chs.length(); i++) {
            buffer.append(convert(chs.charAt(i)));
        }
        return buffer.toString();
    }

    private char convert(char ch) {
        // ASCII is returned unchanged, so "a1" stays "a1".
        if (ch < 0x80) {
            return ch;
        }
        try {
            byte[] bytes = String.valueOf(ch).getBytes("GB2312");
            // Only two-byte GB2312 results are looked up. Characters GB2312 cannot encode come
            // back unchanged.
            if (bytes.length == 2) {
                // & 0xFF removes Java's sign from bytes above 0x7F before the two bytes are joined
                // into one code.
                int code = ((bytes[0] & 0xFF) << 8) | (bytes[1] & 0xFF);
                for (int i = 0; i < INITIALS.length; i++) {
                    // Codes below the first entry or at or past the last one match no initial, and
                    // the character is kept.
                    if (code >= CODES[i] && code < CODES[i + 1]) {
                        return INITIALS[i];
                    }
                }
            }
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return ch;
    }
}
