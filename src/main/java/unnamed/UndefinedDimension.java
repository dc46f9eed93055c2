/*
 * Singleton Dimension representing an undefined size, printed as "Dimension.Undefined".
 */
package unnamed;

public final class UndefinedDimension extends Dimension {
    public static final UndefinedDimension UNDEFINED = new UndefinedDimension();

    @Override
    public final String toString() {
        return "Dimension.Undefined";
    }
}
