/*
 * Field annotation kept at runtime so reflection can find it; its single column element is
 * optional, with an empty-string default.
 */
package com.solvolia.sqliteHelper.sqlite;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.FIELD})
public @interface ManyToOne {
    String column() default "";//表字段名
}
