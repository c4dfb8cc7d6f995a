/*
 * Gives the ObjectList kept in ObjectList.HOLDER a short constant name.
 */
package unnamed;

public final class EmptyConstants {
    public static final ObjectList LIST = ObjectList.HOLDER.list;

    private EmptyConstants() {
    }
}
