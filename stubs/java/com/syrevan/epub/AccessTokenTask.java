// Stand-in for the EPUB renderer SDK (com.syrevan.epub), which is not served: the access-token prefetch of SkyKeyManager.
package com.syrevan.epub;

/**
 * Started by SkyKeyManager's constructor to fetch an access token ahead of time. The vendor key service is not
 * available here, so nothing is fetched: the manager's accessToken stays empty and SkyKeyManager asks for a token
 * itself when a key is needed (the request is refused and getKey returns null). No token or key is ever made up.
 */
public class AccessTokenTask {
	public AccessTokenTask(SkyKeyManager manager, SkyKeyManager listener) {
	}

	public void execute(String... credentials) {
	}
}
