package com.melvavan.paperquid.custom.lanemondial.lanemondial.payment.services;

import android.app.Service;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import com.melvavan.commons.services.ICommonService;
import com.melvavan.paperquid.custom.lanemondial.lanemondial.exceptions.InvalidCommandException;
import com.melvavan.paperquid.custom.lanemondial.lanemondial.payment.Receipt;
import com.melvavan.paperquid.custom.lanemondial.lanemondial.payment.providers.ReceiptColumns;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * The Payment Service offer access to cache the purchases receipts.
 */
public class PaymentService extends Service {
    /**
     * The general melvavan tag concatenated with the class name to identify Logs.
     */
    private static final String TAG = "melvavan-" + PaymentService.class.getSimpleName();

    /**
     * The current supported Common Service API version.
     */
    private static final int COMMON_SERVICE_API = 1;

    /**
     * The service binder object.
     */
    private ICommonService.Stub binder = new ICommonService.Stub() {
        /* (non-Javadoc)
         * @see com.melvavan.commons.services.ICommonService#sendRequest(android.os.Bundle)
         */
        @Override
        public Bundle sendRequest(Bundle request) throws RemoteException {
            Bundle response;

            try {
                response = handleCommand(request);
            } catch (InvalidCommandException e) {
                Log.e(TAG, "Cannot handle the command.", e);
                response = new Bundle(request);

                // The request object is not in a valid format, or is not supported.
                response.putInt("SERVICE_RESULT", -1);
            }

            return response;
        }
    };

    /* (non-Javadoc)
     * @see android.app.Service#onBind(android.content.Intent)
     */
    @Override
    public IBinder onBind(Intent intent) {
        Log.i(TAG, "Payment Service (" + hashCode() + ") - BINDED.");

        return binder;
    }

    /* (non-Javadoc)
     * @see android.app.Service#onCreate()
     */
    @Override
    public void onCreate() {
        super.onCreate();

        Log.i(TAG, "Payment Service (" + hashCode() + ") - CREATED.");
    }

    /**
     * Handle all Payment Service requests.
     * 
     * @param request
     *            The request object.
     * 
     * @return The request response object.
     * 
     * @throws InvalidCommandException
     *             If the command is invalid or unknown.
     */
    private Bundle handleCommand(Bundle request) throws InvalidCommandException {
        String command = request.getString("SERVICE_COMMAND_METHOD");
        Bundle response;

        if (command == null) {
            throw new InvalidCommandException(request,
                    "The Payment Service receive a command without the METHOD extra.");
        }

        if (request.getInt("SERVICE_API_VERSION", -1) != COMMON_SERVICE_API) {
            throw new InvalidCommandException(request,
                    "The Payment Service receive a command that use an unsupported API version.");
        }

        if ("com.melvavan.paperquid.custom.lanemondial.lanemondial.client.payment.METHOD_SAVE".compareTo(command) == 0) {
            response = handleSaveCommand(request);
        } else if ("com.melvavan.paperquid.custom.lanemondial.lanemondial.client.payment.METHOD_LOAD".compareTo(command)
                == 0) {
            response = handleLoadCommand(request);
        } else if ("com.melvavan.paperquid.custom.lanemondial.lanemondial.client.payment.METHOD_UPDATE".compareTo(command)
                == 0) {
            response = handleUpdateCommand(request);
        } else {
            // Invalid command.
            throw new InvalidCommandException(request, "The Payment Service receive an unknow command.");
        }

        return response;
    }

    /**
     * Handle the SAVE_RECEIPTS command to save into the database the receipts sent through the request extras object.
     * 
     * @param request
     *            The request object that contain the receipts to save.
     * 
     * @return The request result object.
     * 
     * @throws InvalidCommandException
     *             If the command is invalid or unknown.
     */
    private Bundle handleSaveCommand(Bundle request) throws InvalidCommandException {
        ArrayList<Receipt> receipts = request.getParcelableArrayList(
                "com.melvavan.paperquid.custom.lanemondial.lanemondial.client.payment.RECEIPTS");
        Bundle response;

        if (receipts == null) {
            // Cannot continue because the command data is missing.
            throw new InvalidCommandException(request,
                    "The Payment Service receive a save receipts command but the data are missing.");
        }

        response = new Bundle(request);

        // Set a successful result here. If any error it will be override.
        response.putInt("SERVICE_RESULT", 0);

        // Save all receipts into the database.
        for (Iterator<Receipt> iterator = receipts.iterator(); iterator.hasNext();) {
            Receipt receipt = iterator.next();
            ContentValues values = new ContentValues();

            values.put("product_id", receipt.getProductId());
            values.put("receipt", receipt.getReceipt());
            values.put("signature", receipt.getSignature());
            values.put("purchase_time", receipt.getPurchaseTime());

            String selectCondition = "product_id=? AND purchase_time=" + receipt.getPurchaseTime();
            String[] selectArgs = new String[] { String.valueOf(receipt.getProductId()) };
            int updatedCount =
                    getContentResolver().update(ReceiptColumns.CONTENT_URI, values, selectCondition, selectArgs);

            if (updatedCount <= 0) {
                Uri insertedUri = getContentResolver().insert(ReceiptColumns.CONTENT_URI, values);

                if (insertedUri == null) {
                    response.putInt("SERVICE_RESULT", -1);
                }
            }
        }

        return response;
    }

