package com.zaltadex.ignite.common.utils;

import com.zaltadex.iwc.utils.NumberUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Collectors;

public class ListUtils
{

   /**
    * Splits a given list into smaller chunks, each containing splitSize
    * elements (the last list may contain fewer elements). Note: The partitions
    * are views backed by the original list
    * 
    * @param originalList List to be split
    * @param splitSize size of the partitions to be created
    * @return List of partitions
    */
   public static <T> List<List<T>> splitList(List<T> originalList, int splitSize)
   {
      // A non-positive size would make the loop never advance, so it is rejected.
      if (splitSize < 1)
      {
         throw new IllegalArgumentException("Split size must be greater than 0");
      }
      List<List<T>> partitions = new ArrayList<>();
      // For example 10 elements with a split size of 4 give partitions of sizes 4, 4 and 2.
      for (int i = 0; i < originalList.size(); i += splitSize)
      {
         partitions.add(originalList.subList(i, Math.min(i + splitSize, originalList.size())));
      }
      return partitions;
   }

   /**
    * Returns an empty list for empty input and a one-element list when no delimiter is given. The
    * delimiter is treated as a regular expression by String.split.
    */
   public static List<String> stringToList(String strValue, String delimiter, boolean trim)
   {
      if (StringUtils.isNotEmpty(strValue))
      {
         try
         {
            if (!StringUtils.isEmpty(delimiter))
            {
               // An invalid delimiter regex throws here, and the catch turns that into an empty
               // list.
               return Arrays.stream(strValue.split(delimiter)).map(s -> trim ? s.trim() : s).collect(Collectors.toList());
            }
            else 
            {
               return Arrays.asList(new String[] {strValue});
            }
         }
         catch (Exception exc)
         {
            // fall through to the empty list
         }
      }
      return Collections.emptyList();
   }

   /**
    * Splits on commas and silently skips segments that tryParseInt cannot parse, so "1,x,3" gives
    * [1, 3].
    */
   public static List<Integer> asIntegerList(String csvString)
   {
      if (StringUtils.isNotEmpty(csvString))
      {
         List<Integer> integerList = new ArrayList<>();
         String[] segmentIds = csvString.split(",");
         for (String segmentId : segmentIds)
         {
            Integer segmentIdInt = NumberUtils.tryParseInt(segmentId);
            if (segmentIdInt != null)
            {
               integerList.add(segmentIdInt);
            }
         }
         return integerList;
      }
      return Collections.emptyList();
   }

   /**
    * Stateful filter for streams that keeps only the first element seen for each key; the
    * concurrent map lets it work on parallel streams. Because putIfAbsent rejects null keys, a key
    * that maps to null fails.
    */
   public static <T> Predicate<T> distinctByKey(Function<? super T,?> keyExtractor)
   {
      Map<Object, Boolean> seen = new ConcurrentHashMap<>();
      return t -> seen.putIfAbsent(keyExtractor.apply(t), Boolean.TRUE) == null;
   }

}
