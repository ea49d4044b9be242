package com.solvolia.sqliteHelper.db.table;

/**
 * Superclass of Id. It has no members of its own.
 */
public class Property {
}
