package palio.modules.util;

import java.util.Comparator;

/**
 * Orders rows given as Object[] by the value in one column; anything that is not an array, or too
 * short, counts as a null value.
 */
public class RowsComparator implements Comparator
{
  /**
   * Zero based index of the key column; a negative value makes row lookup throw
   * ArrayIndexOutOfBoundsException.
   */
  int columnNumber;

  /**
   * Kolejność sortowania ma być rosnąca (A..Z)
   */
  boolean ascentSort;

  /**
   * Wartości <code>null</code> mają znaleźć się <i>na końcu</i> posortowanej listy
   */
  boolean nullsLast;

  /**
   * Sortowanie tekstów ma być wrażliwe na wielkość liter
   */
  boolean caseSensitive;

  public RowsComparator(Long columnNumber, Boolean ascentSort,
      Boolean nullsLast, Boolean caseSensitive)
  {
    setCompareConditions(columnNumber, ascentSort, nullsLast, caseSensitive);
  }

  /**
   * Konstruktor pozwalający ustawić numer kolumny kluczowej, według której wiersze mają być
   * sortowane oraz ustawić sposób porządkowania
   * <p>
   * Dla argumentów nullsLast i caseSensitive przyjmowana jest wartość <code>true</code>.
   * 
   * @param columnNumber - liczba całkowita, numer kolumny kluczowej, według wartości której ma być
   *          przeprowadzone sortowanie. Numerowanie (indeksowanie) kolumn zaczyna się od 0
   * @param ascentSort - jeżeli <CODE>true</CODE>, porządek sortowania ma być rosnący (A..Z), w
   *          przeciwnym przypadku - jeżeli <CODE>false</CODE>, porządek ma być malejący
   *          (Z..A)
   * @see Comparator
   * @see Object
   */
  public RowsComparator(Long columnNumber, Boolean ascentSort)
  {
    setCompareConditions(columnNumber, ascentSort, Boolean.TRUE, Boolean.TRUE);    
  }

  /**
   * Konstruktor pozwalający ustawić numer kolumny kluczowej, według której wiersze mają być
   * sortowane
   * <p>
   * Porządek sortowania jest domyślnie ustawiony jako rosnący (A-Z)
   * 
   * @param columnNumber - liczba całkowita, numer kolumny kluczowej, według wartości której ma być
   *          przeprowadzone sortowanie. Numerowanie (indeksowanie) kolumn zaczyna się od 0
   */
  public RowsComparator(Long columnNumber)
  {
    setCompareConditions(columnNumber, Boolean.TRUE, Boolean.TRUE, Boolean.TRUE);    
  }

  /**
   * Konstruktor domyślnie ustawiający numer kolumny kluczowej na "0", czyli na pierwszą kolumnę i z
   * ustawieniem domyślnym w sposobie porządkowania 
   * <p>
   * Porządek sortowania jest domyślnie ustawiony jako rosnący (A-Z).
   */
  public RowsComparator()
  {
    setCompareConditions(0L, Boolean.TRUE, Boolean.TRUE, Boolean.TRUE);
  }
  
  private void setCompareConditions(Long columnNumber, Boolean ascentSort, Boolean nullsLast, Boolean caseSensitive)
  {
    // Null arguments keep the field's current value, which after construction is the Java default:
    // 0 or false.
    if (columnNumber != null) this.columnNumber = columnNumber.intValue();
    if (ascentSort != null) this.ascentSort = ascentSort;
    if (nullsLast != null) this.nullsLast = nullsLast;
    if (caseSensitive != null) this.caseSensitive = caseSensitive;
  }

  @Override
  public int compare(Object arg1, Object arg2)
  {
    boolean isNull1 = false, isNull2 = false;
    Object obj1 = getObjectToCompare(arg1);
    if (obj1 == null) isNull1 = true;
    Object obj2 = getObjectToCompare(arg2);
    if (obj2 == null) isNull2 = true;
    // Nulls are placed at the end or start independently of the sort direction: with ascentSort
    // false and nullsLast true, the null row still returns 1 and goes last.
    if (isNull1 && isNull2) return 0;
    if (isNull1 && !isNull2)
    {
      if (ascentSort) return nullsLast ? 1 : -1;
      else return nullsLast ? 1 : -1;
    }
    else if (isNull2)
    {
      if (ascentSort) return nullsLast ? -1 : 1;
      else return nullsLast ? -1 : 1;
    }
    else
    {
      // Two strings follow caseSensitive; mixed types fall back to the first value's compareTo,
      // which may throw ClassCastException.
      if (obj1 instanceof String && obj2 instanceof String)
      {
        if (caseSensitive)
          return (ascentSort ? 1 : -1) * ((String) obj1).compareTo((String) obj2);
        else
          return (ascentSort ? 1 : -1) * ((String) obj1).compareToIgnoreCase((String) obj2);
      }
      else if (obj1 instanceof Comparable)
      {
        // Reversing by multiplying by -1 would fail for Integer.MIN_VALUE, which negates to
        // itself.
        return (ascentSort ? 1 : -1) * ((Comparable) obj1).compareTo(obj2);
      }
      else throw new IllegalArgumentException("obj1: " + obj1.toString() + ", class: "
          + obj1.getClass() + "; obj2: " + obj2.toString() + ", class: " + obj2.getClass());
    }
  }

  private Object getObjectToCompare(Object arg)
  {
    if (arg == null) return null;
    Object[] row;
    try
    {
      row = (Object[]) arg;
    }
    catch (ClassCastException cce)
    {
      return null;
    }
    if (columnNumber < row.length)
    {
      return row[columnNumber];
    }
    else
      return null;
  }

}
