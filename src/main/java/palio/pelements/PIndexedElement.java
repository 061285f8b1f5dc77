package palio.pelements;

/**
 * An element that the instance also caches under a unique name: a user's login, a role's or a
 * region's name, a privilege's code.
 */
public interface PIndexedElement extends PElement {

    /** The unique name the element is found by. */
    String getIndexedValue();
}
