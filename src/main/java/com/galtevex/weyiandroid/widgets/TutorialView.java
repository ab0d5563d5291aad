/*
 * Draws a tutorial overlay: a dark, partly transparent layer with circular openings, white arrows
 * on top, and a caption placed in a parent view just above an arrow's tail. addArrow stores arrows
 * and regroups them into one animated and one static path, and addCircle records the openings.
 * onDraw paints all of these and keeps requesting frames while animated arrows exist. Any touch
 * notifies the listener, and dismissView hides the overlay and detaches the caption.
 */
package com.galtevex.weyiandroid.widgets;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.galtevex.weyiandroid.R;

import java.util.ArrayList;

public class TutorialView extends View {

    public static final float TIP_FRAME_PADDING = 15;
    /**
     * The three paints are static, so each new instance replaces them for every instance.
     */
    private static Paint paint;
    private static Paint circlePaint;
    private static Paint backPaint;
    public static final float LINE_WIDTH = 5;
    private Context context;
    private Path pathAnimated;
    public static final String VIEW_COLOR = "#000000";
    public static final String ARROW_COLOR = "#FFFFFF";
    public static final float VIEW_ALPHA = 0.8f;
    public static final float DRAW_ANIMATION_SPEED = 30;
    /**
     * Dash length starts at 0 with an endless gap, so nothing of an animated path shows at first;
     * onDraw grows the dash to reveal the path progressively.
     */
    float[] dashes = {0, Float.MAX_VALUE};
    private Path pathNoAnimation;
    private TutorialViewCallBack m_listener;
    private ArrayList<Arrow> arrows;
    private ArrayList<TutorialView> views;
    private ArrayList<CircleView> circles;
    TextView textView;

    public class CircleView {
        Point centerPoint;
        int radius;

        public CircleView(Point centerPoint, int radius) {
            this.centerPoint = centerPoint;
            this.radius = radius;
        }
    }

    public TutorialView(Context context) {
        super(context);
        this.context = context;
        // setAlpha exists only from API 11; it makes the whole view, arrows included, 80% opaque.
        if (Build.VERSION.SDK_INT >= 11)
            setAlpha(VIEW_ALPHA);
        arrows = new ArrayList<>();
        circles = new ArrayList<>();
        paint = new Paint();
        paint.setColor(Color.parseColor(ARROW_COLOR));
        paint.setStrokeWidth(LINE_WIDTH);
        paint.setAntiAlias(true);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setStyle(Paint.Style.STROKE);

        circlePaint = new Paint();
        circlePaint.setColor(Color.parseColor(VIEW_COLOR));
        circlePaint.setStrokeWidth(LINE_WIDTH);
        circlePaint.setAntiAlias(true);
        circlePaint.setStrokeCap(Paint.Cap.ROUND);
        circlePaint.setStrokeJoin(Paint.Join.ROUND);
        circlePaint.setStyle(Paint.Style.STROKE);

        backPaint = new Paint();
        backPaint.setColor(Color.parseColor(VIEW_COLOR));
        backPaint.setStrokeWidth(LINE_WIDTH);
        backPaint.setAntiAlias(true);
        backPaint.setStrokeCap(Paint.Cap.ROUND);
        backPaint.setStrokeJoin(Paint.Join.ROUND);
        backPaint.setStyle(Paint.Style.FILL);

    }

    /**
     * Clamps each coordinate to the rectangle. Example: rect left 10, top 10, right 100, bottom 50
     * and point (150, 30) give (100, 30); a point inside is returned unchanged.
     */
    private Point getClosestPointInRectToPoint(Rect rect, Point point) {
        float x, y;
        float l = rect.left, t = rect.top, r = rect.right, b = rect.bottom;
        if (point.x < l) {
            x = l;
        } else if (point.x > r) {
            x = r;
        } else {
            x = point.x;
        }
        if (point.y < t) {
            y = t;
        } else if (point.y > b) {
            y = b;
        } else {
            y = point.y;
        }
        return new Point((int) x, (int) y);
    }

    /**
     * Both paths are rebuilt after each addition, so the next draw uses the new arrow.
     */
    public void addArrow(Arrow arrow) {
        arrows.add(arrow);
        generatePath();
    }

    public void addCircle(Point point, int radius) {
        circles.add(new CircleView(point, radius));
    }

    private void generatePath() {
        Path path = new Path();
        Path pathNoAni = new Path();
        for (Arrow arrow : arrows) {
            if (arrow.getAnimated())
                path.addPath(arrow.getPath());
            else
                pathNoAni.addPath(arrow.getPath());
        }
        this.pathAnimated = path;
        this.pathNoAnimation = pathNoAni;
    }

