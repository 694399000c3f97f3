/*
 * Declares a public class with no fields or methods of its own.
 */
package com.syrerix.protocol;

@SuppressWarnings("ALL")
public class NaxRoiParser {
}