    /**
     * Handle the UPDATE_RECEIPTS command to update the database with the new added receipts and remove the outdated
     * receipts.
     * 
     * @param request
     *            The request object that contain the receipts to update.
     * 
     * @return The request result object.
     * 
     * @throws InvalidCommandException
     *             If the command is invalid or unknown.
     */
    private Bundle handleUpdateCommand(Bundle request) throws InvalidCommandException {
        ArrayList<Receipt> addedReceipts = request.getParcelableArrayList(
                "com.melvavan.paperquid.custom.lanemondial.lanemondial.client.payment.RECEIPTS");
        ArrayList<Receipt> removedReceipts = request.getParcelableArrayList(
                "com.melvavan.paperquid.custom.lanemondial.lanemondial.client.payment.RECEIPTS_2");

        if ((addedReceipts == null) || (removedReceipts == null)) {
            // Cannot continue because the command data is missing.
            throw new InvalidCommandException(request,
                    "The Payment Service receive an update receipts command but the data are missing.");
        }

        // Remove all outdated receipts before add the new once.
        for (Iterator<Receipt> iterator = removedReceipts.iterator(); iterator.hasNext();) {
            Receipt receipt = iterator.next();

            String selectCondition = "product_id=? AND purchase_time=" + receipt.getPurchaseTime();
            String[] selectArgs = new String[] { String.valueOf(receipt.getProductId()) };

            getContentResolver().delete(ReceiptColumns.CONTENT_URI, selectCondition, selectArgs);
        }

        // Add all new receipts executing the SAVE_RECEIPTS command in a safe way.
        return handleSaveCommand(request);
    }

    /**
     * Handle the LOAD_RECEIPT command to load the receipt associated with the product ID sent through the request
     * object.
     * 
     * @param request
     *            The request object.
     * 
     * @return The request result object. If a Receipt is loaded it will be in the extras with the RECEIPT key. The
     *         result parameter contain 0 if the operation is successful or -1 if the operation fails.
     * 
     * @throws InvalidCommandException
     *             If the command is invalid or unknown.
     */
    private Bundle handleLoadCommand(Bundle request) throws InvalidCommandException {
        String productId = request.getString(
                "com.melvavan.paperquid.custom.lanemondial.lanemondial.client.payment.PRODUCT_ID");
        Receipt receiptObj = null;

        if (productId == null) {
            // Cannot continue because the command data is missing.
            throw new InvalidCommandException(request,
                    "The Payment Service receive a save receipts command but the data are missing.");
        }

        // Query the database to get the receipt associated with the product ID.
        String selectCondition = "product_id=?";
        String[] selectArgs = new String[] { productId };
        Cursor cursor = getContentResolver().query(ReceiptColumns.CONTENT_URI, null, selectCondition, selectArgs, null);

        // Check if the cursor have one item.
        boolean exist = false;
        if (cursor.moveToFirst()) {
            String receipt = cursor.getString(cursor.getColumnIndex("receipt"));
            String signature = cursor.getString(cursor.getColumnIndex("signature"));
            long timestamp = cursor.getLong(cursor.getColumnIndex("purchase_time"));

            receiptObj = new Receipt(productId, receipt, signature, timestamp);
            exist = true;
        }
        cursor.close();

        Bundle response = new Bundle(request);
        response.putInt("SERVICE_RESULT", exist ? 0 : -1);
        response.putParcelable("com.melvavan.paperquid.custom.lanemondial.lanemondial.client.payment.RECEIPT", receiptObj);

        return response;
    }
}
