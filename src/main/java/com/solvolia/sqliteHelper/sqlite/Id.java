/*
 * Field annotation kept at runtime so reflection can read it; its only element, column, is
 * optional and defaults to an empty string.
 */
package com.solvolia.sqliteHelper.sqlite;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.FIELD})
public @interface Id {
    String column() default "";
}
