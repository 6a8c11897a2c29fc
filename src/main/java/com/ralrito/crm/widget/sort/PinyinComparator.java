package com.ralrito.crm.widget.sort;

import com.ralrito.crm.entity.Contact;

import java.util.Comparator;

/**
 * Orders contacts by their index letter (nickPinyin): "@" first, "#" (no letter) last, letters in
 * alphabetical order; within a letter by the pinyin of the nick name.
 */
public class PinyinComparator implements Comparator<Contact> {

    @Override
    public int compare(Contact o1, Contact o2) {
        // "@" ranks before letters, and "#" after them.
        int byLetter = Integer.compare(rank(o1.getNickPinyin()), rank(o2.getNickPinyin()));
        if (byLetter != 0) {
            return byLetter;
        }
        // String.valueOf turns a null index into "null", so such contacts sort among the letters
        // as "null".
        int byPinyin = String.valueOf(o1.getNickPinyin()).compareTo(String.valueOf(o2.getNickPinyin()));
        if (byPinyin != 0) {
            return byPinyin;
        }
        CharacterParser parser = CharacterParser.getInstance();
        // Ties within a letter are broken by the nick name's initials, so "张三" sorts as "ZS".
        return parser.getSelling(o1.getNickName()).compareTo(parser.getSelling(o2.getNickName()));
    }

    private int rank(String letter) {
        if ("@".equals(letter)) {
            return 0;
        }
        if ("#".equals(letter)) {
            return 2;
        }
        return 1;
    }
}
