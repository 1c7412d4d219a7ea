/*
 * Final class with no members, so it cannot be subclassed.
 */
package app.base;

public final class ReservedHolder {
}
