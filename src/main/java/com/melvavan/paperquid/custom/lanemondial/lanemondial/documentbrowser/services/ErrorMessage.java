/*
 * Turns a JSON error body into an error record holding a code, message, request method and request
 * URI, falling back to defaults for missing keys or unparseable text. The generic code is never
 * read from JSON; it stays 500 unless setGenericCode changes it.
 */
package com.melvavan.paperquid.custom.lanemondial.lanemondial.documentbrowser.services;

import org.json.JSONException;
import org.json.JSONObject;

public class ErrorMessage
{
	private static final String UNKNOWN_ERROR_MESSAGE = "Unknown error";

	public static final int UNKNOWN_COMMON_ERROR_CODE = 500;

	/**
	 * Code used when the JSON has no "code" key or cannot be parsed at all.
	 */
	public static final int UNKNOWN_ERROR_CODE = 0;

	private static final String JSON_TAG_ERROR_MESSAGE = "errorMessage";

	private static final String JSON_TAG_ERROR_CODE = "code";

	private static final String JSON_TAG_REQUEST_METHOD = "requestMethod";

	private static final String JSON_TAG_REQUEST_URI = "requestUri";

	private int code;

	private int commonCode;

	private String message;

	private String requestMethod;

	private String requestUri;

	public static ErrorMessage createFromJson(final String jsonErrorMessage)
	{
		ErrorMessage errorMessage;

		try
		{
			JSONObject jsonObject = new JSONObject(jsonErrorMessage);

			// optInt falls back to 0 when "code" is absent or not convertible to an int, so
			// {"errorMessage":"x"} gives code 0, message "x", and empty method and URI.
			errorMessage = new ErrorMessage(jsonObject.optInt(JSON_TAG_ERROR_CODE, UNKNOWN_ERROR_CODE));
			errorMessage.setMessage(jsonObject.optString(JSON_TAG_ERROR_MESSAGE, UNKNOWN_ERROR_MESSAGE));
			errorMessage.setRequestMethod(jsonObject.optString(JSON_TAG_REQUEST_METHOD, ""));
			errorMessage.setRequestUri(jsonObject.optString(JSON_TAG_REQUEST_URI, ""));
		}
		catch (JSONException ex)
		{
			// Text that is not a JSON object, such as "oops", lands here; method and URI keep the
			// constructor's empty strings.
			errorMessage = new ErrorMessage(UNKNOWN_ERROR_CODE);
			errorMessage.setMessage(UNKNOWN_ERROR_MESSAGE);
		}

		return errorMessage;
	}

	/**
	 * Every field gets a non-null default here, so getters return null only if a setter was given
	 * null.
	 */
	public ErrorMessage(final int code)
	{
		this.code = code;
		this.commonCode = UNKNOWN_COMMON_ERROR_CODE;
		this.message = UNKNOWN_ERROR_MESSAGE;
		this.requestMethod = "";
		this.requestUri = "";
	}

	/**
	 * @return the code
	 */
	public int getCode()
	{
		return code;
	}

	/**
	 * Reads commonCode, which starts at 500 and changes only through setGenericCode.
	 */
	public int getGenericCode()
	{
		return commonCode;
	}

	/**
	 * @return the message
	 */
	public String getMessage()
	{
		return message;
	}

	/**
	 * @return the requestMethod
	 */
	public String getRequestMethod()
	{
		return requestMethod;
	}

	/**
	 * @return the requestUri
	 */
	public String getRequestUri()
	{
		return requestUri;
	}

	public void setGenericCode(final int code)
	{
		this.commonCode = code;
	}

	/**
	 * @param message
	 *            the message to set
	 */
	public void setMessage(final String message)
	{
		this.message = message;
	}

	/**
	 * @param requestMethod
	 *            the requestMethod to set
	 */
	public void setRequestMethod(final String requestMethod)
	{
		this.requestMethod = requestMethod;
	}

	/**
	 * @param requestUri
	 *            the requestUri to set
	 */
	public void setRequestUri(final String requestUri)
	{
		this.requestUri = requestUri;
	}

}
