/*
 * Static factory for pages: one overload wraps a url in a WebPage, and the other maps a bottom-tab
 * button id to its page class.
 */
package com.ralrito.crm.view;

import android.content.Context;
import android.os.Handler;

import com.ralrito.crm.R;
import com.ralrito.crm.page.ContactPage;
import com.ralrito.crm.page.CrmPage;
import com.ralrito.crm.page.MessagePage;
import com.ralrito.crm.page.UserPage;

public class WebPageCreator {

	/**
	 * The url goes to the three-argument constructor, so initView can use it to choose the layout
	 * and share setup.
	 */
	public static WebPage newInstance(String url, Context context, Handler handler) {
		return new WebPage(context,handler,url);
	}
	
	public static IPage newInstance(int id, Context context, Handler handler) {
		// Any id without a match falls back to a WebPage with no url.
		IPage child;

		// Ids are compared one by one; ids matching no tab get a WebPage built without a url.
		if (id == R.id.main_rb_activity) {
			child = new CrmPage(context, handler);
		} else if (id == R.id.main_rb_user) {
			child = new UserPage(context, handler);
		} else if (id == R.id.main_rb_message) {
			child = new MessagePage(context, handler);
		} 
		else if (id == R.id.main_rb_add) { 
			child = new ContactPage(context, handler);
		} else {
			child = new WebPage(context, handler);
		}
		return child;
	}
}
