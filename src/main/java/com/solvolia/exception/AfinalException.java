package com.solvolia.exception;

/**
 * Unchecked base of this package's exceptions.
 */
public class AfinalException extends RuntimeException {

	private static final long serialVersionUID = 1L;

}
