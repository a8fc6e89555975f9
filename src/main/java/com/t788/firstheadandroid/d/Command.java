/*
 * Builds one outgoing message: a JSON object holding the integer "command" and, when any fields
 * were set, a nested "Data" object, which is then encoded with CommonUtils as BASE64 and suffixed
 * with '&'. Callers fill a CommandBuilder through its setters, call build, and read getEncoded.
 * The encoded string is fixed at construction, so later setter calls on the builder do not change
 * a Command already built.
 */
package com.t788.firstheadandroid.d;

import android.graphics.Color;

import framework.app.android.common.util.CommonUtils;
import framework.app.android.common.util.EncodingType;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

import org.json.JSONObject;

public final class Command {
	public static final CommandCompanion companion = new CommandCompanion(null);

	private String encoded;
	private JSONObject json;

	/**
	 * For command 5 with brightness 80 the JSON is {"command":5,"Data":{"brightness":80}}; with an
	 * empty map the "Data" key is left out entirely.
	 */
	public Command(int command, HashMap<String, Object> data) {
		try {
			Intrinsics.checkNotNullParameter(data, "data");
			this.json = new JSONObject();
			this.encoded = "";
			this.json.put("command", command);
			if (data.size() > 0) {
				JSONObject json = new JSONObject();
				Set<Map.Entry<String, Object>> entrys = data.entrySet();
				for (Map.Entry<String, Object> entry : entrys) {
					json.put(entry.getKey(), entry.getValue());
				}
				this.json.put("Data", json);
			}
			String s = this.json.toString();
			Intrinsics.checkNotNullExpressionValue(s, "obj.toString()");
			// Encoded messages are terminated by '&'
			this.encoded = CommonUtils.encode(s, EncodingType.BASE64) + "&";
		} catch (Throwable thrown) {
			// Any Throwable from JSON building or encoding, including the checked JSONException,
			// propagates unchanged rather than wrapped.
			throw rethrow(thrown);
		}
	}

	private Command(CommandBuilder builder) {
		this(builder.getCommand(), builder.getData());
	}

	/**
	 * This is the constructor build calls; the marker argument is ignored.
	 */
	public Command(CommandBuilder builder, DefaultConstructorMarker marker) {
		this(builder);
	}

	public final String getEncoded() {
		return this.encoded;
	}

	/** Rethrows a checked exception without declaring it. */
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		throw (T) thrown;
	}

	public static final class CommandBuilder {
		private int command;
		private HashMap<String, Object> data = new HashMap();

		public final Command build() {
			return new Command(this, null);
		}

		public final int getCommand() {
			return this.command;
		}

		public final HashMap<String, Object> getData() {
			return this.data;
		}

		public final void setBrightness(int brightness) {
			this.data.put("brightness", Integer.valueOf(brightness));
		}

		/**
		 * Stores the three 0–255 channels separately, and alpha is dropped; for 0xFF336699 this
		 * puts RColor 51, GColor 102 and BColor 153.
		 */
		public final void setRgbColor(int color) {
			this.data.put("RColor", Integer.valueOf(Color.red(color)));
			this.data.put("GColor", Integer.valueOf(Color.green(color)));
			this.data.put("BColor", Integer.valueOf(Color.blue(color)));
		}

		public final void setCommand(int command) {
			this.command = command;
		}

		public final void setKey(int key) {
			this.data.put("key", Integer.valueOf(key));
		}

		public final void setMacroName(String value) {
			Intrinsics.checkNotNullParameter(value, "value");
			this.data.put("macro_name", value);
		}

		public final void setMode(int mode) {
			this.data.put("mode", Integer.valueOf(mode));
		}

		public final void setPattern(int pattern) {
			this.data.put("pattern", Integer.valueOf(pattern));
		}

		public final void setSpeed(int speed) {
			this.data.put("speed", Integer.valueOf(speed));
		}

		/**
		 * Writes the same "mode" key as setMode, so whichever of the two is called last decides
		 * the value.
		 */
		public final void setModeIndex(int mode) {
			this.data.put("mode", Integer.valueOf(mode));
		}
	}

	public static final class CommandCompanion {
		private CommandCompanion() {

		}
		public CommandCompanion(DefaultConstructorMarker marker) {
			this();
		}
	}
}
