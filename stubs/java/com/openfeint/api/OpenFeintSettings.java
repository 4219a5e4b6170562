/* Stand-in for OpenFeint's settings (the service is gone): the game's name, key, secret and id. */
package com.openfeint.api;

import java.util.Map;

public class OpenFeintSettings {

	public OpenFeintSettings(String name, String key, String secret, String id, Map<String, Object> options) {
	}
}
