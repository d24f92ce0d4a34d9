package com.melvavan.paperquid.custom.lanemondial.lanemondial.payment.services;

import android.content.Context;
import android.os.Bundle;

import com.melvavan.paperquid.custom.lanemondial.lanemondial.commons.services.CommonServiceRequest;
import com.melvavan.paperquid.custom.lanemondial.lanemondial.payment.Payment;

/**
 * The PaymentService Bind Service request object for the get a receipt command.
 */
public class GetReceiptRequest extends CommonServiceRequest {
    /**
     * The receipt's product ID.
     */
    private String productId;

    /**
     * The GetReceiptRequest constructor.
     * 
     * @param context
     *            The request's context.
     * @param productId
     *            The receipt's product ID.
     */
    protected GetReceiptRequest(Context context, String productId) {
        super(context);
        this.productId = productId;
    }

    /* (non-Javadoc)
     * @see com.melvavan.paperquid.custom.lanemondial.lanemondial.commons.services.CommonServiceRequest#toBundle()
     */
    @Override
    public Bundle toBundle() {
        Bundle data = new Bundle();

        data.putString("SERVICE_COMMAND_METHOD",
                       "com.melvavan.paperquid.custom.lanemondial.lanemondial.client.payment.METHOD_LOAD");
        data.putInt("SERVICE_API_VERSION", Payment.API_VERSION);
        data.putString("SERVICE_PACKAGE", context.getPackageName());
        data.putString("com.melvavan.paperquid.custom.lanemondial.lanemondial.client.payment.PRODUCT_ID", productId);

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
