/*
 * Exception subtype of AfinalException that adds no fields or behaviour.
 */
package com.solvolia.exception;

public class HttpException extends AfinalException {

	private static final long serialVersionUID = 1L;

}
