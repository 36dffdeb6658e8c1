/*
 * Field-only marker annotation with no elements, kept at runtime so reflection can find the fields
 * it marks.
 */
package com.daltezo.org.views.wizard;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface ContextVariable {

}
