/*
 * Empty public class with no fields or methods.
 */
package com.melvavan.resdroid.images;

public class ImagesLoaderOld {}
