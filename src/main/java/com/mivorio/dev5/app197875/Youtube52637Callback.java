/*
 * Refresh callback that calls its owner's refresh with true.
 */
package com.mivorio.dev5.app197875;

final class Youtube52637Callback implements RefreshCallback {

	final Youtube52637 owner;

	Youtube52637Callback(Youtube52637 instance) {
		owner = instance;
	}

	@Override
	public final void onRefresh() {
		owner.refresh(true);
	}
}
