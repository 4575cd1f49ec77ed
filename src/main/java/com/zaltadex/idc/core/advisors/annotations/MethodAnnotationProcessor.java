/*
 * Callback that receives each annotated method found on a scanned bean class.
 */
package com.zaltadex.idc.core.advisors.annotations;

import java.lang.annotation.Annotation;
import java.lang.reflect.Method;

public interface MethodAnnotationProcessor {
    void processMethodAnnotation(Class<?> beanClass, Method method, Annotation methodAnnotation);
}
