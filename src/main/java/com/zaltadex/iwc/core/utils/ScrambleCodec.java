package com.zaltadex.iwc.core.utils;

import com.zaltadex.ignite.common.utils.StringUtils;
import com.zaltadex.iwc.utils.ServerInfoUtils;

class ScrambleCodec extends CodecBase {

    /**
     * Encodes a string: when double byte characters are in use the text is first converted to unicode,
     * then it is XOR'd with the key from table item 3 and finally encoded into blocks of two hex characters.
     * If anything fails, the (possibly converted) text is returned.
     *
     * @param o the text to encode
     * @return the encoded text
     */
    @Override
    String encode(Object o) {
        final String values = getCached(o);
        if (values == null) {
            return null;
        }

        String returnValue;
        String text = values;
        try {
            // The Unicode conversion is applied before the XOR here and undone after the XOR in
            // decode; the two orders must stay mirrored.
            if (ServerInfoUtils.isUsingDoubleByteCharacters()) {
                text = StringUtils.convertToUnicode(text);
            }


            // XOR text with the value from table item 3
            String xored = xorWithKey(text);

            // encode blocks
            returnValue = encodeBlocks(xored);
        } catch (Exception err) {
            // On failure this may return the Unicode-converted text, not the original input.
            returnValue = text;
        }
        return returnValue;
    }

    /**
     * Decodes a string produced by encode: the hex blocks are decoded, the result is XOR'd with the key
     * from table item 3, some characters are mapped back to plain ASCII and, when double byte characters
     * are in use, the unicode text is converted back.
     * If anything fails, the input is returned.
     *
     * @param o the text to decode
     * @return the decoded text
     */
    @Override
    String decode(Object o) {
        final String values = getCached(o);
        if (values == null) {
            return null;
        }

        String returnValue;
        try {
            String text = values;

            // decode blocks
            text = decodeBlocks(text);

            // XOR text with the value from table item 3
            text = xorWithKey(text);

            // fix values with now "illegal" characters by replacing with standard Ascii values
            text = text.replaceAll(TextUtils.charToString(148), "k");
            text = text.replaceAll(TextUtils.charToString(140), "s");
            text = text.replaceAll(TextUtils.charToString(149), "j");
            text = text.replaceAll(TextUtils.charToString(206), "1");

            // check db type
            if (ServerInfoUtils.isUsingDoubleByteCharacters()) {
                // convert to unicode
                text = StringUtils.convertUnicodeToText(text);
            }

            returnValue = text;
        } catch (Exception err) {
            // On failure the original input is returned unchanged.
            returnValue = values;
        }
        return returnValue;
    }

    /**
     * This method utilises another Java String (the key) to perform an XOR operation on each character of the input Java String.
     * @param text the String to be XOR'd
     * @return XOR'd String
     */
    private String xorWithKey(String text) {
        StringBuffer buf = new StringBuffer(text.length());

        // xor text with value from table item 3
        String encKey = StringTable.getDecodedString(3);
        // The index is 1-based and the key repeats. With a key of length 8, i=8 uses key position
        // 8 and i=9 uses position 1.
        for (int i = 1; i <= text.length(); i++) {
            // shift to beginning of base string if needed
            int j = i % encKey.length();
            if (j == 0) {
                j = encKey.length();
            }

            // retrieve the letter that needs to be changed and the equivalent letter from the base string
            String p1 = text.substring(i - 1, i);
            String p2 = encKey.substring(j - 1, j);

            // get and combine integer value of both letters
            int v1 = p1.charAt(0);
            int v2 = p2.charAt(0);
            // Applying the same key character twice restores the original char.
            int result = v1 ^ v2;

            buf.append((char) result);
        }
        return buf.toString();
    }

