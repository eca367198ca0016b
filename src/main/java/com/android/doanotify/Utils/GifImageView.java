/*
 * Draws a GIF resource frame by frame with android.graphics.Movie. setGifImageResource decodes the
 * resource and restarts the clock, onMeasure sizes the view to the movie, and onDraw picks the
 * frame from the time since that start.
 */
package com.android.doanotify.Utils;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Movie;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;

/**
 * Plays a GIF resource with android.graphics.Movie. Where Movie cannot decode it, nothing is
 * drawn.
 */
public class GifImageView extends View {
    private Movie mMovie;
    private long mStart;

    public GifImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setGifImageResource(int id) {
        mMovie = Movie.decodeStream(getResources().openRawResource(id));
        mStart = SystemClock.uptimeMillis();
        requestLayout();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (mMovie == null) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        } else {
            setMeasuredDimension(mMovie.width(), mMovie.height());
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (mMovie != null) {
            int duration = mMovie.duration();
            // The frame time is the elapsed ms modulo the duration: 2500 ms elapsed in a 1000 ms
            // movie gives 500. A duration of zero always shows time 0.
            mMovie.setTime(duration > 0 ? (int) ((SystemClock.uptimeMillis() - mStart) % duration) : 0);
            mMovie.draw(canvas, 0, 0);
            invalidate();
        }
    }
}
