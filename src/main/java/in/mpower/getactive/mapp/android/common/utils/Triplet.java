/*
 * Immutable holder for three values of independent types: the constructor sets them once and each
 * has one getter. With the fields final, there are no setters.
 */
package in.mpower.getactive.mapp.android.common.utils;

/**
 * Three values carried together.
 */
public class Triplet<A, B, C> {
    private final A first;
    private final B second;
    private final C third;

    public Triplet(A first, B second, C third) {
        this.first = first;
        this.second = second;
        this.third = third;
    }

    public A getFirst() {
        return first;
    }

    public B getSecond() {
        return second;
    }

    public C getThird() {
        return third;
    }
}
