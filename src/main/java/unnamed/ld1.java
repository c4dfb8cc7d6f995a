package unnamed;

public final class ld1 extends w00 {
    public final ak c;

    public ld1(ak offset, k51 source, k51 delegate) {
        super(source);
        this.c = offset;
        this.b = delegate;
    }

    public final k51 b;

    /**
     * Shifts the second field of both bounds by c.j. For example, with c.j = 10, bounds (p,100)
     * and (q,200) become (p,110) and (q,210).
     */
    @Override
    public final j51 e(long referenceTime) {
        j51 range = this.b.e(referenceTime);
        long offset = this.c.j;
        return new j51(new m51(range.a.a, range.a.b + offset), new m51(range.b.a, range.b.b + offset));
    }
}
