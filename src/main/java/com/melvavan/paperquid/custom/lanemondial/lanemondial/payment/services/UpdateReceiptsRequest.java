package com.melvavan.paperquid.custom.lanemondial.lanemondial.payment.services;

import android.content.Context;
import android.os.Bundle;

import com.melvavan.paperquid.custom.lanemondial.lanemondial.commons.services.CommonServiceRequest;
import com.melvavan.paperquid.custom.lanemondial.lanemondial.payment.Payment;
import com.melvavan.paperquid.custom.lanemondial.lanemondial.payment.Receipt;

import java.util.ArrayList;

/**
 * The PaymentService Bind Service request object for the update receipts command.
 */
public class UpdateReceiptsRequest extends CommonServiceRequest {
    /**
     * The receipts to save into the user cache.
     */
    private ArrayList<Receipt> addedReceipts;
    /**
     * The receipts to remove from the user cache.
     */
    private ArrayList<Receipt> removedReceipts;

    /**
     * The UpdateReceiptsRequest constructor.
     * 
     * @param context
     *            The request context.
     * @param addedReceipts
     *            The receipts to save into the user cache.
     * @param removedReceipts
     *            The receipts to remove from the user cache.
     */
    protected UpdateReceiptsRequest(Context context, ArrayList<Receipt> addedReceipts,
            ArrayList<Receipt> removedReceipts) {
        super(context);

        this.addedReceipts = addedReceipts;
        this.removedReceipts = removedReceipts;
    }

    /* (non-Javadoc)
     * @see com.melvavan.paperquid.custom.lanemondial.lanemondial.commons.services.CommonServiceRequest#toBundle()
     */
    @Override
    public Bundle toBundle() {
        Bundle data = new Bundle();

        data.putString("SERVICE_COMMAND_METHOD",
                       "com.melvavan.paperquid.custom.lanemondial.lanemondial.client.payment.METHOD_UPDATE");
        data.putInt("SERVICE_API_VERSION", Payment.API_VERSION);
        data.putString("SERVICE_PACKAGE", context.getPackageName());
        data.putParcelableArrayList("com.melvavan.paperquid.custom.lanemondial.lanemondial.client.payment.RECEIPTS",
                                    addedReceipts);
        data.putParcelableArrayList("com.melvavan.paperquid.custom.lanemondial.lanemondial.client.payment.RECEIPTS_2",
                                    removedReceipts);

        return data;
    }

    /* (non-Javadoc)
     * @see com.melvavan.paperquid.custom.lanemondial.lanemondial.commons.services.CommonServiceRequest#isBackgroundRequest()
     */
    @Override
    public boolean isBackgroundRequest() {
        return false;
    }
}
