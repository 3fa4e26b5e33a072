/*
 * Shared string keys, the "true" value compared against them, and Message.what codes: 1 for error,
 * 2 for success, 3 for other errors.
 */
package com.draratia.android.common.thread;

/**
 * Constants of thread mainly.
 */
public class ThreadConstants {
	public static final String	MESSAGE				= "message";
	public static final String	SUCCESS				= "success";
	public static final String	YES					= "true";
	public static final String	ID					= "id";
	public static final String	EXISTED				= "existed";
	public static final String DATA				    = "data";
	public static final String  HANDLER_DATA 		= "handler_data"; 
	
	public static final int		WHAT_SUCCESS		= 2;
	public static final int		WHAT_ERROR			= 1;
	public static final int		WHAT_OTHER_ERROR	= 3;

}
