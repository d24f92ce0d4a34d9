/*
 * Holds one purchase (product id, receipt text, signature and purchase time) and carries it
 * between components as a Parcelable. The parcel constructor and writeToParcel must use the same
 * field order. formatData renders the purchase as a single space-separated line, with the receipt
 * text Base64-encoded.
 */
package com.melvavan.paperquid.custom.lanemondial.lanemondial.payment;

import android.os.Parcel;
import android.os.Parcelable;

import com.melvavan.paperquid.custom.lanemondial.lanemondial.billing.util.Base64;

public class Receipt implements Parcelable {
    private static final String DATA_FORMATTER = "ANDROID %1$s %2$s %3$s";

    /**
     * Rebuilds receipts through the protected parcel constructor, so that constructor must stay in
     * step with writeToParcel.
     */
    public static final Parcelable.Creator<Receipt> CREATOR = new Parcelable.Creator<Receipt>() {
        @Override
        public Receipt createFromParcel(Parcel source) {
            return new Receipt(source);
        }

        @Override
        public Receipt[] newArray(int size) {
            return new Receipt[size];
        }
    };

    private String productId;
    private String receipt;
    private String signature;
    private long purchaseTime;
	
    public Receipt(String productId, String receipt, String signature, long purchaseTime) {
        this.productId = productId;
        this.receipt = receipt;
        this.signature = signature;
        this.purchaseTime = purchaseTime;
    }

    /* Parcelable */

    protected Receipt(Parcel parcel) {
        // Reads back in exactly the order writeToParcel wrote: three strings, then the long, so
        // reordering either side mixes up the fields.
        productId = parcel.readString();
        receipt = parcel.readString();
        signature = parcel.readString();
        purchaseTime = parcel.readLong();
    }

    @Override
    public int describeContents() {
        return hashCode();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(productId);
        dest.writeString(receipt);
        dest.writeString(signature);
        dest.writeLong(purchaseTime);
    }

    /* These class's getter methods */

    public String getProductId() {
        return productId;
    }
    
    public String getReceipt() {
        return receipt;
    }

    public String getSignature() {
        return signature;
    }

    public long getPurchaseTime() {
		return purchaseTime;
	}

    /**
     * Produces "ANDROID", then the Base64 form of the receipt, then the signature, then the given
     * public key, all separated by single spaces; for example, signature "s" and key "k" give
     * "ANDROID <encoded receipt> s k".
     */
    public String formatData(final String publicKey) {
       return String.format(DATA_FORMATTER, getReceipt64(), getSignature(), publicKey);
    }

    private String getReceipt64() {
    	// Encodes the bytes that String.getBytes produces in the platform default charset.
    	return Base64.encode(receipt.getBytes());
    }
}
