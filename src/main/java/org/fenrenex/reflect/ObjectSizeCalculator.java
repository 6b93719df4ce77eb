/*
 * Estimates an object's memory footprint in bytes by walking its reference graph through
 * reflection. sizeOf starts a walk with an identity-based visited set. calculateSize then adds a
 * fixed per-class size and recurses into reference fields and into the elements of object arrays.
 * For primitive arrays it adds element bytes instead. ClassInfo computes each class's layout once,
 * and classInfoTable caches it on the shared singleton, so later objects of the same class skip
 * the field scan.
 */
package org.fenrenex.reflect;

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.fenrenex.logging.G4ALogger;
import org.fenrenex.logging.LogLevel;

/**
 * Utility class to calculate the size of an object. Relies on Reflection in a
 * very naive way. Recursive, so deep object graphs risk a stack overflow.
 * 
 */
public class ObjectSizeCalculator {
	private static G4ALogger LOG = G4ALogger.getLogger(ObjectSizeCalculator.class, LogLevel.WARN);

	// Overhead of an array
	private static final int ARRAY_OVERHEAD = 12;

	// simple POJO object overhead
	private static final int OBJECT_OVERHEAD = 8;

	private static boolean is1BytePrimitive(Class<?> type) {
		return type == boolean.class || type == byte.class;
	}

	private static boolean is2BytePrimitive(Class<?> type) {
		return type == char.class || type == short.class;
	}

	private static boolean is4BytePrimitive(Class<?> type) {
		return type == int.class || type == float.class;
	}

	private static boolean is8BytePrimitive(Class<?> type) {
		return type == long.class || type == double.class;
	}

	/**
	 * Cached layout for one class: its estimated fixed size plus the reference and array fields to
	 * follow when sizing an instance.
	 */
	private static class ClassInfo {
		private int size;

		private Field[] objectFields;

		private Field[] arrayFields;

		/**
		 * Reads only the fields that clazz itself declares, skipping static ones. A class with one
		 * int, one long and one String field comes to 8 + 4 + 8 + 8 = 28 bytes.
		 */
		public ClassInfo(Class clazz) {
			Field[] fields = clazz.getDeclaredFields();
			List<Field> objectFields = new ArrayList<Field>();
			List<Field> arrayFields = new ArrayList<Field>();
			LOG.info("analyzing fields in %s", clazz.getName());
			size = OBJECT_OVERHEAD;
			for (Field field : fields) {
				if (!Modifier.isStatic(field.getModifiers())) {
					Class<?> type = field.getType();
					if (is1BytePrimitive(type)) {
						LOG.info("primitive 1-byte field: %s", field.getName());
						size++;
					} else if (is2BytePrimitive(type)) {
						LOG.info("primitive 2-byte field: %s", field.getName());
						size += 2;
					} else if (is4BytePrimitive(type)) {
						LOG.info("primitive 4-byte field: %s", field.getName());
						size += 4;
					} else if (is8BytePrimitive(type)) {
						LOG.info("primitive 8-byte field: %s", field.getName());
						size += 8;
					} else { // object
						// Every reference, array or not, costs 8 bytes here; array contents are
						// added per instance in calculateSize because their length varies.
						if (type.isArray()) {
							size += 8;
							LOG.info("array field: %s of type %s",
									field.getName(), type.getName());
							arrayFields.add(field);
						} else {
							LOG.info("object field: %s of type %s",
									field.getName(), type.getName());
							size += 8;
							objectFields.add(field);
						}
					}
					// Done once per class so that field.get in calculateSize can read private
					// fields of every later instance.
					field.setAccessible(true);
				}
			}
			this.objectFields = objectFields
					.toArray(new Field[objectFields.size()]);
			this.arrayFields = arrayFields
					.toArray(new Field[arrayFields.size()]);
		}

		public int getSize() {
			return size;
		}

		public Field[] getObjectFields() {
			return objectFields;
		}

		public Field[] getArrayFields() {
			return arrayFields;
		}
	}

	static ObjectSizeCalculator instance = new ObjectSizeCalculator();

	private Map<Class, ClassInfo> classInfoTable = new HashMap<Class, ClassInfo>();

	private ObjectSizeCalculator() {
	}

	/**
	 * Calculates the size of a given object.
	 * 
	 * @param obj
	 *            The object to measure
	 * @return size in bytes
	 */
	public static long sizeOf(Object obj) {
		// Identity rather than equals, so two distinct but equal objects are both counted, while a
		// shared or cyclic reference is counted once.
		Set<Object> visited = Collections.newSetFromMap(new IdentityHashMap<Object, Boolean>());
		return instance.calculateSize(obj, visited);
	}

	public long calculateSize(Object obj, Set<Object> visited) {
		// Stops recursion for null references and for objects already counted in this walk;
		// marking obj before recursing is what ends cycles.
		if (obj == null || visited.contains(obj)) {
			return 0;
		}
		visited.add(obj);

		long size = 0;
		Class<?> clazz = obj.getClass();
		ClassInfo classInfo = classInfoTable.get(clazz);
		if (classInfo == null) {
			classInfo = new ClassInfo(clazz);
			classInfoTable.put(clazz, classInfo);
		}
		size = classInfo.getSize();

		// Iterate over object fields
		for (Field field : classInfo.getObjectFields()) {
			LOG.info("sizing object field %s of type %s", field.getName(),
					field.getType().getName());
			try {
				// A field that cannot be read is logged and adds nothing to the total.
				Object child = field.get(obj);
				size += calculateSize(child, visited);
			} catch (IllegalAccessException e) {
				LOG.warn("IllegalAccessException on object field %s.%s", clazz.getName(), field.getName());
			}
		}
		for (Field field : classInfo.getArrayFields()) {
			try {
				Object array = field.get(obj);
				if (array != null) {
					// Only non-null arrays get the 12-byte header; the 8-byte reference itself is
					// already in the class size.
					size += ARRAY_OVERHEAD;
					int length = Array.getLength(array);
					Class type = array.getClass();
					if (type == boolean[].class) {
						// Counts one bit per element, rounded up: 10 elements give 9 / 8 + 1 = 2
						// bytes, 8 give 1, and an empty array also gives 1 because -1 / 8 is 0 in
						// integer division.
						length--;
						size += length / 8 + 1;
					} else if (type == byte[].class) {
						size += length;
					} else if (type == char[].class) {
						size += 2 * length;
					} else if (type == short[].class) {
						size += 2 * length;
					} else if (type == int[].class) {
						size += 4 * length;
					} else if (type == float[].class) {
						size += 4 * length;
					} else if (type == long[].class) {
						size += 8 * length;
					} else if (type == double[].class) {
						size += 8 * length;
					} else { // object array
						// Elements of object arrays are sized recursively with the same visited
						// set, and null elements add 0.
						for (int i = 0; i < length; i++) {
							size += calculateSize(Array.get(array, i), visited);
						}
					}
				}
			} catch (IllegalAccessException e) {
				LOG.warn("IllegalAccessException on array field %s.%s", clazz.getName(), field.getName());
			}
		}
		// Total for obj plus everything newly reached from it; objects visited earlier in the walk
		// contribute 0.
		return size;
	}
}
