/*
 * Spring bean post-processor that, before each bean is initialized, finds methods carrying a
 * chosen annotation and passes each one to every registered MethodAnnotationProcessor. A bean is
 * scanned only when the optional class-level annotation is found on its class, or when none was
 * configured. The bean itself is returned unchanged; processors receive only its class, the method
 * and the annotation instance.
 */
package com.zaltadex.idc.core.advisors.annotations;

import java.lang.annotation.Annotation;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.springframework.beans.BeansException;
import org.springframework.beans.factory.config.BeanPostProcessor;
import org.springframework.core.annotation.AnnotationUtils;
import org.springframework.util.ReflectionUtils;

public class MethodAnnotationDetectingBeanPostProcessor implements BeanPostProcessor {
    private final Class<? extends Annotation> classAnnotation;
    private final Class<? extends Annotation> methodAnnotation;
    private final List<MethodAnnotationProcessor> annotationProcessors;

    public MethodAnnotationDetectingBeanPostProcessor(
            Class<? extends Annotation> classAnnotation,
            Class<? extends Annotation> methodAnnotation,
            Collection<MethodAnnotationProcessor> annotationProcessors) {
        // The class annotation may be null, which turns off the class filter so every bean is
        // scanned; the method annotation and processor collection are required.
        if (methodAnnotation == null) {
            throw new IllegalArgumentException("methodAnnotation may not be null");
        }
        if (annotationProcessors == null) {
            throw new IllegalArgumentException("annotationProcessor may not be null");
        }

        this.classAnnotation = classAnnotation;
        this.methodAnnotation = methodAnnotation;
        // Copied into a new list, so later changes to the caller's collection do not change which
        // processors are notified.
        this.annotationProcessors = new ArrayList<MethodAnnotationProcessor>(annotationProcessors);
    }

    public Object postProcessBeforeInitialization(Object bean, String beanName)
            throws BeansException {
        notifyIfAnnotationsPresent(bean.getClass());
        return bean;
    }

    public Object postProcessAfterInitialization(Object bean, String beanName)
            throws BeansException {
        return bean;
    }

    private void notifyIfAnnotationsPresent(Class<?> beanClass) {
        // findAnnotation also searches superclasses, interfaces and meta-annotations, while the
        // method check below uses plain getAnnotation, so method annotations must be present on
        // the method itself.
        boolean hasClassAnnotation = classAnnotation == null || AnnotationUtils.findAnnotation(beanClass, classAnnotation) != null;

        if (hasClassAnnotation) {
            for (Method method : ReflectionUtils.getAllDeclaredMethods(beanClass)) {
                final Annotation methodAnnotation = method.getAnnotation(this.methodAnnotation);
                final boolean hasMethodAnnotation = methodAnnotation != null;
                if (hasMethodAnnotation) {
                    notifyProcessors(beanClass, method, methodAnnotation);
                }
            }
        }
    }

    private <T extends Annotation> void notifyProcessors(Class<?> beanClass, Method method, T annotation) {
        for (MethodAnnotationProcessor annotationProcessor : annotationProcessors) {
            annotationProcessor.processMethodAnnotation(beanClass, method, annotation);
        }
    }
}
