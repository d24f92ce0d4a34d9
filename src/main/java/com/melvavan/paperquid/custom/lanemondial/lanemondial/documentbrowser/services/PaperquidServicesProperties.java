package com.melvavan.paperquid.custom.lanemondial.lanemondial.documentbrowser.services;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.melvavan.paperquid.custom.lanemondial.lanemondial.R;
import com.melvavan.paperquid.custom.lanemondial.lanemondial.billing.Utils;

import java.util.UUID;

/**
 * Reads host, manifest name, device id and billing key once at construction. Builds relative
 * service URIs and local paths by plain concatenation. Ids are not escaped, so a "/" inside an id
 * adds path segments.
 */
public class PaperquidServicesProperties
{

	private static final String PAPERQUID_SERVICE_RECEIPT_URI = "/receipt";

	private static final String PAPERQUID_CDN_BASE_URI = "/backend/rest/cdn/paperquid/issues/";

	private static final String PAPERQUID_LOCAL_BASE_PATH = "/ppq";

	private static final String PAPERQUID_LOCAL_COVERS_PATH = "/covers";

	private static final String PAPERQUID_LOCAL_PATH = "/issues";

	public static final String PAPERQUID_DEVICE_ID = "paperquid_device_id";

	public static final String PAPERQUID_MANIFEST_LAST_UPDATE_MS = "paperquid_manifest_last_update";

	public static final String PAPERQUID_SERVICES_BASE_URI = "/backend/rest/paperquid/";

	public static final String PAPERQUID_SERVICE_CONF_FILE_NAME = "paperquid_service.conf";

	public static final String PAPERQUID_SERVICE_ISSUES_URI = "/issues";

	private static final String SERVICES_URI_SEPARATOR = "/";

	public static final String TAG = "melvavan-" + PaperquidServicesProperties.class.getSimpleName();

	/**
	 * On first call, stores a random UUID in the private preferences file. Later calls return that
	 * stored value.
	 */
	private static String readDeviceId(final Context context)
	{
		SharedPreferences sharedPreference = context.getSharedPreferences(PAPERQUID_SERVICE_CONF_FILE_NAME,
				Context.MODE_PRIVATE);

		if (!sharedPreference.contains(PAPERQUID_DEVICE_ID))
		{
			SharedPreferences.Editor editor = sharedPreference.edit();
			editor.putString(PAPERQUID_DEVICE_ID, UUID.randomUUID().toString());
			// A failed commit is only logged. The read below still runs.
			if (!editor.commit())
			{
				Log.e(TAG, "Document Browser store of the device id failed.");
			}
		}

		// Returns null only if the key is still absent.
		return sharedPreference.getString(PAPERQUID_DEVICE_ID, null);
	}

	private String assetManifest;

	private String deviceId;

	private String host;

	private String billingPublicKey;

	/**
	 * Building this object may write to preferences on first run, through readDeviceId.
	 */
	public PaperquidServicesProperties(final Context context)
	{
		this.host = context.getString(R.string.services_host);
		this.assetManifest = context.getString(R.string.services_asset_manifest);
		this.deviceId = readDeviceId(context);
		this.billingPublicKey = Utils.readPublicKey(context);
	}

	public String getAssetManifest()
	{
		return this.assetManifest;
	}

	/**
	 * Get the CDN url to the resource without the host name
	 * @param resourceToken
	 * @return The CDN resource Uri
	 */
	public String getCdnUrl(final String resourceToken)
	{
		// No separator is added because the base already ends with "/". For example, token "abc"
		// gives "/backend/rest/cdn/paperquid/issues/abc".
		return PaperquidServicesProperties.PAPERQUID_CDN_BASE_URI + resourceToken;
	}

	/**
	 * Get the local covers path
	 * @param publisherId
	 * @param shelfId
	 * @return the local covers path
	 */
	public String getCoversLocalPath(final String publisherId,
			final String shelfId)
	{
		// Publisher "p1" and shelf "7" give "/ppq/p1/7/covers".
		return PaperquidServicesProperties.PAPERQUID_LOCAL_BASE_PATH + SERVICES_URI_SEPARATOR + publisherId
				+ SERVICES_URI_SEPARATOR + shelfId + PaperquidServicesProperties.PAPERQUID_LOCAL_COVERS_PATH;
	}

	/**
	 * @return the deviceId
	 */
	public String getDeviceId()
	{
		return this.deviceId;
	}

	public String getBillingPublicKey()
	{
		return this.billingPublicKey;
	}

	/**
	 * @return the host
	 */
	public String getHost()
	{
		return this.host;
	}

	/**
	 * Get the local issue path.
	 * @param publisherId
	 * @param shelfId
	 * @param issueId
	 * @return the local issue path
	 */
	public String getIssueLocalPath(final String publisherId,
			final String shelfId,
			final String issueId)
	{
		// Publisher "p1", shelf "7" and issue "42" give "/ppq/p1/7/issues/42".
		return PaperquidServicesProperties.PAPERQUID_LOCAL_BASE_PATH + SERVICES_URI_SEPARATOR + publisherId
				+ SERVICES_URI_SEPARATOR + shelfId + PaperquidServicesProperties.PAPERQUID_LOCAL_PATH
				+ SERVICES_URI_SEPARATOR + issueId;
	}

