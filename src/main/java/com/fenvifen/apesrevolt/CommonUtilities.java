package com.fenvifen.apesrevolt;

import android.content.Context;
import android.content.Intent;

/**
 * Constants and helpers shared by the GCM components.
 */
public final class CommonUtilities {

	  /**
	   * Base URL of the server.
	   */
	  static final String SERVER_URL = null;
	  

	  /**
	   * Google API project id registered to use GCM.
	   */
	  static final String SENDER_ID = "YOUR_GCM_SENDER_ID";

	  /**
	   * Tag used on log messages.
	   */
	  static final String TAG = "apesrevolt";

	  /**
	   * Receivers must filter on this exact action and read the text under EXTRA_MESSAGE.
	   */
	  static final String DISPLAY_MESSAGE_ACTION =
	            "com.fenvifen.apesrevolt.DISPLAY_MESSAGE";

	  static final String EXTRA_MESSAGE = "message";

	  /**
	   * Notifies UI to display a message.
	   *
	   * @param context application's context.
	   * @param message message to be displayed.
	   */
	  static void displayMessage(Context context, String message) {
	      // onError uses this to broadcast "gcm_error".
	      Intent intent = new Intent(DISPLAY_MESSAGE_ACTION);
	      intent.putExtra(EXTRA_MESSAGE, message);
	      context.sendBroadcast(intent);
	  }

}
