/*
 * Finds and invokes public methods, constructors and fields by reflection, matching call arguments
 * to parameter types. It also reads generic type arguments, builds camel-case names and loads
 * classes by name. Two matching regimes run side by side. The "matching" path accepts a parameter
 * only when the argument is an instance of it, with null fitting any reference type. The "related"
 * path treats int/long, float/double and boolean as interchangeable with their wrappers through
 * RELATED_CLASSES, ranks candidates, and converts numbers, lists and arrays before invoking.
 * Reflection failures are mostly wrapped in ReflectionException, and a target passed as a Class
 * object is used as a static call target.
 */
package de.obvetec.util;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.AccessibleObject;
import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Pattern;

/**
 * Execute different kinds of reflection calls. Supports Java language
 * relative parameter compatibility (auto boxing, auto casting, auto packing and so on).
 */
public class ReflectionHelper
{

  private static final ErrorLogger logger = ErrorLogger.getLogger( ReflectionHelper.class );

  public static final Pattern SPLIT_PATTERN = Pattern.compile( "-" );


  /**
   * Groups of types that may stand in for one another during related lookups; a type outside every
   * group relates only to itself. The order inside a group matters, because getCompatibleClass
   * returns the first member that fits, so wrappers are tried before primitives.
   */
  private static final List<List<Class>> RELATED_CLASSES = Arrays.asList(
      Arrays.asList( Integer.class, int.class, Long.class, long.class ),
      Arrays.asList( Float.class, float.class, Double.class, double.class ),
      Arrays.asList( Boolean.class, boolean.class )
  );


  /**
   * Looks up a public constructor whose parameter types equal the arguments' runtime classes
   * exactly, so an Integer argument will not select a constructor taking int or Number.
   */
  public static <T> T createInstance( Class<T> clazz, Object... parameter )
      throws NoSuchMethodException, InstantiationException, IllegalAccessException,
             InvocationTargetException
  {
    Class[] classes = new Class[ parameter.length ];
    for( int i = 0; i < parameter.length; i++ )
    {
      Object obj = parameter[ i ];
      // Every parameter must be non-null, since its runtime class is read here.
      classes[ i ] = obj.getClass();
    }

    Constructor<T> constructor = clazz.getConstructor( classes );
    return constructor.newInstance( parameter );
  }


  /**
   * Resolves the name first as a class. Failing that, it treats the name as "Class.member" and
   * returns the result of calling that public no-argument static method or constructor. Returns
   * null when neither works; ReflectionException is logged rather than thrown.
   */
  public static Object createInstanceOrClass( String className )
  {
    Object classByName = getClassByName( className );
    if( classByName == null )
    {
      try
      {
        // A name without any dot makes the split in getClassAndFieldOrMethod throw
        // StringIndexOutOfBoundsException, which the catch below turns into a null result.
        AccessibleObject method = createMethod( className, new Class[ 0 ] );
        if( method != null )
        {
          return getValueFromAccessible( method );
        }
      }
      catch( ClassNotFoundException | NoSuchMethodException | StringIndexOutOfBoundsException ignored )
      { } catch( ReflectionException e )
      {
        logger.error( e.getMessage(), e );
      }
      classByName = null;
    }
    return classByName;
  }


  /**
   * Applies each position in turn, descending into nested generics. Example: for Foo extends
   * Base<Map<String,Integer>>, positions (0, 1) go Foo to Map<String,Integer> (argument 0) and
   * then to Integer (argument 1), returning Integer.class. Returns null as soon as a step finds
   * nothing.
   */
  public static Class getTypeArgument( Class genericClass, int... positions )
  {
    Type typeArgument = genericClass;

    for( int position : positions )
    {
      typeArgument = getTypeArgumentType( typeArgument, position );
      if( typeArgument == null )
      {
        return null;
      }
    }

    return getTypeClass( typeArgument );
  }


  /**
   * The positions are chained just as in getTypeArgument, so result[i] is the raw class after
   * applying positions[0..i], not argument i of the class itself.
   */
  public static Class[] getTypeArguments( Class genericClass, int... positions )
  {
    Class[] result = new Class[ positions.length ];
    Type typeArgument = genericClass;

    for( int i = 0; i < positions.length; i++ )
    {
      // There is no early exit here: once a step yields null, every later step also yields null,
      // because getTypeArgumentType returns null for a null type.
      typeArgument = getTypeArgumentType( typeArgument, positions[ i ] );
      result[ i ] = getTypeClass( typeArgument );
    }

    return result;
  }


  /**
   * A type variable, wildcard or generic array type is neither a Class nor a ParameterizedType, so
   * it maps to null.
   */
  private static Class getTypeClass( Type typeArgument )
  {
    if( typeArgument instanceof Class )
    {
      return ( Class )typeArgument;
    }
    else if( typeArgument instanceof ParameterizedType )
    {
      return ( Class )( ( ParameterizedType )typeArgument ).getRawType();
    }
    else
    {
      return null;
    }
  }