    /**
     * Decodes a string produced by encodeBlocks. The first two hex characters hold the binary mask that tells
     * where the key characters were placed; those key characters are taken from the start or the end of the text,
     * and each remaining pair of hex characters is turned back into one character using the key.
     * @param text the encoded String
     * @return the decoded string
     */
    private String decodeBlocks(String text) {
        String returnValue = "";
        int currentBlock;
        boolean odd;
        String encryptedValue;

        if (text.isEmpty()) {
            return returnValue;
        }

        // retrieve number used for encoding
        String key = StringTable.getLabel(0, 8);

        // convert number to binary
        String binaryKey = TextUtils.repeat("0", key.length()) + TextUtils.toBinary(Integer.parseInt(TextUtils.firstChars(text, 2), 16));
        binaryKey = TextUtils.lastChars(binaryKey, key.length());

        // remove encoding header
        text = TextUtils.lastChars(text, text.length() - 2);

        // take the key characters from the start or the end of the text based on the binary mask
        String decodedKey = "";
        // Walks the mask from the last bit to the first, undoing encodeBlocks. A '1' means the
        // character was prepended, so it is now at the front; a '0' means it is at the end.
        // Prepending to decodedKey restores the key's order.
        for (currentBlock = key.length(); currentBlock > 0; currentBlock--) {
            if (binaryKey.substring(currentBlock - 1, currentBlock).equals("1")) {
                decodedKey = TextUtils.firstChars(text, 1) + decodedKey;
                text = TextUtils.lastChars(text, text.length() - 1);
            } else {
                decodedKey = TextUtils.lastChars(text, 1) + decodedKey;
                text = TextUtils.firstChars(text, text.length() - 1);
            }
        }

        // decode overall text
        currentBlock = 0;
        odd = false;
        // Odd positions subtract the key character and even positions add it, mirroring
        // encodeBlocks. The key position cycles from 1 to its length.
        while (!text.isEmpty()) {
            // which formula to use
            odd = !odd;

            // retrieve key
            currentBlock++;
            if (currentBlock > key.length()) {
                currentBlock = 1;
            }

            // get two chars and decode
            encryptedValue = Integer.toString(Integer.parseInt(TextUtils.firstChars(text, 2), 16));
            int newValue = 0;
            if (odd) {
                newValue = Integer.parseInt(encryptedValue) - TextUtils.firstChar(decodedKey.substring(currentBlock - 1, currentBlock));
            } else {
                newValue = Integer.parseInt(encryptedValue) + TextUtils.firstChar(decodedKey.substring(currentBlock - 1, currentBlock));
            }
            // The wrap uses 255, matching encodeBlocks. For example, 250 + 10 encodes to 5, and 5
            // - 10 decodes back to 250.
            if (newValue > 255) {
                newValue = newValue - 255;
            } else if (newValue < 0) {
                newValue = newValue + 255;
            }

            // append result
            returnValue = returnValue + TextUtils.charToString(newValue);

            // remove two chars
            text = TextUtils.lastChars(text, text.length() - 2);
        }
        return returnValue;
    }

    /**
     * Encodes each character of the text with the key from table item 6 into two hex characters, places the key
     * characters before or after the result based on a binary mask and prefixes the mask as two hex characters.
     * @param text The original char string on which any XOR calculations would have been done previously.
     * @return the encoded text.
     */
    private String encodeBlocks(String text) {
        int currentBlock;
        boolean odd;
        String encKey;
        String binaryKey;

        if (text.isEmpty()) {
            return "";
        }

        String returnValue = "";

        // retrieve key, which will be used to uniquely encode text
        encKey = StringTable.getDecodedString(6);
        binaryKey = StringTable.getLabel(0, 8);

        // encode blocks
        currentBlock = -1;
        odd = false;
        while (!text.isEmpty()) {
            odd = !odd;
            currentBlock++;
            if (currentBlock >= encKey.length()) {
                currentBlock = 0;
            }

            // get character and add to encryption value
            // convert to integer
            int charLength = TextUtils.firstChar(TextUtils.firstChars(text, 1));

            int intValue;

            if (odd) {
                intValue = charLength + TextUtils.firstChar(encKey.substring(currentBlock, currentBlock + 1));
            } else {
                intValue = charLength - TextUtils.firstChar(encKey.substring(currentBlock, currentBlock + 1));
            }
            if (intValue > 255) {
                intValue = intValue - 255;
            } else if (intValue < 0) {
                intValue = intValue + 255;
            }

            // The "00" prefix plus taking the last two chars left-pads to two hex digits, e.g. 5
            // becomes "05".
            String encValue = "00" + TextUtils.toHex(intValue);

            // left pad
            encValue = TextUtils.lastChars(encValue, 2);

            returnValue = returnValue + encValue;

            // remove first character and repeat
            text = TextUtils.lastChars(text, text.length() - 1);
        }

        // now "randomize" based on key: put each key character before or after the encoded text
        for (currentBlock = 1; currentBlock <= encKey.length(); currentBlock++) {
            if (binaryKey.substring(currentBlock - 1, currentBlock).equals("1")) {
                returnValue = encKey.substring(currentBlock - 1, currentBlock) + returnValue;
            } else {
                returnValue = returnValue + encKey.substring(currentBlock - 1, currentBlock);
            }
        }

        // prepare key to be appended
        int keyValue = TextUtils.fromBinary(binaryKey);
        String keyEnc = "00" + TextUtils.toHex(keyValue);

        keyEnc = TextUtils.lastChars(keyEnc, 2);

        // append key to text indicating modification type
        returnValue = keyEnc + returnValue;

        return returnValue;
    }
}
