/*
 * Gives a subclass that binds T (the entity type) and ID (its key type) ready-made Hibernate
 * lookup, listing, query-by-example, criteria search, save and delete operations. The entity class
 * is read once from the subclass's generic superclass in the constructor. A Session must be
 * injected with setSession before any operation, because every operation obtains it through
 * getSession. Each operation logs any RuntimeException through Logger and rethrows it, except
 * remove, which reports failure by returning false.
 */
package palio.connectors.hibernate;

import java.io.Serializable;
import java.lang.reflect.ParameterizedType;
import java.util.Collection;
import java.util.List;

import org.hibernate.Criteria;
import org.hibernate.LockMode;
import org.hibernate.Query;
import org.hibernate.Session;
import org.hibernate.criterion.Criterion;
import org.hibernate.criterion.Example;
import org.hibernate.criterion.Order;

import palio.Logger;
import palio.dao.GenericDAO;

public abstract class GenericHibernateDAO<T, ID extends Serializable> implements GenericDAO<T, ID> {

	private Class<T> persistentClass;
	private Session session;

	/**
	 * Rerurn current session in HibernateDAO
	 * @return 
	 */
	protected Session getSession() {
		// Fails fast with IllegalStateException rather than letting a later call fail on a null
		// session.
		if (session == null)
			throw new IllegalStateException(
					"Session has not been set on DAO before usage");
		return session;
	}

	/**
	 * Set current session in HibernateDAO
	 * @param newSession 
	 */
	public void setSession(Session newSession) {
		this.session = newSession;
	}

	/**
	 * Resolves the entity class from the subclass's generic type argument.
	 */
	@SuppressWarnings("unchecked")
	public GenericHibernateDAO() {
		// Works only when the concrete subclass directly extends this class with real type
		// arguments, e.g. FooDAO extends GenericHibernateDAO<Foo, Long> yields Foo.class; any
		// other shape fails this cast at construction.
		this.persistentClass = (Class<T>) ((ParameterizedType) getClass()
				.getGenericSuperclass()).getActualTypeArguments()[0];
	}

	public Class<T> getPersistentClass() {
		return persistentClass;
	}

	@SuppressWarnings("unchecked")
	public T getById(ID id, boolean lock) {
		T entity = null;
		Session session = getSession();
		try {
			// LockMode.UPGRADE asks Hibernate for a pessimistic lock on the row; without lock a
			// plain get is used, and in both cases a missing id yields null.
			if (lock) {
				entity = (T) session.get(getPersistentClass(), id,
						LockMode.UPGRADE);
			} else {
				entity = (T) session.get(getPersistentClass(), id);
			}
			return entity;
		} catch (RuntimeException ex) {
			Logger.error("Hibernate@getById() ", ex);
			throw ex;
		}
	}

	@SuppressWarnings("unchecked")
	public List<T> getAll() {
		List<T> result = null;
		Session session = getSession();
		try {
			// The HQL uses the fully qualified class name, so it selects every persisted instance
			// of T and its mapped subclasses, with no paging.
			Query query = session.createQuery("from "
					+ persistentClass.getName());
			result = query.list();
			return result;
		} catch (RuntimeException ex) {
			Logger.error("Hibernate@getAll() ", ex);
			throw ex;
		}
	}

	@SuppressWarnings("unchecked")
	public List<T> getByExample(T exampleInstance, String... excludeProperty) {
		List<T> result = null;
		Session session = getSession();
		try {
			Criteria crit = session.createCriteria(getPersistentClass());
			// Example matches the instance's non-null properties by default; names given in
			// excludeProperty are dropped from the match even when they hold values.
			Example example = Example.create(exampleInstance);
			for (String exclude : excludeProperty) {
				example.excludeProperty(exclude);
			}
			crit.add(example);
			result = crit.list();
			return result;
		} catch (RuntimeException ex) {
			Logger.error("Hibernate@getByExample() ", ex);
			throw ex;
		}
	}

	public T persist(T entity) {
		Session session = getSession();
		try {
			// saveOrUpdate inserts a transient entity or reattaches a detached one; the same
			// instance is returned.
			session.saveOrUpdate(entity);
			return entity;
		} catch (RuntimeException ex) {
			Logger.error("Hibernate@persist() ", ex);
			throw ex;
		}
	}

	public boolean remove(T entity) {
		Session session = getSession();
		try {
			session.delete(persistentClass.getName(), entity);
			return true;
		} catch (RuntimeException ex) {
			Logger.error("Hibernate@remove() ", ex);
			// Unlike the other operations, a failed delete is not rethrown, so callers must check
			// the return value.
			return false;
		}
	}

	/**
	 * Protected command for list of entitiesmapped to hibernate criterion.
	 * 
	 * @param criterion
	 * @return List&ltT&gt - mapped entities 
	 */
	@SuppressWarnings("unchecked")
	protected List<T> findByCriteria(Collection<Criterion> criterion) {
		List<T> result = null;
		Session session = getSession();
		try {
			Criteria crit = session.createCriteria(getPersistentClass());
			// All criteria are ANDed; an empty collection returns every entity of T.
			for (Criterion c : criterion)
				crit.add(c);

			result = crit.list();
			return result;
		} catch (RuntimeException ex) {
			Logger.error("Hibernate@findByCriteria() ", ex);
			throw ex;
		}
	}

	/**
	 * Protected command for list of entities mapped to hibernate criterion
	 * with extended options regarding numbers of returning entities.
	 * 
	 * @param criterion
	 * @param orderColumn
	 * @param ascOrder
	 * @param offset
	 * @param count
	 * @return List&ltT&gt - mapped entities 
	 */
	@SuppressWarnings("unchecked")
	protected List<T> findByCriteria(Collection<Criterion> criterion,
			String orderColumn, boolean ascOrder, Integer offset, Integer count) {
		List<T> result = null;
		Session session = getSession();
		try {
			Criteria crit = session.createCriteria(getPersistentClass());
			for (Criterion c : criterion)
				crit.add(c);

			// A null orderColumn leaves the order to the database.
			if (orderColumn != null) {
				Order order = ascOrder ? Order.asc(orderColumn) : Order
						.desc(orderColumn);
				crit.addOrder(order);
			}
			// Paging applies only when both values are non-null and not negative; e.g. offset 20,
			// count 10 returns results 21 to 30, while a null or -1 in either returns all matches.
			if (offset != null && offset > -1 && count != null && count > -1) {
				crit.setFirstResult(offset);
				crit.setMaxResults(count);
			}
			result = crit.list();
			return result;
		} catch (RuntimeException ex) {
			Logger.error("Hibernate@findByCriteria() ", ex);
			throw ex;
		}
	}

}
