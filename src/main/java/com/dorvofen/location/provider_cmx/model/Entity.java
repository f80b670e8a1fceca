package com.dorvofen.location.provider_cmx.model;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * A map entity with position, floor, visibility and a touch bounding box. The parcel carries
 * everything except the bitmap. An unparceled entity therefore has a null bitmap, and draw renders
 * nothing until setBitmap is called.
 */
public class Entity implements Parcelable {

    /* reference to the bitmap to display on screen */
    private Bitmap bitmap;

    /* bounding box used to detect touch collisions with this entity */
    private RectF boundingBox;

    /* whether or not this point is displayed on the canvas */
    private boolean inDisplay;

    /**
     * Separate from inDisplay. The public constructor starts it as true.
     */
    private boolean isVisible;

    /* coordinates of the entity */
    public float x, y;

    /* floor id of the entity */
    private long floorId;

    /**
     * constructs a visible Entity at (0, 0).
     */
    public Entity() {
        x = 0;
        y = 0;
        isVisible = true;
    }

    /**
     * sets bitmap for this entity and clears bounds if `newBitmap` is null.
     *
     * @param newBitmap bitmap to set
     */
    public void setBitmap(Bitmap newBitmap) {
        bitmap = newBitmap;
        if (bitmap == null) {
            clearBounds();
        }
    }

    /**
     * Must read in the order writeToParcel writes: box, inDisplay, x, y, isVisible, floorId. The
     * bitmap is never parceled.
     */
    protected Entity(Parcel in) {
        boundingBox = in.readParcelable(RectF.class.getClassLoader());
        inDisplay = in.readByte() == 1;
        x = in.readFloat();
        y = in.readFloat();
        isVisible = in.readByte() == 1;
        floorId = in.readLong();
    }

    /**
     * @return bitmap of this entity
     */
    public Bitmap getBitmap() {
        return bitmap;
    }

    /**
     * @return bounding box of this entity, or null if it is not set or empty
     */
    public RectF getBoundingBox() {
        // RectF counts a box as empty when left >= right or top >= bottom. After clearBounds, or
        // after setBounds with no bitmap, this returns null.
        return boundingBox == null || boundingBox.isEmpty() ? null : boundingBox;
    }

    /**
     * Sets the RectF for this entity
     *
     * @param left the reference left of the bounding box when drawn on screen
     * @param top  reference top of bounding box when drawn on screen
     */
    public void setBounds(float left, float top) {
        // calculations for the bounding box
        float right;
        float bottom;

        // Example: a 32x48 bitmap at (10, 20) gives the box (10, 20, 42, 68). With no bitmap the
        // box collapses to a point.
        if (bitmap != null) {
            right = left + bitmap.getWidth();
            bottom = top + bitmap.getHeight();
        } else {
            right = left;
            bottom = top;
        }

        // One RectF is reused across calls. A box returned earlier by getBoundingBox therefore
        // reflects later updates.
        if (boundingBox == null) { // first draw. setup boundingBox
            boundingBox = new RectF();
        }
        boundingBox.set(left, top, right, bottom);
    }

    /**
     * Clears the bounding box of this entity. Does not call `setBitmap(null)`.
     */
    public void clearBounds() {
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

    /**
     * Sets the x coordinate of this entity
     *
     * @param x_coord x coordinates
     */
    public void setX(float x_coord) {
        x = x_coord;
    }

    /**
     * Sets the y coordinate of this entity
     *
     * @param y_coord y coordinates
     */
    public void setY(float y_coord) {
        y = y_coord;
    }

    /**
     * Sets the x, y coordinates of this entity, in the `Entity`'s coordinate space
     *
     * @param x_coord x coordinates
     * @param y_coord y coordinates
     */
    public void setCoordinates(float x_coord, float y_coord) {
        x = x_coord;
        y = y_coord;
    }

    /**
     * Draws the bitmap of this entity to the canvas and updates its bounding box.
     *
     * @param canvas   canvas to draw entity on.
     * @param x        x coordinate of where `canvas` is drawing in the map
     * @param y        y coordinate of where `canvas` is drawing
     * @param p        paint is drawn with on the canvas
     * @param editMode whether or not the bounding box is drawn as well
     */
    public void draw(Canvas canvas, float x, float y, Paint p, boolean editMode) {
        // Without a bitmap nothing is drawn and the bounds are not updated, so any earlier box
        // remains.
        if (bitmap == null) {
            return;
        }

        // These x and y are the draw position on the canvas, not the entity's own x and y fields.
        canvas.drawBitmap(bitmap, x, y, p);
        setBounds(x, y);

        if (editMode) {
            Paint boxPainter = new Paint();
            boxPainter.setStyle(Paint.Style.STROKE);
            boxPainter.setColor(Color.BLACK);
            boxPainter.setStrokeWidth(2f);
            canvas.drawRect(getBoundingBox(), boxPainter);
        }
    }

    /**
     * Checks whether the `(x, y)` coordinate is in the bounding box of this entity.
     *
     * @param x x coordinate to check
     * @param y y coordinate to check
     * @return returns if the point `(x, y)` is in entity's bounding box
     */
    public boolean containsPoint(float x, float y) {
        // Uses the raw box. An empty box left by clearBounds contains no point.
        return boundingBox != null && boundingBox.contains(x, y);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(boundingBox, flags);
        dest.writeByte((byte) (inDisplay ? 1 : 0));
        dest.writeFloat(x);
        dest.writeFloat(y);
        dest.writeByte((byte) (isVisible ? 1 : 0));
        dest.writeLong(floorId);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        Entity entity = (Entity) o;

        // The bitmap takes no part in equality.
        if (floorId != entity.floorId) return false;
        if (inDisplay != entity.inDisplay) return false;
        if (isVisible != entity.isVisible) return false;
        if (Float.compare(entity.x, x) != 0) return false;
        if (Float.compare(entity.y, y) != 0) return false;
        return boundingBox != null ? boundingBox.equals(entity.boundingBox) : entity.boundingBox == null;

    }

    @Override
    public int hashCode() {
        int result = boundingBox != null ? boundingBox.hashCode() : 0;
        result = 31 * result + (inDisplay ? 1 : 0);
        result = 31 * result + (isVisible ? 1 : 0);
        // +0.0f and -0.0f both hash as 0. Float.compare in equals still tells them apart, and
        // equal hashes for unequal objects are allowed.
        result = 31 * result + (x != +0.0f ? Float.floatToIntBits(x) : 0);
        result = 31 * result + (y != +0.0f ? Float.floatToIntBits(y) : 0);
        // Folds the long into an int by XORing its high and low 32 bits.
        result = 31 * result + (int) (floorId ^ (floorId >>> 32));
        return result;
    }

    @Override
    public String toString() {
        return "Entity{" +
                "bitmap=" + bitmap +
                ", boundingBox=" + boundingBox +
                ", inDisplay=" + inDisplay +
                ", isVisible=" + isVisible +
                ", x=" + x +
                ", y=" + y +
                ", floorId=" + floorId +
                '}';
    }

    public static final Creator<Entity> CREATOR = new Creator<Entity>() {
        @Override
        public Entity createFromParcel(Parcel in) {
            return new Entity(in);
        }

        @Override
        public Entity[] newArray(int size) {
            return new Entity[size];
        }
    };
}
