package android.databinding;

/**
 * Stand-in for the data-binding library's ObservableInt, which no served repository holds. It keeps
 * one int and has only what this app uses (TintableImageView.bindTint reads it with get()); it does
 * not notify observers.
 */
public class ObservableInt {
    private int value;

    public ObservableInt(int value) {
        this.value = value;
    }

    public int get() {
        return value;
    }
}