	/**
	 * Obtain the full path of an asset related to its issue
	 * @param publisherId
	 * @param shelfId
	 * @param issueId
	 * @param assetPath
	 * @return The asset full path
	 */
	public String getIssueLocalPath(final String publisherId,
			final String shelfId,
			final String issueId,
			final String assetPath)
	{
		// Returns the same string as getIssueAssetPath for the same arguments.
		return PaperquidServicesProperties.PAPERQUID_LOCAL_BASE_PATH + SERVICES_URI_SEPARATOR + publisherId
				+ SERVICES_URI_SEPARATOR + shelfId + PaperquidServicesProperties.PAPERQUID_LOCAL_PATH
				+ SERVICES_URI_SEPARATOR + issueId + SERVICES_URI_SEPARATOR + assetPath;
	}

	/**
	 * Get the issues URI for a publisher and a shelf.
	 * @param publisherId
	 * @param shelfId
	 * @return the issues URI of a publisher and a shelf
	 */
	public String getIssuesUri(final String publisherId,
			final String shelfId)
	{
		// The base ends with "/", so no separator precedes publisherId. "p1" and "7" give
		// "/backend/rest/paperquid/p1/7/issues".
		return PaperquidServicesProperties.PAPERQUID_SERVICES_BASE_URI + publisherId + SERVICES_URI_SEPARATOR
				+ shelfId + PaperquidServicesProperties.PAPERQUID_SERVICE_ISSUES_URI;
	}

	/**
	 * Use SERVICES_URI_SEPARATOR to build the Issue URI.
	 * @param publisherId
	 * @param shelfId
	 * @param issueId
	 * @return The Issue URI
	 */
	public String getIssueUri(final String publisherId,
			final String shelfId,
			final String issueId)
	{
		return PaperquidServicesProperties.PAPERQUID_SERVICES_BASE_URI + publisherId + SERVICES_URI_SEPARATOR
				+ shelfId + PaperquidServicesProperties.PAPERQUID_SERVICE_ISSUES_URI + SERVICES_URI_SEPARATOR
				+ issueId;
	}

	/**
	 * Obtain the URI for verifying the purchase receipt.
	 * Uses PAPERQUID_SERVICE_RECEIPT_URI to append to the URI.
	 * @param publisherId
	 * @param shelfId
	 * @param issueId
	 * @return the URI to verify the purchase receipt on the server.
	 */
	public String getVerifyReceiptUri(final String publisherId,
			final String shelfId,
			final String issueId)
	{
		// "p1", "7" and "42" give "/backend/rest/paperquid/p1/7/issues/42/receipt".
		return PaperquidServicesProperties.PAPERQUID_SERVICES_BASE_URI + publisherId + SERVICES_URI_SEPARATOR
				+ shelfId + PaperquidServicesProperties.PAPERQUID_SERVICE_ISSUES_URI + SERVICES_URI_SEPARATOR
				+ issueId + PaperquidServicesProperties.PAPERQUID_SERVICE_RECEIPT_URI;
	}

	/**
	 * Use SERVICES_URI_SEPARATOR to build the local issue path to the asset manifest.
	 * @param publisherId
	 * @param shelfId
	 * @param issueId
	 * @return The local issue's asset manifest path
	 */
	public String getIssueManifestLocalPath(final String publisherId,
			final String shelfId,
			final String issueId)
	{
		// The last segment is the manifest file name read from resources at construction.
		return PaperquidServicesProperties.PAPERQUID_LOCAL_BASE_PATH + SERVICES_URI_SEPARATOR + publisherId
				+ SERVICES_URI_SEPARATOR + shelfId + PaperquidServicesProperties.PAPERQUID_LOCAL_PATH
				+ SERVICES_URI_SEPARATOR + issueId + SERVICES_URI_SEPARATOR + this.getAssetManifest();
	}

	/**
	 * Use SERVICES_URI_SEPARATOR to build the local issue path to an asset.
	 * @param publisherId
	 * @param shelfId
	 * @param issueId
	 * @param assetPath
	 * @return The local issue's asset path
	 */
	public String getIssueAssetPath(final String publisherId,
			final String shelfId,
			final String issueId,
			final String assetPath)
	{
		return PaperquidServicesProperties.PAPERQUID_LOCAL_BASE_PATH + SERVICES_URI_SEPARATOR + publisherId
				+ SERVICES_URI_SEPARATOR + shelfId + PaperquidServicesProperties.PAPERQUID_LOCAL_PATH
				+ SERVICES_URI_SEPARATOR + issueId + SERVICES_URI_SEPARATOR + assetPath;
	}

}
