package com.solvolia.entity;

/**
 * Common superclass of the Gson reply beans. It has no members.
 */
public class BaseBean {

}