  /**
   * Walks up from a Class to its first generic superclass that is parameterized; a
   * ParameterizedType passed in is used directly. Reaching the top of the hierarchy, a type variable
   * or wildcard, or a position past the last type argument, yields null.
   */
  private static Type getTypeArgumentType( Type superclass, int position )
  {
    Type type = null;
    // Skips non-generic superclasses; the loop ends at the first parameterized superclass, or at
    // null after Object.
    while( superclass instanceof Class )
    {
      superclass = ( ( Class )superclass ).getGenericSuperclass();
    }

    if( superclass instanceof ParameterizedType )
    {
      final Type[] typeArguments = ( ( ParameterizedType )superclass ).getActualTypeArguments();
      if( position < typeArguments.length )
      {
        type = typeArguments[ position ];
      }
    }
    return type;
  }


  /**
   * Uppercases the first character of each piece produced by Strings.split and appends it to the
   * prefix. For example, prefix "get" with the pieces "first" and "name" gives "getFirstName".
   */
  public static String splitAndMakeCamelHumps( String fixedPrefix, String split )
  {
    StringBuilder buffer = new StringBuilder( fixedPrefix == null ? "" : fixedPrefix );
    List<String> strings = Strings.split( split, '-' );
    for( String str : strings )
    {
      // An empty piece has no character 0, so charAt throws StringIndexOutOfBoundsException.
      buffer.append( Character.toUpperCase( str.charAt( 0 ) ) );
      buffer.append( str.substring( 1 ) );
    }

    return buffer.toString();
  }


  /**
   * Same joining as splitAndMakeCamelHumps, but with pieces given directly. ("set", "user", "id")
   * gives "setUserId", a null prefix counts as empty, and an empty part throws.
   */
  public static String makeCamelHumps( String fixedPrefix, String... part )
  {
    StringBuilder buffer = new StringBuilder( fixedPrefix == null ? "" : fixedPrefix );
    for( String str : part )
    {
      buffer.append( Character.toUpperCase( str.charAt( 0 ) ) );
      buffer.append( str.substring( 1 ) );
    }

    return buffer.toString();
  }


  public static String buildFieldNameFromMethodName( Method method )
  {
    String methodName = method.getName();

    // Strips "get" or "set" only when a non-lowercase character follows. "getName" becomes "Name",
    // but "getter" keeps its prefix and "get" alone, being three characters long, is left as is.
    if( ( methodName.startsWith( "set" ) || methodName.startsWith( "get" ) )
        && methodName.length() > 3
        && !Character.isLowerCase( methodName.charAt( 3 ) ) )
    {
      methodName = methodName.substring( 3 );
    }

    // Lowercases only the first character, so "getURL" becomes "uRL".
    char first = methodName.charAt( 0 );
    if( !Character.isLowerCase( first ) )
    {
      methodName = Character.toLowerCase( first ) + methodName.substring( 1 );
    }

    return methodName;
  }


  /**
   * Parameter types are the arguments' exact runtime classes, so every argument must be non-null
   * and a primitive parameter never matches.
   */
  public static AccessibleObject createMethod( String fullMethodName, Object... args )
      throws ClassNotFoundException, NoSuchMethodException
  {
    Class[] paramTypes = new Class[ args.length ];
    for( int i = 0; i < args.length; i++ )
    {
      paramTypes[ i ] = args[ i ].getClass();
    }

    return createMethod( fullMethodName, paramTypes );
  }


  public static AccessibleObject createMethod( String fullMethodName, Class... paramTypes )
      throws ClassNotFoundException, NoSuchMethodException
  {
    Pair<String, String> classAndMethodName = getClassAndFieldOrMethod( fullMethodName );

    Class<?> aClass = Class.forName( classAndMethodName.first );
    // A member name equal to the class's simple name selects a constructor.
    // "java.lang.String.String" splits into "java.lang.String" and "String", and since the first
    // ends with ".String" the public String constructor is used. Any other name selects a public
    // method of that class.
    return classAndMethodName.first.endsWith( "." + classAndMethodName.second ) ?
           //constructor
           aClass.getConstructor( paramTypes ) :
           //method
           aClass.getMethod( classAndMethodName.second, paramTypes );
  }


  /**
   * Splits at the last dot and returns the public field, which may be inherited, named by the part
   * after it.
   */
  public static Field createField( String fullFieldName )
      throws ClassNotFoundException, NoSuchFieldException
  {
    Pair<String, String> classAndFieldName = getClassAndFieldOrMethod( fullFieldName );

    Class<?> aClass = Class.forName( classAndFieldName.first );
    return aClass.getField( classAndFieldName.second );
  }


  /**
   * The class part is everything before the last dot and the member part everything after it. A
   * name with no dot throws StringIndexOutOfBoundsException from substring(0, -1).
   */
  private static Pair<String, String> getClassAndFieldOrMethod( String fullName )
  {
    int methodDot = fullName.lastIndexOf( '.' );
    String methodOrFieldName = fullName.substring( methodDot + 1 );
    String className = fullName.substring( 0, methodDot );
    return new Pair<>( className, methodOrFieldName );
  }


  /**
   * Calls a Method statically with no arguments or a Constructor with no arguments. Any other
   * AccessibleObject, such as a Field, yields null, and every exception is wrapped.
   */
  public static Object getValueFromAccessible( AccessibleObject object )
      throws ReflectionException
  {
    try
    {
      Object o = null;
      if( object instanceof Method )
      {
        o = ( ( Method )object ).invoke( null );
      }
      else if( object instanceof Constructor )
      {
        o = ( ( Constructor )object ).newInstance();
      }
      return o;
    } catch( Exception e )
    {
      throw new ReflectionException( e );
    }
  }


