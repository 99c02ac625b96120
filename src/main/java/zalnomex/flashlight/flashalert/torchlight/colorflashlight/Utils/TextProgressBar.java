/*
 * Draws a progress bar with a text label centred on top of the normal bar. The label starts as
 * "0/100", setText replaces it and setTextColor changes its paint. Both setters request a redraw,
 * and onDraw measures and centres the current text on every pass.
 */
package zalnomex.flashlight.flashalert.torchlight.colorflashlight.Utils;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.ProgressBar;

public class TextProgressBar extends ProgressBar
{
    private String text = "0/100";
    private Paint textPaint = new Paint();

    public TextProgressBar( Context context )
    {
        super( context );
        textPaint.setColor( Color.BLACK );
    }

    public TextProgressBar( Context context, AttributeSet attrs )
    {
        super( context, attrs );
        textPaint.setColor( Color.BLACK );
    }

    public TextProgressBar( Context context, AttributeSet attrs, int defStyle )
    {
        super( context, attrs, defStyle );
        textPaint.setColor( Color.BLACK );
    }

    @Override
    public synchronized void onDraw( Canvas canvas )
    {
        super.onDraw( canvas );
        Rect bounds = new Rect();
        // The size is reset to 30 pixels on every draw.
        textPaint.setTextSize(30);
        textPaint.getTextBounds( text, 0, text.length(), bounds );
        // Subtracting the bounds' centre, not half the text width, also corrects for how far the
        // glyphs sit from the baseline. This centres the text both across and down.
        int x = getWidth() / 2 - bounds.centerX();
        int y = getHeight() / 2 - bounds.centerY();
        canvas.drawText( text, x, y, textPaint );
    }

    public synchronized void setText( String text )
    {
        this.text = text;
        drawableStateChanged();
        invalidate();
    }

    public void setTextColor( int color )
    {
        textPaint.setColor( color );
        drawableStateChanged();
        invalidate();
    }
}
