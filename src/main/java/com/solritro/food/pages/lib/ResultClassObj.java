/*
 * Holds the outcome of an operation: a result flag that defaults to true, a message and a payload.
 */
package com.solritro.food.pages.lib;

public class ResultClassObj {
	public Boolean result = true;
	public String  mesg;
	public Object  obj;
}
