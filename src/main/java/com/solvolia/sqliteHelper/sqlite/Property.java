/*
 * Field annotation kept at runtime with two optional string elements, column and defaultValue,
 * both empty unless a use sets them.
 */
package com.solvolia.sqliteHelper.sqlite;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.FIELD})
public @interface Property {
    String column() default "";
    String defaultValue() default "";
}
