/*
 * Result for a page callback; data and error must be JSON text or null.
 */
package com.pelronor.hybird.md.engine.entity;

public class CallbackInfo {
	public String callbackId;
	public String data;
	public String error;
}
