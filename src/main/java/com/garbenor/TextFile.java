package com.garbenor;

import com.badlogic.gdx.utils.Disposable;

public class TextFile implements Disposable {
	/**
	 * Package-private, so only com.garbenor code constructs these.
	 */
	TextFile(String text)
	{
		this.text = text;
	}
	private String text = "";
	@Override
	public void dispose() {
		text = null;
	}
	/**
	 * Returns null after dispose.
	 */
	public String getText()
	{
		return text;
	}
	
	

}
