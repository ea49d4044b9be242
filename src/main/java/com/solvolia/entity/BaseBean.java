package com.solvolia.entity;

/**
 * Common superclass of the Gson reply beans. None of its members is read yet.
 */
public class BaseBean {

}
