/*
 * Holds a start position and a count as two ints.
 */
package in.mpower.getactive.mapp.android.feed.ui.tribes.TribeAdmin;

class DataAdded {
    int from;
    int count;

    public DataAdded(int from, int count){
        this.from = from;
        this.count = count;
    }
}
