package com.zaltadex.ignite.common.utils;

import java.lang.annotation.Annotation;
import java.lang.reflect.Method;

import org.springframework.aop.support.AopUtils;

public class ReflectionUtils
{
   /**
    * Calls {@code AopUtils.getMostSpecificMethod(}{@code Method,}
    * {@code Class)} from Spring to get the most specific method from the class
    * hierarchy if the annotation is not present on the supplied {@code Method}.
    * 
    * @param method
    * @param targetClass
    * @param classz type of the annotation to be looked up
    * @return
    */
   public static boolean isAnnotationPresent(Method method, Class<?> targetClass, Class<? extends Annotation> classz)
   {
      if (method.isAnnotationPresent(classz))
      {
         return true;
      }
      Method specificMethod = AopUtils.getMostSpecificMethod(method, targetClass);
      // The identity check skips a second lookup when both refer to the same Method.
      if (specificMethod != method && specificMethod.isAnnotationPresent(classz))
      {
         return true;
      }
      return false;
   }

   /**
    * Calls {@code AopUtils.getMostSpecificMethod(}{@code Method,}{@code
    * Class)} from Spring to get the most specific method from the class
    * hierarchy if the annotation is not present on the supplied {@code Method}.
    * 
    * @param method
    * @param targetClass
    * @param classz type of the annotation to be looked up
    * @return
    */
   public static Annotation getAnnotation(Method method, Class<?> targetClass, Class<? extends Annotation> classz)
   {
      Annotation annotation = method.getAnnotation(classz);
      if (annotation == null)
      {
         Method specificMethod = AopUtils.getMostSpecificMethod(method, targetClass);
         if (specificMethod != method)
         {
            annotation = specificMethod.getAnnotation(classz);
         }
      }
      return annotation;
   }
}
