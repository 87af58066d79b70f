/*
 * Draws the ImageView's bitmap as a circle that spans the view's shorter side, scaled like
 * centre-crop so the circle is covered, and can stroke a ring inside its edge. The constructor
 * reads the border width and colour once from the layout attributes. onDraw builds a new shader
 * from the current drawable on each pass, so a newly loaded picture shows on the next draw.
 */
package com.torranor.tangsong.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.torranor.tangsong.R;

/**
 * ImageView that draws its picture centre-cropped into a circle, with an optional ring from the
 * app:border_width / app:border_color attributes.
 */
public class CircleImageView extends ImageView {
	private int borderWidth;
	private Paint bitmapPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private Paint borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private Matrix matrix = new Matrix();

	public CircleImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.CircleImageView);
		// The default of 0 means no ring is drawn.
		borderWidth = a.getDimensionPixelSize(R.styleable.CircleImageView_border_width, 0);
		borderPaint.setColor(a.getColor(R.styleable.CircleImageView_border_color, Color.WHITE));
		// The TypedArray must be recycled once its values have been read.
		a.recycle();
		borderPaint.setStyle(Paint.Style.STROKE);
		borderPaint.setStrokeWidth(borderWidth);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// Pictures from resources and ImageLoader are BitmapDrawables; anything else (or nothing)
		// is drawn as a plain ImageView would.
		if (!(getDrawable() instanceof BitmapDrawable)) {
			super.onDraw(canvas);
			return;
		}
		Bitmap bitmap = ((BitmapDrawable) getDrawable()).getBitmap();
		int w = getWidth();
		int h = getHeight();
		// The larger of the two ratios makes the bitmap cover the whole view. For example, a
		// 200x100 bitmap in a 100x100 view gives max(0.5, 1.0) = 1.0, so the picture stays 200
		// wide and is cropped at the sides.
		float scale = Math.max(w / (float) bitmap.getWidth(), h / (float) bitmap.getHeight());
		matrix.setScale(scale, scale);
		// Centres the scaled bitmap; in that example the x offset is (100 - 200) / 2 = -50.
		matrix.postTranslate((w - bitmap.getWidth() * scale) / 2, (h - bitmap.getHeight() * scale) / 2);
		BitmapShader shader = new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
		shader.setLocalMatrix(matrix);
		bitmapPaint.setShader(shader);
		float radius = Math.min(w, h) / 2f;
		canvas.drawCircle(w / 2f, h / 2f, radius, bitmapPaint);
		if (borderWidth > 0) {
			// A stroke is centred on its path, so pulling the radius in by half the width keeps
			// the whole ring inside the picture's circle.
			canvas.drawCircle(w / 2f, h / 2f, radius - borderWidth / 2f, borderPaint);
		}
	}
}
