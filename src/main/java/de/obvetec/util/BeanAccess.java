/*
 * Reads and writes bean properties by name through reflection, with one cached instance per bean
 * class handed out by getInstance. get and set turn a field name into a camel-humped method name
 * and look up the getter or setter once via ReflectionHelper. They cache the outcome, storing a
 * failed lookup as null, then invoke the method; a missing method ends in NoSuchMethodException.
 */
package de.obvetec.util;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Collections;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

public class BeanAccess
{

    private static final ErrorLogger logger = ErrorLogger.getLogger(BeanAccess.class);

    /**
     * Shared across threads as a Hashtable; holds one BeanAccess per bean class, created lazily by
     * getInstance.
     */
    private static Map<Class, BeanAccess> class2instance = new Hashtable<Class, BeanAccess>();

    private final Map<String, Method> name2get = Collections.synchronizedMap(new HashMap<String, Method>());

    /**
     * Keyed by field name and value class together, because the setter is chosen by the value's
     * class, so ("age", Integer.class) and ("age", String.class) are separate entries.
     */
    private final TwoKeyMap<String, Class, Method> name2set = new TwoKeyMap<String, Class, Method>();

    private final Class beanClass;

    private BeanAccess(Class beanClass)
    {
        this.beanClass = beanClass;
    }

    public static BeanAccess getInstance(Class beanClass)
    {
        BeanAccess instance = class2instance.get(beanClass);
        if (instance == null)
        {
            instance = new BeanAccess(beanClass);
            class2instance.put(beanClass, instance);
        }
        return instance;
    }

    public Object get(Object obj, String fieldName) throws NoSuchMethodException, ReflectionException
    {
        Method method = name2get.get(fieldName);
        if (method == null)
        {
            // A present key with a null value marks an earlier lookup that found no getter, so
            // reflection is not repeated and the call falls through to the NoSuchMethodException
            // below.
            if (name2get.containsKey(fieldName))
            {
                method = name2get.get(fieldName);
            }
            else
            {
                method = findGetMethod(fieldName);
                name2get.put(fieldName, method);
            }
        }
        if (method == null)
        {
            throw new NoSuchMethodException("found no get method for field " + fieldName);
        }

        // execute the related method
        try
        {
            return method.invoke(obj);
        }
        catch (IllegalAccessException e)
        {
            // Access failures keep the target object in the exception; exceptions thrown by the
            // getter itself are wrapped without it.
            throw new ReflectionException(e, method, obj);
        }
        catch (InvocationTargetException e)
        {
            throw new ReflectionException(e, method);
        }
    }

    public Object set(Object obj, String fieldName, Object value) throws NoSuchMethodException, ReflectionException
    {
        // The value's runtime class picks the setter; for a null value that class is null, which
        // is why setNull lets the caller name it, e.g. setNull(bean, "name", String.class).
        return set(obj, fieldName, value, (value == null) ? null : value.getClass());
    }

    public Object setNull(Object obj, String fieldName, Class valueClass) throws NoSuchMethodException, ReflectionException
    {
        return set(obj, fieldName, null, valueClass);
    }

    private Object set(Object obj, String fieldName, Object value, Class valueClass) throws NoSuchMethodException, ReflectionException
    {
        Method method = name2set.get(fieldName, valueClass);
        if (method == null)
        {
            // As in get, a cached null means an earlier failed lookup for this name and class
            // pair.
            if (name2set.containsKeyPair(fieldName, valueClass))
            {
                method = name2set.get(fieldName, valueClass);
            }
            else
            {
                method = findSetMethod(fieldName, valueClass);
                name2set.put(fieldName, valueClass, method);
            }
        }
        if (method == null)
        {
            throw new NoSuchMethodException("found no set method for field " + fieldName);
        }

        // execute the related method and return
        return ReflectionHelper.executeRelatedMethod(method, obj, value);
    }

    private Method findGetMethod(String fieldName)
    {
        Method method = null;
        String humpedName = ReflectionHelper.splitAndMakeCamelHumps(null, fieldName);

        // For a humped name X, the getter is searched as getX returning Object, then isX, then
        // hasX returning Boolean; the first non-empty result wins.
        List<Method> methods = ReflectionHelper.findRelatedReturningMethods(beanClass, "get" + humpedName, Object.class);
        if (methods.size() == 0)
        {
            methods = ReflectionHelper.findRelatedReturningMethods(beanClass, "is" + humpedName, Boolean.class);
            if (methods.size() == 0)
            {
                methods = ReflectionHelper.findRelatedReturningMethods(beanClass, "has" + humpedName, Boolean.class);
            }
        }
        if (methods.size() != 0)
        {
            if (methods.size() > 1)
            {
                logger.warn("found more than one get method for field " + fieldName);
                if (logger.isDebugEnabled())
                {
                    logger.debug(methods.toString());
                }
            }
            // With several candidates, the first in the list is used after the warning.
            method = methods.get(0);
        }
        return method;
    }

    private Method findSetMethod(String fieldName, Class valueClass)
    {
        Method method = null;
        String humpedName = ReflectionHelper.splitAndMakeCamelHumps(null, fieldName);

        try
        {
            method = ReflectionHelper.getRelatedMethod(beanClass, "set" + humpedName, valueClass);
        }
        catch (NoSuchMethodException e)
        {
            // The missing setter is only logged; set caches the null returned here and turns it
            // into NoSuchMethodException.
            logger.error(e.getMessage(), e);
        }
        return method;
    }

}
