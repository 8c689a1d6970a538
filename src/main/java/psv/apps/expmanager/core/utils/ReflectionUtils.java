/*
 * Finds, at run time, which class a subclass supplied for a type parameter of a generic
 * superclass. getGenericParameterClass walks the superclass chain and records each type variable's
 * binding. toClass then turns the requested parameter's binding into a Class.
 */
package psv.apps.expmanager.core.utils;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.lang.reflect.TypeVariable;
import java.util.HashMap;
import java.util.Map;

public class ReflectionUtils
{
	/**
	 * Walks from actualClass up to genericClass, resolving type variables handed down on the way.
	 * An unbound parameter gives the erasure of its bound.
	 */
	public static Class getGenericParameterClass(Class actualClass, Class genericClass, int parameterIndex)
	{
		Map<TypeVariable, Type> resolved = new HashMap<TypeVariable, Type>();
		Class clazz = actualClass;
		// Example: with B extends A<String> and A<T> extends Base<T, Integer>, starting at B
		// records T as String, then Base's first variable as String (looked up through T) and its
		// second as Integer. Only superclasses are followed; arguments given through interfaces
		// are not seen.
		while (clazz != null && clazz != genericClass)
		{
			Class superClass = clazz.getSuperclass();
			Type superType = clazz.getGenericSuperclass();
			if (superType instanceof ParameterizedType)
			{
				Type[] args = ((ParameterizedType) superType).getActualTypeArguments();
				TypeVariable[] vars = superClass.getTypeParameters();
				for (int i = 0; i < vars.length; i++)
				{
					Type arg = args[i];
					// Variables are resolved as they are passed up, so the map holds final
					// bindings by the time the loop reaches genericClass.
					if (arg instanceof TypeVariable && resolved.containsKey(arg))
						arg = resolved.get(arg);
					resolved.put(vars[i], arg);
				}
			}
			clazz = superClass;
		}
		// The chain ran past Object without meeting genericClass.
		if (clazz == null)
			throw new IllegalArgumentException(actualClass.getName() + " does not extend " + genericClass.getName());
		// A parameterIndex beyond genericClass's parameters throws ArrayIndexOutOfBoundsException.
		return toClass(genericClass.getTypeParameters()[parameterIndex], resolved);
	}
	
	private static Class toClass(Type type, Map<TypeVariable, Type> resolved)
	{
		if (type instanceof Class)
			return (Class) type;
		if (type instanceof ParameterizedType)
			return (Class) ((ParameterizedType) type).getRawType();
		if (type instanceof TypeVariable)
		{
			Type value = resolved.get(type);
			// A variable mapped to itself would recurse forever, so that case falls through to the
			// bound.
			if (value != null && value != type)
				return toClass(value, resolved);
			// An unbound variable gives its first bound: <T extends Number> gives Number, and a
			// variable with no declared bound gives Object.
			return toClass(((TypeVariable) type).getBounds()[0], resolved);
		}
		// Other Type kinds, such as wildcards and generic array types, fall back to Object.
		return Object.class;
	}
}
