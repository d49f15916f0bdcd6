package com.talnebex.manmamanam.content.service;

import com.j256.ormlite.field.DatabaseField;
import com.talnebex.manmamanam.content.model.DaoManager;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.sql.SQLException;

/**
 * Base of the services: gives them the DaoManager and a way to store an entity locally together
 * with the entities it references.
 */
public abstract class AbsService {
    protected DaoManager daoManager = DaoManager.getInstance();

    /**
     * Stores remote in its local table, after storing each entity it references through a foreign
     * field (recursively). local is the copy stored before, or null: its generated row keys are
     * carried over to remote and to the referenced entities, so their rows are updated instead of
     * added again.
     */
    @SuppressWarnings("unchecked")
    protected <E> void cascadeStoreLocal(Class<E> entityClass, E remote, E local) throws IllegalAccessException, SQLException {
        if (remote == null)
            return;
        for (Class<?> c = entityClass; c != null && c != Object.class; c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                DatabaseField databaseField = field.getAnnotation(DatabaseField.class);
                if (databaseField == null || Modifier.isStatic(field.getModifiers()))
                    continue;
                field.setAccessible(true);
                if (databaseField.foreign()) {
                    Object value = field.get(remote);
                    if (value != null)
                        cascadeStoreLocal((Class<Object>) field.getType(), value, local == null ? null : field.get(local));
                } else if (databaseField.generatedId() && local != null && local != remote) {
                    field.set(remote, field.get(local));
                }
            }
        }
        daoManager.createDao(entityClass).createOrUpdate(remote);
    }
}
