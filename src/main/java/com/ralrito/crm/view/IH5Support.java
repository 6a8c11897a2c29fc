package com.ralrito.crm.view;

/**
 * Contract with a single method that receives a text message; BasePage shows it as a toast.
 */
public interface IH5Support {
	public void show(String msg);
}
