/*
 * Stand-in for the fast-scroll alphabet index RecyclerView library, which no registry this build
 * reaches serves: a RecyclerView with an index bar on its right edge showing the sections of its
 * adapter (a SectionIndexer, e.g. A–Z); touching a letter scrolls to that section's first row.
 * Only the setters the app calls are here.
 */
package fastscroll.app.fastscrollalphabetindex;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.SectionIndexer;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

public class AlphabetIndexFastScrollRecyclerView extends RecyclerView {

    private final Paint barPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int textColor = Color.DKGRAY;
    private int highlightTextColor = Color.BLACK;
    private boolean highlightVisible = true;
    private float barAlpha = 0.6f;
    private int currentSection = -1;

    public AlphabetIndexFastScrollRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        barPaint.setColor(Color.LTGRAY);
        setIndexTextSize(12);
    }

    public void setIndexTextSize(int sp) {
        textPaint.setTextSize(sp * getResources().getDisplayMetrics().scaledDensity);
        invalidate();
    }

    public void setIndexBarTextColor(String color) {
        textColor = Color.parseColor(color);
        invalidate();
    }

    public void setIndexBarColor(String color) {
        barPaint.setColor(Color.parseColor(color));
        invalidate();
    }

    public void setIndexbarHighLateTextColor(String color) {
        highlightTextColor = Color.parseColor(color);
        invalidate();
    }

    public void setIndexBarHighLateTextVisibility(boolean visible) {
        highlightVisible = visible;
        invalidate();
    }

    public void setIndexBarTransparentValue(float alpha) {
        barAlpha = alpha;
        invalidate();
    }

    private String[] sections() {
        if (getAdapter() instanceof SectionIndexer) {
            Object[] objects = ((SectionIndexer) getAdapter()).getSections();
            String[] sections = new String[objects.length];
            for (int i = 0; i < objects.length; i++) sections[i] = String.valueOf(objects[i]);
            return sections;
        }
        return new String[0];
    }

    private float barWidth() {
        return textPaint.getTextSize() * 2;
    }

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);
        String[] sections = sections();
        if (sections.length == 0) return;
        float left = getWidth() - barWidth();
        barPaint.setAlpha((int) (255 * barAlpha));
        canvas.drawRect(left, 0, getWidth(), getHeight(), barPaint);
        float step = (float) getHeight() / sections.length;
        for (int i = 0; i < sections.length; i++) {
            boolean highlighted = highlightVisible && i == currentSection;
            textPaint.setColor(highlighted ? highlightTextColor : textColor);
            textPaint.setFakeBoldText(highlighted);
            float x = left + (barWidth() - textPaint.measureText(sections[i])) / 2;
            canvas.drawText(sections[i], x, step * i + (step + textPaint.getTextSize()) / 2, textPaint);
        }
    }

    private boolean onBar(MotionEvent event) {
        return sections().length > 0 && event.getX() >= getWidth() - barWidth();
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        return onBar(event) || super.onInterceptTouchEvent(event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (currentSection < 0 && !(event.getActionMasked() == MotionEvent.ACTION_DOWN && onBar(event))) {
            return super.onTouchEvent(event);
        }
        if (event.getActionMasked() == MotionEvent.ACTION_UP || event.getActionMasked() == MotionEvent.ACTION_CANCEL) {
            currentSection = -1;
        } else {
            String[] sections = sections();
            int section = (int) (event.getY() * sections.length / Math.max(1, getHeight()));
            currentSection = Math.max(0, Math.min(sections.length - 1, section));
            int position = ((SectionIndexer) getAdapter()).getPositionForSection(currentSection);
            if (getLayoutManager() instanceof LinearLayoutManager) {
                ((LinearLayoutManager) getLayoutManager()).scrollToPositionWithOffset(position, 0);
            } else {
                scrollToPosition(position);
            }
        }
        invalidate();
        return true;
    }
}
