/*
 * Binds one Macro to a title label, a name label and a Fresco image view. bind shows the macro's
 * text and its released image, and clear shows an add icon instead. setMacro swaps the macro,
 * after which bind refreshes the views, and showPrimaryImage and showSecondaryImage switch between
 * the pressed and released images.
 */
package com.t788.firstheadandroid.thermaltake;

import android.view.View;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;

public final class MacroViewHolder {
	private Macro macro;
	private final TextView title;
	private final TextView name;
	private final SimpleDraweeView icon;

	public MacroViewHolder(final Macro macro, final TextView title, final TextView name, final SimpleDraweeView icon) {
		this.macro = macro;
		this.title = title;
		this.name = name;
		this.icon = icon;
	}

	public final SimpleDraweeView getIcon() {
		return icon;
	}

	public final void showPrimaryImage() {
		this.icon.setImageURI(this.macro.getPrimaryImage());
	}

	public final void showSecondaryImage() {
		this.icon.setImageURI(this.macro.getSecondaryImage());
	}

	/**
	 * This also empties the bound Macro object itself, not just the views.
	 */
	public final void clear() {
		this.title.setVisibility(View.GONE);
		this.name.setVisibility(View.GONE);
		this.macro.clear();
		this.icon.setImageURI(MacroIcons.getAddIconUri());
	}

	public final void setMacro(Macro macro){
		this.macro=macro;
	}

	/**
	 * Restores the visibility that clear removed before filling in the text.
	 */
	public final void bind() {
		this.title.setVisibility(View.VISIBLE);
		this.name.setVisibility(View.VISIBLE);
		this.title.setText(this.macro.getTitle());
		this.name.setText(this.macro.getName());
		this.icon.setImageURI(this.macro.getSecondaryImage());
	}
}
