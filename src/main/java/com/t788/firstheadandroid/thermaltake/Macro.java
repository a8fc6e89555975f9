/*
 * Represents a macro slot by title, name and an icon type index, with mutable fields,
 * field-by-field equality and a JSON string form. The type selects a pressed and a released image
 * from MacroIcons, and clear resets the slot to empty strings and type -1.
 */
package com.t788.firstheadandroid.thermaltake;

import org.json.JSONObject;

import java.util.Objects;

public final class Macro {
	private String title;
	private String name;
	private int type;
	public Macro(final String title, final String name, int type) {
		this.title = title;
		this.name = name;
		this.type = type;
	}

	/**
	 * Copies the macro; each bit of mask keeps the source's value for the matching field.
	 */
	public static Macro copy(Macro macro, String title, String name, int type, int mask, Object marker) {
		// Bits 1, 2 and 4 select title, name and type; for example mask 3 keeps title and name and
		// takes the given type.
		return macro.withValues((mask & 1) != 0 ? macro.title : title, (mask & 2) != 0 ? macro.name : name,
			(mask & 4) != 0 ? macro.type : type);
	}

	public final Macro withValues(final String title, final String name, int type) {
		return new Macro(title, name, type);
	}

	public final String getName() {
		return name;
	}
	public final String getTitle() {
		return title;
	}
	public final int getType() {
		return type;
	}

	@Override
	public boolean equals(Object o) {
		if (this != o) {
			if (o instanceof Macro) {
				Macro other = (Macro) o;
				if (Objects.equals(title, other.title) && Objects.equals(name, other.name) && type == other.type) {
					return true;
				}
			}
			return false;
		}
		return true;
	}

	public final String getPrimaryImage() {
		// The type indexes the MacroIcons array directly, so it must lie within it; after clear
		// sets -1 this throws ArrayIndexOutOfBoundsException.
		return MacroIcons.getMacroIcons()[type].getPressed();
	}
	public final String getSecondaryImage() {
		return MacroIcons.getMacroIcons()[type].getRelease();
	}
	public final void clear() {
		this.title = "";
		this.name = "";
		this.type = -1;
	}

	@Override
	public int hashCode() {
		int result = (title != null ? title.hashCode() : 0) * 31;
		return (result + (name != null ? name.hashCode() : 0)) * 31 + Integer.hashCode(type);
	}

	public final void setName(String name){
		this.name=name;
	}
	public final void setTitle(String title){
		this.title=title;
	}
	public final void setType(int type){
		this.type=type;
	}

	@Override
	public String toString() {
		try {
			JSONObject json = new JSONObject();
			json.put("title", title);
			json.put("name", name);
			json.put("type", type);
			return json.toString();
		} catch (Throwable thrown) {
			// Rethrows any failure from JSONObject.put unchanged, checked or not, without
			// declaring it.
			throw sneakyThrow(thrown);
		}
	}

	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		throw (T) thrown;
	}
}