  /**
   * Candidates come from findMatchingMethods, so arguments are checked by isInstance; among
   * several, the first in getMethods order wins.
   */
  public static Method getMatchingMethod( Class clazz, String methodName, Object... args )
      throws NoSuchMethodException
  {
    List<Method> methods = findMatchingMethods( clazz, methodName, args );

    if( methods.size() == 0 )
    {
      throw new NoSuchMethodException( "found no method " +
                                       clazz.getName() + "." + methodName + "(" + toClassesString( args ) + ")" );
    }
    else
    {
      //return first found matching method (if there are more than one)
      return methods.get( 0 );
    }
  }


  /**
   * searches for a method that is related to the signature of the passed method (parameters) arguments
   * and invokes it
   *
   * @param obj        the object (or class) to invoke the method on
   * @param methodName the name of the method to search for
   * @param args       the related method parameters
   * @return the result of the method invocation
   * @throws ReflectionException any reflection exception (or NoSuchMethodException if no related method was found)
   */
  public static Object executeRelatedMethod( Object obj, String methodName, Object... args )
      throws ReflectionException
  {
    // A Class passed as obj is searched directly for methods, while any other object is searched
    // through its runtime class.
    Class clazz = getClass( obj );
    Method method;
    try
    {
      method = getRelatedMethod( clazz, methodName, args );
    } catch( NoSuchMethodException e )
    {
      throw new ReflectionException( e );
    }
    return executeRelatedMethod( method, obj, args );
  }


  /**
   * Builds the argument classes, marking null arguments as null. findRelatedMethods treats those
   * as matching any parameter type.
   */
  private static Method getRelatedMethod( Class clazz, String methodName, Object... args )
      throws NoSuchMethodException
  {
    Class[] paramClasses = new Class[ args.length ];
    List<Integer> nullParameter = new ArrayList<>( 2 );
    for( int i = 0; i < args.length; i++ )
    {
      Object arg = args[ i ];
      if( arg == null )
      {
        // method params contain null parameters - will be performed best matching with primitive/object class
        nullParameter.add( i );
        paramClasses[ i ] = null;
      }
      else
      {
        paramClasses[ i ] = arg.getClass();
      }
    }

    List<Method> methods = findRelatedMethods( clazz, methodName, paramClasses );
    if( methods.size() > 0 )
    {
      // Without null arguments the Class[] argument binds to the public Class... overload, the
      // more specific one compared with Object..., so the call below delegates rather than
      // recursing.
      if( nullParameter.size() > 0 )
      {
        //look for a method without a primitive parameter at any of the null parameter positions
        for( Method method : methods )
        {
          if( !hasPrimitiveAt( method, nullParameter ) )
          {
            //well enough
            return method;
          }
        }
        //unable to decide, fall through
      }
      else
      {
        //rank the candidates as the public lookup does
        return getRelatedMethod( clazz, methodName, paramClasses );
      }
    }

    // Reached when there are no candidates at all, or when every candidate has a primitive
    // parameter at some null position. The message prints "null" at those positions.
    throw new NoSuchMethodException(
        "found no method " + clazz.getName() + "." + methodName + "(" +
        toClassesString( ( Object[] )paramClasses ) + ")" );
  }


  /**
   * Indices are in range because every candidate came from an arity-checked match with the same
   * number of parameters.
   */
  private static boolean hasPrimitiveAt( Method method, List<Integer> nullParameter )
  {
    Class<?>[] method_params = method.getParameterTypes();
    for( Integer nIndex : nullParameter )
    {
      if( method_params[ nIndex ].isPrimitive() )
      {
        return true;
      }
    }
    return false;
  }


  /**
   * With several candidates, an exactly assignable method wins at once, then the first auto-boxing
   * compatible one, then the first found. Example for (Integer.class): among foo(long), foo(int)
   * and foo(Integer), all three relate, but only foo(Integer) is assignable. Without foo(Integer),
   * boxing int to Integer makes foo(int) the pick.
   */
  public static Method getRelatedMethod( Class clazz, String methodName, Class... paramClasses )
      throws NoSuchMethodException
  {
    List<Method> methods = findRelatedMethods( clazz, methodName, paramClasses );
    if( methods.size() == 0 )
    {
      throw new NoSuchMethodException(
          "found no method " + clazz.getName() + "." + methodName + "(" + toClassesString( ( Object[] )paramClasses ) + ")" );
    }
    else
    {
      if( methods.size() > 1 )
      {
        List<Method> autoBoxingCompatibleMethods = new ArrayList<>( methods.size() );

        //find best matching method
        for( Method method : methods )
        {
          Class<?>[] method_params = method.getParameterTypes();
          if( areCompatibleClasses( paramClasses, method_params ) )
          {
            //well done
            return method;
          }
          //remember auto boxing compatible classes
          if( areAutoBoxingCompatibleClasses( paramClasses, method_params ) )
          {
            autoBoxingCompatibleMethods.add( method );
          }
        }

        if( autoBoxingCompatibleMethods.size() > 0 )
        {
          //return first found auto boxing compatible method
          return autoBoxingCompatibleMethods.get( 0 );
        }
        //otherwise return first found method
      }

      return methods.get( 0 );
    }
  }


