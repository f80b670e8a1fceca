/*
 * Kind of floor map: placed on a GOOGLE map, or a plain IMAGE.
 */
package com.dranotia.android;

public enum MapType {
    GOOGLE,
    IMAGE
}
