/*
 * Declares an empty utility class with no fields or methods.
 */
package com.prirotro.util;

public class StringUtils {

}
