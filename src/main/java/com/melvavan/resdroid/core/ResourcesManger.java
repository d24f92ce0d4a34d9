/*
 * Gives callers a local file path for a labelled resource, either at once from a fresh cache entry
 * or after a CacheMediator fetch, and builds HTTPS clients. fetch records a pending observer for
 * the label and then starts the download. The mediator reports back through the three
 * CacheStatusListener callbacks, and each one notifies and drops every pending observer for that
 * label. The observer list is shared between callers and those callbacks, and it is only touched
 * while its own lock is held.
 */
package com.melvavan.resdroid.core;

import android.content.Context;
import android.net.http.AndroidHttpClient;
import android.util.Log;

import java.io.IOException;
import java.net.Socket;
import java.net.UnknownHostException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.util.LinkedList;
import java.util.List;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;

import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.ssl.SSLSocketFactory;

public class ResourcesManger implements CacheMediator.CacheStatusListener {
    private static final String TAG = "melvavan-" + ResourcesManger.class.getSimpleName();

    private static final long DEFAULT_EXPIRE_TIME = CacheColumns.EXPIRE_NOW;

    /**
     * Outcome passed from each listener callback to removeObserver; it picks which CacheObserver
     * method runs and the changed flag it gets.
     */
    private enum ResultStatus {
        Cached,
        NotModified,
        NotCached,
    }
    /**
     * Observers waiting for a fetch, guarded by synchronizing on the list itself; an entry stays
     * until a callback for its label arrives.
     */
    private final LinkedList<ResourceObserver> cacheObservers;

    private CacheMediator cacheMediator;
    private long defaultExpireTime;

    /**
     * Builds an AndroidHttpClient whose https scheme on port 443 uses EasySSLSocketFactory with
     * browser-compatible host name checks. Every checked exception from key store or SSL setup is
     * logged and rethrown unchecked, so callers get either a ready client or a RuntimeException.
     */
    public static final AndroidHttpClient newSSLHttpClient() {
        try {
            final AndroidHttpClient client = AndroidHttpClient.newInstance("Android", null);
            final KeyStore trustStore = KeyStore.getInstance(KeyStore.getDefaultType());
            trustStore.load(null, null);

            final SSLSocketFactory sf = new EasySSLSocketFactory(trustStore);
            sf.setHostnameVerifier(SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);
            
            client.getConnectionManager().getSchemeRegistry().register(new Scheme("https", sf, 443));
            return client;
        } catch (KeyStoreException e) {
            Log.w(TAG, e);
            throw new RuntimeException(e);
        } catch (NoSuchAlgorithmException e) {
            Log.w(TAG, e);
            throw new RuntimeException(e);
        } catch (CertificateException e) {
            Log.w(TAG, e);
            throw new RuntimeException(e);
        } catch (IOException e) {
            Log.w(TAG, e);
            throw new RuntimeException(e);
        } catch (KeyManagementException e) {
            Log.w(TAG, e);
            throw new RuntimeException(e);
        } catch (UnrecoverableKeyException e) {
            Log.w(TAG, e);
            throw new RuntimeException(e);
        }
    }
    
    /**
     * Socket factory whose sockets come from its own TLS context rather than from the key store
     * handed to the superclass.
     */
    public static class EasySSLSocketFactory extends SSLSocketFactory {

        SSLContext sslContext = SSLContext.getInstance("TLS");

        public EasySSLSocketFactory(KeyStore truststore) throws NoSuchAlgorithmException, KeyManagementException, KeyStoreException, UnrecoverableKeyException {
            super(truststore);

            // Use the platform's default trust managers.
            sslContext.init(null, null, null);
        }

        @Override
        public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException, UnknownHostException {
            // A layered socket, e.g. tunnelled through a proxy, gets the same host name check.
            final SSLSocket sslSocket = (SSLSocket) sslContext.getSocketFactory().createSocket(socket, host, port, autoClose);
            // A failed check throws, so the socket is never returned.
            getHostnameVerifier().verify(host, sslSocket);
            return sslSocket;
        }

        @Override
        public Socket createSocket() throws IOException {
            return sslContext.getSocketFactory().createSocket();
        }
    }
    
    /**
     * Pairs a label with the observer waiting on it; equality needs both to match, so one observer
     * can wait on several labels and several observers on one label.
     */
    private static final class ResourceObserver {
        public final String label;
        public final CacheObserver observer;

        public ResourceObserver(String label, CacheObserver observer) {
            this.label = label;
            this.observer = observer;
        }

