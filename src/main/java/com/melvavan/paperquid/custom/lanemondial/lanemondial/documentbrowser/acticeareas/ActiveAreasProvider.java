/*
 * Declares how the active areas of one page are fetched by page number, and how
 * ActiveAreasListener objects are added and removed.
 */
package com.melvavan.paperquid.custom.lanemondial.lanemondial.documentbrowser.acticeareas;

import java.util.ArrayList;

public interface ActiveAreasProvider {
    public ArrayList<ActiveArea> getAreas(int pageNumber);

    public void addActiveAreasListener(ActiveAreasListener listener);

    public void removeActiveAreasListener(ActiveAreasListener listener);
}
