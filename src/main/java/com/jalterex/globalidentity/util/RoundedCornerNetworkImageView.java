/*
 * Loads an image through Volley and draws it clipped. With isCircular set, the image is drawn as a
 * circle centred in the view, with an optional stroked ring in circleColor; otherwise it is drawn
 * as a rectangle with corners of the given radius. The shape is inset on every side by margin. All
 * five settings come from layout attributes read in the constructor, and the layout's android:src
 * doubles as the default image.
 */
package com.jalterex.globalidentity.util;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import com.android.volley.toolbox.NetworkImageView;
import com.jalterex.globalidentity.R;

/**
 * A Volley NetworkImageView that draws its image with rounded corners, or as a circle with an
 * optional ring around it.
 */
public class RoundedCornerNetworkImageView extends NetworkImageView {

	private boolean isCircular;
	private float radius;
	private float margin;
	private boolean drawCircle;
	private int circleColor;

	public RoundedCornerNetworkImageView(Context context) {
		this(context, null);
	}

	public RoundedCornerNetworkImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.RoundedCornerNetworkImageView);
		isCircular = a.getBoolean(R.styleable.RoundedCornerNetworkImageView_isCircular, false);
		// Dimensions come back in pixels. Missing attributes give 0, which means square corners
		// and no inset.
		radius = a.getDimension(R.styleable.RoundedCornerNetworkImageView_radius, 0);
		margin = a.getDimension(R.styleable.RoundedCornerNetworkImageView_margin, 0);
		drawCircle = a.getBoolean(R.styleable.RoundedCornerNetworkImageView_drawCircle, false);
		circleColor = a.getColor(R.styleable.RoundedCornerNetworkImageView_circleColor, Color.WHITE);
		a.recycle();
		// Volley's layout pass shows the default image, or none, while no picture is loaded: the
		// layout's android:src and any placeholder set later serve as that default.
		setDefaultImageResId(attrs == null ? 0 : attrs.getAttributeResourceValue("http://schemas.android.com/apk/res/android", "src", 0));
	}

	@Override
	public void setImageResource(int resId) {
		// Keeps Volley's default image in step, so a later layout pass falls back to this resource
		// and not an older one.
		setDefaultImageResId(resId);
		super.setImageResource(resId);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		Drawable drawable = getDrawable();
		// Drawables that are not bitmaps, and a view that has not been measured yet, are drawn
		// unclipped by the superclass.
		if (!(drawable instanceof BitmapDrawable) || ((BitmapDrawable) drawable).getBitmap() == null || getWidth() == 0 || getHeight() == 0) {
			super.onDraw(canvas);
			return;
		}
		// The bitmap is stretched to the view size without keeping its aspect ratio, so the shader
		// maps it pixel for pixel onto the view.
		Bitmap bitmap = Bitmap.createScaledBitmap(((BitmapDrawable) drawable).getBitmap(), getWidth(), getHeight(), true);
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setShader(new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
		RectF rect = new RectF(margin, margin, getWidth() - margin, getHeight() - margin);
		if (isCircular) {
			// Example: a 100x80 view with margin 4 gives a 92x72 rect centred at (50,40), and r =
			// 36.
			float r = Math.min(rect.width(), rect.height()) / 2;
			canvas.drawCircle(rect.centerX(), rect.centerY(), r, paint);
			if (drawCircle) {
				Paint ring = new Paint(Paint.ANTI_ALIAS_FLAG);
				ring.setStyle(Paint.Style.STROKE);
				// The stroke is centred on the circle's edge; its width equals the margin but is
				// never below 2 px.
				ring.setStrokeWidth(Math.max(margin, 2));
				ring.setColor(circleColor);
				canvas.drawCircle(rect.centerX(), rect.centerY(), r, ring);
			}
		} else {
			canvas.drawRoundRect(rect, radius, radius, paint);
		}
	}
}
