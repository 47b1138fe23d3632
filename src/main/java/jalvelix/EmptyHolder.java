/*
 * Declares a class with no fields or methods.
 */
package jalvelix;

public class EmptyHolder {
}
