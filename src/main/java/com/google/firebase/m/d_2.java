package com.google.firebase.m;

import android.content.Context;

import com.google.firebase.components.n;
import com.google.firebase.components.u;
import com.google.firebase.components.z;
import com.google.firebase.n.b_2;

import java.util.Set;
import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/** Default implementation of {@link f_2}. */
public class d_2 implements f_2 {

	private b_2<g_2> a_4;

	private static final ThreadFactory b =
			r -> new Thread(r, "heartbeat-information-executor");

	private d_2(final Context context, Set<e_2> heartbeatInterops) {
		// At most one worker thread, and with no core threads it ends after 30 s idle.
		this(
				new z(() -> g_2.a(context)),
				heartbeatInterops,
				new ThreadPoolExecutor(
						/*corePoolSize=*/ 0,
						/*maximumPoolSize=*/ 1,
						/*keepAliveTime=*/ 30L,
						TimeUnit.SECONDS,
						new LinkedBlockingQueue<>(),
						b));
	}

	d_2(
			b_2<g_2> storageProvider, Set<e_2> heartbeatInterops, Executor optionalExecutor) {
		this.a_4 = storageProvider;
	}

	public static n<f_2> b() {
		n.b_2 builder = n.a(f_2.class);
		builder.b(u.i(Context.class));
		builder.b(u.j(e_2.class));
		builder.e(
				c ->
						new d_2(
								c.a(Context.class), c.b(e_2.class)));
		return builder.c();
	}

	@Override
	public a a(String heartBeatTag) {
		// One timestamp for both checks, so both decisions refer to the same instant.
		long millis = System.currentTimeMillis();
		boolean canStoreSdkBeatFirst =
				a_4.get().d(heartBeatTag, millis);
		boolean canStoreCombinedBeatFirst =
				a_4.get().c(millis);
		// Both checks always run first; true/true gives COMBINED, only the global check GLOBAL,
		// only the tag check SDK, neither NONE.
		if (canStoreCombinedBeatFirst && canStoreSdkBeatFirst) {
			return a.COMBINED;
		} else if (canStoreCombinedBeatFirst) {
			return a.GLOBAL;
		} else if (canStoreSdkBeatFirst) {
			return a.SDK;
		} else {
			return a.NONE;
		}
	}
}