  /**
   * Filters with findMatchingReturningMethods, then prefers a method whose declared return type
   * equals returnType. Otherwise it returns the first candidate, whose return type may merely be
   * assignable to returnType.
   */
  public static Method getMatchingReturningMethod(
      Class clazz, String methodName, Class returnType, Object... args )
      throws NoSuchMethodException
  {
    List<Method> methods = findMatchingReturningMethods( clazz, methodName, returnType, args );

    //find exact method for given return type (or first matching method)
    if( returnType == null )
    {
      // A null return type means void, and findMatchingReturningMethods then keeps only void
      // methods.
      returnType = void.class;
    }

    for( Method method : methods )
    {
      Class<?> methodType = method.getReturnType();
      if( methodType.equals( returnType ) )
      {
        //found exact match, return method
        return method;
      }
    }
    //found no match, return first found matching method
    if( methods.size() > 0 )
    {
      return methods.get( 0 );
    }
    else
    {
      throw new NoSuchMethodException(
          "found no method " + returnType.getName() + " " +
          clazz.getName() + "." + methodName + "(" + toClassesString( args ) + ")" );
    }
  }


  /**
   * Prints each element's class name, using a Class element's own name. For example, (5, null,
   * String.class) gives "java.lang.Integer,null,java.lang.String".
   */
  private static String toClassesString( Object... args )
  {
    if( args == null )
    {
      // A varargs call passing a bare null arrives as a null array and is shown as a single null
      // argument.
      args = new Object[]{ null };
    }

    StringBuilder sb = new StringBuilder();
    for( int i = 0; i < args.length; i++ )
    {
      if( i > 0 )
      {
        sb.append( ',' );
      }
      Object arg = args[ i ];
      if( arg == null )
      {
        sb.append( "null" );
      }
      else
      {
        if( !( arg instanceof Class ) )
        {
          arg = arg.getClass();
        }

        sb.append( ( ( Class )arg ).getName() );
      }
    }
    return sb.toString();
  }


  /**
   * Keeps methods returning exactly the required type or a non-void type assignable to it.
   */
  public static List<Method> findMatchingReturningMethods( Class clazz, String methodName,
      Class requiredReturnType, Object... args )
  {
    List<Method> methods = findMatchingMethods( clazz, methodName, args );

    List<Method> result = new ArrayList<>( methods.size() );

    if( requiredReturnType == null )
    {
      requiredReturnType = void.class;
    }

    for( Method method : methods )
    {
      Class methodType = method.getReturnType();
      // Object.class is special-cased because isAssignableFrom is false for primitive return
      // types. This lets a method returning int count when Object is required; void methods never
      // qualify unless void is required.
      if( methodType == requiredReturnType )
      {
        result.add( method );
      }
      else if( methodType != void.class &&
               ( requiredReturnType.equals( Object.class ) ||
                 requiredReturnType.isAssignableFrom( methodType ) ) )
      {
        result.add( method );
      }
    }

    return result;
  }


  /**
   * Keeps same-named public methods whose parameter count equals the argument count and whose
   * parameter types each accept the argument in place.
   */
  public static List<Method> findMatchingMethods( Class clazz, String methodName, Object... args )
  {
    if( args == null )
    {
      // A bare null passed as the varargs array is read as one null argument, as callers of
      // foo(name, null) intend.
      args = new Object[]{ null };
    }

    List<Method> methods = getMethods( clazz, methodName );
    List<Method> matchingMethods = new ArrayList<>( methods.size() );

    for( Method method : methods )
    {
      Class<?>[] parameterTypes = method.getParameterTypes();
      if( areMatchingObjects( args, parameterTypes ) )
      {
        matchingMethods.add( method );
      }
    }
    return matchingMethods;
  }


  /**
   * Accepts a return type related to the required one, or a non-void type where some related class
   * is assignable to it. Example: required int accepts methods returning Integer, int, Long or
   * long, and required Number accepts a method returning int because Integer, its group's first
   * member, is a Number.
   */
  public static List<Method> findRelatedReturningMethods(
      Class clazz, String methodName, Class requiredReturnType, Class... paramClasses )
  {
    List<Method> methods = findRelatedMethods( clazz, methodName, paramClasses );

    List<Method> result = new ArrayList<>( methods.size() );

    List<Class> requiredReturnTypes;
    if( requiredReturnType == null )
    {
      requiredReturnType = void.class;
      // With void required, the else-if below can never pass, because void.isAssignableFrom is
      // false for every non-void type; only void methods are kept.
      requiredReturnTypes = Arrays.asList( void.class );
    }
    else
    {
      requiredReturnTypes = getRelatedClasses(requiredReturnType);
    }

    for( Method method : methods )
    {
      Class methodType = method.getReturnType();
      if( requiredReturnTypes.contains( methodType ) )
      {
        result.add( method );
      }
      else if( methodType != void.class &&
               ( requiredReturnType == Object.class ||
                 containsCompatibleClass(getRelatedClasses(methodType), requiredReturnType) ) )
      {
        result.add( method );
      }
    }

    return result;
  }


