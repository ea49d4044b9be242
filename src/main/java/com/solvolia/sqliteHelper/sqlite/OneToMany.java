/*
 * Field annotation kept at runtime; manyColumn has no default, so every use of the annotation must
 * supply a value.
 */
package com.solvolia.sqliteHelper.sqlite;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.FIELD})
public @interface OneToMany {
    String manyColumn();//多的一方表的列

}
