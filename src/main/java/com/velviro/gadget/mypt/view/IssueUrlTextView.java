/*
 * A TextView that remembers the raw text and buffer type last given to setText and reports that
 * copy from getText and length. Each constructor installs an IssueUrlInputFilter bound to this
 * view. When layout bounds change, the saved text is set again.
 */
package com.velviro.gadget.mypt.view;

import android.content.Context;
import android.text.InputFilter;
import android.util.AttributeSet;
import android.widget.TextView;

public class IssueUrlTextView extends TextView {
	
	private CharSequence text;
	private BufferType bufferType;
	
	public IssueUrlTextView(Context context) {
		super(context);
		this.setFilters(new InputFilter[] { new IssueUrlInputFilter(this) });
	}

	public IssueUrlTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.setFilters(new InputFilter[] { new IssueUrlInputFilter(this) });
	}

	public IssueUrlTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.setFilters(new InputFilter[] { new IssueUrlInputFilter(this) });
	}
	
    @Override
    public CharSequence getText() {
    	// Returns the saved input, which can differ from the filtered text shown on screen.
    	return text;
    }
	
    @Override
    public int length() {
    	// Counts the saved text, so it agrees with getText.
    	return text.length();
    }
	
    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
    	// Re-applies the stored text when the layout bounds change so the filter runs again
    	// against the current view.
    	if (changed) {
    		setText(text, bufferType);
    	}
    	super.onLayout(changed, left, top, right, bottom);
    }

	@Override
	public void setText(CharSequence text, BufferType type) {
		// Saved before delegating so that onLayout can replay this input later.
		this.text = text;
		this.bufferType = type;
		super.setText(text, type);
	}

}