  /**
   * @param clazz         the class to search method in
   * @param methodName    the method name to find related methods for
   * @param paramClasses  the method parameters to find related methods for
   * @return all matching methods
   */
  public static List<Method> findRelatedMethods( Class clazz, String methodName, Class... paramClasses )
  {
    List<Class>[] relatedClasses = new List[paramClasses.length];
    for( int i = 0; i < paramClasses.length; i++ )
    {
      Class paramClass = paramClasses[ i ];
      // A null argument class becomes a null group, which areMatchingClasses treats as a wildcard.
      relatedClasses[ i ] = paramClass == null ? null : getRelatedClasses(paramClass);
    }
    return findRelatedMethods( clazz, methodName, relatedClasses );
  }


  /**
   * Keeps same-named public methods whose parameters each accept a class from the matching
   * argument group.
   */
  static List<Method> findRelatedMethods( Class clazz, String methodName, List<Class>... relatedParamClasses )
  {
    List<Method> methods = getMethods( clazz, methodName );
    List<Method> matchingMethods = new ArrayList<>( methods.size() );

    for( Method method : methods )
    {
      Class<?>[] parameterTypes = method.getParameterTypes();
      if( areMatchingClasses( relatedParamClasses, parameterTypes ) )
      {
        matchingMethods.add( method );
      }
    }

    return matchingMethods;
  }


  /**
   * Returns the shared fixed-size group list, so callers must not modify it.
   */
  private static List<Class> getRelatedClasses( Class clazz )
  {
    for( List<Class> classes : RELATED_CLASSES )
    {
      if( classes.contains( clazz ) )
      {
        return classes;
      }
    }
    return Arrays.asList(clazz);
  }


  /**
   * An array or List parameter accepts any array or List argument, with no element check;
   * convertParameter converts between the two before invoking. Any other parameter needs a group
   * member assignable to it, so int arguments match long or Number parameters but not double.
   */
  private static boolean areMatchingClasses( List<Class>[] argsClasses, Class<?>[] parameterTypes )
  {
    boolean result = false;

    if( argsClasses.length == parameterTypes.length )
    {
      for( int i = 0; i < argsClasses.length; i++ )
      {
        List<Class> argClasses = argsClasses[ i ];
          //null possible
        if( argClasses != null )
        {
          Class<?> paramClass = parameterTypes[ i ];
          if( paramClass.isArray() || List.class.isAssignableFrom(paramClass))
          {
            // Arrays and Lists belong to no group, so their group is a singleton and its first
            // entry is the argument class itself.
            Class argClass = argClasses.get(0);
            if(!argClass.isArray() && !List.class.isAssignableFrom(argClass))
            {
              //incompatible
              return false;
            }
          }
          else if(!containsCompatibleClass(argClasses, paramClass))
          {
            //incompatible
            return result;
          }
        }
      }
      result = true;
    }

    return result;
  }


  /**
   * Strict test with no boxing: int.class is not assignable from Integer.class, so a primitive
   * parameter fails for wrapper arguments, and a null argument fails against a primitive.
   */
  private static boolean areCompatibleClasses( Class[] argClasses, Class<?>[] parameterTypes )
  {
    boolean result = false;

    if( argClasses.length == parameterTypes.length )
    {
      for( int i = 0; i < argClasses.length; i++ )
      {
        Class argClass = argClasses[ i ];
        //null possible

        if( argClass == null ? parameterTypes[ i ].isPrimitive() :
            !parameterTypes[ i ].isAssignableFrom( argClass ) )
        {
          return result;
        }
      }
      result = true;
    }

    return result;
  }


  /**
   * Boxes both sides before comparing, so an Integer argument fits an int parameter and an int
   * argument fits a Number parameter.
   */
  private static boolean areAutoBoxingCompatibleClasses( Class[] argClasses, Class<?>[] parameterTypes )
  {
    boolean result = false;

    if( argClasses.length == parameterTypes.length )
    {
      for( int i = 0; i < argClasses.length; i++ )
      {
        Class argClass = argClasses[ i ];
        //null possible

        if( argClass == null ? parameterTypes[ i ].isPrimitive() :
            !getAutoBoxingClass( parameterTypes[ i ] ).isAssignableFrom( 
                getAutoBoxingClass( argClass ) ) )
        {
          return result;
        }
      }
      result = true;
    }

    return result;
  }


  /**
   * Uses getMethods, so only public methods, inherited ones included, are returned, in the order
   * the JVM reports them.
   */
  public static List<Method> getMethods( Class clazz, String methodName )
  {
    Method[] methods = clazz.getMethods();
    List<Method> matchingMethods = new ArrayList<>( methods.length / 2 );
    for( Method method : methods )
    {
      if( method.getName().equals( methodName ) )
      {
        matchingMethods.add( method );
      }
    }

    return matchingMethods;
  }


  /**
   * Public constructors only, matched with the same instance-based rule as findMatchingMethods.
   */
  public static <T> List<Constructor<T>> findMatchingConstructors( Class<T> clazz, Object... args )
  {
    Constructor<T>[] constructors = ( Constructor<T>[] )clazz.getConstructors();
    List<Constructor<T>> matchingConstructors = new ArrayList<>( constructors.length );

    for( Constructor<T> constructor : constructors )
    {
      Class<?>[] parameterTypes = constructor.getParameterTypes();
      if( areMatchingObjects( args, parameterTypes ) )
      {
        matchingConstructors.add( constructor );
      }
    }

    return matchingConstructors;
  }


