package palio.connectors.hibernate;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;

/** A Java entity mapped by the test instance's connector "hibernate" (its mapClasses). */
@Entity
public class Book {

    @Id
    @GeneratedValue
    public Long id;

    public String title;

    /**
     * The provider builds loaded Books through this constructor.
     */
    public Book() {
    }

    public Book(String title) {
        this.title = title;
    }
}
