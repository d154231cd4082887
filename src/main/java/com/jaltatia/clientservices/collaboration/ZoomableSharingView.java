package com.jaltatia.clientservices.collaboration;

/**
 * A view showing shared content that the user can zoom.
 */
public interface ZoomableSharingView {

    /**
     * @return the current display scale: below 1 when zoomed out, above 1 when zoomed in
     */
    float getCurrentScale();
}
