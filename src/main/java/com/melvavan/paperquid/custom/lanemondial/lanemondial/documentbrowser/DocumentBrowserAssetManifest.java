package com.melvavan.paperquid.custom.lanemondial.lanemondial.documentbrowser;

import android.util.SparseArray;

import com.melvavan.paperquid.custom.lanemondial.lanemondial.documentbrowser.acticeareas.ActiveArea;

import java.util.ArrayList;
import java.util.LinkedList;

/**
 * Parsed form of an issue manifest. Pages are keyed by page number and grouped by interval number;
 * pages sharing an interval are listed together in manifest order.
 */
public class DocumentBrowserAssetManifest {

    private String publisher;
    private String shelf;
    private String issueId;
    private String version;
    private String activeAreasPath;

    private String pdfPath;
    private String coverPath;
    private String splashVideoPath;
    private String thumbnailsBasePath;
    private String lowResolutionBasePath;
    private String highResolutionBasePath;

    /**
     * A repeated page number replaces the earlier record here.
     */
    private SparseArray<DocumentBrowserPage> pages;
    private SparseArray<LinkedList<DocumentBrowserPage>> intervals;

    public DocumentBrowserAssetManifest() {
        this.pages = new SparseArray<>();
        this.intervals = new SparseArray<>();
        // Stays null for manifests without an active_areas element.
        activeAreasPath = null;
    }

    /**
     * @return Manifest reference to the path of the active areas XML definition, it can be null
     * if it is an old manifest that does not contains that reference.
     */
    public String getActiveAreasPath() {
        return activeAreasPath;
    }

    /**
     * @return Manifest reference to the path of the cover definition.
     */
    public String getCoverPath() {
        return coverPath;
    }

    /**
     * @return Manifest reference to the path of the high resolution bitmaps definition.
     */
    public String getHighResolutionBasePath() {
        return highResolutionBasePath;
    }

    /**
     * @return Manifest reference of the issue id for that manifest.
     */
    public String getIssueId() {
        return issueId;
    }

    /**
     * @return Manifest reference to the path of the low resolution bitmaps definition.
     */
    public String getLowResolutionBasePath() {
        return lowResolutionBasePath;
    }

    /**
     * @return Manifest reference to the path of the PDF definition.
     */
    public String getPdfPath() {
        return pdfPath;
    }

    /**
     * @return Manifest reference of the publisher that created the manifest.
     */
    public String getPublisher() {
        return publisher;
    }

    /**
     * @return Manifest reference of the shelf creator for that manifest.
     */
    public String getShelf() {
        return shelf;
    }

    /**
     * @return Manifest reference to the path of the Splash screen video definition.
     */
    public String getSplashVideoPath() {
        return splashVideoPath;
    }

    /**
     * @return Manifest reference to the path of the thumbnail bitmaps definition.
     */
    public String getThumbnailsBasePath() {
        return thumbnailsBasePath;
    }

    /**
     * @return Manifest metadata of the issue version.
     */
    public String getVersion() {
        return version;
    }

    /**
     * @param activeAreasPath Manifest reference to the path of the active areas XML definition.
     */
    public void setActiveAreasPath(String activeAreasPath) {
        this.activeAreasPath = activeAreasPath;
    }

    /**
     * @param coverPath Manifest reference to the path of the cover definition.
     */
    public void setCoverPath(String coverPath) {
        this.coverPath = coverPath;
    }

    /**
     * @param highResolutionBasePath Manifest reference to the path of the high resolution bitmaps definition.
     */
    public void setHighResolutionBasePath(String highResolutionBasePath) {
        this.highResolutionBasePath = highResolutionBasePath;
    }

    /**
     * @param issueId Manifest reference of the issue id for that manifest.
     */
    public void setIssueId(String issueId) {
        this.issueId = issueId;
    }

    /**
     * @param lowResolutionBasePath Manifest reference to the path of the low resolution bitmaps definition.
     */
    public void setLowResolutionBasePath(String lowResolutionBasePath) {
        this.lowResolutionBasePath = lowResolutionBasePath;
    }

    /**
     * @param pdfPath Manifest reference to the path of the PDF definition.
     */
    public void setPdfPath(String pdfPath) {
        this.pdfPath = pdfPath;
    }

    /**
     * @param publisher Manifest reference of the publisher that created the manifest.
     */
    public void setPublisher(String publisher) {
        this.publisher = publisher;
    }

    /**
     * @param shelf Manifest reference of the shelf creator for that manifest.
     */
    public void setShelf(String shelf) {
        this.shelf = shelf;
    }

    /**
     * @param splashVideoPath Manifest reference to the path of the Splash screen video definition.
     */
    public void setSplashVideoPath(String splashVideoPath) {
        this.splashVideoPath = splashVideoPath;
    }

