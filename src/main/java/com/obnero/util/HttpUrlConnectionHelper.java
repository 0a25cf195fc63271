/*
 * Declares an empty class that has no fields or methods.
 */
package com.obnero.util;

public class HttpUrlConnectionHelper {
}
