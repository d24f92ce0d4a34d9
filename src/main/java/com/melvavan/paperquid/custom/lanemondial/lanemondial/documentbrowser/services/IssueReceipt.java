/*
 * Holds purchase receipt details for one issue and writes device id, product id and optional
 * receipt data as a small XML document. Fields start as empty strings and shelf 0; shelfId and
 * issueId never reach the XML but do appear in toString.
 */
package com.melvavan.paperquid.custom.lanemondial.lanemondial.documentbrowser.services;

public class IssueReceipt
{

	private static final String TAG_RECEIPT_CLOSE = "</receipt>";

	private static final String TAG_PRODUCT_OPEN = "<productId>";

	private static final String TAG_PRODUCT_CLOSE = "</productId>";

	private static final String TAG_DEVICEID_OPEN = "<deviceId>";

	private static final String TAG_DEVICEID_CLOSE = "</deviceId>";

	private static final String TAG_RECEIPT_OPEN = "<receipt>";

	private static final String TAG_RECEIPT_DATA_OPEN = "<data><![CDATA[";

	private static final String TAG_RECEIPT_DATA_CLOSE = "]]></data>";

	private String deviceId;

	private String issueId;

	private String productId;

	private String receiptData;

	private long shelfId;

	public IssueReceipt(final String issueId)
	{
		this.issueId = issueId;
		this.shelfId = 0;
		this.deviceId = "";
		this.productId = "";
		this.receiptData = "";
	}

	public String getIssueId()
	{
		return issueId;
	}

	public long getShelfId()
	{
		return shelfId;
	}

	public String getXml()
	{
		String xml = "";

		// With device "d1", product "p1" and empty data the result is
		// "<receipt><deviceId>d1</deviceId><productId>p1</productId><data><![CDATA[]]></data></receipt>".
		xml = xml + TAG_RECEIPT_OPEN;
		xml = xml + TAG_DEVICEID_OPEN + deviceId + TAG_DEVICEID_CLOSE;
		xml = xml + TAG_PRODUCT_OPEN + productId + TAG_PRODUCT_CLOSE;
		// Only a null receipt data, set through setReceiptData(null), drops the data element; an
		// empty string still writes an empty one. The CDATA wrapper lets characters such as < and
		// & pass through unescaped.
		if (this.receiptData != null)
		{
			xml = xml + TAG_RECEIPT_DATA_OPEN + this.receiptData + TAG_RECEIPT_DATA_CLOSE;
		}
		xml = xml + TAG_RECEIPT_CLOSE;
		return xml;
	}

	public void setDeviceId(final String deviceId)
	{
		this.deviceId = deviceId;
	}

	public void setProductId(final String productId)
	{
		this.productId = productId;
	}

	public void setReceiptData(final String receiptData)
	{
		this.receiptData = receiptData;
	}

	public void setShelfId(final long shelfId)
	{
		this.shelfId = shelfId;
	}

	@Override
	public String toString()
	{
		return "[ shelfId: " + this.shelfId + " , issueId: " + this.issueId + " , deviceId: " + this.deviceId
				+ " , productId: " + this.productId + " ]";
	}

}
