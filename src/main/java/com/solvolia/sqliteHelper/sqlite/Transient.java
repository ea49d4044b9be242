/*
 * Runtime-retained marker annotation for fields; it has no elements, so only its presence on a
 * field can be checked.
 */
package com.solvolia.sqliteHelper.sqlite;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.FIELD})
public @interface Transient {
}
