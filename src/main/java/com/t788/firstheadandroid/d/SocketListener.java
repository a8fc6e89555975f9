/*
 * Receives SocketClient's session changes, lost connections, and each message with its trailing
 * '&'.
 */
package com.t788.firstheadandroid.d;

public interface SocketListener {
	void onConnectionChanged(boolean connected);
	void onDisconnected();
	void onMessage(String data);
}
