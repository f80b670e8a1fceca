package com.dorvofen.mapping.model;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.util.DisplayMetrics;
import android.util.TypedValue;

import java.util.ArrayList;
import java.util.List;

final class IconGenerator {
    private IconGenerator() { }

    /**
     * Make an icon out of the bitmap with the label drawn below it.
     *
     * @param context    The context
     * @param poiLabel the poiLabel to use in the icon
     * @param bitmap     the bitmap to add to the icon
     * @return An icon
     */
    static Icon makeIcon(Context context, String poiLabel, Bitmap bitmap){
        // Labels longer than 20 characters wrap at spaces. A line is cut at the last space once it
        // runs past 20 characters from its start. A word with no space after the line start is
        // never split. A null label throws at length().
        List<String> textLines = new ArrayList<>();
        String widestLine = "";

        if( poiLabel.length() > 20 ) {
            // Split poiLabel into lines at spaces
            int lastSpace=0;
            int start=0;
            for( int i=0;i<poiLabel.length();i++){
                // Update most recent space
                if (poiLabel.charAt(i) == ' '){
                    lastSpace = i;
                }
                // If current line length exceeds maximum allowed characters, add
                // substring from line start to previous space to the lines
                // Condition added to keep from exceeding label size
                if( (i-start)>20 && lastSpace>start) {
                    textLines.add(poiLabel.substring(start, lastSpace));

                    int len = lastSpace-start;
                    if (len > widestLine.length()){
                        widestLine = poiLabel.substring(start,lastSpace);
                    }

                    // Storing location of most recent space
                    // Used to create substring
                    start = lastSpace;
                }
            }
            //now the leftovers on last
            textLines.add(poiLabel.substring(start));
            int len = poiLabel.substring(start).length();
            if (len > widestLine.length()){
                widestLine = poiLabel.substring(start);
            }
        } else {
            widestLine = poiLabel;
            textLines.add(poiLabel);
        }

        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // Padding is 4dp. At a density of 2 that is 8 px.
        float indent = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4, metrics);
        float fontSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 12, metrics);

        Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        textPaint.setTextSize(fontSize);


        // Get the text bounds
        final Rect textBounds = new Rect();
        textPaint.getTextBounds(widestLine, 0, widestLine.length(), textBounds);

        // Get the text width and the height of all lines
        textPaint.setTextAlign(Paint.Align.CENTER);
        float width = textBounds.width();
        // Each line takes one ascent-to-descent height, so three lines need three of these.
        float height = (textPaint.descent() - textPaint.ascent()) * textLines.size();

        // Example: a 48 px bitmap, 100 px of text and 8 px of indent give a width of 108. The text
        // is measured on the widest line only.
        final int finalWidth = Math.max(bitmap.getWidth(), (int) width) + (int) indent;
        int finalHeight = (int) (height + indent + bitmap.getHeight());

        final Bitmap icon = Bitmap.createBitmap(finalWidth, finalHeight, Bitmap.Config.ARGB_8888);

        Canvas canvas = new Canvas(icon);

        final Paint backgroundPaint = new Paint();
        backgroundPaint.setStyle(Paint.Style.STROKE);
        backgroundPaint.setTextSize(fontSize);
        backgroundPaint.setTextAlign(Paint.Align.CENTER);
        // The 6 px white stroke is drawn under the text as an outline. It must be drawn before
        // textPaint, or it would cover the glyphs.
        backgroundPaint.setStrokeWidth(6.0f);
        backgroundPaint.setColor(Color.WHITE);

        float centerX = finalWidth / 2.0f;
        // This is the baseline of the first line: half a line height below the bitmap plus the
        // padding.
        float centerY = bitmap.getHeight() + indent + (textPaint.descent() - textPaint.ascent()) / 2;

        for (String line : textLines){
            canvas.drawText(line, centerX, centerY, backgroundPaint);
            canvas.drawText(line, centerX, centerY, textPaint);
            centerY += (textPaint.descent() - textPaint.ascent());
        }

        // The bitmap sits centred horizontally at the top, with the text block below it.
        canvas.drawBitmap(bitmap, finalWidth / 2 - bitmap.getWidth() / 2, 0.0f, textPaint);

        Icon generatedIcon = new Icon();
        generatedIcon.bitmap = icon;
        // The anchor sits at the bitmap's vertical centre, not at the icon's bottom. Example: a 40
        // px bitmap in an 80 px icon gives 0.25.
        generatedIcon.anchor = new PointF(0.5f, ((float) bitmap.getHeight() / 2) / icon.getHeight());
        return generatedIcon;
    }

    static class Icon {
        Bitmap bitmap;
        PointF anchor;
    }
}
