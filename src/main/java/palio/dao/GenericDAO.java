package palio.dao;

import java.io.Serializable;
import java.util.List;

/** Data access for one entity type T with identifier type ID. */
public interface GenericDAO<T, ID extends Serializable> {

    T getById(ID id, boolean lock);

    List<T> getAll();

    List<T> getByExample(T exampleInstance, String... excludeProperty);

    T persist(T entity);

    boolean remove(T entity);
}
