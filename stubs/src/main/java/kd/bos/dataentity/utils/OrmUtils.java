/*
 * Stand-in of the platform: the data entity type of a plain bean. A bean is bound to the one
 * entity or entry of the schema that has a property for each of its getters (names compared
 * ignoring case). A main entity's bean keeps its key in "id"; an entry's bean keeps its own key in
 * "entryId" and the key of the row it belongs to in "id".
 */
package kd.bos.dataentity.utils;

import java.beans.IntrospectionException;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import host.Meta;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.EntryProp;

public final class OrmUtils {
    private static final String ENTRY_KEY = "entryId";
    private static final String KEY = "id";

    private OrmUtils() {
    }

    public static IDataEntityType getDataEntityType(Class<?> beanClass) {
        Map<String, Method> getters = getters(beanClass);
        List<BeanType> matches = new ArrayList<>();
        for (MainEntityType main : Meta.all()) {
            for (EntityType type : main.getAllEntities().values()) {
                BeanType bound = bind(beanClass, getters, type);
                if (bound != null) {
                    matches.add(bound);
                }
            }
        }
        if (matches.size() != 1) {
            List<String> names = new ArrayList<>();
            matches.forEach(m -> names.add(m.getName()));
            throw new IllegalArgumentException("bean " + beanClass.getName() + " fits " + (matches.isEmpty()
                    ? "no entity of the schema" : "more than one entity: " + names) + "; its properties are " + getters.keySet());
        }
        return matches.get(0);
    }

    private static Map<String, Method> getters(Class<?> beanClass) {
        try {
            Map<String, Method> getters = new LinkedHashMap<>();
            for (PropertyDescriptor d : Introspector.getBeanInfo(beanClass, Object.class).getPropertyDescriptors()) {
                if (d.getReadMethod() != null) {
                    getters.put(d.getName(), d.getReadMethod());
                }
            }
            return getters;
        } catch (IntrospectionException e) {
            throw new IllegalArgumentException("cannot read bean " + beanClass.getName(), e);
        }
    }

    private static BeanType bind(Class<?> beanClass, Map<String, Method> getters, DynamicObjectType type) {
        boolean entry = type.getParent() != null;
        if (!getters.containsKey(KEY) || entry != getters.containsKey(ENTRY_KEY)) {
            return null;
        }
        Map<String, DynamicProperty> properties = new LinkedHashMap<>();
        for (String name : getters.keySet()) {
            if (name.equals(entry ? ENTRY_KEY : KEY)) {
                properties.put(name, type.getPrimaryKey());
                continue;
            }
            if (entry && name.equals(KEY)) {
                continue;
            }
            DynamicProperty p = type.getProperty(name.toLowerCase(Locale.ROOT));
            if (p == null || p instanceof EntryProp || !p.isInMainTable() || p == type.getPrimaryKey()) {
                return null;
            }
            properties.put(name, p);
        }
        return type.getPrimaryKey() == null ? null : new BeanType(beanClass, type, getters, properties);
    }

    /** A bean class bound to the table of an entity or entry. */
    public static final class BeanType implements IDataEntityType {
        private final Class<?> beanClass;
        private final DynamicObjectType type;
        private final Map<String, Method> getters;
        private final Map<String, DynamicProperty> properties;

        BeanType(Class<?> beanClass, DynamicObjectType type, Map<String, Method> getters, Map<String, DynamicProperty> properties) {
            this.beanClass = beanClass;
            this.type = type;
            this.getters = getters;
            this.properties = properties;
        }

        public String getName() {
            return type.getParent() == null ? type.getName() : type.getParent().getName() + "." + type.getName();
        }

        public DynamicProperty getPrimaryKey() {
            return type.getPrimaryKey();
        }

        public String getTable() {
            return type.getAlias();
        }

        /** The bean property that holds the row's key. */
        public String getKeyProperty() {
            return type.getParent() == null ? KEY : ENTRY_KEY;
        }

        /** The row's columns and the bean's values, the key first; an entry's row also gets its parent (FID). */
        public Map<String, Object> columns(Object bean) {
            Map<String, Object> cols = new LinkedHashMap<>();
            cols.put(type.getPrimaryKey().getAlias(), value(bean, getKeyProperty()));
            for (Map.Entry<String, DynamicProperty> e : properties.entrySet()) {
                if (e.getValue() != type.getPrimaryKey()) {
                    cols.put(e.getValue().getAlias(), value(bean, e.getKey()));
                }
            }
            if (type.getParent() != null) {
                cols.put("FID", value(bean, KEY));
            }
            return cols;
        }

        /** Gives the bean a new key through its setter. */
        public void setKey(Object bean, Object key) {
            String setter = "set" + Character.toUpperCase(getKeyProperty().charAt(0)) + getKeyProperty().substring(1);
            for (Method m : beanClass.getMethods()) {
                if (m.getName().equals(setter) && m.getParameterCount() == 1) {
                    try {
                        Class<?> p = m.getParameterTypes()[0];
                        m.invoke(bean, p == String.class ? String.valueOf(key) : key);
                        return;
                    } catch (IllegalAccessException | InvocationTargetException | IllegalArgumentException e) {
                        throw new IllegalStateException("cannot set the key of " + beanClass.getName(), e);
                    }
                }
            }
            throw new IllegalStateException(beanClass.getName() + " has no " + setter);
        }

        private Object value(Object bean, String property) {
            try {
                Object v = getters.get(property).invoke(bean);
                return v instanceof Enum ? ((Enum<?>) v).name() : v;
            } catch (IllegalAccessException | InvocationTargetException e) {
                throw new IllegalStateException("cannot read " + property + " of " + beanClass.getName(), e);
            }
        }
    }
}
