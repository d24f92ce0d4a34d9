package com.melvavan.paperquid.custom.lanemondial.lanemondial.billing;

/**
 * Billing constants. Each enum is declared in the order of the store's own numbers.
 */
public class Consts {

	/**
	 * The state of an order.
	 */
	public enum PurchaseState {
		PURCHASED, CANCELED, REFUNDED;

		/**
		 * The state the store numbers index, or null for a number it does not define.
		 */
		static PurchaseState valueOf(int index) {
			PurchaseState[] values = values();
			return (index >= 0 && index < values.length) ? values[index] : null;
		}
	}

	/**
	 * The store's answer to a request.
	 */
	public enum ResponseCode {
		RESULT_OK, RESULT_USER_CANCELED, RESULT_SERVICE_UNAVAILABLE, RESULT_BILLING_UNAVAILABLE,
		RESULT_ITEM_UNAVAILABLE, RESULT_DEVELOPER_ERROR, RESULT_ERROR;

		/**
		 * The code the store numbers index; RESULT_ERROR for a number it does not define.
		 */
		static ResponseCode valueOf(int index) {
			ResponseCode[] values = values();
			return (index >= 0 && index < values.length) ? values[index] : RESULT_ERROR;
		}
	}
}
