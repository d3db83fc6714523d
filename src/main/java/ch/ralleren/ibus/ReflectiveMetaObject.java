/*
 * Lets an interpreter use a compiled class through Java reflection. Each instance wraps one target
 * class and serves constructor calls, method calls and field reads and writes, which arrive as
 * integer indices into name and type tables supplied by the interpreter. Arguments come from a
 * StackFrame with separate typed stacks for ints, longs, floats, doubles and objects, and results
 * go back onto the stack matching their type code. Lookups happen on first use and are cached by
 * index, while resolveMetaObject picks per class between plain reflection and a package-specific
 * meta object.
 */
package ch.ralleren.ibus;

import com.metamata.dj.interpreter.BaseMetaObject;
import com.metamata.dj.interpreter.ClassInfo;
import com.metamata.dj.interpreter.InterpreterSupport;
import com.metamata.dj.interpreter.MetaObject;
import com.metamata.dj.store.StackFrame;
import com.metamata.dj.store.StoreAccessor;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class ReflectiveMetaObject extends BaseMetaObject implements StoreAccessor {

  /**
   * Built with the private no-argument constructor, so it has no target class. This field is
   * initialized before the static block below runs, so the block can read its class name.
   */
  public final static MetaObject instance = new ReflectiveMetaObject ();

  /**
   * Package of this class, or "" in the default package; resolveMetaObject gives classes of this
   * package plain reflection.
   */
  public static String packageName;

  static {
    String className = instance.getClass ().getName ();
    int lastDotIndex;
    if ((lastDotIndex = className.lastIndexOf ('.')) == -1) {
      packageName = "";
    } else {
      packageName = className.substring (0, lastDotIndex);
    }

    // meta objects may only be created in the user process
    if (!MetaObject.inUserProcess) {
      // Throwing here stops the class from initializing, so none of these objects can exist
      // outside the user process.
      throw new Error ("Creating user process meta object in debuger process!");
    }
  }

  public Class targetClass;

  public Field[] fields;
  public Method[] methods;
  public Constructor[] constructors;

  /**
   * Type code per field index, using the codes listed above unpackArguments. It picks which typed
   * stack setField reads and getField writes.
   */
  public int[] fieldTypes;
  /**
   * Per method or constructor index, the type code of each parameter, or null when there are none.
   * In paramClassNames, a reference parameter has its class name and a primitive one has null.
   */
  public int[][] paramTypes;
  public String[][] paramClassNames;

  public String[] fieldNames;
  public String[] methodNames;
  public int[] returnTypes;

  private ReflectiveMetaObject () {

  }

  /**
   * Every lookup array is sized to the interpreter's index lists and filled lazily. If any step
   * fails, the error is logged and thrown on to the caller.
   */
  private ReflectiveMetaObject (ClassInfo type) {
    try {
      targetClass = Class.forName (type.metaObject.className);
      // The interpreter returns five arrays in a fixed order: field names, method names, parameter
      // codes, parameter class names and return codes.
      Object[] infos = InterpreterSupport.reflectionInfo (type.index);
      fieldNames = (String[]) infos[0];
      methodNames = (String[]) infos[1];
      paramTypes = (int[][]) infos[2];
      paramClassNames = (String[][]) infos[3];
      returnTypes = (int[]) infos[4];

      fields = new Field[fieldNames.length];
      methods = new Method[methodNames.length];
      // Constructors use the same index as methods and paramTypes, so both caches are sized by the
      // method name count.
      constructors = new Constructor[methodNames.length];

      fieldTypes = type.fieldTypes;
    } catch (Exception e) {
      InterpreterSupport.logError ("Error loading class: " + type.metaObject.className);
      e.printStackTrace ();
      throw new RuntimeException (e);
    }
  }

  /**
   * Ordered like type codes 0 to 7, so a primitive parameter code indexes this array directly.
   */
  private static final Class[] primitiveClasses = new Class[] {
    Boolean.TYPE, Byte.TYPE, Character.TYPE, Short.TYPE, Integer.TYPE,
    Long.TYPE, Float.TYPE, Double.TYPE
  };

  // type codes: 0 boolean, 1 byte, 2 char, 3 short, 4 int, 5 long, 6 float, 7 double, 8 object
  private Object[] unpackArguments (StackFrame frame, int[] params) {
    // Each typed stack has its own counter, and arguments sit just above that stack's top; they
    // are read without moving the top. For example, params {4, 5, 8, 4} reads ints[intTop + 1],
    // longs[longTop + 1], objects[objectTop + 1], then ints[intTop + 2].
    int intCount = 0;
    int longCount = 0;
    int floatCount = 0;
    int doubleCount = 0;
    int objCount = 0;
    Object[] args;

    // Without parameters the argument array is empty.
    if (params == null) return noClasses;

    args = new Object[params.length];
    for (int i = 0; i < params.length; i++) {
      // A code outside 0 to 8 leaves that argument null.
      switch (params[i]) {
        case 0:
          // Booleans travel as ints, where only 1 means true.
          args[i] = new Boolean (frame.ints[frame.intTop + ++intCount] == 1);
          break;
        case 1:
          args[i] = new Byte ((byte) frame.ints[frame.intTop + ++intCount]);
          break;
        case 2:
          args[i] = new Character ((char) frame.ints[frame.intTop + ++intCount]
          );
          break;
        case 3:
          args[i] = new Short ((short) frame.ints[frame.intTop + ++intCount]);
          break;
        case 4:
          args[i] = new Integer (frame.ints[frame.intTop + ++intCount]);
          break;
        case 5:
          args[i] = new Long (frame.longs[frame.longTop + ++longCount]);
          break;
        case 6:
          args[i] = new Float (frame.floats[frame.floatTop + ++floatCount]);
          break;
        case 7:
          args[i] = new Double (frame.doubles[frame.doubleTop + ++doubleCount]);
          break;
        case 8:
          args[i] = frame.objects[frame.objectTop + ++objCount];
          break;
      }
    }
    return args;
  }

  private static final Class[] noClasses = new Class[0];

  private Class[] paramClasses (int index) throws ClassNotFoundException {
    Class[] classes;
    // Reference parameters are loaded by name, and a ClassNotFoundException goes to the caller;
    // primitive ones come from primitiveClasses by code.
    if (paramTypes[index] == null) return noClasses;

    classes = new Class[paramTypes[index].length];
    for (int i = 0; i < paramTypes[index].length; i++) {
      if (paramClassNames[index][i] != null) {
        classes[i] = Class.forName (paramClassNames[index][i]);
      } else {
        classes[i] = primitiveClasses[paramTypes[index][i]];
      }
    }
    return classes;
  }

  public Object newInstance (StackFrame frame, int index) throws Throwable {
    try {
      Constructor constructor;
      // The declared constructors, which include non-public ones, are searched first; if that
      // lookup throws, the public ones are tried. The result is cached, so later calls skip both
      // lookups.
      if (constructors[index] == null) {
        Class[] classes = paramClasses (index);
        try {
          constructor = targetClass.getDeclaredConstructor (classes);
        } catch (Exception e) {
          constructor = targetClass.getConstructor (classes);
        }
        constructors[index] = constructor;
      }
      return newInstanceWith (frame, constructors[index], index);
    } catch (InvocationTargetException invocEx) {
      // the constructor just threw an exception
      throw invocEx.getTargetException ();
    } catch (Exception e) {
      // Only lookup and reflection failures reach this handler; if the lookup failed, the message
      // shows the still empty cache slot.
      InterpreterSupport.logError ("Got error trying to call constructor: " + constructors[index]);
      e.printStackTrace ();
      throw e;
    }
  }

  private Object newInstanceWith (StackFrame frame, Constructor constructor, int index)
          throws Exception {
    return constructor.newInstance (
            unpackArguments (frame, paramTypes[index])
    );
  }

  public void invokeMethod (Object o, StackFrame frame, int index) throws
          Throwable {
    try {
      Method method;
      // Uses the same two-step lookup and caching as newInstance, keyed by method name and
      // parameter classes.
      if (methods[index] == null) {
        Class[] classes = paramClasses (index);
        try {
          method = targetClass.getDeclaredMethod (methodNames[index], classes);
        } catch (Exception e) {
          method = targetClass.getMethod (methodNames[index], classes);
        }
        methods[index] = method;
      }
      invokeMethodWith (o, frame, methods[index], returnTypes[index], index);
    } catch (InvocationTargetException invocEx) {
      // the method just threw an exception
      throw invocEx.getTargetException ();
    } catch (Exception e) {
      InterpreterSupport.logError ("Got error trying to call method: " + methodNames[index] +
              "; this: " + o);
      e.printStackTrace ();
      throw e;
    }
  }

  private void invokeMethodWith (Object o, StackFrame frame, Method meth, int rt,
                                 int index) throws Throwable {
    Object value;
    // Arguments are copied out first, so the result can later reuse the slots they came from.
    Object[] args = unpackArguments (frame, paramTypes[index]);

    try {
      value = meth.invoke (o, args);
    } catch (IllegalAccessException e) {
      ClassInfo info;
      // When reflection refuses access, the call goes to the receiver's own meta object if that is
      // a different BaseMetaObject. A static call, where o is null, rethrows instead, and so does
      // a receiver served by this same object.
      if (o == null) throw e;
      info = ClassInfo.forObject (o);
      if (info.metaObject == this || !(info.metaObject instanceof BaseMetaObject)) throw e;
      value = info.metaObject.invokeReflectively (o, meth, args);
    }
    // The return code picks the stack: the value goes one above its top, then the top moves onto
    // it. For example, an int result with intTop 3 lands in ints[4] and intTop becomes 4; a code
    // outside 0 to 8 pushes nothing.
    switch (rt) {
      case 0:
        frame.ints[frame.intTop + 1] = ((Boolean) value).booleanValue () ? 1 : 0;
        frame.intTop++;
        break;
      case 1:
        frame.ints[frame.intTop + 1] = ((Byte) value).byteValue ();
        frame.intTop++;
        break;
      case 2:
        frame.ints[frame.intTop + 1] = ((Character) value).charValue ();
        frame.intTop++;
        break;
      case 3:
        frame.ints[frame.intTop + 1] = ((Short) value).shortValue ();
        frame.intTop++;
        break;
      case 4:
        frame.ints[frame.intTop + 1] = ((Integer) value).intValue ();
        frame.intTop++;
        break;
      case 5:
        frame.longs[frame.longTop + 1] = ((Long) value).longValue ();
        frame.longTop++;
        break;
      case 6:
        frame.floats[frame.floatTop + 1] = ((Float) value).floatValue ();
        frame.floatTop++;
        break;
      case 7:
        frame.doubles[frame.doubleTop + 1] = ((Double) value).doubleValue ();
        frame.doubleTop++;
        break;
      case 8:
        frame.objects[frame.objectTop + 1] = value;
        frame.objectTop++;
        break;
    }
  }

  /**
   * Classes served through reflection cannot run interpreter initializers or create arrays through
   * this object, so these three calls always throw Error.
   */
  public void runStaticInitializer () {
    throw new Error ("Cannot call static initializers for class files loaded using reflection");
  }

  public void runInstanceInitializer (Object o, StackFrame frame, int index)
          throws Throwable {
    throw new Error ("Cannot call static initializers for class files loaded using reflection");
  }

  public Object newArray (Object elemInfo, int size) {
    throw new Error ("Cannot call static initializers for class files loaded using reflection");
  }


  public void setField (Object o, StackFrame frame, int index) {
    try {
      Field field;
      // Declared fields are tried first, then public ones, which include inherited fields. The
      // result is cached by index, and any failure is logged and rethrown as RuntimeException.
      if (fields[index] == null) {
        try {
          field = targetClass.getDeclaredField (fieldNames[index]);
        } catch (Exception e) {
          field = targetClass.getField (fieldNames[index]);
        }
        fields[index] = field;
      }
      setFieldValue (o, frame, fields[index], fieldTypes[index]);
    } catch (Exception e) {
      InterpreterSupport.logError ("Got error trying to set field: " + fieldNames[index] +
              "; object: " + o);
      e.printStackTrace ();
      throw new RuntimeException (e);
    }
  }

  /**
   * The value is read from the top of its typed stack itself, not from above it, and the top is
   * left unchanged.
   */
  private void setFieldValue (Object o, StackFrame frame, Field field, int fieldType)
          throws Exception {
    switch (fieldType) {
      case 0:
        field.setBoolean (o, frame.ints[frame.intTop] == 1);
        break;
      case 1:
        field.setByte (o, (byte) frame.ints[frame.intTop]);
        break;
      case 2:
        field.setChar (o, (char) frame.ints[frame.intTop]);
        break;
      case 3:
        field.setShort (o, (short) frame.ints[frame.intTop]);
        break;
      case 4:
        field.setInt (o, frame.ints[frame.intTop]);
        break;
      case 5:
        field.setLong (o, frame.longs[frame.longTop]);
        break;
      case 6:
        field.setFloat (o, frame.floats[frame.floatTop]);
        break;
      case 7:
        field.setDouble (o, frame.doubles[frame.doubleTop]);
        break;
      case 8:
        field.set (o, frame.objects[frame.objectTop]);
        break;
    }
  }

  public Class getTargetClass () {
    return targetClass;
  }

  /**
   * Classes that are not package-specific, and classes in this package, get plain reflection.
   * Otherwise the package name plus a dot keys a shared cache. For com.x.Foo the key is "com.x.",
   * and on a miss com.x.ReflectingMetaObject is loaded, its static SINGLETON is cached and it
   * resolves the type. Any failure falls back to plain reflection.
   */
  public MetaObject resolveMetaObject (ClassInfo type) {
    if (!type.packageSpecific) return new ReflectiveMetaObject (type);

    try {
      String className = type.metaObject.className;
      int lastDotIndex;
      String pckName;
      MetaObject singleton;
      if ((lastDotIndex = className.lastIndexOf ('.')) == -1) {
        pckName = "";
      } else {
        pckName = className.substring (0, lastDotIndex);
      }

      if (pckName.equals (packageName))
        return new ReflectiveMetaObject (type);

      if (!pckName.equals ("")) pckName += ".";
      if ((singleton = (MetaObject) MetaObject.packageMetaObjects.get (pckName)) != null) {
        return singleton.resolveMetaObject (type);
      }
      singleton = (MetaObject) (Class.forName (pckName +
              "ReflectingMetaObject").getField ("SINGLETON").get (null));
      MetaObject.packageMetaObjects.put (pckName, singleton);
      return singleton.resolveMetaObject (type);
    } catch (Throwable t) {
      // fall back to plain reflection
      return new ReflectiveMetaObject (type);
    }
  }


  /**
   * Uses the same lookup and caching as setField. The overload below pushes the value by raising
   * the top first, so the new top holds it.
   */
  public void getField (Object o, StackFrame frame, int index) {
    try {
      Field field;
      if (fields[index] == null) {
        try {
          field = targetClass.getDeclaredField (fieldNames[index]);
        } catch (Exception e) {
          field = targetClass.getField (fieldNames[index]);
        }
        fields[index] = field;
      }
      getField (o, frame, fields[index], fieldTypes[index]);
    } catch (Exception e) {
      InterpreterSupport.logError ("Got error trying to get field: " + fieldNames[index] +
              "; object: " + o);
      e.printStackTrace ();
      throw new RuntimeException (e);
    }
  }

  /**
   * A code outside 0 to 8 pushes nothing.
   */
  private void getField (Object o, StackFrame frame, Field field, int fieldType)
          throws Exception {
    switch (fieldType) {
      case 0:
        frame.ints[++frame.intTop] = field.getBoolean (o) ? 1 : 0;
        break;
      case 1:
        frame.ints[++frame.intTop] = field.getByte (o);
        break;
      case 2:
        frame.ints[++frame.intTop] = field.getChar (o);
        break;
      case 3:
        frame.ints[++frame.intTop] = field.getShort (o);
        break;
      case 4:
        frame.ints[++frame.intTop] = field.getInt (o);
        break;
      case 5:
        frame.longs[++frame.longTop] = field.getLong (o);
        break;
      case 6:
        frame.floats[++frame.floatTop] = field.getFloat (o);
        break;
      case 7:
        frame.doubles[++frame.doubleTop] = field.getDouble (o);
        break;
      case 8:
        frame.objects[++frame.objectTop] = field.get (o);
        break;
    }
  }

}
