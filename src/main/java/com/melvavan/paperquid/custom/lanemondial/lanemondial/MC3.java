/*
 * Holds three authority strings for the commons, document browser and payment providers, each the
 * application's package name followed by its own suffix.
 */
package com.melvavan.paperquid.custom.lanemondial.lanemondial;

public final class MC3 {
	public static final String PROVIDER_AUTHORITY_COMMONS = "com.melvavan.paperquid.custom.lanemondial.lanemondial.commons";
	public static final String PROVIDER_AUTHORITY_DOCUMENTBROWSER = "com.melvavan.paperquid.custom.lanemondial.lanemondial.documentbrowser";
	public static final String PROVIDER_AUTHORITY_PAYMENT = "com.melvavan.paperquid.custom.lanemondial.lanemondial.payment";
}
