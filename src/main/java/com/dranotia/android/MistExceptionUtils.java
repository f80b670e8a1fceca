/*
 * Renders an exception's full stack trace, causes included, as one string by printing it into a
 * StringWriter.
 */
package com.dranotia.android;

import java.io.PrintWriter;
import java.io.StringWriter;

public class MistExceptionUtils {

    public static String exceptionStackTraceToString(Exception exception) {
        StringWriter writer = new StringWriter();
        exception.printStackTrace(new PrintWriter(writer));
        return writer.toString();
    }
}
