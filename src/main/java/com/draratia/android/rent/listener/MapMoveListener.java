/*
 * Callbacks for map movement, zoom changes and requests to hide a popup.
 */
package com.draratia.android.rent.listener;

public interface MapMoveListener {
    
    void mapMoved();
    void onZoomChanged();
    void hidePopup();
    
}
