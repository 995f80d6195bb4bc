/*
 * Refresh callback that calls its owner's refresh with true.
 */
package com.mivorio.dev5.app197875;

final class Youtube21800Callback implements RefreshCallback {

	final Youtube21800 owner;

	Youtube21800Callback(Youtube21800 instance) {
		owner = instance;
	}

	@Override
	public final void onRefresh() {
		owner.refresh(true);
	}
}
