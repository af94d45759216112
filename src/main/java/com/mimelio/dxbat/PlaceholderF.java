/*
 * Declares an empty public final class with no fields or methods.
 */
package com.mimelio.dxbat;

public final class PlaceholderF {}
