package com.melvavan.paperquid.custom.lanemondial.lanemondial.payment.services;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;

import com.melvavan.paperquid.custom.lanemondial.lanemondial.commons.services.BindServiceHelper;
import com.melvavan.paperquid.custom.lanemondial.lanemondial.payment.Receipt;

import java.util.ArrayList;

/**
 * The PaymentService Helper class to simplify the way to send requests to the Payment Service.
 */
public class PaymentServiceHelper extends BindServiceHelper {
    /**
     * The com.melvavan.paperquid.custom.lanemondial.lanemondial.payment.BIND intent action.
     */
    private static final String PAYMENT_ACTION = "com.melvavan.paperquid.custom.lanemondial.lanemondial.payment.BIND";

    /**
     * The PaymentServiceHelper constructor.
     * 
     * @param context
     *            The service running context.
     * @param handler
     *            The responses handler.
     */
    public PaymentServiceHelper(Context context, Handler handler) {
        super(context, handler);
    }

    /* (non-Javadoc)
     * @see com.melvavan.paperquid.custom.lanemondial.lanemondial.commons.services.BindServiceHelper#getServiceIntent()
     */
    @Override
    protected Intent getServiceIntent() {
        return new Intent(PAYMENT_ACTION);
    }

    /**
     * Add receipts to the user cache collection.
     * 
     * @param receipts
     *            The list of receipts to save into the user cache.
     */
    public void addReceipts(ArrayList<Receipt> receipts) {
        submit(new SaveReceiptsRequest(getContext(), receipts));
    }

    /**
     * Update the user receipts cached data.
     * 
     * @param receiptsToSave
     *            The receipts to save into the user cache.
     * @param receiptsToRemove
     *            The receipts to remove from the user cache.
     */
    public void updateReceipts(ArrayList<Receipt> receiptsToSave, ArrayList<Receipt> receiptsToRemove) {
        submit(new UpdateReceiptsRequest(getContext(), receiptsToSave, receiptsToRemove));
    }

    /**
     * Load from the cache the receipt associated with the product ID.
     * 
     * @param productId
     *            The receipt product ID.
     */
    public void loadReceipt(String productId) {
        submit(new GetReceiptRequest(getContext(), productId));
    }
}
