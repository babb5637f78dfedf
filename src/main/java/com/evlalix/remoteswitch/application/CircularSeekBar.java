package com.evlalix.remoteswitch.application;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

public class CircularSeekBar extends View {
    //Context used to initialize other objects inside this class.
    private Context mContext;
    //Current marker angle, shared across instances.
    private static int angle = 135;
    //Measured view size.
    private volatile int width, height;
    //Parameters for the progress arc.
    private volatile float left, right, top, bottom, outerRadius, innerRadius, cx, cy, dx;
    private float dy;
    //Text size and marking dot diameter, scaled in onMeasure.
    int textSize = 100, markingDia = 10;
    //Rects for the Swipe meter.
    private volatile RectF rect = new RectF(), innerRect = new RectF();
    //Values for start angle and swipe angle of the progress bar
    private final int startAngle = 135, swipeAngle = 270;
    //The marker image.
    private Bitmap progressMark, progressMarkPressed;
    private OnSeekChangeListener mListener = new OnSeekChangeListener() {
        @Override
        public void onProgressChange(CircularSeekBar view, int newProgress) {
            con.restartTimerOnTouch();
        }
    };
    //flags to check the states of the marker.
    private boolean IS_PRESSED = false;
    private boolean CALLED_FROM_ANGLE = false;
    volatile boolean measured = false;
    /**
     * Static fields are shared by every instance, so the most recently constructed seek bar
     * decides the connection, the frame and the panel for all of them.
     */
    private static BluetoothLeUart uart;
    private static int index;
    private static String buttonName;
    private static int buttonStatus;
    private static byte[] switchData;
    private static int gattNo;
    private float adjustmentFactor = 100;
    private static ControlPanel con;
    private int maxProgress = 11;
    private static int progress;
    private volatile int progressPercent;
    private static boolean connectState;
    private boolean SHOW_SEEKBAR = true;
    private int barWidth = 30;

