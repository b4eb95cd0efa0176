/*
 * Exercises BeanAccess and ReflectionHelper on JDK classes and on the small types declared here.
 * Person is the bean that BeanAccess reads and writes by dashed names, and Base, Impl and Open
 * supply generic superclass arguments for the type-argument lookups. The remaining tests create
 * instances, classes, constructors, methods and fields from names. They also call methods by name
 * with exact or converted arguments, and build accessor and field names.
 */
package de.obvetec.util;

import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.Test;

public class ReflectionHelperTest
{

    /**
     * A bean with a plain getter, setters taking long, int and String[], and the boolean is form
     * and the Boolean has form, each reached by BeanAccess in the first test.
     */
    public static class Person
    {
        String firstName;
        long count;
        int age;
        String[] names;

        public String getFirstName() { return firstName; }
        public void setFirstName(String firstName) { this.firstName = firstName; }
        public void setCount(long count) { this.count = count; }
        public void setAge(int age) { this.age = age; }
        public void setNames(String[] names) { this.names = names; }
        public boolean isActive() { return true; }
        public Boolean hasChildren() { return Boolean.FALSE; }
    }

    static class Base<A, B> { }
    /**
     * Base's first argument is itself parameterized, so a path of indexes can reach Long inside
     * Map<String, Long>.
     */
    static class Impl extends Base<Map<String, Long>, List<?>> { }
    /**
     * T is a type variable, so this argument has no class to resolve.
     */
    static class Open<T> extends Base<T, String> { }

    @Test
    public void beanAccessGetsAndSetsByDashedNames() throws Exception
    {
        BeanAccess access = BeanAccess.getInstance(Person.class);
        Person p = new Person();
        // "first-name" reaches setFirstName and getFirstName, and "active" and "children" below
        // reach isActive and hasChildren.
        access.set(p, "first-name", "Ada");
        assertEquals("Ada", access.get(p, "first-name"));
        assertEquals(Boolean.TRUE, access.get(p, "active"));
        assertEquals(Boolean.FALSE, access.get(p, "children"));
        // An Integer goes into the long setter and a Long into the int setter, so set converts
        // between number types. A List goes into the String[] setter below.
        access.set(p, "count", 5);
        access.set(p, "age", 7L);
        assertEquals(5L, p.count);
        assertEquals(7, p.age);
        access.set(p, "names", Arrays.asList("p", "q"));
        assertArrayEquals(new String[] { "p", "q" }, p.names);
        // The value is null, so the type is given to pick the setter.
        access.setNull(p, "first-name", String.class);
        assertNull(p.firstName);
        try
        {
            access.get(p, "nope");
            fail();
        }
        catch (NoSuchMethodException expected)
        {
        }
    }

    @Test
    public void createsInstancesAndClasses() throws Exception
    {
        assertEquals("ab", ReflectionHelper.createInstance(StringBuilder.class, "ab").toString());
        assertEquals(String.class, ReflectionHelper.createInstanceOrClass("java.lang.String"));
        // A name ending in a static method gives that method's result rather than a class. "Nope"
        // and an unknown package give null.
        assertEquals(Collections.emptyList(), ReflectionHelper.createInstanceOrClass("java.util.Collections.emptyList"));
        assertNull(ReflectionHelper.createInstanceOrClass("Nope"));
        assertNull(ReflectionHelper.createInstanceOrClass("no.such.Type"));
        // Calendar is abstract, yet an instance comes back.
        assertTrue(ReflectionHelper.getInstance(Calendar.class) instanceof Calendar);
        assertEquals("x", ReflectionHelper.getInstance("java.lang.StringBuilder", "x").toString());
        ArrayList<String> list = new ArrayList<String>(Arrays.asList("a"));
        ArrayList<String> copy = ReflectionHelper.cloneInstance(list);
        assertNotSame(list, copy);
        assertEquals(list, copy);
        // StringBuilder does not implement Cloneable, yet its content is copied. A plain Object
        // throws.
        assertEquals("ab", ReflectionHelper.cloneInstance(new StringBuilder("ab")).toString());
        try
        {
            ReflectionHelper.cloneInstance(new Object());
            fail();
        }
        catch (CloneNotSupportedException expected)
        {
        }
    }

    @Test
    public void createsMembersByName() throws Exception
    {
        // A member name equal to the class name gives a Constructor. Here the String.class
        // argument picks a one-argument constructor that accepts "x".
        assertEquals("x", ((java.lang.reflect.Constructor) ReflectionHelper.createMethod("java.lang.StringBuilder.StringBuilder", String.class))
                .newInstance("x").toString());
        assertEquals("1", ((java.lang.reflect.Method) ReflectionHelper.createMethod("java.lang.String.valueOf", new Object()))
                .invoke(null, 1));
        // The static field is read with a null target.
        assertEquals(Integer.MAX_VALUE, ReflectionHelper.createField("java.lang.Integer.MAX_VALUE").get(null));
    }

