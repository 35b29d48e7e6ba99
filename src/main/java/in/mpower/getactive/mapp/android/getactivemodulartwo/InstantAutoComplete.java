/*
 * Auto-complete field whose enoughToFilter always returns true, so filtering and the suggestion
 * list start even when the typed text is empty or shorter than the threshold.
 */
package in.mpower.getactive.mapp.android.getactivemodulartwo;

import android.content.Context;
import android.support.v7.widget.AppCompatAutoCompleteTextView;
import android.util.AttributeSet;

public class InstantAutoComplete extends AppCompatAutoCompleteTextView {

    public InstantAutoComplete(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean enoughToFilter() {
        return true;
    }

}
