package com.ralrito.crm.view;

/**
 * Contract with a single method that receives a text message; the shown code has no implementation
 * of it.
 */
public interface IH5Support {
	public void show(String msg);
}