    @Test
    public void findsAndExecutesMatchingAndRelatedMethods() throws Exception
    {
        assertEquals("hello!", ReflectionHelper.executeMatchingMethod("hello", "concat", "!"));
        // executeRelatedMethod converts arguments: the Long 1L also reaches substring(int). With a
        // Class as target below, it calls the static Math.abs on -5L.
        assertEquals("ello", ReflectionHelper.executeRelatedMethod("hello", "substring", 1));
        assertEquals("ello", ReflectionHelper.executeRelatedMethod("hello", "substring", 1L));
        assertEquals(5L, ReflectionHelper.executeRelatedMethod(Math.class, "abs", -5L));
        // The method is picked by name and return type, and its int result comes back boxed.
        assertEquals(Integer.valueOf(3), ReflectionHelper.executeMatchingReturningMethod("abc", "length", int.class));
        try
        {
            // executeMatchingMethod does not convert, so concat with an Integer finds no method,
            // and that lookup failure is the cause.
            ReflectionHelper.executeMatchingMethod("hello", "concat", 1);
            fail();
        }
        catch (ReflectionException e)
        {
            assertTrue(e.getCause() instanceof NoSuchMethodException);
        }
    }

    @Test
    public void readsTypeArgumentsThroughTheSuperclass()
    {
        // Index 0 selects Map<String, Long> among Impl's arguments to Base, then index 1 selects
        // Long inside it. Index 2 below is out of range for two arguments and gives null.
        assertEquals(Long.class, ReflectionHelper.getTypeArgument(Impl.class, 0, 1));
        assertNull(ReflectionHelper.getTypeArgument(Impl.class, 2));
        // The array holds the class reached at each step. Index 1 gives List, and since List<?>
        // has only a wildcard, both further steps give null.
        assertArrayEquals(new Class[] { List.class, null, null }, ReflectionHelper.getTypeArguments(Impl.class, 1, 0, 0));
        // T in Open has no class, so both steps give null.
        assertArrayEquals(new Class[] { null, null }, ReflectionHelper.getTypeArguments(Open.class, 0, 0));
    }

    @Test
    public void makesNamesAndLooksUpClasses() throws Exception
    {
        // The dashed name is split, and its parts are joined in camel humps after the prefix.
        assertEquals("setFirstName", ReflectionHelper.splitAndMakeCamelHumps("set", "first-name"));
        assertEquals("getFirstName", ReflectionHelper.makeCamelHumps("get", "first", "name"));
        assertEquals("bytes", ReflectionHelper.buildFieldNameFromMethodName(String.class.getMethod("getBytes")));
        // The get prefix is dropped and the next letter lowercased, giving bytes, but an is method
        // keeps its whole name.
        assertEquals("isEmpty", ReflectionHelper.buildFieldNameFromMethodName(String.class.getMethod("isEmpty")));
        assertNull(ReflectionHelper.getClassByName("Nope"));
        // The three parts combine to java.lang.String.
        assertEquals(String.class, ReflectionHelper.getClassByName("Str", "java.lang", "ing"));
        assertTrue(ReflectionHelper.isCompatibleWith(Integer.class, Number.class));
        assertFalse(ReflectionHelper.implementsInterface(Map.class, List.class));
        // int.class is chosen even though Integer comes first in the list.
        assertEquals(int.class, ReflectionHelper.getCompatibleClass(Arrays.<Class> asList(Integer.class, int.class), int.class));
        assertFalse(ReflectionHelper.isCompatibleWithOne(String.class, Arrays.<Class> asList(Number.class, List.class)));
        assertEquals(Arrays.asList(1, 2), ReflectionHelper.arrayToList(new int[] { 1, 2 }));
        assertArrayEquals(new Object[] { "a" }, (Object[]) ReflectionHelper.listToArray(Arrays.asList("a")));
        // A value that is not a list comes back unchanged.
        assertEquals("a", ReflectionHelper.listToArray("a"));
        // The hash is the same for the same class and differs here between two classes.
        assertEquals(ReflectionHelper.hashCode(Person.class), ReflectionHelper.hashCode(Person.class));
        assertNotEquals(ReflectionHelper.hashCode(Person.class), ReflectionHelper.hashCode(Base.class));
    }
}