  /**
   * Requires equal length. Each null argument needs a reference parameter, and each non-null one
   * must pass isInstance. Since isInstance is false for primitive classes, a parameter of
   * primitive type matches no argument here.
   */
  private static boolean areMatchingObjects( Object[] args, Class<?>[] parameterTypes )
  {
    boolean result = false;

    if( args.length == parameterTypes.length )
    {
      for( int i = 0; i < args.length; i++ )
      {
        Object arg = args[ i ]; //null possible
        Class<?> type = parameterTypes[ i ];

        if( !( arg == null && !type.isPrimitive() ) &&
            !type.isInstance( arg ) )
        {
          return result;
        }
      }
      result = true;
    }

    return result;
  }


  public static <T> T getMatchingFieldValue(
      Object obj, String fieldName, Class<T> fieldType )
      throws ReflectionException
  {
    Class clazz = getClass( obj );
    Field field;
    try
    {
      field = clazz.getField( fieldName );
      // Matching is by exact type equality, so asking for Integer.class does not accept an int
      // field; a null fieldType skips the check.
      if( fieldType != null && !field.getType().equals( fieldType ) )
      {
        throw new NoSuchFieldException( "Found no field " +
                                        fieldType.getName() + " " + clazz.getName() + "." + fieldName );
      }
    } catch( NoSuchFieldException e )
    {
      throw new ReflectionException( e );
    }

    return ( T )getFieldValue( obj, field );
  }


  /**
   * Arguments are passed to invoke unconverted; the method is chosen by
   * getMatchingReturningMethod.
   */
  public static <T> T executeMatchingReturningMethod(
      Object obj, String methodName, Class<T> returnType, Object... args )
      throws ReflectionException
  {
    Class clazz = getClass( obj );
    Method method;
    try
    {
      method = getMatchingReturningMethod( clazz, methodName, returnType, args );
    } catch( NoSuchMethodException e )
    {
      throw new ReflectionException( e );
    }

    return ( T )invokeMethod( obj, method, args );
  }


  /**
   * executes a matching method for the given object
   *
   * @param obj        the object (or class) to invoke the method on
   * @param methodName the name of the method to search for
   * @param args       the matching method parameters
   * @return the result of the method invocation
   * @throws ReflectionException any reflection exception (or NoSuchMethodException if no matching method was found)
   */
  public static Object executeMatchingMethod( Object obj, String methodName, Object... args )
      throws ReflectionException
  {
    Class clazz = getClass( obj );
    Method method;
    try
    {
      method = getMatchingMethod( clazz, methodName, args );
    } catch( NoSuchMethodException e )
    {
      throw new ReflectionException( e );
    }

    return invokeMethod( obj, method, args );
  }


  /**
   * Only IllegalAccessException and InvocationTargetException are wrapped; an
   * IllegalArgumentException from invoke propagates unchecked.
   */
  private static Object invokeMethod( Object obj, Method method, Object... args )
      throws ReflectionException
  {
    try
    {
      return method.invoke( obj, args );
    } catch( IllegalAccessException e )
    {
      throw new ReflectionException( e, method, obj );
    }
    catch( InvocationTargetException e )
    {
      throw new ReflectionException( e, method );
    }
  }


  private static Object getFieldValue( Object obj, Field field )
      throws ReflectionException
  {
    try
    {
      return field.get( obj );
    }
    catch( IllegalAccessException e )
    {
      // A null obj, as for a static field, gets the ReflectionException form without the target
      // object.
      if( obj != null )
      {
        throw new ReflectionException( e, field, obj );
      }
      else
      {
        throw new ReflectionException( e, field );
      }
    }
  }


  /**
   * Invokes the first public constructor whose parameters accept the arguments as instances. A
   * null args array, unlike findMatchingMethods, is not turned into one null argument.
   */
  public static <T> T executeMatchingConstructor( Class<T> clazz, Object... args )
      throws ReflectionException
  {
    List<Constructor<T>> constructors = findMatchingConstructors( clazz, args );
    if( constructors.size() == 0 )
    {
      throw new ReflectionException(new NoSuchMethodException(
              "found no constructor " + clazz.getName() +
              ".<init>(" + toClassesString( args ) + ")"));
    }
    else
    {
      Constructor<T> constructor = constructors.get( 0 );
      try
      {
        return constructor.newInstance( args );
      }
      catch( InstantiationException e )
      {
        throw new ReflectionException( e );
      }
      catch( IllegalAccessException e )
      {
        throw new ReflectionException( e, constructor, clazz );
      }
      catch( InvocationTargetException e )
      {
        throw new ReflectionException( e, constructor );
      }
    }
  }


  /**
   * obj must be non-null; a Class stands for itself so that static members can be reached through
   * it.
   */
  private static Class getClass( Object obj )
  {
    return obj instanceof Class ? ( Class )obj :
           obj.getClass();
  }


