/*
 * Refresh callback that calls its owner's refresh with true.
 */
package com.mivorio.dev5.app197875;

final class Youtube74422Callback implements RefreshCallback {

	final Youtube74422 owner;

	Youtube74422Callback(Youtube74422 instance) {
		owner = instance;
	}

	@Override
	public final void onRefresh() {
		owner.refresh(true);
	}
}
