/*
 * Vector arithmetic that returns new vectors from add, subtract and multiply, leaving the operands
 * unchanged, although x and y stay writable.
 */
package com.dorvofen.mapping.manager;

/**
 * A plain 2D vector, used for projected map coordinates.
 */
class Vector2D {
    double x;
    double y;

    Vector2D() {
    }

    Vector2D(double x, double y) {
        this.x = x;
        this.y = y;
    }

    Vector2D add(Vector2D other) {
        return new Vector2D(x + other.x, y + other.y);
    }

    Vector2D subtract(Vector2D other) {
        return new Vector2D(x - other.x, y - other.y);
    }

    Vector2D multiply(double factor) {
        return new Vector2D(x * factor, y * factor);
    }

    double length() {
        return Math.sqrt(x * x + y * y);
    }

    /**
     * For example, (3, 4) dotted with (1, 0) is 3, and the length of (3, 4) is 5.
     */
    double dotProduct(Vector2D other) {
        return x * other.x + y * other.y;
    }
}