  /**
   * Converts each non-null argument that is not already an instance of its parameter type, then
   * invokes. A non-null argument for a primitive parameter always fails isInstance and is
   * converted. Example: a Long 5L for an int parameter finds int in the Long group and becomes
   * Numbers.integerValue(5L).
   */
  public static Object executeRelatedMethod( Method method, Object obj, Object... args )
      throws ReflectionException
  {
    try
    {
      Class<?>[] paramTypes = method.getParameterTypes();
      Object[] convertedArgs = new Object[ args.length ];
      for( int i = 0; i < args.length; i++ )
      {
        Object arg = args[ i ];
        Class<?> paramType = paramTypes[ i ];

        if( arg != null && !paramType.isInstance( arg ) )
        {
          arg = convertParameter( arg, paramType );
        }
        //else auto boxing is done by java invoke method

        convertedArgs[ i ] = arg;
      }

      return method.invoke( obj, convertedArgs );
    } catch( IllegalAccessException e )
    {
      throw new ReflectionException( e );
    } catch( InvocationTargetException e )
    {
      throw new ReflectionException( e );
    }
  }


  /**
   * Array parameters take a List converted to an array of the component type, and List parameters
   * take an array converted to an ArrayList. Otherwise the first member of the argument's group
   * assignable to the parameter decides the numeric conversion; with none, the argument passes
   * through unchanged.
   */
  private static Object convertParameter( Object arg, Class<?> paramType )
  {
    if( paramType.isArray() )
    {
      arg = listToArray( arg, paramType.getComponentType() );
    }
    else if( List.class.isAssignableFrom( paramType ) )
    {
      arg = arrayToList( arg );
    }
    else
    {
      //convert argument if primitive or number
      List<Class> relatedClasses = getRelatedClasses(arg.getClass());
      Class relatedClass = getCompatibleClass(relatedClasses, paramType);
      if(relatedClass != null)
      {
        arg = convertToClass(arg, relatedClass);
      }
    }
    return arg;
  }


  /**
   * Converts a Number to the named integer or floating type. A Boolean is returned as is, and any
   * other target throws IllegalArgumentException.
   */
  private static Object convertToClass( Object object, Class compatibleClass )
  {
    Object arg;
    if( compatibleClass == Integer.class || compatibleClass == int.class )
    {
      arg = Numbers.integerValue( ( Number )object );
    }
    else if( compatibleClass == Long.class || compatibleClass == long.class )
    {
      arg = ( ( Number )object ).longValue();
    }
    else if( compatibleClass == Float.class || compatibleClass == float.class )
    {
      arg = ( ( Number )object ).floatValue();
    }
    else if( compatibleClass == Double.class || compatibleClass == double.class )
    {
      arg = ( ( Number )object ).doubleValue();
    }
    else if( compatibleClass == Boolean.class || compatibleClass == boolean.class )
    {
      arg = object;
    }
    else
    {
      throw new IllegalArgumentException( "argument type mismatch" );
    }
    return arg;
  }


  /**
   * Copies array elements into a new ArrayList, boxing primitive elements through Array.get. Null
   * and non-array values are returned unchanged.
   */
  public static Object arrayToList( Object value )
  {
    if( value != null && value.getClass().isArray() )
    {
      int length = Array.getLength( value );
      List list = new ArrayList(length);
      for( int i = 0; i < length; i++ )
      {
        list.add( Array.get( value, i ) );
      }
      value = list;
    }
    return value;
  }


  /**
   * A List becomes an Object[], whatever its element types.
   */
  public static Object listToArray( Object o )
  {
    return o instanceof List ? ( ( List )o ).toArray() : o;
  }


  /**
   * Like listToArray(Object), giving an array of the component type; a primitive one unboxes.
   */
  private static Object listToArray( Object o, Class<?> componentType )
  {
    if( o instanceof List )
    {
      List list = ( List )o;
      o = Array.newInstance( componentType, list.size() );
      for( int i = 0; i < list.size(); i++ )
      {
        // Array.set throws IllegalArgumentException for an element the component type cannot hold,
        // such as null in a primitive array.
        Array.set( o, i, list.get( i ) );
      }
    }
    return o;
  }


  /**
   * This and the next two helpers all reduce to isAssignableFrom, so each is also true when both
   * arguments are the same class.
   */
  public static boolean implementsInterface( Class clazz, Class iface )
  {
    return iface.isAssignableFrom( clazz );
  }


  public static boolean extendsClass( Class clazz, Class extend )
  {
    return extend.isAssignableFrom( clazz );
  }


  public static boolean isCompatibleWith( Class clazz, Class superClass )
  {
    return superClass.isAssignableFrom( clazz );
  }


  /**
   * Only int, long, float, double and boolean are boxed; other primitives such as char or short
   * are returned unchanged.
   */
  private static Class getAutoBoxingClass( Class clazz )
  {
    if( int.class.equals(clazz) )
    {
      clazz = Integer.class;
    }
    else if( long.class.equals(clazz) )
    {
      clazz = Long.class;
    }
    else if( float.class.equals(clazz) )
    {
      clazz = Float.class;
    }
    else if( double.class.equals(clazz) )
    {
      clazz = Double.class;
    }
    else if( boolean.class.equals(clazz) )
    {
      clazz = Boolean.class;
    }
    return clazz;
  }


