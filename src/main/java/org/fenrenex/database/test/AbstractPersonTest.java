/*
 * Runs one fixed scenario of saves, loads, queries and deletes against a Person database from a
 * factory that a subclass supplies, all inside a single transaction. The steps share the database
 * field, which is set before the transaction starts, and they pass one Joe instance along, so each
 * step depends on the state the earlier ones leave. For example, updateJoeQuery filters on the age
 * 43 that updateJoe stored. Failures show up as AssertionError thrown by the small assertion
 * helpers at the end.
 */
package org.fenrenex.database.test;

import java.util.Arrays;

import org.fenrenex.database.G4ADatabase;
import org.fenrenex.database.G4ADatabaseException;
import org.fenrenex.database.G4ADatabaseFactory;
import org.fenrenex.database.G4AQuery;
import org.fenrenex.database.G4ATransaction;

/**
 * Template class to perform unit test on a factory implementation.
 */
@SuppressWarnings("boxing")
public abstract class AbstractPersonTest
{

   /**
    * Assigned in runPersonTest before the transaction runs; every step method reads it.
    */
   private G4ADatabase<Person> database;

   public void runPersonTest() throws G4ADatabaseException
   {
      final G4ADatabaseFactory factory = createFactory();
      // The database must be obtained before the transaction body runs, because the anonymous
      // class reaches it through the field.
      database = factory.getDatabase(Person.class);
      factory.transaction(new G4ATransaction()
      {
         @Override
         public void run() throws G4ADatabaseException
         {
            // Order matters: ages go 42 → 43 (updateJoe) → 66 (updateJoeQuery) → 67
            // (increaseAgeQuery), and deleteJoe comes after every step that reloads Joe, since a
            // load after it is expected to return null.
            Person joe = saveJoe();
            updateJoe(joe);
            updateJoeQuery(joe);
            increaseAgeQuery(joe);
            setParent(joe);
            addChild(joe);
            setScores(joe);
            deleteJoe(joe);
            saveJane();
         }
      });
   }

   private Person saveJoe() throws G4ADatabaseException
   {
      Person joe = new Person("Joe");
      joe.setAge(42);
      joe.setIq(99.4);
      joe.setMale(true);
      // This value is far beyond the int range, so the check covers a full 64-bit round trip.
      joe.setMaxScore(1537228672809129301L);
      database.save(joe);
      assertNotNull(joe.getId());

      Integer id = joe.getId();
      assertEquals(joe, database.load(id));

      // Joe is expected to be the only match for the name "Joe" when he is queried as a single
      // result.
      assertEquals(joe, database.querySingle("name", "Joe"));

      return joe;
   }

   private Person saveJane() throws G4ADatabaseException
   {
      Person jane = new Person("Jane");
      jane.setAge(26);
      jane.setIq(129);
      jane.setMale(false);
      database.save(jane);
      assertNotNull(jane.getId());

      Integer id = jane.getId();
      Person copy = database.load(id);
      assertEquals(jane, copy);

      return copy;
   }

   private void updateJoe(Person joe) throws G4ADatabaseException
   {
      joe.setAge(43);
      // Raises iq from 99.4 to 100.4, so the reload compares a changed double as well.
      joe.setIq(joe.getIq() + 1.0);
      database.save(joe);

      assertEquals(joe, database.load(joe.getId()));
   }

   private void deleteJoe(Person joe) throws G4ADatabaseException
   {
      database.delete(joe);
      assertNull(database.load(joe.getId()));
   }

   private void updateJoeQuery(Person joe) throws G4ADatabaseException
   {
      System.err.println("JOE: " + joe);
      int age = joe.getAge();
      // The new age lives only in memory until the filtered update writes the object.
      joe.setAge(66);

      G4AQuery<Person> query = database.newQuery();
      // With age 43 the filter looks for 33, so no stored record should match and update must
      // report false.
      query.addFilter("age", age - 10);
      boolean updated = query.update(joe);
      assertEquals(false, updated);

      query = database.newQuery();
      query.addFilter("age", age);
      updated = query.update(joe);
      assertEquals(true, updated);

      Person reloaded = database.load(joe.getId());
      assertEquals(66, reloaded.getAge());
   }

   private void increaseAgeQuery(Person joe) throws G4ADatabaseException
   {
      int age = joe.getAge();

      G4AQuery<Person> query = database.newQuery();
      query.addFilter("id", joe.getId());
      query.increase("age", 1);
      // The field value is read through Number so that any numeric type the query returns compares
      // as an int, e.g. 66 + 1 = 67.
      int newAge = ((Number) query.getField("age")).intValue();
      assertEquals(age + 1, newAge);

      Person reloaded = database.load(joe.getId());
      assertEquals(newAge, reloaded.getAge());
   }

   private void setParent(Person joe) throws G4ADatabaseException
   {
      // The parent is never saved on its own; saving Joe is expected to store it with him.
      Person parent = new Person("Dad");
      parent.setAge(84);
      joe.setParent(parent);

      database.save(joe);
      Person joe2 = database.load(joe.getId());
      System.err.println("COPY: " + joe2);
      assertEquals(parent, joe2.getParent());
   }

   private void addChild(Person joe) throws G4ADatabaseException
   {
      Person child = new Person("Child");
      joe.addChild(child);

      database.save(joe);
      Person joe2 = database.load(joe.getId());
      // Joe had no children before this step, so index 0 must be the child just added.
      Person child2 = joe2.getChildren().get(0);
      assertEquals(child, child2);
   }

   private void setScores(Person joe) throws G4ADatabaseException
   {
      long[] scores = { 42, 1, 2, 3 };
      joe.setScores(scores);
      database.save(joe);
      Person joe2 = database.load(joe.getId());
      // Arrays.equals compares contents; equals on an array would compare only identity.
      assertTrue(Arrays.equals(scores, joe2.getScores()));
   }

   protected void assertTrue(boolean b)
   {
      if (!b)
         throw new AssertionError("Expected true");
   }

   protected void assertNotNull(Object object)
   {
      if (object == null)
         throw new AssertionError("Expected non-null object");
   }

   protected void assertNull(Object object)
   {
      if (object != null)
         throw new AssertionError("Expected null object: " + object);
   }

   /**
    * Primitive arguments are autoboxed, so 66 and an int age compare as Integer values. The
    * expected argument must not be null, because equals is called on it.
    */
   protected void assertEquals(Object a, Object b)
   {
      if (!a.equals(b))
         throw new AssertionError("Objects not equal, expected=" + a + " (" + a.getClass() + "), actual=" + b + " (" + b.getClass() + ")");
   }

   /**
    * Called once per runPersonTest; each subclass chooses which database implementation is tested.
    */
   protected abstract G4ADatabaseFactory createFactory() throws G4ADatabaseException;
}
