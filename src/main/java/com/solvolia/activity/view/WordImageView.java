package com.solvolia.activity.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * Image button whose placeholder image has no word: it writes its contentDescription over the
 * image, white on a dark band, so the word shows and hides with the button itself.
 */
public class WordImageView extends ImageView {
	private final Paint text = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint band = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final RectF box = new RectF();

	public WordImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		text.setColor(Color.WHITE);
		text.setTextAlign(Paint.Align.CENTER);
		band.setColor(0xB0000000);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		CharSequence word = getContentDescription();
		if (word == null || word.length() == 0) {
			return;
		}
		String s = word.toString();
		float dp = getResources().getDisplayMetrics().density;
		// 13sp, made smaller where the word is wider than the button
		text.setTextSize(13 * getResources().getDisplayMetrics().scaledDensity);
		float width = text.measureText(s);
		float room = getWidth() - 4 * dp;
		if (width > room) {
			text.setTextSize(text.getTextSize() * room / width);
			width = room;
		}
		Paint.FontMetrics fm = text.getFontMetrics();
		float x = getWidth() / 2f;
		float y = getHeight() / 2f;
		float half = (fm.descent - fm.ascent) / 2f;
		box.set(x - width / 2f - 2 * dp, y - half, x + width / 2f + 2 * dp, y + half);
		canvas.drawRoundRect(box, 3 * dp, 3 * dp, band);
		canvas.drawText(s, x, y - (fm.ascent + fm.descent) / 2f, text);
	}
}
