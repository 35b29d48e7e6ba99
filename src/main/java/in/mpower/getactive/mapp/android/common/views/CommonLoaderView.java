/*
 * Shows a looping loader animation by inflating a layout into this frame and loading the
 * bar-loader GIF into its GifView. Every constructor stores the context before calling init,
 * because init inflates with that context.
 */
package in.mpower.getactive.mapp.android.common.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import in.mpower.getactive.mapp.android.common.R;

public class CommonLoaderView extends FrameLayout{
    Context context;
    private GifView gifView;
    private LoaderType loaderType;
    public CommonLoaderView(Context context) {
        super(context);
        this.context = context;
        init();

    }

    public CommonLoaderView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        init();
    }

    public CommonLoaderView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
        init();
    }

    public void setLoaderType(LoaderType loaderType){
        this.loaderType = loaderType;
    }

    private void init() {
        // Passing this as the root attaches the inflated layout's views to this frame, so
        // findViewById on the next line can reach the GifView.
        inflate(context, R.layout.common_loader_layout, this);
        gifView = (GifView)findViewById(R.id.gif_common_loader);
        // A null loaderType is treated like BAR_LOADER, the only LoaderType constant, so either
        // case loads the bar GIF.
        if (loaderType == null || loaderType.equals(LoaderType.BAR_LOADER)) {
            gifView.setImageResource(R.drawable.bar_loader);
        }
    }

}
