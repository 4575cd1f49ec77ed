/*
 * Null-safe emptiness checks, a linear search, and joins of arrays or lists into delimited
 * strings. The list join converts to an Object array and reuses the array join. A grouped variant
 * splits one array into several joined chunks of bounded size.
 */
package com.zaltadex.iwc.utils;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 * Couple of utility methods for arrays
 * 
 */
public class ArrayUtils {

    public static final int SQL_MAX_IN_CLAUSE_LENGTH = 1000;
    
    public static boolean isEmpty(double[] array) {
        return array == null || array.length == 0;
    }

    public static boolean isEmpty(int[] array) {
        return array == null || array.length == 0;
    }

    public static boolean isEmpty(Object[] array) {
        return array == null || array.length == 0;
    }
    
    /**
     * Linear search calling equals on each array element; returns -1 when nothing matches,
     * including for an empty array.
     */
    public static int indexOf(Object object, Object[] objects) {
        for (int i = 0; i < objects.length; i++)
            if (objects[i].equals(object))
                return i;
        return -1;
    }

    public static String delimit(double[] array, String delimiter) {
        if (isEmpty(array))
            return "";
        StringBuffer buf = new StringBuffer();
        buf.append(array[0]);
        for (int i = 1; i < array.length; i++)
            buf.append(delimiter).append(array[i]);
        return buf.toString();
    }
    
    public static String delimit(int[] array, String delimiter) {
        if (isEmpty(array))
            return "";
        StringBuffer buf = new StringBuffer();
        buf.append(array[0]);
        for (int i = 1; i < array.length; i++)
            buf.append(delimiter).append(array[i]);
        return buf.toString();
    }
    
    /**
     * The first element is appended alone so the delimiter only goes between elements; null and
     * empty arrays both give an empty string.
     */
    public static String delimit(Object[] array, String delimiter) {
        if (isEmpty(array))
            return "";
        StringBuffer buf = new StringBuffer();
        buf.append(array[0]);
        for (int i = 1; i < array.length; i++)
            buf.append(delimiter).append(array[i]);
        return buf.toString();
    }
    
    @SuppressWarnings({"unchecked", "rawtypes"})
    public static String delimit(List array, String delimiter){
        if (array==null || array.isEmpty()) 
            return "";
        else 
            return delimit(array.toArray(new Object[array.size()]), delimiter);
    }
    
    /**
     * Breaks an object array into groups of specifiable size and joins each group with given delimited string.
     * Returns a list of the joined groups.
     */
    public static List<String> delimit(Object[] array, String delimiter, int maxGroupSize) {
        List<String> result = new ArrayList<>();
        // An empty or null array still yields one empty string, not an empty list.
        if (isEmpty(array)) {
            result.add("");
            return result;
        }
        
        // A group size below 1 is treated as 1, which also keeps the loop step and the modulo
        // below from being zero.
        int maxSize = maxGroupSize < 1 ? 1 : maxGroupSize;

        int resultSize = array.length;
        // Builds full groups only: with 5 elements and size 2 the bound is 4, so starts 0 and 2
        // give ranges [0,2) and [2,4).
        for (int startIndex = 0; startIndex < resultSize - maxSize + 1; startIndex += maxSize) 
        {
            int endIndex = startIndex + maxSize;
            result.add(StringUtils.join(array, delimiter, startIndex, endIndex));
        }
        
        // The leftover tail, here 5 % 2 = 1 element, becomes a last shorter group [4,5), giving
        // three strings in all.
        if (resultSize % maxSize != 0) {
            result.add( 
                    StringUtils.join(array, delimiter, resultSize - resultSize % maxSize, resultSize) );
        }
        return result;
    }
}
