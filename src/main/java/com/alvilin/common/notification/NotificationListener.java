package com.alvilin.common.notification;

import android.os.Bundle;

/**
 * A listening interface of the dispatching class. To listen to notification
 * actions, a class must implement the <tt>NotificationListener</tt> interface.
 * Once a listener is registered by an object into the dispatching class, when a
 * notification action is performed, the relevant widget will be notified by the
 * call back method...
 *
 */
public interface NotificationListener {

	/**
	 * Invoked when a specific notification action occurs.
	 * 
	 * @param action
	 *            the name of a defined notification
	 * @param info
	 *            the interested information bundle holding related data
	 */
	public void onNotify(String action, Bundle info);

}
