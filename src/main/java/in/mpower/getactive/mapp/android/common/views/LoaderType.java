/*
 * Lists loader styles; CommonLoaderView chooses its GIF from these.
 */
package in.mpower.getactive.mapp.android.common.views;

enum LoaderType {
    BAR_LOADER
}
