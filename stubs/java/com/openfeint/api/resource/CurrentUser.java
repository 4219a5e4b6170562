/* Stand-in for OpenFeint's signed-in player (the service is gone). */
package com.openfeint.api.resource;

public class CurrentUser extends User {

	public CurrentUser(String id, String name) {
		super(id, name);
	}
}
