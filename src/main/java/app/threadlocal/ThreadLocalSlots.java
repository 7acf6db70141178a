package app.threadlocal;

public final class ThreadLocalSlots {
    public static final int DEFAULT_SLOT;
    static {
        // Set inside the static block, so DEFAULT_SLOT is not a compile-time constant and never
        // inlined.
        DEFAULT_SLOT = 0;
        // The slots are created but not kept anywhere.
        ThreadLocal[] primary = new ThreadLocal[4];
        int i = 0;
        while (i < 4) {
            ThreadLocal[] arr = primary;
            arr[i] = new ThreadLocal<>();
            ++i;
        }
    }
}