    /**
     * @param thumbnailsBasePath Manifest reference to the path of the thumbnail bitmaps definition.
     */
    public void setThumbnailsBasePath(String thumbnailsBasePath) {
        this.thumbnailsBasePath = thumbnailsBasePath;
    }

    /**
     * @param version Manifest metadata of the issue version.
     */
    public void setVersion(String version) {
        this.version = version;
    }

	/**
	 * Add a new page record attached to the number page passed.
	 * 
	 * @param pageNumber Number of the page added.
	 * @param pageInterval Interval of the page added.
	 * @return Page record added.
	 */
	public DocumentBrowserPage addPage(int pageNumber, int pageInterval) {
		DocumentBrowserPage result = new DocumentBrowserPage(pageNumber, pageInterval);
		// With a duplicate page number the replaced record stays in its interval list, so an
		// interval can list the same number twice.
		pages.put(pageNumber, result);
		if (intervals.get(pageInterval) == null) {
			intervals.put(pageInterval, new LinkedList<DocumentBrowserPage>());
		}
		intervals.get(pageInterval).add(result);
		return result;
	}
	
	/**
	 * @return Amount of pages of the PDF included in the ASSETS file.
	 */
	public int getNumberOfPages() {
		// Counts distinct page numbers given in the manifest, not pages read from the PDF.
		return pages.size();
	}

	/**
	 * @return Amount of intervals in the publication.
	 */
	public int getNumberOfIntervals() {
		return intervals.size();
	}

	public void setActiveAreasMap(SparseArray<ArrayList<ActiveArea>> activeAreasMap) {
	}

	/**
	 * @param page Number of the page.
	 * @return Path to the thumbnail of that page.
	 */
	public String getThumbnail(int page) {
		// Null for an unknown page. A base path or file name that was never set is joined as the
		// text null, e.g. "null/p3.jpg".
		return (pages.get(page) != null ? thumbnailsBasePath + '/' + pages.get(page).thumbnail : null);
	}

	/**
	 * @param page Number of the page.
	 * @return Path to the low resolution bitmap of that page.
	 */
	public String getLowResolutionPage(int page) {
		return (pages.get(page) != null ? lowResolutionBasePath + '/' + pages.get(page).lowResolution : null);
	}

	/**
	 * @param page Number of the page.
	 * @return Path to the high resolution bitmap of that page.
	 */
	public String getHighResolutionPage(int page) {
		return (pages.get(page) != null ? highResolutionBasePath + '/' + pages.get(page).highResolution : null);
	}

	/**
	 * @param interval Interval number.
	 * @return Numbers of all the pages of that interval.
	 */
	public int[] getIntervalPages(int interval) {
		int[] result;
		LinkedList<DocumentBrowserPage> intervalPages;
		intervalPages = intervals.get(interval);
		// Page numbers come out in the order addPage was called; an unknown interval gives an
		// empty array.
		if (intervalPages != null) {
			result = new int[intervalPages.size()];
			for (int page = 0; page < result.length; page++) {
				result[page] = intervalPages.get(page).getPageNumber();
			}
		} else {
			result = new int[0];
		}
		return result;
	}

	public int getIntervalOfPage(int pageNumber) {
		// Falls back to interval 1 for an unknown page, which cannot be told apart from a real
		// page in interval 1.
		return pages.get(pageNumber) != null ? pages.get(pageNumber).getPageInterval() : 1 /** If page number is not found returns 1. */;
	}


	/**
	 * Non-static inner class. The file names here are relative to the manifest's base paths,
	 * joined with '/'.
	 */
	class DocumentBrowserPage {
		private String highResolution;
		private String lowResolution;
		private String thumbnail;
		private int number;
		private int interval;

		public DocumentBrowserPage(int pageNumber, int pageInterval) {
			number = pageNumber;
			interval = pageInterval;
		}


		public String getHighResolution() {
			return highResolution;
		}

		public String getLowResolution() {
			return lowResolution;
		}

		public String getThumbnail() {
			return thumbnail;
		}

		
		public void setHighResolution(String path) {
			highResolution = path;
		}

		public void setLowResolution(String path) {
			lowResolution = path;
		}	
	
		public void setThumbnail(String path) {
			thumbnail = path;
		}

		public int getPageNumber() {
			return number;
		}

		public int getPageInterval() {
			return interval;
		}
	}

    /**
     * With distinct page numbers this is true exactly when some interval holds more than one page.
     * Example: pages 1 to 4 in intervals 1, 2, 2, 3 give 4 pages against 3 intervals.
     */
    public boolean isDoublePagesModeSupported() { return getNumberOfPages() != getNumberOfIntervals(); }

}
