package com.melvavan.paperquid.custom.lanemondial.lanemondial.activities.issuepager;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Parcelable so it can be stored in a loader Bundle. Its identity is made only of the sampling and
 * the uri.
 */
public class ImageLoaderRequest implements Parcelable {
    String uri;
    int sampling;

    /**
     * Package-private, so outside this package requests come from
     * ImageLoader.buildImageLoaderRequest or from a parcel.
     */
    ImageLoaderRequest() {
    }

    protected ImageLoaderRequest(Parcel in) {
        // The read order must match writeToParcel: uri first, then sampling.
        uri = in.readString();
        sampling = in.readInt();
    }

    /**
     * Return the image URI
     * @return A string representing the URI of the image.
     */
    public String getUri() {
        return uri;
    }


    /**
     * Return the sampling applied at the image during the loading
     * @return An <code>int</code> which represents the sampling applied to the image.
     */
    public int getSampling() {
        return sampling;
    }

    @Override
    public int describeContents() {
        // Only a string and an int are written: no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(uri);
        dest.writeInt(sampling);
    }

    public static final Parcelable.Creator<ImageLoaderRequest> CREATOR = new Parcelable.Creator<ImageLoaderRequest>() {
        public ImageLoaderRequest createFromParcel(Parcel in) {
            return new ImageLoaderRequest(in);
        }

        public ImageLoaderRequest[] newArray(int size) {
            return new ImageLoaderRequest[size];
        }
    };

    @Override
    public int hashCode() {
        // Built from toString. For example, sampling 2 and uri "p1.jpg" give the hash of
        // "…ImageLoaderRequest_2_p1.jpg".
        return toString().hashCode();
    }

    @Override
    public boolean equals(Object object) {
        // Two requests with the same uri and sampling compare equal, whatever instance they are.
        return object == this || ((object instanceof ImageLoaderRequest) && object.toString().equals(toString()));
    }

    @Override
    public String toString() {
        return ImageLoaderRequest.class.getName()+"_"+sampling+"_"+uri;
    }

}
