/*
 * Refresh callback that calls its owner's refresh with true.
 */
package com.mivorio.dev5.app197875;

final class Youtube22144Callback implements RefreshCallback {

	final Youtube22144 owner;

	Youtube22144Callback(Youtube22144 instance) {
		owner = instance;
	}

	@Override
	public final void onRefresh() {
		owner.refresh(true);
	}
}
