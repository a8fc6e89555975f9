package com.google.firebase.k.i;

import com.google.firebase.k.a;
import com.google.firebase.k.f_2;
import com.google.firebase.k.g_2;

import java.io.IOException;
import java.io.StringWriter;
import java.io.Writer;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

/**
 * Builder used to configure and create an instance of {@link a}.
 */
public final class d_2 implements com.google.firebase.k.h.b_2 {

	private static final com.google.firebase.k.d_2<Object> e =
			com.google.firebase.k.i.b_2.a;
	private static final f_2<String> f =
			(o, objectEncoderContext) -> objectEncoderContext.d(o);
	private static final f_2<Boolean> g =
			(o, objectEncoderContext) -> objectEncoderContext.e(o);
	private static final b_2 h = new b_2();

	private final Map<Class<?>, com.google.firebase.k.d_2<?>> a;
	private final Map<Class<?>, f_2<?>> b;
	/**
	 * Fallback encoder for types with no registered encoder.
	 */
	private com.google.firebase.k.d_2<Object> c = e;
	private boolean d = false;

	public d_2() {
		a = new HashMap<>();
		b = new HashMap<>();

		// Register built in encoders
		m(String.class, f);
		m(Boolean.class, g);
		// Date is a value encoder like String and Boolean; registering Date again with l or m
		// replaces it.
		m(Date.class, h);
	}

	/** Fallback used when no encoder is registered for the type of the object. */
	static void access$400(Object o, com.google.firebase.k.e_2 objectEncoderContext) {
		throw new com.google.firebase.k.b_2("Couldn't find encoder for type " + o.getClass().getCanonicalName());
	}

	@Override
	public com.google.firebase.k.h.b_2 a(Class type,
			com.google.firebase.k.d_2 configuration) {
		// Routes through l, so encoders added by a configurator follow the same replace rule.
		return l(type, configuration);
	}

	/**
	 * Builds an instance of {@link a}.
	 */
	public a f() {
		return new a() {
			@Override
			public String a(Object o) {
				StringWriter writer = new StringWriter();
				// StringWriter itself never throws IOException; one thrown by an encoder is
				// dropped and whatever was written so far is returned.
				try {
					b(o, writer);
				} catch (IOException ignored) {
					// Do Nothing
				}
				return writer.toString();
			}

			@Override
			public void b(Object o, Writer writer) throws IOException {
				// A fresh context per call, built from the builder's current fields, so h or
				// encoder changes made after f() still apply to later calls.
				e_2 encoderContext =
						new e_2(
								writer, d_2.this.a, d_2.this.b, d_2.this.c, d_2.this.d);
				encoderContext.i(o, false);
				encoderContext.r();
			}
		};
	}

	/**
	 * Applies the provided configurator configuration to the object.
	 */
	public d_2 g(com.google.firebase.k.h.a configurator) {
		configurator.a(this);
		return this;
	}

	/** Call to ignore all null values from being encoded by this builder. */
	public d_2 h(boolean ignoreNullValues) {
		this.d = ignoreNullValues;
		return this;
	}

	/**
	 * Register a {@link com.google.firebase.k.d_2} with the JSON encoder, this encoder will be used
	 * whenever a object of the type specified is to be encoded.
	 */
	public <T> d_2 l(
			Class<T> clazz, com.google.firebase.k.d_2<? super T> objectEncoder) {
		// Each class is held in only one of the two maps; the newest registration wins.
		a.put(clazz, objectEncoder);
		b.remove(clazz);
		return this;
	}

	/**
	 * Register a {@link f_2} with the JSON encoder, this encoder will be used
	 * whenever a object of the type specified is to be encoded.
	 */
	public <T> d_2 m(
			Class<T> clazz, f_2<? super T> valueEncoder) {
		// Mirror of l: a value encoder removes any object encoder for the same class.
		b.put(clazz, valueEncoder);
		a.remove(clazz);
		return this;
	}

	private static final class b_2 implements f_2<Date> {
		private static final DateFormat a;

		static {
			// The literal 'Z' is correct only because the zone is set to UTC below; epoch 0
			// formats as 1970-01-01T00:00:00.000Z.
			a = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
			a.setTimeZone(TimeZone.getTimeZone("UTC"));
		}

		@Override
		public void a(Date date, g_2 valueEncoderContext)
				throws IOException {
			valueEncoderContext.d(a.format(date));
		}
	}
}
