package in.mpower.getactive.mapp.android.common.analytics.constants;

/**
 * Three event kinds. SELECT_CONTENT is broader than VIEW_ITEM, which targets one item.
 */
public enum FireBaseEventName {

    SELECT_CONTENT, // Select broad content type e.g - carousel, category etc
    VIEW_ITEM, // Click on specific item
    SHARE;// Share item externally

}
