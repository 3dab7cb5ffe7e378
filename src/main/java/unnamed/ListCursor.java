package unnamed;

/**
 * Type of ListRenderer's cursor field; nothing reads or writes it.
 */
public final class ListCursor {
}
