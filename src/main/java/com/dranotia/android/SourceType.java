/*
 * Five fixed labels; ordinals run 0 to 4 in declaration order.
 */
package com.dranotia.android;

public enum SourceType {
    MIST,
    MISTLAGGY,
    MISTUNKNOWNLAG,
    OS,
    LASTKNOWN
}
