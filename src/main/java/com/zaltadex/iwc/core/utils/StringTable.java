package com.zaltadex.iwc.core.utils;

/**
 * StringTable stores the byte arrays required by each codec type defined in
 * the codec utility framework. It also supports retrieving either the entire array,
 * a single character, or the binary representation of a character.
 */

public class StringTable {

    /**
     * This is a two-dimensional array where each element is an array of bytes.
     */
    private static byte[][] encodedTable = {
            {68, 69, 74, 68, 77, 66, 68, 69, 68, 75, 81, 79, 70, 75, 54, 74, 68, 55, 57, 89, 75, 72, 90, 60},
            {108, 107, 97, 75, 83, 74, 68, 69, 74, 68, 44, 66, 68, 6, 70, 68, 42, 68, 70},
            {81, 79, 64, 57, 67, 68, 88, 74, 63, 58, 49, 53, 61, 72, 57, 73, 66, 69, 79},
            {67, 72, 65, 78, 71, 69, 77, 69},
            {13, 55, 55, 24, 12, 47, 68, 33, 102, 14},
            {52, 70, 57, 55, 49, 55, 67, 52, 57, 67, 65, 52, 49, 67, 56, 51, 67, 68, 48, 51, 67, 52, 52, 56},
            {67, 72, 65, 78, 71, 69, 77, 69},
            {52, 70, 57, 55, 49, 55, 67, 52, 51, 67, 48, 52, 51, 68, 67, 52, 52, 68, 51, 52, 52, 56},
            {79},
            {1, 12, 22, 32, 55, 66, 77, 68, 59, 72, 48, 66, 64, 58, 89, 57, 62, 85, 81, 83, 87, 71, 88, 62, 90, 69},
            {74, 75, 83, 74, 68, 69, 74, 68, 77, 66, 68, 69, 68, 82, 70, 68, 69, 68, 70, 68},
            {25, 80, 52, 49, 50, 59, 53, 56, 88, 54, 87, 79, 62, 70, 54, 62, 73, 80, 76, 86, 65},
            {105, 103, 110, 105, 116, 101},
            {16, 0, 0, 23, 58, 75, 44, 85, 88, 88, 54, 65, 85, 14, 34},
            {52, 70, 57, 55, 49, 55, 67, 53, 48, 67, 54, 52, 54, 67, 55, 52, 65, 68, 51, 52, 66, 49, 67, 52, 52, 56},
            {52, 70, 57, 55, 49, 55, 67},
            {56, 55, 54, 53, 88, 87, 86, 85, 84},
            {67, 48, 49, 71},
            {68, 32, 55, 13, 54, 35, 46},
            {68, 66, 70, 75},
            {69, 78, 84, 56, 49},
            {16, 0, 0, 23, 58, 75, 44, 85, 88, 88, 54, 65, 85, 14, 34},
            {70, 88, 79, 73, 69, 67, 84, 87},
            {49, 55, 67, 13, 54, 35, 46, 66, 78, 51, 64, 54, 55, 63, 66, 87, 60, 68, 66, 61, 90, 61, 77, 86, 84},
            {66, 82, 78, 76, 90},
            {16, 0, 0, 23, 58, 75, 44, 85, 88, 88, 54, 65, 85, 14, 34},
            {80, 86},
            {117, 110, 108, 48, 99, 107},
            {52, 70, 57, 55, 49, 55, 67, 68, 77, 66, 68, 69, 68, 82, 70, 68, 75, 44, 85, 88, 88, 54},
            {52, 70, 57, 55, 49, 55, 67, 56, 52, 51, 48, 65, 52, 55, 50, 56, 52},
            {110, 111, 116, 114, 101, 107, 110, 105, 112, 119, 99},
            {56, 67, 70, 51, 70, 49, 70, 53, 48, 68, 56, 51, 54, 52, 52, 56},
            {52, 70, 57, 55, 49, 55, 67, 70, 85, 52, 63, 53, 71, 87, 72, 84, 84, 80, 48, 89, 70, 57, 80, 80, 64, 73},
            {78, 81, 80, 67, 77, 69, 70, 48, 86, 79, 87, 50, 56, 83, 84, 65, 69, 52},
            {52, 70, 57, 55, 49, 55, 67, 57, 49, 67, 56, 52, 51, 48, 65, 52, 55, 50, 56, 52, 52, 67, 56, 51, 66, 69, 55},
            {51, 54, 48, 66, 52, 49, 68, 65, 56, 69, 67, 55, 51, 67, 49, 56, 52, 57, 68, 55, 56, 66, 68, 53, 52, 52, 56},
            {52, 70, 57, 55, 49, 55, 67, 53, 81, 50, 63, 84, 70, 81, 81, 90, 61, 52, 82, 77, 71, 52, 57, 72, 83},
            {57, 73, 70, 60, 78, 69, 56, 60, 57, 81, 55, 52, 54, 62, 63, 77, 68, 88, 65, 55},
            {84, 65, 112, 57, 57, 74, 57, 106, 70, 105, 85, 90, 116, 71, 75, 103},
            {79, 104, 35, 59, 108, 55, 74, 97, 122, 56, 124, 50},
            {51, 76, 126, 36, 53, 110, 38, 51, 36, 107, 102, 61, 55, 64, 119, 49},
            {35, 88, 80, 99, 52, 78, 71, 121, 59, 96, 71, 41, 55, 116, 119, 54, 103, 102},
            {100, 112, 97},
            {77, 97, 121, 32, 52, 116, 104, 32, 98, 101, 32, 119, 105, 116, 104, 32, 121, 111, 117, 33}
    };

    /**
     * Returns a single character of a table item.
     * @param item the index of the item within the encodedTable
     * @param position the position of the character within that item
     * @return the requested character as a string.
     */
    public static String getSegment(int item, int position) {
        // Builds a new String with the default charset on every call. An out-of-range item or
        // position throws.
        return (new String(encodedTable[item])).substring(position, position + 1);
    }

    /**
     *
     * @param item the item within the encodedTable to be returned.
     * @return the item as a string
     */
    public static String getString(int item) {
        // Same result as getDecodedString, but public.
        return new String(encodedTable[item]);
    }

    /**
     * @param item the item within the encodedTable to be returned.
     * @return the item as a string
     */
    static String getDecodedString(int item) {
        // Package-private counterpart of getString; a new String is built per call.
        return new String(encodedTable[item]);
    }

    /**
     * Returns the given number followed by the item: the binary form of its only byte
     * when it has one byte, else the item as a string.
     *
     * @param itemText the number to put in front
     * @param item the index of the item within the encodedTable
     * @return the combined string
     */
    static String getLabel(int itemText, int item) {
        // The binary form has no leading zeros, so its length depends on the byte value. For
        // example, a single byte 5 with itemText 0 gives "0101".
        return itemText + (encodedTable[item].length == 1 ? Integer.toString(encodedTable[item][0], 2) : new String(encodedTable[item]));
    }

    static String getBinaryFirst(int item) {
        // No zero padding is added, and an empty item throws.
        return Integer.toString(encodedTable[item][0], 2);
    }

    static String getBinaryAt(int position, int item) {
        // The position comes first here, unlike getSegment.
        return Integer.toString(encodedTable[item][position], 2);
    }

    static String xorBytes(int targetElement, int keyElement) {
        // No XOR is applied in this method; the result is what TextUtils.concat returns for the
        // two items.
        byte[] bytes = TextUtils.concat(encodedTable[targetElement], encodedTable[keyElement]);
        return new String(bytes);
    }
}
