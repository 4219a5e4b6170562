/* Stand-in for OpenFeint's delegate (the service is gone): the callbacks that OpenfeintManager overrides. */
package com.openfeint.api;

import com.openfeint.api.resource.CurrentUser;
import com.openfeint.api.resource.User;

public class OpenFeintDelegate {

	public void userLoggedIn(CurrentUser user) {
	}

	public void userLoggedOut(User user) {
	}

	public void onDashboardAppear() {
	}

	public void onDashboardDisappear() {
	}
}
