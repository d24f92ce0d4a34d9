/*
 * Declares a class with no fields or methods.
 */
package com.melvavan.paperquid.custom.lanemondial.lanemondial.documentbrowser.services;

public class IssueResourcesInfoReader
{
}
