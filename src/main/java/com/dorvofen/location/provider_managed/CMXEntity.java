/*
 * Represents a marker drawn on a map canvas from a bitmap, with x/y coordinates, a floor id and
 * visibility and in-display flags. Drawing records the rectangle the bitmap covered, so
 * containsPoint can hit-test taps against where the marker was last drawn. The Parcelable part
 * writes and reads the bounding box, flags, coordinates and floor id in one fixed order; the
 * bitmap is not parceled, so an entity read from a parcel has no bitmap until setBitmap is called.
 */
package com.dorvofen.location.provider_managed;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * {@link CMXEntity} is a {@link Parcelable} object. It represents the object attributes from the
 * Cisco CMX system that will be used to draw the marker on the map
 */
class CMXEntity implements Parcelable {
    /**
     * Null until setBitmap is called; while null, draw does nothing and the bounds are kept empty.
     */
    private Bitmap bitmap;

    /**
     * Rectangle of the last draw, created on first use and then reused; it is emptied rather than
     * set to null when the bitmap is removed.
     */
    private RectF boundingBox;

    private boolean inDisplay;

    private boolean isVisible;
    public float x;
    public float y;
    private long floorId;

    /**
     * Default Constructor
     */
    CMXEntity() {
        // A new entity starts at the origin, visible, not in display, on floor 0, with no bitmap.
        x = 0f;
        y = 0f;
        isVisible = true;
    }

    /**
     * Reads the fields in exactly the order writeToParcel writes them; changing one side without
     * the other shifts every value that follows.
     */
    CMXEntity(Parcel in) {
        this.boundingBox = in.readParcelable(RectF.class.getClassLoader());
        this.inDisplay = in.readByte() == 1;
        this.x = in.readFloat();
        this.y = in.readFloat();
        this.isVisible = in.readByte() == 1;
        this.floorId = in.readLong();
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    /**
     * Updates and manages the {@link Bitmap} for this building {@link CMXEntity}
     */
    public void setBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
        //If bitmap is null, then the bounding box should be too
        if (bitmap == null) {
            clearBounds();
        }
    }

    /**
     * Returns null for both a missing and an empty rectangle, so callers have a single test for no
     * bounds.
     */
    private RectF getBoundingBox() {
        return (boundingBox == null || boundingBox.isEmpty()) ? null : boundingBox;
    }

    /**
     * Spans from the draw origin to the origin plus the bitmap size: a 40x30 bitmap drawn at (100,
     * 50) gives (100, 50, 140, 80); without a bitmap the box collapses to a single point.
     */
    private void setBounds(float posX, float posY) {
        float floatRight = posX;
        float floatBottom = posY;
        if (bitmap != null) {
            floatRight += bitmap.getWidth();
            floatBottom += bitmap.getHeight();
        }
        if (boundingBox == null) {
            boundingBox = new RectF();
        }
        boundingBox.set(posX, posY, floatRight, floatBottom);
    }

    /**
     * Empties the box in place, so containsPoint returns false until the next draw.
     */
    private void clearBounds() {
        if (boundingBox != null) {
            boundingBox.setEmpty();
        }
    }

    public boolean isInDisplay() {
        return inDisplay;
    }

    public void setInDisplay(boolean inDisplay) {
        this.inDisplay = inDisplay;
    }

    public boolean isVisible() {
        return isVisible;
    }

    public void setVisible(boolean visible) {
        isVisible = visible;
    }

    public long getFloorId() {
        return floorId;
    }

    public void setFloorId(long floorId) {
        this.floorId = floorId;
    }

    public void setX(float x) {
        this.x = x;
    }

    public void setY(float y) {
        this.y = y;
    }

    void setCoordinates(float x, float y) {
        this.x = x;
        this.y = y;
    }

    /**
     * This method draws the CMX {@link CMXEntity} based off bitmap.
     */
    public void draw(Canvas canvas, float left, float top, Paint paint, boolean showOutline) {
        if (bitmap == null) {
            return;
        }

        // Bounds are set after each draw from left/top rather than x/y, so hit-testing follows the
        // position the marker was actually drawn at.
        canvas.drawBitmap(bitmap, left, top, paint);
        setBounds(left, top);

        if (showOutline) {
            Paint linePaint = new Paint();
            linePaint.setStyle(Paint.Style.STROKE);
            linePaint.setColor(Color.BLACK);
            linePaint.setStrokeWidth(2f);
            canvas.drawRect(getBoundingBox(), linePaint);
        }
    }

    /**
     * False until the entity has been drawn with a bitmap; afterwards the point is tested against
     * the last drawn rectangle.
     */
    public boolean containsPoint(float x, float y) {
        return (boundingBox != null && boundingBox.contains(x, y));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(this.boundingBox, flags);
        dest.writeByte((byte) (this.inDisplay ? 1 : 0));
        dest.writeFloat(this.x);
        dest.writeFloat(this.y);
        dest.writeByte((byte) (this.isVisible ? 1 : 0));
        dest.writeLong(this.floorId);
    }

    public static final Creator<CMXEntity> CREATOR = new Creator<CMXEntity>() {
        public CMXEntity createFromParcel(Parcel source) {
            return new CMXEntity(source);
        }

        public CMXEntity[] newArray(int size) {
            return new CMXEntity[size];
        }
    };

    /**
     * Compares floor, flags, coordinates and bounding box but not the bitmap, matching the
     * parceled fields; Float.compare treats 0.0 and -0.0 as different.
     */
    @Override
    public boolean equals(Object o) {
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        CMXEntity that = (CMXEntity) o;

        if (floorId != that.floorId) {
            return false;
        }
        if (inDisplay != that.inDisplay) {
            return false;
        }
        if (isVisible != that.isVisible) {
            return false;
        }
        if (Float.compare(that.x, x) != 0) {
            return false;
        }
        if (Float.compare(that.y, y) != 0) {
            return false;
        }
        return boundingBox != null ? boundingBox.equals(that.boundingBox) : that.boundingBox == null;
    }

    @Override
    public int hashCode() {
        int result = boundingBox != null ? boundingBox.hashCode() : 0;
        result = 31 * result + (inDisplay ? 1 : 0);
        result = 31 * result + (isVisible ? 1 : 0);
        // Both 0.0 and -0.0 compare equal to +0.0f here and hash to 0; this stays consistent with
        // equals because unequal objects may share a hash.
        result = 31 * result + (x != +0.0f ? Float.floatToIntBits(x) : 0);
        result = 31 * result + (y != +0.0f ? Float.floatToIntBits(y) : 0);
        result = 31 * result + (int) (floorId ^ (floorId >>> 32));
        return result;
    }

    @Override
    public String toString() {
        return "CMXEntity{" +
            "bitmap=" + bitmap +
            ", boundingBox=" + boundingBox +
            ", inDisplay=" + inDisplay +
            ", isVisible=" + isVisible +
            ", x=" + x +
            ", y=" + y +
            ", floorId=" + floorId +
            '}';
    }
}
