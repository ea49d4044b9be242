/*
 * EditText that paints its own background: a white fill, then a hairline rectangle in the bottom
 * color around its measured bounds, both drawn beneath the normal text rendering.
 */
package com.solvolia.activity.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.EditText;

import com.solvolia.activity.R;

public class MySuggestEditor extends EditText{
	private Paint background;
	private Paint rectLine;
	public MySuggestEditor(Context context) {
		super(context);
		inint();
	}

	public MySuggestEditor(Context context, AttributeSet attrs) {
		super(context, attrs);
		inint();
	}

	public MySuggestEditor(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		inint();
	}
	/**
	 * All three constructors call this, so every inflation path gets the stroke paint; onDraw
	 * fills with the color resource directly rather than through background.
	 */
	private void inint(){
		background=new Paint(Paint.ANTI_ALIAS_FLAG);
		background.setColor(getResources().getColor(R.color.white));
		rectLine=new Paint(Paint.ANTI_ALIAS_FLAG);
		rectLine.setColor(getResources().getColor(R.color.bottom));
		rectLine.setStyle(Paint.Style.STROKE);
	}
	@Override
	protected void onDraw(Canvas canvas) {
		// These are drawn before super.onDraw, so text and cursor land on top of the fill and
		// border; reversing the order would cover them.
		canvas.drawColor(getResources().getColor(R.color.white));
		canvas.drawRect(0, 0, getMeasuredWidth(), getMeasuredHeight(), rectLine);
		super.onDraw(canvas);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}



}
