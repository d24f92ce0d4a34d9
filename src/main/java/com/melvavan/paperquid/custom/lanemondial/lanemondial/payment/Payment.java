/*
 * Holds string constants shared by the payment code: bundle extra keys for a product id and for
 * one or more receipts, three method names, and two MIME types. The two MIME strings are the same
 * text as ReceiptColumns.CONTENT_ITEM_TYPE and CONTENT_TYPE, which PaymentProvider.getType returns
 * for a single receipt URI and for the receipts collection.
 */
package com.melvavan.paperquid.custom.lanemondial.lanemondial.payment;

public class Payment {
    public static final int API_VERSION = 1;
	public static final String EXTRA_PRODUCT_ID = "com.melvavan.paperquid.custom.lanemondial.lanemondial.client.payment.PRODUCT_ID";
	public static final String EXTRA_RECEIPT = "com.melvavan.paperquid.custom.lanemondial.lanemondial.client.payment.RECEIPT";
	public static final String EXTRA_RECEIPTS = "com.melvavan.paperquid.custom.lanemondial.lanemondial.client.payment.RECEIPTS";
	public static final String EXTRA_RECEIPTS_2 = "com.melvavan.paperquid.custom.lanemondial.lanemondial.client.payment.RECEIPTS_2";

    public static final String METHOD_LOAD = "com.melvavan.paperquid.custom.lanemondial.lanemondial.client.payment.METHOD_LOAD";
    public static final String METHOD_SAVE = "com.melvavan.paperquid.custom.lanemondial.lanemondial.client.payment.METHOD_SAVE";
    public static final String METHOD_UPDATE = "com.melvavan.paperquid.custom.lanemondial.lanemondial.client.payment.METHOD_UPDATE";

    public static final String RECEIPT_MIME_TYPE = "vnd.android.cursor.item/com.melvavan.paperquid.custom.lanemondial.lanemondial.payment.receipt";
    public static final String RECEIPTS_MIME_TYPE = "vnd.android.cursor.dir/com.melvavan.paperquid.custom.lanemondial.lanemondial.payment.receipt";
}