    @Override
    public void onDraw(Canvas canvas) {

        super.onDraw(canvas);
        // Nothing is drawn without at least one circle and one arrow. Since arrows only grow
        // through addArrow, which calls generatePath, both paths are set whenever this branch
        // draws.
        if (circles.isEmpty())
            return;
        if (arrows.isEmpty()) {
            Log.i("TutorialView", "No Arrows to Draw!");
            return;
        } else {
            // The rectangle is traced down, right, then up, opposite to the clockwise circles, so
            // under the default winding fill each circle interior is left uncovered; where two
            // circles overlap the windings no longer cancel and that area is filled.
            Path backPath = new Path();
            backPath.moveTo(0, 0);
            backPath.lineTo(0, getHeight());
            backPath.lineTo(getWidth(), getHeight());
            backPath.lineTo(getWidth(), 0);
            backPath.lineTo(0, 0);
            for (CircleView circleView : circles) {
                Path circlePath = new Path();
                circlePath.addCircle(circleView.centerPoint.x, circleView.centerPoint.y, circleView.radius, Path.Direction.CW);
                backPath.addPath(circlePath);
            }
            canvas.drawPath(backPath, backPaint);
            if (!pathAnimated.isEmpty()) {
                // Each frame lengthens the dash by 30 px; after ten frames the first 300 px of the
                // animated arrows are visible. invalidate schedules the next frame, so drawing
                // repeats as long as animated arrows exist.
                dashes[0] += DRAW_ANIMATION_SPEED;
                paint.setPathEffect(new DashPathEffect(dashes, 0));
                canvas.drawPath(pathAnimated, paint);
                invalidate();
            }
            if (!pathNoAnimation.isEmpty()) {
                // The paint is shared with the animated path, so its dash effect must be cleared
                // to draw static arrows solid.
                paint.setPathEffect(null);
                canvas.drawPath(pathNoAnimation, paint);
            }
        }


    }

    /**
     * Only the arrow's tail is read here; the arrow is not added to this view's paths. The caption
     * is built only when the text contains fontHighLight.
     */
    public void addTextViewAndArrow(final String text, Arrow arrow, ViewGroup reference, final Activity activity, final String fontHighLight) {

        Point position = arrow.tail;
        textView = new TextView(context);
        if (!text.contains(fontHighLight)) return;
        // Only the first occurrence is highlighted. Example: text "Tap Start now" with highlight
        // "Start" gives start 4 and end 9; the font span covers 0 to 4, the image span 4 to 9 and
        // the trailing font span 9 to 13.
        int highLightStart = text.indexOf(fontHighLight);
        int highLightEnd = highLightStart + fontHighLight.length();
        SpannableString spannable = new SpannableString(text);
        final Typeface font = Typeface.createFromAsset(activity.getAssets(), "aaaa.TTF");
        spannable.setSpan(new CustomTypefaceSpan("", font), 0, highLightStart, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        Drawable d = getResources().getDrawable(R.drawable.text_background);
        // The drawable is sized to the measured text width plus 20 px, by 60 px, and drawn first;
        // the text is then drawn in white 10 px from the span start, leaving 10 px on each side.
        // The paint passed in is changed and not restored.
        spannable.setSpan(new ImageSpan(d) {

            @Override
            public void draw(Canvas canvas, CharSequence text, int start, int end, float x,
                             int top, int y, int bottom, Paint paint) {
                paint.setTypeface(font);
                paint.setTextSize(50);
                int textLen = Math.round(paint.measureText(text, start, end));
                getDrawable().setBounds(0, 0, textLen + 20, 60);
                super.draw(canvas, text, start, end, x, top, y, bottom, paint);
                paint.setColor(Color.WHITE);
                paint.setTypeface(font);
                paint.setTextSize(50);
                canvas.drawText(text.subSequence(start, end).toString(), x + 10, y, paint);
            }

        }, highLightStart, highLightEnd, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        // Skipped when the highlight ends the text, since that span would be empty.
        if (highLightEnd != text.length())
            spannable.setSpan(new CustomTypefaceSpan("", font), highLightEnd, text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        textView.setText(spannable);
        textView.setTextColor(Color.WHITE);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, 50);
        textView.setLineSpacing(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (float) 2, getResources().getDisplayMetrics()),
                1);
        // The width is capped at the display width and the height is left free, so the measured
        // height reflects line wrapping; it is then raised to at least 100 px.
        int widthSpec = View.MeasureSpec.makeMeasureSpec(activity.getWindowManager().getDefaultDisplay().getWidth(), View.MeasureSpec.AT_MOST);
        int heightSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        textView.measure(widthSpec, heightSpec);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                Math.max(textView.getMeasuredHeight(), 100));
        // Puts the caption's bottom edge at the tail's y. Example: tail y 600 and measured height
        // 140 give a top margin of 460, spanning 460 to 600.
        params.topMargin = position.y - Math.max(textView.getMeasuredHeight(), 100);
        params.gravity = Gravity.CENTER_HORIZONTAL;
        reference.addView(textView, params);
        textView.setGravity(Gravity.CENTER_HORIZONTAL);


    }

    /**
     * Measures plain text at a pixel size, wrapped to deviceWidth, without attaching the view.
     */
    public static int getHeight(Context context, String text, int textSize, int deviceWidth) {
        TextView textView = new TextView(context);
        textView.setText(text);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
        int widthSpec = View.MeasureSpec.makeMeasureSpec(deviceWidth, View.MeasureSpec.AT_MOST);
        int heightSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        textView.measure(widthSpec, heightSpec);
        return textView.getMeasuredHeight();
    }

    public void enablePageIndex (int pageIndex, int totalPages) {
    }

    public void setM_listener(TutorialViewCallBack m_listener) {
        this.m_listener = m_listener;
    }

    /**
     * Hides this view, then hides the caption and removes it from its parent if it has one.
     */
    public void dismissView(Boolean animated) {
        setVisibility(GONE);
        if (textView != null)
            textView.setVisibility(GONE);
        if (textView != null && textView.getParent() != null)
            ((ViewGroup)textView.getParent()).removeView(textView);
    }

    /**
     * Any touch ends the tutorial: the listener hears onTouchFinish before the view hides.
     * Returning false means the rest of the gesture is not delivered here.
     */
    public boolean onTouchEvent(MotionEvent event) {
        if (m_listener != null)
            m_listener.onTouchFinish(this);
        dismissView(true);
        return false;
    }
}
