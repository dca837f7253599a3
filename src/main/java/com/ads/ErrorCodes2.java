/*
 * Error codes in the 6000 range, kept as compile-time constants and therefore copied into the code
 * that uses them.
 */
package com.ads;

public final class ErrorCodes2 {
	public static final int errorCode6001 = 6001;

	public static final int errorCode6002 = 6002;

	public static final int errorCode6003 = 6003;

	public static final int errorCode6005 = 6005;

	public static final int errorCode6006 = 6006;

	public static final int errorCode6007 = 6007;
}
