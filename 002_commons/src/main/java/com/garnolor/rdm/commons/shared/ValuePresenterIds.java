package com.garnolor.rdm.commons.shared;

/**
 * Static unique identifiers of value presenters, used in presentation layers.
 */
public class ValuePresenterIds {

    /**
     * Presents value as HTML content
     */
    public static final String HTML = "HTML_PRESENTER";

    /**
     * Presents value as hyperlink
     */
    public static final String HYPERLINK = "HYPERLINK_PRESENTER";

    /**
     * Presents value as Image link
     */
    public static final String IMAGE = "IMAGE_PRESENTER";

    /**
     * Input parameter for IMAGE presenter. Carries URL to the image. <br>
     * <code>parameters.addParameter(IMAGE_PAR_IMAGE, "<url_to_image>")</code>
     */
    public static final String IMAGE_PAR_IMAGE = "image";

    /**
     * Input parameter for IMAGE presenter. Carries image height. <br>
     * <code>parameters.addParameter(IMAGE_PAR_HEIGHT, "<height>")</code>
     */
    public static final String IMAGE_PAR_HEIGHT = "height";

    /**
     * Input parameter for IMAGE presenter. Carries image width. <br>
     * <code>parameters.addParameter(IMAGE_PAR_WIDTH, "<width>")</code>
     */
    public static final String IMAGE_PAR_WIDTH = "width";
}
