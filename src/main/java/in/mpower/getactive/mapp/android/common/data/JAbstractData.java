/*
 * Base for mergeable data objects that carry two string maps: ctags, and dmode, which per key
 * picks how an incoming value is combined with an existing one. Subclasses implement merge and can
 * call the tag-checked helpers per field. Each helper asks isMerge whether to merge the field in
 * place or replace it whole, and returns the resulting value with a changed flag in a MergeResult.
 */
package in.mpower.getactive.mapp.android.common.data;

import in.mpower.getactive.mapp.android.common.utils.Assert;
import in.mpower.getactive.mapp.android.common.utils.json.JSONAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class JAbstractData<T> {

    protected Map<String, String> ctags = new HashMap<String, String>();

    /**
     * Per-key merge mode read by isMerge: the value "d" means merge, and any other value means
     * replace.
     */
    protected Map<String, String> dmode = new HashMap<String, String>();

    public abstract boolean merge(T other);

    public Map<String, String> getCtags() {
        return ctags;
    }

    public Map<String, String> getDmode() {
        return dmode;
    }

    /**
     * Both maps become null, so getCtags and getDmode return null afterwards.
     */
    public void clearCTags() {
        ctags = null;
        dmode = null;
    }

    /**
     * The mode is read from the data argument's dmode, not this object's. Example: with dmode
     * {steps: r}, key steps gives false (replace); with no steps entry it gives true. Null changes
     * also give true.
     */
    protected boolean isMerge(Object obj, JAbstractData<T> abstractData, String key) {
        if (obj == null) {
            return true;
        }

        Map<String, String> dmodeMap = abstractData.getDmode();
        if (Assert.isNonEmpty(dmodeMap) && dmodeMap.containsKey(key)) {
            return dmodeMap.get(key).equals("d");
        }

        return true;
    }

    protected <S extends JSONAdapter<S>> MergeResult<S> mergeJSONAdapterWithTagCheck(S target, S changes, JAbstractData<T> data , String key) {
        boolean merged;
        if (isMerge(changes, data, key)) {
            merged = target.merge(changes);
        } else {
            // Replace mode: the incoming value is taken whole and always counts as a change.
            target = changes;
            merged = true;
        }

        return new MergeResult<S>(target, merged);
    }

    protected <S extends JAbstractData<S>> MergeResult<S> mergeAbstractDataWithTagCheck(S target, S changes, JAbstractData<T> data , String key) {
        boolean merged;
        if (isMerge(changes, data, key)) {
            merged = target.merge(changes);
        } else {
            target = changes;
            merged = true;
        }

        return new MergeResult<S>(target, merged);
    }

    /**
     * Returns a new list with every item of changes first, then each target item not already in it
     * by equals; target itself is not modified. Example: target [a, b] and changes [b, c] give [b,
     * c, a]. Empty changes return target as given.
     */
    public static <S extends  Object> List<S> mergeList(List<S> target, List<S> changes) {
        if (Assert.isNonEmpty(changes)) {
            List<S> newList = new ArrayList<S>();
            if (!Assert.isNonEmpty(target)) {
                newList.addAll(changes);
            } else {
                newList.addAll(changes);
                for (S obj : target) {
                    if (newList.indexOf(obj) < 0) {
                        newList.add(obj);
                    }
                }
            }
            target = newList;
        }

        return target;
    }

    protected class MergeResult<S> {
        private final S data;
        public final boolean changed;

        public MergeResult(S data, boolean changed) {
            this.data = data;
            this.changed = changed;
        }

        public boolean isChanged() {
            return changed;
        }

        public S getData() {
            return data;
        }
    }
}
