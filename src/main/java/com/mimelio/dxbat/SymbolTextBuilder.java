/*
 * Shows a short run of symbols in a TextView: a change of symbol adds "_" for 1 or "^" otherwise,
 * and a repeated symbol adds "." at most once per delay milliseconds. Text is set through the
 * poster when one exists and directly otherwise, and isBusy reports whether a view is attached.
 */
package com.mimelio.dxbat;

import android.widget.TextView;

import java.util.concurrent.atomic.AtomicBoolean;

public class SymbolTextBuilder {
	public interface UiPoster {
		void post(Runnable task);
	}

	private UiPoster poster = null;
	private long delay = 100;
	private long nextUpdate = 0;
	private int symbolCount = 0;
	private int maxSymbols = 3;
	private int lastSymbol = 0;
	private String text = "";
	private TextView view = null;
	private AtomicBoolean busy = new AtomicBoolean(false);
	private Runnable updateTask = new Runnable() {
		@Override
		public void run() {
			view.setText(text);
		}
	};

	void append(int symbol, long time) {
		if (view == null)
			return;
		boolean rebuild = false;
		// With maxSymbols 3 the text holds at most four symbols, and the fifth one starts again
		// from empty text.
		if (symbolCount > maxSymbols) {
			text = "";
			symbolCount = 0;
		}
		if (symbol != lastSymbol) {
			text += (symbol == 1) ? "_" : "^";
			lastSymbol = symbol;
			rebuild = true;
		} else if (time > nextUpdate) {
			text += ".";
			rebuild = true;
		}
		if (rebuild) {
			symbolCount++;
			nextUpdate = time + delay;
			postUpdate();
		}
	}

	boolean isBusy() {
		return busy.get();
	}

	void resetSymbol() {
		lastSymbol = 0;
	}

	public void setMaxSymbols(int maxSymbols) {
		this.maxSymbols = maxSymbols;
	}

	public void setDelay(long delay) {
		this.delay = delay;
	}

	void setView(TextView view) {
		this.view = view;
		busy.set(view != null);
	}

	protected void postUpdate() {
		if (poster != null) {
			poster.post(updateTask);
		} else {
			view.setText(text);
		}
	}
}
