/*
 * Declares Id as a subclass of Property that adds no members.
 */
package com.solvolia.sqliteHelper.db.table;

public class Id extends Property {
}