        @Override
        public boolean equals(Object object) {
            return object != null && 
                    object instanceof ResourceObserver ?
                    this.label.equals(((ResourceObserver)object).label) &&
                    this.observer.equals(((ResourceObserver)object).observer) :
                    false;
        }
    }

    /**
     * Wires the table and file storage into a mediator that reports back to this instance, and
     * cleans the cache before any lookup can run.
     */
    public ResourcesManger(Context context) {
        this.cacheObservers = new LinkedList<ResourcesManger.ResourceObserver>();

        final CacheTable cacheTable = new CacheTable(context);
        final CacheStorage cacheStorage = new CacheStorage(context);
        this.cacheMediator = new CacheMediator(cacheTable, cacheStorage, this);

        // Cache clean up
        this.cacheMediator.cleanUp();

        // Set expire time
        this.defaultExpireTime = DEFAULT_EXPIRE_TIME;
    } 

    /**
     * Gives the local path only for an entry that is cached and not expired; a missing or expired
     * entry gives null and starts no download.
     */
    public String getCached(String label) {
        Log.v(TAG, "Get the cached resource for: " + label);
        final CacheMediator.ResourceCacheStatus cacheStatus = this.cacheMediator.getCacheStatus(label);
        String localPath = null;
        if (cacheStatus.isCached() && !cacheStatus.isExpired()) {
            localPath = cacheStatus.getLocalPath();
        }
        return localPath;
    }

    /**
     * A fresh entry notifies the observer at once, on the calling thread, with changed set to
     * false. Otherwise the observer is attached before the fetch starts, so a result reported
     * during or right after the fetch finds it waiting.
     */
    public void fetch(String label, CacheObserver observer) {
        Log.v(TAG, "Fetch required for: " + label);
        final CacheMediator.ResourceCacheStatus cacheStatus = this.cacheMediator.getCacheStatus(label);
        if (cacheStatus.isCached() && !cacheStatus.isExpired()) {
            Log.v(TAG, "Found a cache reference for: " + label);
            observer.onCached(label, false);
        } else {
            this.attachObserver(label, observer);
            this.cacheMediator.fetch(label, this.defaultExpireTime);
        }
    }

    public void shutdown() {
        this.cacheMediator.shutdown();
    }
    
    /**
     * Applies only to fetches started after this call.
     */
    public void setDefaultExpireTime(long expireTime) {
        this.defaultExpireTime = expireTime;
    }
    
    public long getDefaultExpireTime() {
        return this.defaultExpireTime;
    }

    @Override
    public void onResourceReady(CacheEntity entity) {
        Log.v(TAG, "Cache resource ready for: " + entity.getLabel());
        this.removeObserver(entity, ResultStatus.Cached);
    }

    @Override
    public void onResourceMissing(CacheEntity entity) {
        Log.w(TAG, "Resource couldn't be downloaded: " + entity.getLabel());
        this.removeObserver(entity, ResultStatus.NotCached);
    }

    @Override
    public void onResourceNotModified(CacheEntity entity) {
        Log.v(TAG, "Resource not modified: " + entity.getLabel());
        this.removeObserver(entity, ResultStatus.NotModified);
    }

    /**
     * Attaching the same label and observer twice keeps one entry, so that observer is notified
     * once per result.
     */
    private void attachObserver(String label, CacheObserver observer) {
        synchronized (this.cacheObservers) {
            final ResourceObserver resourceObserver = new ResourceObserver(label, observer);
            if (!this.cacheObservers.contains(resourceObserver)) {
                this.cacheObservers.add(resourceObserver);
            }
        }
    }

    /**
     * Notifies and removes every observer waiting on the entity's label: Cached calls
     * onCached(label, true), NotModified calls onCached(label, false), NotCached calls
     * onFetchFail(label). The loop walks a copy because entries are removed from the live list
     * inside it, and the callbacks run while the lock is held.
     */
    private void removeObserver(CacheEntity entity, ResultStatus result) {
        synchronized (this.cacheObservers) {
            final List<ResourceObserver> observersCopy = new LinkedList<ResourceObserver>(this.cacheObservers);
            for (final ResourceObserver resourceObserver : observersCopy) {
                if (resourceObserver.label.equals(entity.getLabel())) {
                    switch (result) {
                    case Cached:
                        resourceObserver.observer.onCached(entity.getLabel(), true);
                        break;
                    case NotModified:
                        resourceObserver.observer.onCached(entity.getLabel(), false);
                        break;
                    case NotCached:
                        resourceObserver.observer.onFetchFail(entity.getLabel());
                        break;
                    }
                    this.cacheObservers.remove(resourceObserver);
                }
            }
        }
    }
}
