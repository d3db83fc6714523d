/*
 * Resolves the fields, methods and constructors of one target class through Java reflection on
 * first use, and caches each handle in an array indexed by the id the caller passes. Values move
 * between those members and the stack object's typed arrays, with a type code picking the slot: 0
 * to 4 share the int array (boolean, byte, char, short, int), and 5, 6, 7 and 8 use the long,
 * float, double and object arrays. OO408 builds one instance per class reference, or hands the
 * reference to a package's ReflectingMetaObject singleton, which is found by name and cached.
 * Constructor and method calls unwrap InvocationTargetException, so an exception thrown by the
 * invoked code reaches the caller as is.
 */
package ch.ralleren.jms.selector;

import com.metamata.dj.interpreter.O01337;
import com.metamata.dj.interpreter.OO203;
import com.metamata.dj.interpreter.OO391;
import com.metamata.dj.interpreter.OO410;
import com.metamata.dj.store.O05230;
import com.metamata.dj.store.OO207;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class ReflectiveMetaObject
    extends OO391 
    implements O05230
{
  /**
   * Built with the no-argument constructor, so its targetClass and member arrays stay null; only
   * methods that never touch them, such as OO408, are usable on this instance, and OO407 returns
   * null for it.
   */
  public static final OO203 INSTANCE = new ReflectiveMetaObject();

  // package of this class; classes in it get a meta object of this type directly
  public static String packageName;

    /**
     * Loaded by name in the constructor; every reflective lookup below searches this class.
     */
    public Class  targetClass;
    public String[]      fieldNames;
    /**
     * One type code per field id, in the 0 to 8 scheme, choosing which stack array and which Field
     * accessor a read or write uses.
     */
    public int[]         fieldTypes;
    /**
     * Filled lazily by OO300 and getField; a null entry means the field has not been looked up
     * yet.
     */
    public Field[]       fields;
    public String[]      methodNames;
    public Method[]      methods;
    public Constructor[] constructors;
    /**
     * Per method id, the type code of each parameter; a null row means the member takes no
     * parameters.
     */
    public int[][]       paramTypes;
    public String[][]    paramClassNames; // null entries denote primitive parameter types
    /**
     * A code outside 0 to 8 matches no case when the result is pushed, so nothing goes onto the
     * stack for that member.
     */
    public int[]         returnTypes;

    static {
	// detect whether we are in a debugger process.
	String fName =  INSTANCE.getClass().getName();
                int dotIndex;
                if ((dotIndex = fName.lastIndexOf('.')) == -1) {
                    packageName = "";
                } else {
                    packageName = fName.substring(0, dotIndex);
                }
	// Throwing an Error from a static initializer fails class initialization, so every later use
	// of this class fails as well.
	if(!OO203.O01456) throw new
	    Error("Creating user process meta object in debuger process!");
    }


    private ReflectiveMetaObject() {

    }

    /**
     * data holds five entries in order: field names, method names, parameter type codes, parameter
     * class names and return type codes. The handle arrays start empty and are filled lazily. If
     * an exception is thrown, it is logged and thrown on to the caller.
     */
    private ReflectiveMetaObject(O01337 ref) {
        try {
        // A name that cannot be loaded throws ClassNotFoundException, which lands in the catch
        // below.
        targetClass = Class.forName(ref.O05233.O0746);
        Object[] data = OO410.O01343(ref.index);
        fieldNames      = (String[])   data[0];
        methodNames     = (String[])   data[1];
        paramTypes      = (int[][])    data[2];
        paramClassNames = (String[][]) data[3];
        returnTypes     = (int[])      data[4];
        // The handle arrays have the same lengths as the name arrays, so an id that is valid for
        // the names is also valid for the handles.
        fields         = new Field[fieldNames.length];
        methods        = new Method[methodNames.length];
        // constructors are indexed by the same ids as methods
        constructors   = new Constructor[methodNames.length];
	    this.fieldTypes = ref.O05236;
        } catch (Exception e) {
            // errors are logged, then rethrown
            OO410.O05203("Error loading class: " + ref.O05233.O0746);
	    e.printStackTrace ();
	    throw new RuntimeException(e);
        }
    }

    /**
     * Reads the arguments directly above each array's base index without moving any base. Each
     * kind has its own counter, and the counters are pre-incremented, so the first argument of a
     * kind sits at base+1. For codes {4, 8, 4} the ints come from OO273[OO272+1] and
     * OO273[OO272+2], and the object comes from OO289[OO288+1]. A code outside 0 to 8 leaves its
     * argument null.
     */
    private Object[] buildArguments(OO207 stack, int[] parameterTypes) {
        int intArgCount = 0;
        int longArgCount = 0;
        int floatArgCount = 0;
        int doubleArgCount = 0;
        int objectArgCount = 0;

        if(parameterTypes == null) return NO_ARGS;
        Object[] args = new Object[parameterTypes.length];

        for(int x = 0; x < parameterTypes.length; x++) {
          switch(parameterTypes[x]) {
              case 0:
                // A boolean is true only when the stored int is exactly 1; 2 reads as false.
                args[x] = new Boolean(stack.OO273[stack.OO272 + ++intArgCount] == 1);
                break;
              case 1:
                args[x] = new Byte((byte)stack.OO273[stack.OO272 + ++intArgCount]);
                break;
              case 2:
                args[x] = new Character((char)stack.OO273[stack.OO272 + ++intArgCount]);
                break;
              case 3:
                args[x] = new Short((short)stack.OO273[stack.OO272 + ++intArgCount]);
                break;
              case 4:
                args[x] = new Integer(stack.OO273[stack.OO272 + ++intArgCount]);
                break;
              case 5:
                args[x] = new Long(stack.OO284[stack.OO283 + ++longArgCount]);
                break;
              case 6:
                args[x] = new Float(stack.OO258[stack.OO257 + ++floatArgCount]);
                break;
              case 7:
                args[x] = new Double(stack.OO245[stack.OO244 + ++doubleArgCount]);
                break;
              case 8:
                args[x] = stack.OO289[stack.OO288 + ++objectArgCount];
                break;
          }
        }
        return args;
    }

    /**
     * Indexed by type codes 0 to 7, in the same order as the cases of buildArguments.
     */
    private static final Class[] PRIMITIVE_TYPES = {
	Boolean.TYPE, Byte.TYPE, Character.TYPE, Short.TYPE, Integer.TYPE,
	Long.TYPE, Float.TYPE, Double.TYPE
    };

    private static final Class [] NO_ARGS = { };

    /**
     * Builds the signature used for lookup. A named class is loaded with Class.forName, and an
     * entry without a name maps its code through PRIMITIVE_TYPES. Codes {4, 8} with names {null,
     * "java.lang.String"} give {int.class, String.class}.
     */
    private Class[] getParameterClasses(int methodID) throws ClassNotFoundException {
      if(paramTypes[methodID] == null) return NO_ARGS;
      Class[] classes = new Class[paramTypes[methodID].length];
      for(int x = 0; x < paramTypes[methodID].length; x++) {
        if(paramClassNames[methodID][x] != null) {
            classes[x] = Class.forName(paramClassNames[methodID][x]);
        }
        else {
            classes[x] = PRIMITIVE_TYPES[paramTypes[methodID][x]];
        }
      }
      return classes;
    }

    /**
     * Any constructor of targetClass is tried first, then the public ones. An exception thrown by
     * the constructor itself reaches the caller unwrapped. Any other failure is logged and thrown
     * on.
     */
    public Object OO223(OO207 stack, int methodID) throws Throwable 
    {
        try {
          if(constructors[methodID] == null) {
            Class[] classes = getParameterClasses(methodID);
            try {
               // getDeclaredConstructor also finds non-public constructors; an access check that
               // fails on one of those surfaces later, at newInstance.
               constructors[methodID] = targetClass.getDeclaredConstructor(classes);
            }
            catch (Exception ex) {
               constructors[methodID] = targetClass.getConstructor(classes);
            }
          }
          // The arguments are read from the stack at each call, so every call sees the current
          // stack contents, while the constructor handle is resolved only once.
          return invokeConstructor(stack, constructors[methodID], methodID);
        } catch (InvocationTargetException ite) {
           // rethrow application exceptions
           throw ite.getTargetException();
        } catch (Exception ex) {
            // When resolution itself failed, the cache slot is still null, and the message shows
            // "null".
            OO410.O05203("Got error trying to call constructor: " + constructors[methodID]);
	        ex.printStackTrace ();
	        throw ex;
        }
    }

    private Object invokeConstructor (OO207 stack, Constructor ctor, int methodID) throws Exception {
        return ctor.newInstance(buildArguments(stack, paramTypes[methodID]));
    }

    /**
     * Methods declared in targetClass are tried first, then public methods, including inherited
     * ones. The result is pushed on the stack. If resolution fails, this is logged and thrown on.
     */
    public void OO224(Object self, OO207 stack, int methodID) throws Throwable 
    {
        try {
          if(methods[methodID] == null) {
            Class[] classes = getParameterClasses(methodID);
            try {
               methods[methodID] = targetClass.getDeclaredMethod(methodNames[methodID], classes);
            }
            catch (Exception ex) {
               methods[methodID] = targetClass.getMethod(methodNames[methodID], classes);
            }
          }
          // The return type code is looked up by the same id as the method, so the id must index
          // returnTypes, paramTypes and methodNames alike.
          invokeResolvedMethod(self, stack, methods[methodID], returnTypes[methodID], methodID);
        } catch (InvocationTargetException ite) {
           // rethrow application exceptions
           throw ite.getTargetException();
        } catch (Exception ex) {
              OO410.O05203("Got error trying to call method: " + methodNames[methodID]
				       + "; this: " + self);
	      ex.printStackTrace ();
	      throw ex;
        }
    }

    /**
     * The invocation reads its arguments above the bases and then writes the result at base+1,
     * raising that base by one. For a method with an int argument and an int result, starting at
     * OO272 = 5, the argument is read from OO273[6], the result is written to OO273[6], and OO272
     * becomes 6.
     */
    private void invokeResolvedMethod(Object self, OO207 stack,
                                      Method meth, int retType, int methodID) throws Throwable {
    Object returnValue;
    Object[] args = buildArguments(stack, paramTypes[methodID]);
    try {
      returnValue = meth.invoke(self, args);
    } catch (IllegalAccessException ex) {
      // On an access failure the call is retried through the meta object of the receiver's own
      // reference, but only when that object is a different OO391; a static call, which has a null
      // self, rethrows.
      if(self != null) {
          O01337 sro = O01337.O05219(self);
          if(sro.O05233 != this && sro.O05233 instanceof OO391) {
              // let the meta object of the receiver's class perform the call
              returnValue = sro.O05233.OO413(self, meth, args);
          } else throw ex;
      }
      else throw ex;
    }
    // Primitive results are unboxed by casting to the wrapper that matches the code, so the code
    // must agree with the method's real return type or a ClassCastException follows.
    switch(retType) {
      case 0:
        // Booleans are pushed as 1 or 0, the same encoding that buildArguments and setFieldValue
        // read back.
        stack.OO273[stack.OO272 + 1] = ((Boolean)returnValue).booleanValue() ? 1 : 0;
        stack.OO272++;
        break;
      case 1:
        stack.OO273[stack.OO272 + 1] = ((Byte)returnValue).byteValue();
        stack.OO272++;
        break;
      case 2:
        stack.OO273[stack.OO272 + 1] = ((Character)returnValue).charValue();
        stack.OO272++;
        break;
      case 3:
        stack.OO273[stack.OO272 + 1] = ((Short)returnValue).shortValue();
        stack.OO272++;
        break;
      case 4:
        stack.OO273[stack.OO272 + 1] = ((Integer)returnValue).intValue();
        stack.OO272++;
        break;
      case 5:
        stack.OO284[stack.OO283 + 1] = ((Long)returnValue).longValue();
        stack.OO283++;
        break;
      case 6:
        stack.OO258[stack.OO257 + 1] = ((Float)returnValue).floatValue();
        stack.OO257++;
        break;
      case 7:
        stack.OO245[stack.OO244 + 1] = ((Double)returnValue).doubleValue();
        stack.OO244++;
        break;
      case 8:
        stack.OO289[stack.OO288 + 1] = returnValue;
        stack.OO288++;
        break;
    }
  }

  /**
   * Not supported for classes loaded using reflection.
   */

  public void OO225() {
    throw new Error ("Cannot call static initializers for class files loaded using reflection");
  }
  
  /**
   * Not supported for classes loaded using reflection.
   */

  public void OO226(Object self, OO207 stack, int v) throws Throwable {
      throw new Error ("Cannot call static initializers for class files loaded using reflection");
  }
  /**
   * Not supported for classes loaded using reflection.
   */

  public Object OO259(Object pd, int v) {
    throw new Error ("Cannot call static initializers for class files loaded using reflection");
  }
  

      /**
       * Writes a field from the stack without popping anything. Unlike OO223 and OO224, every
       * failure, including one raised by resolution, is wrapped in a RuntimeException.
       */
      public void OO300(Object self, OO207 stack, int fieldID) {
        try {
          if(fields[fieldID] == null) {
            try {
              // getDeclaredField finds fields of any access declared in targetClass itself;
              // getField then tries public fields, including inherited ones.
              fields[fieldID] = targetClass.getDeclaredField(fieldNames[fieldID]);
            }
            catch (Exception ex) {
              fields[fieldID] = targetClass.getField(fieldNames[fieldID]);
            }
          }
          setFieldValue(self, stack, fields[fieldID], fieldTypes[fieldID]);
        } catch (Exception ex) {
            OO410.O05203("Got error trying to set field: " + fieldNames[fieldID]
				       + "; object: " + self);
	    ex.printStackTrace ();
	    throw new RuntimeException(ex);
        }
      }

      /**
       * The value is taken at the current base index itself, not at base+1 as in buildArguments,
       * so it must be the top of its stack array.
       */
      private void setFieldValue(Object self, OO207 stack, Field field, int type) throws Exception {
        switch(type) {
          case 0:
            // As with arguments, only an int of exactly 1 stores true.
            field.setBoolean(self, stack.OO273[stack.OO272] == 1);
            break;
          case 1:
            field.setByte(self, (byte)stack.OO273[stack.OO272]);
            break;
          case 2:
            field.setChar(self, (char)stack.OO273[stack.OO272]);
            break;
          case 3:
            field.setShort(self, (short)stack.OO273[stack.OO272]);
            break;
          case 4:
            field.setInt(self, stack.OO273[stack.OO272]);
            break;
          case 5:
            field.setLong(self, stack.OO284[stack.OO283]);
            break;
          case 6:
            field.setFloat(self, stack.OO258[stack.OO257]);
            break;
          case 7:
            field.setDouble(self, stack.OO245[stack.OO244]);
            break;
          case 8:
            field.set(self, stack.OO289[stack.OO288]);
            break;
        }
      }

  /**
   * Get the target class for this class description.
   */
  public Class OO407() {
    // Null on INSTANCE, because its constructor assigns nothing.
    return targetClass;
  }

  
  /**
   * Creates the meta object for the given reference, delegating foreign
   * classes to the ReflectingMetaObject of their package when one exists.
   */

    public OO203 OO408(O01337 ref) {
       // When the flag is false, or the class lies in this class's own package, an instance of
       // this class is built directly. Otherwise the package prefix with a trailing dot is the
       // cache key and the name prefix: "a.b.Foo" gives "a.b.", and the class loaded is
       // "a.b.ReflectingMetaObject".
       if(!ref.O05234) {
         return new ReflectiveMetaObject(ref);
       }
       else {
        try {
            String fName = ref.O05233.O0746;
            String packageToUse;
            int dotIndex;
            if ((dotIndex = fName.lastIndexOf('.')) == -1) {
                packageToUse = "";
            } else {
                packageToUse = fName.substring(0, dotIndex);
            }
	    // The comparison uses the package without the trailing dot, because packageName holds
	    // none.
	    if(packageToUse.equals(packageName)) {
	      return new ReflectiveMetaObject(ref);
            } else {
                // For a class without a package the key stays "", so the delegate loaded is the
                // top-level class "ReflectingMetaObject".
                if(!packageToUse.equals("")) packageToUse += ".";

	    OO203 metaObject = 
	      (OO203)OO203.O05455.get(packageToUse);
	    if(metaObject != null) {
	      return metaObject.OO408(ref);
            } else {
              String mObjClass = packageToUse + "ReflectingMetaObject";
	      // SINGLETON must be a public static field whose value is an OO203; the null argument to
	      // get reads it as a static field.
	      metaObject = (OO203)(Class.forName(mObjClass).
		getField("SINGLETON").get(null));
	      OO203.O05455.put(packageToUse, metaObject);
	      return metaObject.OO408(ref);
            }
          }
        } catch(Throwable t) {
	  // Any Throwable lands here, whether from loading the delegate, from its cast, or from the
	  // delegate's own OO408, and it falls back to a meta object of this class.
	  return new ReflectiveMetaObject(ref);
	}
      }
    }
    

    /**
     * Resolves and caches the field as OO300 does, then passes the handle and its type code to the
     * private overload, which pushes the value.
     */
    public void getField(Object self, OO207 stack, int fieldID) {
        try {
          if(fields[fieldID] == null) {
            try {
               fields[fieldID] = targetClass.getDeclaredField(fieldNames[fieldID]);
            }
            catch (Exception ex) {
               fields[fieldID] = targetClass.getField(fieldNames[fieldID]);
            }
          }
          getField(self, stack, fields[fieldID], fieldTypes[fieldID]);
        } catch (Exception ex) {
            OO410.O05203("Got error trying to get field: " + fieldNames[fieldID]
				       + "; object: " + self);
	    ex.printStackTrace ();
	    throw new RuntimeException(ex);
        }
    }

    /**
     * Pushes by pre-incrementing the base and then writing at the new base. With OO288 = 2, an
     * object field is stored at OO289[3] and OO288 becomes 3.
     */
    private void getField(Object self, OO207 stack, Field field, int type)
      throws Exception
    {
        switch(type) {
          case 0:
            stack.OO273[++stack.OO272] = field.getBoolean(self) ? 1 : 0;
            break;
          case 1:
            stack.OO273[++stack.OO272] = field.getByte(self);
            break;
          case 2:
            stack.OO273[++stack.OO272] = field.getChar(self);
            break;
          case 3:
            stack.OO273[++stack.OO272] = field.getShort(self);
            break;
          case 4:
            stack.OO273[++stack.OO272] = field.getInt(self);
            break;
          case 5:
            stack.OO284[++stack.OO283] = field.getLong(self);
            break;
          case 6:
            stack.OO258[++stack.OO257] = field.getFloat(self);
            break;
          case 7:
            stack.OO245[++stack.OO244] = field.getDouble(self);
            break;
          case 8:
            stack.OO289[++stack.OO288] = field.get(self);
            break;
        }
    }
    
}
