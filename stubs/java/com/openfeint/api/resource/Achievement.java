/* Stand-in for an OpenFeint achievement (the service is gone): unlocked ids are kept. */
package com.openfeint.api.resource;

import com.openfeint.api.OpenFeint;

public class Achievement {

	private final String id;

	public Achievement(String id) {
		this.id = id;
	}

	public void unlock(UnlockCB cb) {
		cb.onSuccess(OpenFeint.unlocked.add(id));
	}

	public abstract static class UnlockCB {
		public abstract void onSuccess(boolean newUnlock);
	}
}