    public CircularSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        initDrawable();
    }

    public CircularSeekBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mContext = context;
        initDrawable();
    }

    public CircularSeekBar(Context context, BluetoothLeUart uart, int index, String text, int switchStatus, byte[] sData, int
            gattServerNo, ControlPanel controlPanel, boolean state) {
        super(context);
        mContext = context;
        CircularSeekBar.uart = uart;
        CircularSeekBar.index = index;
        buttonName = text;                           //button name
        buttonStatus = switchStatus;
        switchData = sData;
        gattNo = gattServerNo;
        con = controlPanel;
        connectState = state;
        initDrawable();
    }

    public void initDrawable() {
        progressMark = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.scrubber_control_normal_holo);
        progressMarkPressed = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.scrubber_control_pressed_holo);
    }
    /*
        Sizes the arcs based on the measured width and height.
     */

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The first thing that happen is that we call the superclass
        // implementation of onMeasure. The reason for that is that measuring
        // can be quite a complex process and calling the super method is a
        // convenient way to get most of this complexity handled.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        /*
         * Setting width and height values from the measure specs.
         */
        width = MeasureSpec.getSize(widthMeasureSpec);
        height = MeasureSpec.getSize(heightMeasureSpec);
        int min = 0;
        if (width > height) {
            min = height;
        } else {
            min = width;
        }
        cx = width / 2;
        cy = height / 2;
        // Integer division runs before the values are stored. With min 600 this gives outerRadius
        // 200, barWidth 20, textSize 150, adjustmentFactor 60, markingDia 10 and innerRadius 180.
        outerRadius = min / 3;
        barWidth = min / 30;
        textSize = min / 4;
        adjustmentFactor = min / 10;
        markingDia = min / 60;
        innerRadius = outerRadius - barWidth;
        left = cx - outerRadius;
        right = cx + outerRadius;
        top = cy - outerRadius;
        bottom = cy + outerRadius;
        rect.set(left, top, right, bottom);
        innerRect.set(left + barWidth, top + barWidth, right - barWidth, bottom - barWidth);
        // Set only after every size is known, because onDraw spins until this is true.
        measured = true;
        invalidate();
    }

    private Paint circleColor = new Paint();
    private Paint innerColor = new Paint();
    private Paint circleRing = new Paint();
    private Paint markColor = new Paint();
    int textColor;

    {
        markColor.setColor(Color.parseColor("#ffced8f6"));
        circleColor.setColor(Color.parseColor("#ff33b5e5"));
        textColor = Color.parseColor("#ffced8f6");
        innerColor.setColor(Color.DKGRAY);         // backgroundcolor(innercircle)
        circleRing.setColor(Color.GRAY);               //ring color
        circleColor.setAntiAlias(true);
        innerColor.setAntiAlias(true);
        circleRing.setAntiAlias(true);
        circleColor.setStrokeWidth(25);
        innerColor.setStrokeWidth(25);
        circleRing.setStrokeWidth(25);
        circleColor.setStyle(Paint.Style.FILL);
    }

    @Override
    protected void onDraw(Canvas canvas) {

        // wait until onMeasure has set up the sizes
        while (!measured) {
        }

        // Measures from the arc start. The 60 degrees past the end of the 270 degree sweep snap to
        // full, and the rest of the gap snaps to zero, so a touch in the gap lands on the nearer
        // end.
        int progressAngle = angle + 360 - startAngle;
        progressAngle = progressAngle % 360;

        //setting start and end positions.
        if (progressAngle > swipeAngle && progressAngle < (swipeAngle + 60)) {
            progressAngle = swipeAngle;
        } else if (progressAngle >= (swipeAngle + 60)) {
            progressAngle = 0;
        }

        // The backdrop extends two bar widths beyond the ring.
        canvas.drawCircle(cx, cy, outerRadius + 2 * barWidth, innerColor);

        //Draw the ring arc on the canvas.
        canvas.drawArc(rect, startAngle, swipeAngle, true, circleRing);
        canvas.drawArc(rect, startAngle, progressAngle, true, circleColor);
        // Two degrees wider on each side so it covers the edges of both arcs below it, leaving
        // only a ring barWidth thick.
        canvas.drawArc(innerRect, startAngle - 2, swipeAngle + 4, true, innerColor);

        //Drawing the text on the screen
        Paint fontStyle = new Paint();
        fontStyle.setColor(textColor);
        fontStyle.setTextSize(textSize);

        int textHeight = textSize / 3;
        // Shows 0 to 5, one number per dot. The +10 lets a marker 10 degrees short of a dot count
        // for it: 44 gives 1, and 270 gives 5.
        String progress = String.valueOf((progressAngle + 10) / 54);
        canvas.drawText(progress, cx - textHeight, cy + textHeight, fontStyle);

        //draw points
        int r = (int) (outerRadius + barWidth / 2);
        for (int i = 0; i < 6; i++) {
            // Dots sit 54 degrees apart, 270 / 5, from the start to the end of the sweep.
            int i1 = i * 54;
            canvas.drawCircle(getXFromAngle(i1, r), getYFromAngle(i1, r), markingDia / 2, markColor);
        }

        //show the marker only when the seek bar is enabled
        if (SHOW_SEEKBAR) {
            int markWidth = progressMark.getWidth();
            int mw2 = progressMarkPressed.getWidth();
            if (markWidth < mw2) {
                markWidth = mw2;
            }
            r = (int) (innerRadius + barWidth / 2);
            dx = getXFromAngle(progressAngle, r);
            // Moves from the bar's centre line to the bitmap's top-left corner. The vertical
            // offset also uses the width, so the marker is assumed square.
            dx = dx - (markWidth / 2);
            dy = getYFromAngle(progressAngle, r);
            dy = dy - (markWidth / 2);
            //Drawing the finalized bitmap image onto the canvas.
            drawMarkerAtProgress(canvas);
        }
        super.onDraw(canvas);
    }

    /*
     * Method to draw the progress picture at an x, y specified in the
     * params.
     */
    public void drawMarkerAtProgress(Canvas canvas) {
        if (IS_PRESSED) {
            canvas.drawBitmap(progressMarkPressed, dx, dy, null);
        } else {
            canvas.drawBitmap(progressMark, dx, dy, null);
        }
    }

    /*
     * Method finds the x position of the marker
     */
    public float getXFromAngle(int progressAngle, int r) {
        float angleDeg = (progressAngle + startAngle) % 360;
        float x = (float) (cx + r * Math.cos(Math.toRadians(angleDeg)));
        return x;
    }

    /*
     * Method finds the y position of the marker.
     */
    public float getYFromAngle(int progressAngle, int r) {
        float angleDeg = (progressAngle + startAngle) % 360;
        float y = (float) (cy + r * Math.sin(Math.toRadians(angleDeg)));
        return y;
    }

    public int getAngle() {
        return angle;
    }

    //Set up the angle for the progress.
    public void setAngle(int angle) {
        CircularSeekBar.angle = angle;
        // The percentage is taken of the sweep from the start angle, snapped as getProgress does:
        // the start angle gives 0, and 279 gives progress 6, 55 percent.
        float percentage = getProgress() * 100.0f / getMaxProgress();
        float progress = percentage / 100f * getMaxProgress();

        setProgressPercent(Math.round(percentage));
        CALLED_FROM_ANGLE = true;
        setProgress(Math.round(progress));
    }

    /*
     * Sets the listener notified on progress changes.
     */
    public void setSeekChangeListener(OnSeekChangeListener l) {
        mListener = l;
    }

    public int getBarWidth() {
        return barWidth;
    }

    public void setBarWidth(int width) {
        barWidth = width;
    }

    public int getMaxProgress() {
        return maxProgress;
    }

    public int setMaxProgress(
            int maxProgress) {
        this.maxProgress = maxProgress;
        invalidate();
        return maxProgress;
    }

    public int getProgress() {
        int progressAngle = angle + 360 - startAngle;
        progressAngle = progressAngle % 360;

        if (progressAngle > swipeAngle && progressAngle < (swipeAngle + 60)) {
            progressAngle = swipeAngle;
        } else if (progressAngle >= (swipeAngle + 60)) {
            progressAngle = 0;
        }
        // The step is integer division: 270 / 11 = 24, so full sweep gives 270 / 24 = 11.
        // maxProgress must be 1 to 270, or the step becomes zero and this division throws.
        progress = progressAngle / (swipeAngle / maxProgress);

        return progress;
    }

    public interface OnSeekChangeListener {
        public void onProgressChange(CircularSeekBar view, int newProgress);
    }

    public int setProgress(
            int progress) {
        CircularSeekBar.progress = progress;
        // Reverses getProgress using the same integer step. Progress 6 gives (144 + 135) % 360 =
        // 279.
        angle = (progress * (swipeAngle / maxProgress) + startAngle) % 360;
        invalidate();
        return CircularSeekBar.progress;
    }

    public int getProgressPercent() {
        return progressPercent;
    }

    public void setProgressPercent(
            int progressPercent) {
        this.progressPercent = progressPercent;
    }

    public void setRingBackgroundColor(int color) {
        circleRing.setColor(color);
    }

    public void setBackGroundColor(int color) {
        innerColor.setColor(color);
    }

    public void setProgressColor(int color) {
        circleColor.setColor(color);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float x = event.getX();
        float y = event.getY();

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Check whether the user pressed on (or near) the pointer
                moved(x, y, false);
                break;
            case MotionEvent.ACTION_MOVE:
                moved(x, y, false);
                break;
            case MotionEvent.ACTION_UP:
                moved(x, y, true);
                break;
        }
        return true;
    }

    private void moved(float x, float y, boolean fromUp) {
        float distance = (float) Math.sqrt(Math.pow(x - cx, 2) + Math.pow(y - cy, 2));
        if (distance < outerRadius + adjustmentFactor && distance > innerRadius - adjustmentFactor) {
            IS_PRESSED = true;
            // Accepted only inside the band from innerRadius - adjustmentFactor to outerRadius +
            // adjustmentFactor. With min 600 that is 120 to 260 pixels from the centre.
            angle = (int) Math.toDegrees((Math.atan2(cy - y, x - cx)));        // (cy-y),(x-cx) -> y,-x
            // Converts the counterclockwise atan2 result into canvas degrees, which run clockwise
            // because y grows downward. A touch straight above the centre gives 90, stored as 270;
            // a touch below gives -90, stored as 450, which works the same as 90 after the later
            // modulo.
            angle = 360 - angle % 360;
            invalidate();
        }
        if (fromUp) {
            int progress = getProgress();
            // Shifts progress left and sets bit 0 to 1. Progress 5 gives 0x0B, and the maximum of
            // 11 gives 23, which fits in one byte.
            progress <<= 1;
            byte data = (byte) (progress | 1);
            // switchData must hold at least 9 bytes. The frame is sent only while connectState is
            // true.
            switchData[4] = 0x08;
            switchData[8] = data;
            if (connectState) uart.sendbyte(switchData, gattNo);

            IS_PRESSED = false;
            invalidate();
        }
        // Runs on every touch event, even outside the band. The default listener uses con, which
        // only the full constructor sets.
        mListener.onProgressChange(this, this.getProgress());
    }

    public float getAdjustmentFactor() {
        return adjustmentFactor;
    }

    public void setAdjustmentFactor(float adjFactor) {
        this.adjustmentFactor = adjFactor;
    }

    public boolean showSeekBar() {
        SHOW_SEEKBAR = true;
        return SHOW_SEEKBAR;
    }

    public void hideSeekBar() {
        SHOW_SEEKBAR = false;
    }
}
