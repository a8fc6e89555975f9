/*
 * Keeps one TCP connection to a server and exchanges '&'-terminated text over it. connect opens
 * the socket on the scheduler pool, then starts a 3-second heartbeat and a loop that gathers bytes
 * up to each '&' for listener.onMessage; sendCommand queues writes on a single-thread executor, so
 * they go out in call order. startSession sends the init command at once and every 2 seconds until
 * stopSession. setListener must precede connect, and sends need a successful connect, since
 * connect creates the writer.
 */
package com.t788.firstheadandroid.d;

import android.util.Log;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import kotlin.jvm.internal.Intrinsics;

public final class SocketClient {
	/**
	 * Read by the reading loop on another thread; clearing it lets that loop end and close the
	 * socket.
	 */
	private volatile boolean connected;

	private InputStream inputStream;
	private PrintWriter writer;
	private Socket socket;

	private final StringBuilder buffer;
	private final ExecutorService sender;
	private final ScheduledExecutorService scheduler;
	private final Command initCommand;

	private ScheduledFuture<?> sessionTask;
	private SocketListener listener;

	private int lastByte;

	public SocketClient() {
		// Hosts the connect task, the heartbeat, the session repeats and the reading loop, which
		// holds a thread while connected.
		this.scheduler = Executors.newScheduledThreadPool(6);
		this.sender = Executors.newSingleThreadExecutor();
		this.buffer = new StringBuilder();
		Command.CommandBuilder commandBuilder = new Command.CommandBuilder();
		commandBuilder.setCommand(30);
		this.initCommand = commandBuilder.build();
	}

	private final void startHeartbeat() {
		this.scheduler.scheduleAtFixedRate(new Runnable() {
			public final void run() {
				// checkError flushes and reports whether any earlier write failed, so a broken
				// connection is seen at the next beat, at most about 3 seconds later.
				if (!writer.checkError()) {
					writer.write("&");
					writer.flush();
					return;
				}
				notifyDisconnected();
			}
		}, 3, 3, TimeUnit.SECONDS);
	}

	private final void startReading() {
		buffer.setLength(0);
		scheduler.submit(new Runnable() {
			public final void run() {
				try {
					while (connected) {
						try {
							lastByte = inputStream.read();
							// -1 is the end of the stream: the peer has closed the connection.
							if (lastByte == -1) throw new IOException("end of stream");
							if (lastByte > -1) {
								buffer.append((char) lastByte);
								// 38 is '&', which ends a message
								if (lastByte == 38) {
									listener.onMessage(buffer.toString());
									buffer.setLength(0);
								}
								// A stream with no '&' in 3200 characters is dropped rather than
								// growing the buffer without limit; the bytes after it start a new
								// message.
								if (buffer.length() > 3200) {
									buffer.setLength(0);
								}
							}
						} catch (SocketTimeoutException e2) {
							// With the 2-second read timeout set in connect, this fires on a quiet
							// link and lets the loop recheck connected, which is how shutdown
							// stops it.
							Log.d("SocketClient", e2.toString());
						} catch (IOException e) {
							notifyDisconnected();
							break;
						}
					}
					writer.close();
					inputStream.close();
					socket.close();
				} catch (Throwable thrown) {
					throw rethrow(thrown);
				}
			}

			/** Rethrows a checked exception without declaring it. */
			private <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
				throw (T) thrown;
			}
		});
	}

	public final void connect(final String ip, final int port) {
		Intrinsics.checkNotNullParameter(ip, "ip");
		// Without a listener the call does nothing and reports nothing.
		if (listener != null) {
			scheduler.submit(new Runnable() {
				public final void run() {
					try {
						socket = new Socket(ip, port);
						socket.setTcpNoDelay(true);
						socket.setKeepAlive(true);
						socket.setSoTimeout(2000);
						SocketClient.this.inputStream = socket.getInputStream();
						// PrintWriter's auto-flush only covers println, printf and format, so each
						// write elsewhere is followed by an explicit flush.
						writer = new PrintWriter(new BufferedWriter(new OutputStreamWriter(socket.getOutputStream())), true);
						connected = true;
						startHeartbeat();
						startReading();
					} catch (IOException e) {
						listener.onDisconnected();
					}
				}
			});
		}
	}

	public final void startSession() {
		SocketListener socketListener = listener;
		if (socketListener != null) {
			socketListener.onConnectionChanged(true);
			sessionTask = scheduler.scheduleAtFixedRate(new Runnable() {
				public final void run() {
					sendCommand(initCommand.getEncoded());
				}
			}, 2, 2, TimeUnit.SECONDS);
			// Sent after the repeats are stored, so a quick answer's stopSession cancels them.
			sendCommand(initCommand.getEncoded());
			return;
		}
		Intrinsics.throwUninitializedPropertyAccessException("listener");
		throw null;
	}

	public final void shutdown() {
		connected = false;
		scheduler.shutdown();
		scheduler.shutdownNow();
		sender.shutdown();
		sender.shutdownNow();
		buffer.setLength(0);
	}

	public final void setListener(SocketListener socketListener) {
		Intrinsics.checkNotNullParameter(socketListener, "listener");
		listener = socketListener;
	}

	public final void sendCommand(String command) {
		Intrinsics.checkNotNullParameter(command, "command");
		sender.execute(new Runnable() {
			public final void run() {
				if (!writer.checkError()) {
					writer.write(command);
					writer.flush();
					return;
				}
				notifyDisconnected();
			}
		});
	}

	public final void stopSession() {
		ScheduledFuture<?> scheduledFuture = sessionTask;
		if (scheduledFuture != null) {
			// Passing false lets a send already running finish; only later repeats are stopped.
			scheduledFuture.cancel(false);
		}
		SocketListener socketListener = listener;
		if (socketListener != null) {
			socketListener.onConnectionChanged(false);
		} else {
			Intrinsics.throwUninitializedPropertyAccessException("listener");
			throw null;
		}
	}

	private final void notifyDisconnected() {
		// After the first report clears connected, later failures from the heartbeat, sender or
		// reader stay silent until connect succeeds again.
		if (connected) {
			connected = false;
			SocketListener socketListener = listener;
			if (socketListener != null) {
				socketListener.onDisconnected();
			} else {
				Intrinsics.throwUninitializedPropertyAccessException("listener");
				throw null;
			}
		}
	}
}
