package com.melvavan.paperquid.custom.lanemondial.lanemondial.payment.services;

import android.content.Context;
import android.os.Bundle;

import com.melvavan.paperquid.custom.lanemondial.lanemondial.commons.services.CommonServiceRequest;
import com.melvavan.paperquid.custom.lanemondial.lanemondial.payment.Payment;
import com.melvavan.paperquid.custom.lanemondial.lanemondial.payment.Receipt;

import java.util.ArrayList;

/**
 * The PaymentService Bind Service request object for the save receipts command.
 */
public class SaveReceiptsRequest extends CommonServiceRequest {
    /**
     * The receipts to save into the user cache.
     */
    private ArrayList<Receipt> receipts;

    /**
     * The SaveReceiptsRequest constructor.
     * 
     * @param context
     *            The request context.
     * @param receiptsToSave
     *            The receipts to save into the user cache.
     */
    protected SaveReceiptsRequest(Context context, ArrayList<Receipt> receiptsToSave) {
        super(context);
        this.receipts = receiptsToSave;
    }

    /* (non-Javadoc)
     * @see com.melvavan.paperquid.custom.lanemondial.lanemondial.commons.services.CommonServiceRequest#toBundle()
     */
    @Override
    public Bundle toBundle() {
        Bundle data = new Bundle();

        data.putString("SERVICE_COMMAND_METHOD",
                       "com.melvavan.paperquid.custom.lanemondial.lanemondial.client.payment.METHOD_SAVE");
        data.putInt("SERVICE_API_VERSION", Payment.API_VERSION);
        data.putString("SERVICE_PACKAGE", context.getPackageName());
        data.putParcelableArrayList("com.melvavan.paperquid.custom.lanemondial.lanemondial.client.payment.RECEIPTS",
                                    receipts);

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
