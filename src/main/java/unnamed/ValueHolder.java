/*
 * Pairs a Provider with a mutable value slot. The constructor stores the provider whatever variant
 * is passed, and value stays null until a caller assigns it.
 */
package unnamed;

public final class ValueHolder {

    public ValueHolder(Provider provider, int variant) {
        switch (variant) {
            case 1:
                this.source = provider;
                break;
            case 2:
                this.source = provider;
                break;
            case 3:
                this.source = provider;
                break;
            case 4:
                this.source = provider;
                break;
            case 5:
                this.source = provider;
                break;
            default:
                this.source = provider;
                break;
        }
    }

    /**
     * Assigned once in the constructor.
     */
    public final Provider source;

    // What a preference read stores; null for a missing key.
    public Object value;
}
