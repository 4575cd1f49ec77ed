package com.zaltadex.iwc.core.utils;

class NumericCodec extends CodecBase {

    /**
     * NumericCodec encoding takes a string input and transforms it into a series of numerical values.
     * It accomplishes this by taking each character in the source string, converting it to its ASCII numeric value,
     * offsetting this value by 60, and then formatting that offset number as a three-digit string with padding as needed.
     * The process iterates through each character, producing a single concatenated string containing these formatted values.
     *
     * @param o the input String
     * @return the encoded string
     */
    @Override
    String encode(Object o) {
        // prepare puts table item 10 in front of the text. decode drops the first 20 characters,
        // which only round-trips while that prefix is exactly 20 characters long.
        String text = prepare(o);
        if (text == null) {
            return null;
        }
        StringBuffer buf = new StringBuffer();
        for (int i = 0; i < text.length(); i++) {
            String char1 = TextUtils.substring(text, i, i + 1);
            // Each char code plus 60 is left-padded to three digits, e.g. 'A' (65) becomes "125".
            // Codes above 939 would produce four digits and break the fixed-width groups.
            int char2 = TextUtils.firstChar(char1) + 60;
            String stringValue = String.valueOf(char2);
            for (int j = stringValue.length(); j < 3; j++) {
                stringValue = "0" + stringValue;
            }
            buf.append(stringValue);
        }
        return buf.toString();
    }

    /**
     * This method reverses the NumericCodec's encoding process. It takes an encoded string (as produced by the encode method)
     * and converts it back into its original letter represetations.
     * The decoding process involves reading the encoded string in three-digit chunks. Each chunk is parsed as a number,
     * and 60 is subtracted from it. The resulting value is then converted back into a character based on its ASCII value.
     * The decoded characters are concatenated and the first 20 characters are dropped.
     * @param o the input String
     * @return the decoded String
     */
    @Override
    String decode(Object o) {
        String text = getCached(o);
        if (text == null) {
            return null;
        }
        String char1;
        int max;
        int startPos;
        int value;
        int i2 = 1;
        StringBuffer buf = new StringBuffer();
        try {
            // Trailing digits that do not form a full group are ignored, e.g. a length of 62 gives
            // 20 groups.
            max = (int) (text.length() / 3f);
            for (int i = 1; i <= max; i++) {
                // startPos is 1-based; i2 always equals i.
                startPos = i2 * 3 - 2;
                // get group of 3 and get value
                char1 = TextUtils.substring(text, startPos - 1, startPos + 2);
                value = Integer.parseInt(char1) - 60;

                // convert number to char
                char1 = String.valueOf((char) value);

                // append to buffer
                buf.append(char1);
                i2++;
            }
            // Any failure, such as a non-numeric group or fewer than 20 decoded characters,
            // returns the input unchanged.
            return buf.toString().substring(20);
        } catch (Exception err) {
            return text;
        }
    }


    private String prepare(Object o) {
        return StringTable.getDecodedString(10) + getCached(o);
    }
}