  public static boolean containsCompatibleClass(List<Class> classes, Class superClass)
  {
    return getCompatibleClass(classes, superClass) != null;
  }


  /**
   * Returns the first list entry assignable to superClass, so list order decides. For the group
   * [Integer, int, Long, long], superClass long gives long and superClass Number gives Integer.
   */
  public static Class getCompatibleClass(List<Class> classes, Class superClass)
  {
    for( Class clazz : classes )
    {
      if( superClass.isAssignableFrom(clazz) )
      {
        return clazz;
      }
    }
    return null;
  }


  public static boolean isCompatibleWithOne( Class clazz, List<Class> superClasses )
  {
    for( Class superClass : superClasses )
    {
      if( superClass.isAssignableFrom( clazz ) )
      {
        return true;
      }
    }
    return false;
  }


  /**
   * Prefixes the default package only to names without a dot, and on failure retries once with the
   * suffix appended. Example: ("Foo", "com.x", "Renderer") tries "com.x.Foo", then
   * "com.x.FooRenderer"; a name already ending in the suffix rethrows the first failure.
   */
  public static Class getClassByName( String className, String defaultPackage, String nameSuffix )
      throws ClassNotFoundException
  {
    if( defaultPackage != null && !className.contains( "." ) )
    {
      className = ( defaultPackage.endsWith( "." ) ? defaultPackage : defaultPackage + "." ) + className;
    }

    Class renderClass;
    try
    {
      renderClass = Class.forName( className );
    } catch( ClassNotFoundException cnfe )
    {
      if( nameSuffix == null || className.endsWith( nameSuffix ) )
      {
        throw cnfe;
      }
      //retry with the name suffix appended
      renderClass = Class.forName( className + nameSuffix );
    }
    return renderClass;
  }


  /**
   * gets a class by its name
   *
   * @param className the name of the class to load
   * @return the class by its name or null if no such class
   */
  public static Class getClassByName( String className )
  {
    Class c = null;
    try
    {
      // Class.forName also initializes the class. Only ClassNotFoundException is swallowed, so
      // linkage errors still propagate.
      c = Class.forName( className );
    }
    catch( ClassNotFoundException e )
    {
      //ignore, null is returned
    }
    return c;
  }


  /**
   * Hashes the class's own class-file bytes, read as a resource at an absolute path such as
   * "/java/lang/String.class". The result is the hash of their Base64 text plus the byte count.
   */
  public static int hashCode( Class clazz ) throws IOException
  {
    String className = "/" + Strings.replace( clazz.getName(), ".", "/" ) + ".class";

    InputStream inStream = clazz.getResourceAsStream( className );
    byte[] byteArray = Streams.getAsByteArray( inStream );
    return Base64.encodeBytes( byteArray ).hashCode() + byteArray.length;
  }


  /**
   * <p>clones the object instance by trying to call the objects public clone method first. If this
   * fails instantiate a new object with the object itself as constructor parameter (
   * this calls the copy constructor of the object).</p>
   *
   * @return the cloned object
   * @throws java.lang.CloneNotSupportedException if cant instantiate a new object using a copy constructor
   * @param <T>                                   any generic type
   * @param obj                 any object
   */
  public static <T> T cloneInstance( T obj )
      throws CloneNotSupportedException
  {
    Object copy;
    if( obj == null )
    {
      copy = null;
    }
    else
    {
      if( obj instanceof Cloneable )
      {
        try
        {
          // getMethods sees only public methods, so this finds a clone only where a class makes it
          // public; failures are logged and the copy constructor is tried instead.
          return ( T )executeMatchingReturningMethod( obj, "clone", Object.class );
        }
        catch( Exception e )
        {
          //ignore
          logger.info( e.getMessage() );
        }
      }

      try
      {
        // Looks for a public constructor that accepts obj itself as its single argument.
        copy = executeMatchingConstructor( obj.getClass(), obj );
      }
      catch( ReflectionException e )
      {
        //ignore
        logger.info( e.getMessage() );
        throw new CloneNotSupportedException( "could not clone object " + obj );
      }
    }

    return ( T )copy;
  }


  public static Object getInstance( String className, Object... args )
      throws ClassNotFoundException, ReflectionException
  {
    Class<?> clazz = Class.forName( className );
    return getInstance( clazz, args );
  }


  /**
   * Prefers a public getInstance method whose return type is clazz or assignable to it, invoked
   * statically with args. Otherwise it falls back to the first matching public constructor.
   */
  public static <T> T getInstance( Class<T> clazz, Object... args )
      throws ClassNotFoundException, ReflectionException
  {
    Object instance;
    //first, try to find an getInstance method
    try
    {
      instance = executeMatchingReturningMethod( clazz, "getInstance", clazz, args );
    }
    catch( ReflectionException e )
    {
      Throwable cause = e.getCause();
      // When the cause is an InvocationTargetException, getInstance was found and itself threw, so
      // the error is rethrown instead of quietly switching to a constructor.
      if( cause instanceof InvocationTargetException )
      {
        //the found getInstance method threw an exception
        logger.warn( e.getMessage(), e );
        throw e;
      }
      logger.debug( e.getMessage() );

      //ignore and use constructor instead
      instance = executeMatchingConstructor(clazz, args);
    }

    return ( T )instance;
  }
}
