/*
 * Test entity stored as a version 1 table, with plain fields, a parent and a child list marked as
 * document columns, and a score array. Its equals compares every field, so two instances match
 * only when all of their contents match.
 */
package org.fenrenex.database.test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

import org.fenrenex.database.Column;
import org.fenrenex.database.Table;

/**
 * The entity that AbstractPersonTest stores and queries.
 */
@Table(version = 1)
public class Person
{
   private Integer id;

   private String name;

   private int age;

   private double iq;

   private boolean male;

   private long maxScore;

   @Column(document = true)
   private Person parent;

   /**
    * Starts empty rather than null, so addChild works on a new Person; getChildren hands out this
    * same list, not a copy.
    */
   @Column(document = true)
   private List<Person> children = new ArrayList<>();

   private long[] scores;

   public Person()
   {
   }

   public Person(String name)
   {
      this.name = name;
   }

   public Integer getId()
   {
      return id;
   }

   public int getAge()
   {
      return age;
   }

   public void setAge(int age)
   {
      this.age = age;
   }

   public double getIq()
   {
      return iq;
   }

   public void setIq(double iq)
   {
      this.iq = iq;
   }

   public void setMale(boolean male)
   {
      this.male = male;
   }

   public void setMaxScore(long maxScore)
   {
      this.maxScore = maxScore;
   }

   public Person getParent()
   {
      return parent;
   }

   public void setParent(Person parent)
   {
      this.parent = parent;
   }

   public List<Person> getChildren()
   {
      return children;
   }

   public void addChild(Person child)
   {
      children.add(child);
   }

   public long[] getScores()
   {
      return scores;
   }

   public void setScores(long[] scores)
   {
      this.scores = scores;
   }

   @Override
   public boolean equals(Object o)
   {
      if (!(o instanceof Person))
         return false;
      Person p = (Person) o;
      // Arrays.equals compares scores by content, treating two nulls as equal; iq uses ==, so NaN
      // never matches and 0.0 matches -0.0; parent and children are compared through their own
      // equals, recursively.
      return Objects.equals(id, p.id) && Objects.equals(name, p.name) && age == p.age && iq == p.iq && male == p.male
         && maxScore == p.maxScore && Objects.equals(parent, p.parent) && Objects.equals(children, p.children)
         && Arrays.equals(scores, p.scores);
   }

   @Override
   public int hashCode()
   {
      // Hashes only id, name and age, which equals also compares, so equal Persons always hash
      // alike.
      return Objects.hash(id, name, age);
   }

   @Override
   public String toString()
   {
      // Parent and children print through their own toString, so the output nests as deep as the
      // linked Persons go.
      return "Person [id=" + id + ", name=" + name + ", age=" + age + ", iq=" + iq + ", male=" + male + ", maxScore=" + maxScore
         + ", parent=" + parent + ", children=" + children + ", scores=" + Arrays.toString(scores) + "]";
   }
}
