package com.melvavan.resdroid.images;

/**Bitmaps from memory cache store.
 * <p>
 * This class it's to represents the description for each bitmap hold
 * by memory cache store. The cache has a collision risk due to the usage
 * of using <strong>label</strong> as a hash id. To prevent an error is being
 * stored a external reference is built with the path. A comparison would
 * be faster and safer.
 * <p>
 * The width and height are also registered to apply an update in case
 * of the requested image need a better quality.
 */
class BitmapCacheKey {
    /**
     * Equality and hash use only the path. Width, height and the volatile flag are carried along,
     * so keys of different sizes for one path share a cache slot.
     */
    private String path;
    private int width;
    private int height;
    private boolean isVolatile;

    /**Create a reference for the cache store.
     * <p>
     * The instance create a external reference for a <i>label</i> value. Such
     * value it's used as primary key to store a local and externals content.
     * Due to separated stores it's possible for a hash collision and the
     * external reference is used to guarantee the uniqueness of a particular
     * resource. 
     * 
     * @param path the path for a local file system.
     * @param width the resource width.
     * @param height the resource height.
     */
    public BitmapCacheKey(String path, int width, int height) {
        this.path = path;
        this.width = width;
        this.height = height;
        this.isVolatile = false;
    }

    /**Copy an existent cache reference as a temporary clone.
     * <p>
     * In order to compare two different reference with the same key an
     * instance is duplicate and compared agains an existing one. It's to 
     * this purpose the copy constructor is provided.
     *  
     * @param ref a <i>BitmapCacheKey</i> instance.
     */
    public BitmapCacheKey(BitmapCacheKey ref) {
        // The copy also takes the volatile flag, and setting the flag on the copy leaves the
        // original unchanged.
        this(ref.getPath(), ref.getWidth(), ref.getHeight());
        this.setVolatile(ref.isVolatile());
    }
    
    /**Use the hash code for the resource path.
     * <p>
     * The cache reference is used internally on the LruCache as key. A hash
     * code method must be provided to cover this purpose.
     * 
     * @return the hash code of the path.
     */
    @Override
    public int hashCode() {
        // This has to agree with equals, which compares only the path; a null path throws here.
        return this.path.hashCode();
    }

    /**Get the resource path.
     * <p>
     * Return the current referenced resource.
     * 
     * @return the path to the local file system.
     */
    public String getPath() {
        return this.path;
    }

    /**Get the resource width.
     * <p>
     * Return the requested width for the resource. It's possible to exist
     * different quality bitmaps for the same resource.
     * 
     * @return the width value.
     */
    public int getWidth() {
        return this.width;
    }

    /**Get the resource height.
     * <p>
     * Return the requested height for a resource. It's possible to exist
     * different quality bitmaps for the same resource.
     * 
     * @return the height value.
     */
    public int getHeight() {
        return this.height;
    }

    /**Compare a resource.
     * <p>
     * Two keys are equal when their paths are equal; the size is ignored.
     * 
     * @param object an instance of a <i>BitmapCacheKey</i>.
     * @return true for equals instances.
     */
    @Override
    public boolean equals(Object object) {
    	boolean isEquals = true;
    	if (object != null && object instanceof BitmapCacheKey) {
    		final BitmapCacheKey cacheReference = (BitmapCacheKey)object;
    		// compareTo returning zero is the same as String equality; a null path on either side
    		// throws NullPointerException.
    		isEquals &= (cacheReference.getPath().compareTo(this.path) == 0);
    	} else {
    		isEquals = false;
    	}
        return isEquals;
    }

    /**Mark the cache reference as a volatile holder.
     * <p>
     * Due to be a stretched image the bitmap with a lower resolution is being
     * replaced by the highest resolution bitmap. It's necessary to mark
     * the cached bitmap as the most valuable one.
     * 
     * @param isVolatile a boolean value.
     */
    public void setVolatile(boolean isVolatile) {
        this.isVolatile = isVolatile;
    }

    /**Check the cache reference value.
     * <p>
     * If the cache reference is marked as a volatile one it could be modified
     * due to a better bitmap content. The cache value must be removed for
     * avoid two bitmaps being stored internally.
     * 
     * @return <b>true</b> for a volatile content. 
     */
    public boolean isVolatile() {
        // True when the stored bitmap came from a fallback size or a larger size was asked for, so
        // a later decode may replace it.
        return this.isVolatile;
    }
}
