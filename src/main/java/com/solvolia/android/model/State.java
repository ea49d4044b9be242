package com.solvolia.android.model;

/**
 * Element type named in the List results of the listing tasks. It has no members.
 */
public class State {

}
